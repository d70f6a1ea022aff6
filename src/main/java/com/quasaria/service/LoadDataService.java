/*
 * Downloads three endpoints in a fixed chain through a RoboSpice SpiceManager: resorts, then pins,
 * then brands. Each request carries the session ID from the default shared preferences. Each
 * success listener starts the next request, and a brands success stops the service. On a failure,
 * the current request and its listener go to Utils.handleErrors; the service stops when that call
 * returns false, and otherwise the chain is left to that helper. The manager is started in
 * onCreate and stopped in onDestroy, so requests are executed only between those two calls.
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
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

public class LoadDataService extends Service{

    /**
     * Requests can run on this manager only after start(this) in onCreate.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);

    /**
     * Each request is kept in a field so that its failure listener can pass that same request
     * object back to Utils.handleErrors.
     */
    private LoadDataRequest mDownloadPinsRequest;
    private LoadDataRequest mDownloadResortsRequest;
    private LoadDataRequest mDownloadBrandsRequest;

    private SharedPreferences mSharedPreferences;

    public static final String TAG = LoadDataService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        mSpiceManager.start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the first start command begins the resorts -> pins -> brands download chain
        if (mSharedPreferences == null) {
            // Preferences are still null only on the first start of this instance. A start command
            // that arrives while the chain runs skips this block, so a new chain needs a freshly
            // created service.
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing session ID is sent as an empty string, not null.
            mDownloadResortsRequest = new LoadDataRequest(LoadDataService.this, "api/resort", mSharedPreferences.getString("sessionID", ""));
            mSpiceManager.execute(mDownloadResortsRequest, mOnResortsResponseListener);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private RequestListener<ServerResponse> mOnResortsResponseListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!Utils.handleErrors(LoadDataService.this, mSpiceManager, spiceException, mDownloadResortsRequest, mOnResortsResponseListener)) {
                stopSelf();
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {
            // The resorts response is not read here; success only moves the chain on. The pins
            // step and the brands step do the same.
            mDownloadPinsRequest = new LoadDataRequest(LoadDataService.this, "api/pin", mSharedPreferences.getString("sessionID", ""));
            mSpiceManager.execute(mDownloadPinsRequest, mOnPinsResponseListener);
        }
    };

    private RequestListener<ServerResponse> mOnPinsResponseListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!Utils.handleErrors(LoadDataService.this, mSpiceManager, spiceException, mDownloadPinsRequest, mOnPinsResponseListener)) {
                stopSelf();
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {
            mDownloadBrandsRequest = new LoadDataRequest(LoadDataService.this, "api/brand", mSharedPreferences.getString("sessionID", ""));
            mSpiceManager.execute(mDownloadBrandsRequest, mOnBrandsResponseListener);
        }
    };

    private RequestListener<ServerResponse> mOnBrandsResponseListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!Utils.handleErrors(LoadDataService.this, mSpiceManager, spiceException, mDownloadBrandsRequest, mOnBrandsResponseListener)) {
                stopSelf();
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {
            // Last step of the chain.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with start in onCreate, releasing the manager's link to the spice service.
        mSpiceManager.shouldStop();
    }

}
