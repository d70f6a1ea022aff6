/*
 * Fetches a small banner with the stored session ID on every start command, using a RoboSpice
 * manager that lives from onCreate to onDestroy. When a response holds a banner, the full image
 * URL and the site URL are broadcast under UpdateBannerReceiver's action. They are also saved to
 * the default shared preferences under the same keys. On failure, Utils.handleErrors gets the
 * request and its listener, and the service stops only when that call returns false.
 */
package com.quasaria.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.api.BannerRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.Banner;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

public class UpdateBannerService extends Service {

    public static final String TAG = UpdateBannerService.class.getSimpleName();

    private SharedPreferences mSharedPreferences;

    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);

    private BannerRequest mGetBannerRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        mSpiceManager.start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Unlike LoadDataService, every start command sends a new request and replaces
        // mGetBannerRequest, so the failure listener always hands over the latest request.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mGetBannerRequest = new BannerRequest(mSharedPreferences.getString("sessionID", ""), BannerRequest.BANNER_SIZE_SMALL);
        mSpiceManager.execute(mGetBannerRequest, mGetBannerListener);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSpiceManager.shouldStop();
    }

    private RequestListener<ServerResponse> mGetBannerListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!Utils.handleErrors(UpdateBannerService.this, mSpiceManager, spiceException, mGetBannerRequest, mGetBannerListener)) {
                stopSelf();
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {

            Intent intent = new Intent(UpdateBannerReceiver.UPDATE_BANNER_ACTION);

            Banner banner = serverResponse.getBanner();
            if (banner != null){
                String bannerImage = "http://ski.vendor.example" + banner.imageUrl;
                intent.putExtra("banner_image_url", bannerImage);
                intent.putExtra("banner_website_url", banner.site);
                // An implicit broadcast; UpdateBannerReceiver reacts to the action alone and
                // ignores these extras.
                sendBroadcast(intent);

                // Save data to SharedPrefs
                mSharedPreferences.edit()
                        .putString("banner_image_url", bannerImage)
                        .putString("banner_website_url", banner.site)
                        .apply();
            }
            // A response without a banner sends nothing and saves nothing; the service stops
            // either way.
            stopSelf();
        }
    };
}
