/*
 * Redraws its ImageView through BannerUtils.setupBanner on every broadcast it receives and ignores
 * the intent's extras. Android needs a no-argument constructor for a receiver declared in the
 * manifest, and this class has none, so it must be built and registered in code with the view.
 */
package com.quasaria.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.quasaria.util.BannerUtils;

public class UpdateBannerReceiver extends BroadcastReceiver {

    public static final String UPDATE_BANNER_ACTION = "com.quasaria.action.UPDATE_BANNER";

    private ImageView mIvBanner;

    public UpdateBannerReceiver(ImageView ivBanner) {
        mIvBanner = ivBanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BannerUtils.setupBanner(context, mIvBanner);
    }

}
