/*
 * Starts LoadDataService whenever any broadcast reaches it. The intent's action and extras are
 * never read, so both action constants matter only to code that registers for them or sends them.
 */
package com.quasaria.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoadDataReceiver extends BroadcastReceiver {


    public static final String ACTION_DOWNLOAD_BANNER = "com.example.planner.action.BANNER";
    public static final String ACTION_DOWNLOAD_DATA = "com.example.planner.action.DATA";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, LoadDataService.class);
        context.startService(i);
    }

}
