/*
 * Starts LoadDataService on a broadcast only when more than five minutes have passed since
 * lastScreenWake, then resets that time. For example, with a wake stored at 10:00, a broadcast at
 * 10:04 is dropped.
 */
package com.quasaria.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

public class ScreenWakeReceiver extends BroadcastReceiver {

    /**
     * Stays 0 unless the owner sets it, so the first broadcast would always pass.
     */
    public long lastScreenWake;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (System.currentTimeMillis() > lastScreenWake + DateUtils.MINUTE_IN_MILLIS * 5) {
            Intent loadDataIntent = new Intent(context, LoadDataService.class);
            context.startService(loadDataIntent);
            lastScreenWake = System.currentTimeMillis();
        }
    }
}
