/*
 * Decides at launch between the dashboard and the login form. A stored session ID skips the form
 * at once, and then the SpiceManager is never started. Otherwise login() sends a LoginRequest and
 * shows a spinner. Its success listener then runs one LoadDataRequest per entry of DATA_URLS in
 * turn, using mDataIndex, and each success starts the next. The spinner is shared by both phases:
 * showError dismisses it on any failure that is shown, and the last load's success dismisses it
 * before the dashboard opens. Register steps are swapped in over the form, and a back stack
 * listener brings the form back.
 */
package com.quasaria.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.QuasariaApplication;
import com.quasaria.R;
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.LoginRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.ui.fragment.RegisterFragment;
import com.quasaria.util.Utils;

/**
 * The launcher. A stored session goes straight to the dashboard; otherwise the user logs in, and
 * the resorts, pins, brands and rewards are downloaded before the dashboard opens.
 */
public class LoginActivity extends BaseActivity implements OnNextButtonPressed, View.OnClickListener {

    /**
     * Downloaded one after the other, in this order, after a successful login.
     */
    private static final String[] DATA_URLS = {"api/resort", "api/pin", "api/brand", "api/user/rewards"};

    /**
     * Started only once the form is shown, which is why onDestroy checks isStarted before stopping
     * it.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
    private SharedPreferences mSharedPreferences;
    private EditText mEtUsername;
    private EditText mEtPassword;
    private ProgressFragment mProgressFragment;
    private LoadDataRequest mLoadDataRequest;
    /**
     * The index into DATA_URLS of the load in flight; login success resets it to 0.
     */
    private int mDataIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key gives the empty default, so only a non-empty stored session skips the
        // form.
        if (!TextUtils.isEmpty(mSharedPreferences.getString("sessionID", ""))) {
            openDashboard();
            return;
        }

        setContentView(R.layout.activity_login);
        // Started here rather than at field creation because the early return above never uses it.
        mSpiceManager.start(this);

        mEtUsername = (EditText) findViewById(R.id.et_username);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        // Prefills the username stored in preferences, or leaves the field empty.
        mEtUsername.setText(mSharedPreferences.getString("username", ""));
        findViewById(R.id.b_login).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_forgot_password).setOnClickListener(this);

        // The login form shows again once the swapped-in fragments are popped.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean empty = getSupportFragmentManager().getBackStackEntryCount() == 0;
                findViewById(R.id.sv_login).setVisibility(empty ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
    }

    @Override
    public void swapFragment(Fragment fragment, String tag) {
        // The form is hidden right away, because the back stack listener only runs once the
        // committed transaction has changed the stack. Each fragment is pushed under its tag, so
        // Back pops one step at a time.
        findViewById(R.id.sv_login).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_login:
                login();
                break;
            case R.id.tv_register:
                swapFragment(RegisterFragment.newInstance(), RegisterFragment.TAG);
                break;
            case R.id.tv_forgot_password:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
        }
    }

    private void login() {
        // Only the username is trimmed: spaces in a password are kept and sent.
        String username = mEtUsername.getText().toString().trim();
        String password = mEtPassword.getText().toString();
        // Either field empty shows an alert and sends nothing, so no spinner is left up.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            AlertFragment.newInstance(getString(R.string.error), getString(R.string.fields_cant_be_empty))
                    .show(getSupportFragmentManager(), AlertFragment.TAG);
            return;
        }

        mProgressFragment = ProgressFragment.newInstance(getString(R.string.logging_in));
        mProgressFragment.show(getSupportFragmentManager(), ProgressFragment.TAG);
        // The push ID from the app settings goes along with the credentials.
        mSpiceManager.execute(new LoginRequest(this, username, password,
                QuasariaApplication.getSettings().getPushId()), mLoginListener);
    }

    private RequestListener<ServerResponse> mLoginListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            showError(spiceException);
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {
            // ChangePasswordActivity and Utils.handleErrors read the stored password.
            mSharedPreferences.edit().putString("password", mEtPassword.getText().toString()).apply();
            // Each successful login restarts the loads from the first URL, even if an earlier
            // attempt stopped partway.
            mDataIndex = 0;
            loadNextData();
        }
    };

    private void loadNextData() {
        // The session ID is read from preferences again for every step.
        mLoadDataRequest = new LoadDataRequest(this, DATA_URLS[mDataIndex], mSharedPreferences.getString("sessionID", ""));
        mSpiceManager.execute(mLoadDataRequest, mLoadDataListener);
    }

    private RequestListener<ServerResponse> mLoadDataListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Utils.handleErrors gets the current request and this listener. Only when it returns
            // false is the spinner dismissed and the error shown.
            if (!Utils.handleErrors(LoginActivity.this, mSpiceManager, spiceException, mLoadDataRequest, mLoadDataListener)) {
                showError(spiceException);
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {
            // Pre-increment trace: after "api/resort" succeeds, 0 becomes 1 and 1 < 4 loads
            // "api/pin". After "api/user/rewards", the index becomes 4, which is not below 4, so
            // the dashboard opens.
            if (++mDataIndex < DATA_URLS.length) {
                loadNextData();
            } else {
                mProgressFragment.dismiss();
                openDashboard();
            }
        }
    };

    private void showError(SpiceException spiceException) {
        mProgressFragment.dismiss();
        // Shows the wrapped cause's message when there is one, and otherwise the SpiceException's
        // own message.
        Throwable cause = spiceException.getCause() != null ? spiceException.getCause() : spiceException;
        AlertFragment.newInstance(getString(R.string.error), cause.getMessage())
                .show(getSupportFragmentManager(), AlertFragment.TAG);
    }

    private void openDashboard() {
        startActivity(new Intent(this, DashboardActivity.class));
        // Finishing keeps the login screen out of the back stack, so Back from the dashboard does
        // not return here.
        finish();
    }
}
