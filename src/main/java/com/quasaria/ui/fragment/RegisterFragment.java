/*
 * Registration screen that checks the three entered fields and makes sure Google Play Services is
 * available. It then uses a stored GCM push id, or fetches a new one on a background task, and
 * sends it with the credentials in a RegisterRequest. After registration succeeds, four data
 * downloads run one after another (resort, pin, brand, rewards), each sent with the "sessionID"
 * value from default shared preferences. The last success moves the host activity to
 * AdditionalInfoFragment. The spice manager, progress dialog and preferences are shared across
 * these callbacks, so the progress dialog stays up from the first request until the chain ends or
 * a step fails.
 */
package com.quasaria.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.QuasariaApplication;
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.RegisterRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.ui.activity.OnNextButtonPressed;
import com.quasaria.util.LogHelper;
import com.quasaria.util.SettingsManager;
import com.quasaria.util.Utils;

import java.io.IOException;

public class RegisterFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = RegisterFragment.class.getSimpleName();

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code passed to getErrorDialog when Play Services needs user action; no callback in
     * this class reads it back.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private EditText mEtLogin;
    private EditText mEtPassword;
    private EditText mEtPasswordConfirm;
    /**
     * Created with the fragment, started in onViewCreated and told to stop in onDestroy, so every
     * request and listener in this class runs through this one instance.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
    private ProgressDialog mProgressDialog;
    private GoogleCloudMessaging gcm;
    private String regId;
    /**
     * The four download requests are kept in fields so that a failure listener can pass the exact
     * request and its own listener to Utils.handleErrors.
     */
    private LoadDataRequest mDownloadResortsRequest;
    private LoadDataRequest mDownloadPinsRequest;
    private LoadDataRequest mDownloadBrandsRequest;
    private LoadDataRequest mDownloadRewardsRequest;
    /**
     * Assigned only in the register success listener; the later download listeners read it, which
     * works because they only run after that step.
     */
    private SharedPreferences mSharedPreferences;

    private OnNextButtonPressed mCallback;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement OnNextButtonPressed, otherwise this cast throws
        // ClassCastException when the view is created.
        mCallback = (OnNextButtonPressed) getActivity();
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mEtLogin = (EditText) view.findViewById(R.id.et_register_username);
        mEtPassword = (EditText) view.findViewById(R.id.et_register_password);
        mEtPasswordConfirm = (EditText) view.findViewById(R.id.et_register_password_repeat);
        // The Done key on the confirmation field starts the same registration as the button; other
        // editor actions return false so the default handling still runs.
        mEtPasswordConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    register();
                    handled = true;
                }
                return handled;
            }
        });

        view.findViewById(R.id.b_register).setOnClickListener(this);
        mSpiceManager.start(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSpiceManager.shouldStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.b_register) {
            register();
        }
    }

    private void register() {
        String username = mEtLogin.getText().toString();
        String password = mEtPassword.getText().toString();
        String passwordRepeat = mEtPasswordConfirm.getText().toString();
        // matches needs the whole string to be whitespace, so a password of "   " is rejected
        // while " a " passes; the username is only checked for emptiness, so "  " is accepted
        // there.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordRepeat) || password.matches("\\s+") || passwordRepeat.matches("\\s+")) {
            AlertFragment.newInstance(getString(R.string.error), getString(R.string.fields_cant_be_empty)).show(getFragmentManager(), AlertFragment.TAG);
            return;
        }
        if (!TextUtils.equals(password, passwordRepeat)) {
            AlertFragment.newInstance(getString(R.string.error), getString(R.string.passwords_must_match)).show(getFragmentManager(), AlertFragment.TAG);
            return;
        }

        // When Play Services is missing, checkPlayServices has already shown a dialog or closed
        // the activity, so this returns before any progress dialog appears.
        if (!checkPlayServices()) {
            return;
        }
        gcm = GoogleCloudMessaging.getInstance(getActivity());
        // An empty result means no id is stored or the app version changed since it was stored,
        // and a fresh GCM registration is needed.
        regId = getRegistrationId(getActivity());
        mProgressDialog = new ProgressDialog(getActivity());
        // The dialog can't be dismissed by the user; it closes only through a failure path or the
        // final rewards success.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.registering));
        mProgressDialog.show();
        // Both branches end with the same RegisterRequest and listener; the background route only
        // adds the step that fetches a push id first.
        if (regId.isEmpty()) {
            registerInBackground();
        } else {
            mSpiceManager.execute(new RegisterRequest(username, password, passwordRepeat, regId), mOnRegisterResponseListener);
        }
    }

    private RequestListener<ServerResponse> mOnRegisterResponseListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mProgressDialog.dismiss();
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.error))
                    .setMessage((spiceException.getCause() != null ? spiceException.getCause() : spiceException).getMessage()).setPositiveButton(android.R.string.ok, null).show();

        }

        @Override
        public void onRequestSuccess(ServerResponse result) {
            // The profile is saved before the chain starts, then the resort list is the first of
            // the four sequential downloads.
            Utils.saveUserProfile(getActivity(), result.getProfile());
            mSharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Falls back to an empty session id when the preference has no "sessionID" entry.
            mDownloadResortsRequest=new LoadDataRequest(getActivity(),"api/resort",mSharedPreferences.getString("sessionID",""));
            mSpiceManager.execute(mDownloadResortsRequest,mOnResortsResponseListener);
        }
    };

    private void registerInBackground() {
        new RegisterInBackgroundAsyncTask().execute("");
    }

    private void storeRegistrationId(String regid) {
        QuasariaApplication.getSettings().setPushId(regid);
    }

    private RequestListener<ServerResponse> mOnResortsResponseListener =new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // If Utils.handleErrors returns false, the dialog closes and the cause's message is
            // shown. If it returns true, the dialog stays open and handleErrors has been given
            // this request and listener.
            if (!Utils.handleErrors(getActivity(), mSpiceManager, spiceException, mDownloadResortsRequest, mOnResortsResponseListener)) {
                mProgressDialog.dismiss();
                AlertFragment.newInstance(getString(R.string.error), spiceException.getCause().getMessage()).show(getFragmentManager(), AlertFragment.TAG);
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse result) {
            // The pin download starts only after resorts succeed, and the brand and rewards steps
            // below follow the same pattern, so the order is always resort, pin, brand, rewards.
            mDownloadPinsRequest =new LoadDataRequest(getActivity(),"api/pin",mSharedPreferences.getString("sessionID",""));
            mSpiceManager.execute(mDownloadPinsRequest,mOnPinsResponseListener);
        }
    };

    private RequestListener<ServerResponse> mOnPinsResponseListener =new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!Utils.handleErrors(getActivity(), mSpiceManager, spiceException, mDownloadPinsRequest, mOnPinsResponseListener)) {
                mProgressDialog.dismiss();
                AlertFragment.newInstance(getString(R.string.error), spiceException.getCause().getMessage()).show(getFragmentManager(), AlertFragment.TAG);
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse result) {
            mDownloadBrandsRequest =new LoadDataRequest(getActivity(),"api/brand",mSharedPreferences.getString("sessionID", ""));
            mSpiceManager.execute(mDownloadBrandsRequest,mOnBrandsResponseListener);
        }
    };

    private RequestListener<ServerResponse> mOnBrandsResponseListener =new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!Utils.handleErrors(getActivity(), mSpiceManager, spiceException, mDownloadBrandsRequest, mOnBrandsResponseListener)) {
                mProgressDialog.dismiss();
                AlertFragment.newInstance(getString(R.string.error), spiceException.getCause().getMessage()).show(getFragmentManager(), AlertFragment.TAG);
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse result) {
            mDownloadRewardsRequest =new LoadDataRequest(getActivity(),"api/user/rewards",mSharedPreferences.getString("sessionID",""));
            mSpiceManager.execute(mDownloadRewardsRequest,mOnRewardsResponseListener);
        }
    };

    private RequestListener<ServerResponse> mOnRewardsResponseListener =new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!Utils.handleErrors(getActivity(), mSpiceManager, spiceException, mDownloadRewardsRequest, mOnRewardsResponseListener)) {
                mProgressDialog.dismiss();
                AlertFragment.newInstance(getString(R.string.error), spiceException.getCause().getMessage()).show(getFragmentManager(), AlertFragment.TAG);
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse result) {
            // Final step of the chain: closes the dialog, stores the password field's current text
            // under "password" in default preferences, and asks the host to show
            // AdditionalInfoFragment.
            mProgressDialog.dismiss();
            mSharedPreferences.edit().putString("password", mEtPassword.getText().toString()).apply();
            mCallback.swapFragment(AdditionalInfoFragment.newInstance(), AdditionalInfoFragment.TAG);
        }
    };

    /**
     * gcm.register blocks, so it runs in doInBackground off the main thread; onPostExecute then
     * runs on the main thread, where it can touch views and the spice manager.
     */
    private class RegisterInBackgroundAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String regid = "";
            try {
                // Lazy initialisation here means the task also works when gcm was not set before
                // it ran.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getActivity());
                }
                regid = gcm.register(SENDER_ID);

                if (!TextUtils.isEmpty(regid)) {
                    // The id and the current version code are stored together, so
                    // getRegistrationId can later tell whether the stored id belongs to this
                    // build.
                    storeRegistrationId(regid);
                    storeAppVersion(getAppVersion(getActivity()));
                }

            } catch (IOException ex) {
            }
            // Returns "" when register throws IOException or gives back nothing; onPostExecute
            // treats both cases as a network error.
            return regid;
        }

        @Override
        protected void onPostExecute(String regid) {
            if (TextUtils.isEmpty(regid)) {
                mProgressDialog.dismiss();
                AlertFragment.newInstance(getString(R.string.error), getString(R.string.network_not_available)).show(getFragmentManager(), AlertFragment.TAG);
            } else {
                // The fields are read again when the id arrives, so the request sends whatever
                // text they hold at that moment.
                String username = mEtLogin.getText().toString();
                String password = mEtPassword.getText().toString();
                String passwordRepeat = mEtPasswordConfirm.getText().toString();
                mSpiceManager.execute(new RegisterRequest(username, password, passwordRepeat, regid), mOnRegisterResponseListener);
            }
        }
    }

    private void storeAppVersion(int versionCode) {
        QuasariaApplication.getSettings().setAppVersion(versionCode);
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows the
     * resolution dialog, and any other error finishes the host activity; both of these return
     * false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogHelper.i(TAG, "This device is not supported.");
                getActivity().finish();
            }
            return false;
        }
        return true;
    }


    /**
     * Returns the stored push id only when it is non-empty and the stored app version equals the
     * current versionCode; for example, stored version 3 and current version 4 give "", which
     * forces a new registration.
     */
    private String getRegistrationId(Context context) {
        SettingsManager settings = QuasariaApplication.getSettings();
        String registrationId = settings.getPushId();
        if (registrationId.isEmpty()) {
            LogHelper.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = settings.getAppVersion();
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LogHelper.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads versionCode of this app's own package; NameNotFoundException is wrapped in an
     * unchecked RuntimeException, so callers get no checked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
