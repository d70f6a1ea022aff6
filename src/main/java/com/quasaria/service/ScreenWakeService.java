/*
 * Starts one data load when the service is created. It then keeps a ScreenWakeReceiver registered
 * for screen-on broadcasts for as long as the service lives. The receiver's clock starts at the
 * creation time, so a screen-on within five minutes does not repeat that first load.
 */
package com.quasaria.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ScreenWakeService extends Service  {

    private ScreenWakeReceiver mScreenWakeReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Intent loadDataIntent = new Intent(this, LoadDataService.class);
        startService(loadDataIntent);

        mScreenWakeReceiver = new ScreenWakeReceiver();
        mScreenWakeReceiver.lastScreenWake = System.currentTimeMillis();
        registerReceiver(mScreenWakeReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null only when onCreate never assigned the receiver.
        if (mScreenWakeReceiver != null) {
            unregisterReceiver(mScreenWakeReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
