/*
 * Shows one resort's details from the content provider, fetches its weather, and runs the
 * pin-collection flow, which checks the device's location against the resort's pin and reports the
 * result to the server. The intent gives either a resort id or a pair of coordinates;
 * onCreateLoader picks the query, and onLoadFinished fills the views and stores the id,
 * coordinates and trail-map URL that the click handlers use later. A single fused-location fix
 * lands in mCurrentLocation, and a tap on collect pin, or a fix that arrives while the progress
 * dialog shows, calls checkCollectedPinWithNewLocation. Within range, a collect request, a profile
 * request and a rewards request run in sequence through listeners that share mSpiceManager,
 * mProgressDialog and mPinId.
 */
package com.quasaria.ui.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.CollectPinRequest;
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.api.UserProfileRequest;
import com.quasaria.api.WeatherRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.provider.QuasaRiaProvider.PinQuery;
import com.quasaria.provider.QuasaRiaProvider.ResortQuery;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;

public class AreaActivity extends BaseActivity
    implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * A zero interval together with setNumUpdates(1) in onConnected asks for one fix as soon as
     * the fused provider has one.
     */
    private static final long UPDATE_INTERVAL = 0;

    /**
     * Static, so it counts openings across every instance for the life of the process; onCreate
     * sets it back to 0 each time it reaches 3.
     */
    public static int ACTIVITY_OPEN_COUNTER = 0;

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, and a local would
     * be open to collection before the banner loads.
     */
    private Target mBannerTarget;

    /**
     * Started in onCreate and stopped in onDestroy; every network request on this screen goes
     * through it.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);

    /**
     * -1 means the intent carried no id, so onCreateLoader queries by coordinates; onLoadFinished
     * replaces it with the row's id.
     */
    private int mResortId = -1;
    /**
     * Set from the intent when no id was given, then overwritten by the resort row's coordinates
     * in onLoadFinished.
     */
    private double mLatitude, mLongitude;

    /**
     * Kept in fields so Utils.handleErrors can re-run a request with its listener, and so the
     * dialog's cancel listener can cancel the collect request.
     */
    private CollectPinRequest mCollectPinRequest;
    private UserProfileRequest mUserProfileRequest;
    private LoadDataRequest mLoadRewardsRequest;

    /**
     * Filled from the first pin row of the resort when collect is tapped; mPinId stays -1 until a
     * pin is found and is passed on as is. mPinRadius is compared in miles.
     */
    private int mPinId = -1;
    private double mPinRadius;
    private Location mPinLocation;

    private ProgressDialog mProgressDialog;

    private TextView mTvWeather;
    private ProgressBar mPbWeather;
    private String mResortTitle;
    private String mTrailMapImgUrl;

    private LocationManager mLocationManager;
    private SharedPreferences mSharedPreferences;

    /**
     * Latest fused-location fix; while it is null, a collect tap leaves the dialog up and waits
     * for onLocationChanged.
     */
    private Location mCurrentLocation;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mSpiceManager.start(this);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mTvWeather = (TextView) findViewById(R.id.tv_temperature);
        mPbWeather = (ProgressBar) findViewById(R.id.pb_weather);

        findViewById(R.id.tv_collect_pin).setOnClickListener(this);
        findViewById(R.id.tv_trail_map).setOnClickListener(this);
        findViewById(R.id.tv_snow_report).setOnClickListener(this);
        findViewById(R.id.tv_view_on_map).setOnClickListener(this);

        Bundle bundle;
        // With "id" the resort is looked up by id; otherwise the coordinates are read under
        // "latitude" and "longtitude", the same keys the view-on-map button writes. Without
        // extras, the coordinate query runs with 0.0 and 0.0.
        if ((bundle = getIntent().getExtras()) != null) {
            if (bundle.containsKey("id")) {
                mResortId = bundle.getInt("id");
            } else {
                mLatitude = bundle.getDouble("latitude");
                mLongitude = bundle.getDouble("longtitude");
            }
        }

        // onCreateLoader reads mResortId and the coordinates, so the extras must be read before
        // the loader starts.
        getLoaderManager().initLoader(0, null, this);

        // Show the banner on every third opening
        ACTIVITY_OPEN_COUNTER++;
        // The counter goes 1, 2, 3; on 3 it resets to 0 and the banner loads, so openings 3, 6, 9
        // show it.
        if (ACTIVITY_OPEN_COUNTER == 3) {
            ACTIVITY_OPEN_COUNTER = 0;
            showBanner();
        }

        // Check if Google Play Services is available
        int isAvailableCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Only these three codes show the Play Services error dialog, and then no client is built,
        // so mGoogleApiClient stays null and onResume and onPause skip it. Any other code, SUCCESS
        // included, builds the client.
        switch (isAvailableCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailableCode, this, 0);
                dialog.show();
                break;

            default:
                createGoogleAPIClient();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connect to Play Service
        if (mGoogleApiClient != null) {
            // Connected while the screen is in front and disconnected in onPause; each connection
            // leads to onConnected, which requests a fresh fix.
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // disconnect from Play Service
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with start in onCreate.
        mSpiceManager.shouldStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both outcomes hide the spinner. On success the value is formatted into R.string.temperature
     * with the English locale. On failure the temperature view stays hidden, as onLoadFinished
     * left it.
     */
    private RequestListener<String> mWeatherListener = new RequestListener<String>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mPbWeather.setVisibility(View.GONE);
        }

        @Override
        public void onRequestSuccess(String weather) {
            mPbWeather.setVisibility(View.GONE);
            mTvWeather.setVisibility(View.VISIBLE);
            mTvWeather.setText(String.format(Locale.ENGLISH,
                    getString(R.string.temperature), weather));
        }
    };

    /**
     * First step of the collect chain. On failure, a true result from Utils.handleErrors means the
     * error was handled there; otherwise the dialog is dismissed and the cause's message is shown.
     * On success the season day count is saved and the profile request follows.
     */
    private RequestListener<ServerResponse> mCollectPinListener =
            new RequestListener<ServerResponse>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    if (Utils.handleErrors(AreaActivity.this, mSpiceManager, spiceException,
                            mCollectPinRequest, mCollectPinListener)) return;

                    mProgressDialog.dismiss();
                    AlertFragment.newInstance(getString(R.string.error), spiceException.getCause()
                            .getMessage()).show(getSupportFragmentManager(), AlertFragment.TAG);
                }

                @Override
                public void onRequestSuccess(ServerResponse serverResponse) {
                    mSharedPreferences.edit().putInt("daysInSeason",
                            serverResponse.getDaysThisSeason()).apply();

                    mUserProfileRequest = new UserProfileRequest(AreaActivity.this,
                            mSharedPreferences.getString("sessionID", ""));
                    mSpiceManager.execute(mUserProfileRequest, mUserProfileListener);
                }
            };

    /**
     * Second step. On success it dismisses the dialog, marks the pin collected in the provider,
     * and starts the rewards request. It then opens the collected result screen without waiting
     * for the rewards.
     */
    private RequestListener<ServerResponse> mUserProfileListener =
            new RequestListener<ServerResponse>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    if (Utils.handleErrors(AreaActivity.this, mSpiceManager, spiceException,
                            mUserProfileRequest, mUserProfileListener)) return;

                    mProgressDialog.dismiss();
                    AlertFragment.newInstance(getString(R.string.error), spiceException
                            .getCause().getMessage()).show(getSupportFragmentManager(),
                            AlertFragment.TAG);
                }

                @Override
                public void onRequestSuccess(ServerResponse serverResponse) {
                    mProgressDialog.dismiss();

                    // Set Pin is collected, 1 is TRUE
                    ContentValues values = new ContentValues(1);
                    values.put("collected", 1);
                    // Matches on _id = mPinId, the pin found by the collect tap.
                    getContentResolver().update(QuasaRiaProvider.getPinsUri(), values, "_id=?",
                            new String[]{String.valueOf(mPinId)});

                    mLoadRewardsRequest = new LoadDataRequest(AreaActivity.this,
                            "api/user/rewards", mSharedPreferences.getString(
                            "sessionID", ""));
                    mSpiceManager.execute(mLoadRewardsRequest, mLoadRewardsListener);

                    openCollectResultActivity(true);
                }
            };

    /**
     * Last step. Its success is ignored, and a failure goes only to Utils.handleErrors.
     */
    private RequestListener<ServerResponse> mLoadRewardsListener =
            new RequestListener<ServerResponse>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    Utils.handleErrors(AreaActivity.this, mSpiceManager, spiceException,
                            mLoadRewardsRequest, mLoadRewardsListener);
                }

                @Override
                public void onRequestSuccess(ServerResponse serverResponse) {}
            };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id branch compares the id column with the id. The other branch compares the
        // latitude and longitude columns with String.valueOf of the doubles, so only an exact
        // textual match finds the row, e.g. 46.5 becomes "46.5".
        return mResortId != -1 ?
                new CursorLoader(this, QuasaRiaProvider.getResortsUri(),
                        QuasaRiaProvider.ResortQuery.projection,
                        QuasaRiaProvider.ResortQuery.projection[ResortQuery.ID] + "=" + String.valueOf(
                                mResortId), null, null) :
                new CursorLoader(this, QuasaRiaProvider.getResortsUri(),
                        QuasaRiaProvider.ResortQuery.projection,
                        QuasaRiaProvider.ResortQuery.projection[ResortQuery.LATITUDE] + "=" + String.valueOf(
                                mLatitude) + " AND " +
                        QuasaRiaProvider.ResortQuery.projection[ResortQuery.LONGITUDE] + "=" + String.valueOf(
                                mLongitude), null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor leaves the layout as it is and sends no weather request; the fields keep
        // the values from the intent.
        if (data.getCount() > 0) {
            data.moveToFirst();

            mResortTitle = data.getString(ResortQuery.NAME);
            setActionBarCustomTitle(mResortTitle);
            ((TextView) findViewById(R.id.tv_message)).setText(mResortTitle);

            // website
            ((TextView) findViewById(R.id.tv_website)).setText(data
                    .getString(ResortQuery.SITE));

            // Only non-empty parts are joined. For example, "Main St" and "Aspen" give "Main St,
            // Aspen, ", and two empty parts give "".
            String streetName = data.getString(ResortQuery.ADDRESS);
            String city = data.getString(ResortQuery.CITY);
            ((TextView) findViewById(R.id.tv_address))
                    .setText((!TextUtils.isEmpty(streetName) ? streetName + ", " : "")
                            + (!TextUtils.isEmpty(city) ? city + ", " : ""));

            ((TextView) findViewById(R.id.tv_state_country)).setText(data
                    .getString(ResortQuery.STATE) +
                    ", " + data.getString(ResortQuery.COUNTRY));

            mLatitude = data.getDouble(ResortQuery.LATITUDE);
            mLongitude = data.getDouble(ResortQuery.LONGITUDE);
            // Taken from the row, so a resort opened by coordinates still has an id for the pin
            // query and the snow report.
            mResortId = data.getInt(ResortQuery.ID);
            mTrailMapImgUrl = data.getString(ResortQuery.TRAIL_MAP);

            ImageView imageView = (ImageView) findViewById(R.id.iv_pic);
            Picasso.with(this).load("http://ski.example" +
                    data.getString(ResortQuery.IMAGE)).fit().into(imageView);

            // Runs after the coordinates are replaced, so the request uses the row's values. The
            // spinner shows until mWeatherListener hides it.
            mSpiceManager.execute(new WeatherRequest(mLatitude, mLongitude), mWeatherListener);
            mTvWeather.setVisibility(View.GONE);
            mPbWeather.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_collect_pin:
                // The dialog shows first. The no-pin and GPS-off branches, a check out of range,
                // the error and success listeners, or the 60 s timer hide it.
                showProgressDialog();

                Cursor cursor = getContentResolver().query(QuasaRiaProvider.getPinsUri(),
                        QuasaRiaProvider.PinQuery.projection,
                        "resort_id=?",
                        new String[]{String.valueOf(mResortId)}, null);
                // Only the first pin row of the resort is used. With no row, the not-collected
                // result opens at once.
                if (cursor.moveToFirst()) {
                    // collect pin
                    mPinLocation = new Location(LocationManager.GPS_PROVIDER);
                    mPinLocation.setLatitude(cursor.getDouble(PinQuery.LATITUDE));
                    mPinLocation.setLongitude(cursor.getDouble(PinQuery.LONGITUDE));
                    mPinId = cursor.getInt(PinQuery.ID);
                    mPinRadius = cursor.getDouble(PinQuery.RADIUS);

                    // check if GPS enabled
                    if (!checkIfGPSEnabled()) {
                        hideProgressDialog();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder
                                .setMessage(getString(R.string.gps_disabled_question))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.gps_enable),

                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent callGPSSettingIntent = new Intent(
                                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivity(callGPSSettingIntent);
                                            }
                                        });
                        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        openCollectResultActivity(false);
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // With a fix in hand the check runs now. Without one, the dialog stays up
                        // and onLocationChanged runs the check when a fix arrives while it shows.
                        if (mCurrentLocation != null) {
                            checkCollectedPinWithNewLocation();
                        }
                    }

                    // Hides the dialog after 60 s whatever else happened, so a fix that never
                    // comes does not leave it up. Once it is hidden, onLocationChanged no longer
                    // starts a check.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    }, 60 * 1000);
                } else {
                    hideProgressDialog();
                    openCollectResultActivity(false);
                }
                cursor.close();
                break;

            case R.id.tv_trail_map:
                // Passes the trail-map URL stored by onLoadFinished; it is null if no row was
                // loaded.
                startActivity(new Intent(this, TrailMapActivity.class)
                        .putExtra("trail_map", mTrailMapImgUrl)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;

            case R.id.tv_snow_report:
                startActivity(new Intent(this, SnowReportActivity.class)
                        .putExtra("resort_id", mResortId)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;

            case R.id.tv_view_on_map:
                // Written under the same keys that onCreate reads, spelling included.
                Bundle bundle = new Bundle(2);
                bundle.putDouble("latitude", mLatitude);
                bundle.putDouble("longtitude", mLongitude);
                Intent intent = new Intent(this, MapActivity.class);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    /**
     * Within range it sends the collect request, with the session from "sessionID" ("" if absent);
     * otherwise it reports not collected. For example, 800 m / 1609.344 is about 0.497 miles,
     * which is inside a radius of 0.5. The pin goes in as key "Pin[7]" with value "7" for id 7,
     * next to checkinType "gps".
     */
    private void checkCollectedPinWithNewLocation() {
        // distance in meters converted to miles
        if (mCurrentLocation.distanceTo(mPinLocation)/1609.344F < mPinRadius) {
            String session = mSharedPreferences.getString("sessionID", "");
            HashMap<String, String> params = new HashMap<>(2);
            params.put(String.format(Locale.ENGLISH, "Pin[%d]", mPinId), String.valueOf(mPinId));
            params.put("checkinType", "gps");
            mCollectPinRequest = new CollectPinRequest(params, session);
            mSpiceManager.execute(mCollectPinRequest, mCollectPinListener);
        } else {
            hideProgressDialog();
            openCollectResultActivity(false);
        }
    }

    /**
     * Each call creates a new dialog and replaces the field. Outside touches don't close it; a
     * cancel, such as the back key, cancels the collect request if one was built.
     */
    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.collecting_pin));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCollectPinRequest != null) {
                    mSpiceManager.cancel(mCollectPinRequest);
                }
            }
        });
        mProgressDialog.show();
    }

    /**
     * Checks isShowing, so the 60 s timer does nothing after an earlier dismissal.
     */
    private void hideProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The image path comes from "big_banner_img_url". A loaded bitmap is compressed to JPEG at
     * quality 100 and handed to BannerActivity as bytes. NO_HISTORY keeps the banner off the back
     * stack. A failed load shows nothing.
     */
    private void showBanner() {
        mBannerTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                startActivity(new Intent(AreaActivity.this, BannerActivity.class)
                        .putExtra(BannerActivity.EXTRA_BITMAP, byteArray)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };

        Picasso.with(this).load("http://ski.example" +
                mSharedPreferences.getString("big_banner_img_url", "")).into(mBannerTarget);
    }

    private void createGoogleAPIClient() {
        // Only the location API is added, and this activity receives both connection callbacks;
        // connect happens in onResume.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    /**
     * Both outcomes carry mPinId, which is -1 when no pin row was found. SINGLE_TOP reuses the
     * result screen if it is already on top.
     */
    private void openCollectResultActivity(boolean isCollected) {
        Intent intent = new Intent(this, PinCollectResultActivity.class);
        intent.putExtra(PinCollectResultActivity.COLLECTED_STATE,
                isCollected ? PinCollectResultActivity.COLLECTED : PinCollectResultActivity.NOT_COLLECTED);
        intent.putExtra(PinCollectResultActivity.PIN_ID, mPinId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private boolean checkIfGPSEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Get most precise location update
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // After one update the request ends. A new fix needs a new connection, which onResume
        // makes.
        mLocationRequest.setNumUpdates(1);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is stored, but the check runs only while the collect dialog shows, which means
        // after a tap that had no fix yet.
        mCurrentLocation = location;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            checkCollectedPinWithNewLocation();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}
}
