/*
 * The step after registration, which collects an optional email. An empty field goes straight to
 * the dashboard. An invalid one shows an alert. A valid one is sent with an EditProfileRequest
 * under a spinner, and on success it is stored in preferences as "email" before the dashboard
 * opens. The SpiceManager is started in onViewCreated and stopped in onDestroy.
 */
package com.quasaria.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.EditProfileRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.ui.activity.DashboardActivity;
import com.quasaria.util.Utils;

import java.util.HashMap;

/**
 * The step after registration: asks for the email that restoring a password needs, then opens the
 * dashboard. An empty email skips the step.
 */
public class AdditionalInfoFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = AdditionalInfoFragment.class.getSimpleName();

    /**
     * Started only after the view exists, because it needs the hosting activity.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
    private EditText mEtEmail;
    private EditProfileRequest mEditProfileRequest;
    private ProgressFragment mProgressFragment;
    /**
     * Kept between the click and the success callback, so what gets stored is the email that was
     * sent, not the field's later text.
     */
    private String mEmail;

    public static AdditionalInfoFragment newInstance() {
        return new AdditionalInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_additional_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mEtEmail = (EditText) view.findViewById(R.id.et_email);
        view.findViewById(R.id.b_next).setOnClickListener(this);
        mSpiceManager.start(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSpiceManager.shouldStop();
    }

    @Override
    public void onClick(View v) {
        // Trimmed first, so a field holding only spaces counts as empty and skips the step.
        mEmail = mEtEmail.getText().toString().trim();
        if (TextUtils.isEmpty(mEmail)) {
            openDashboard();
        } else if (!Utils.isEmailValid(mEmail)) {
            AlertFragment.newInstance(getString(R.string.error), getString(R.string.invalid_email))
                    .show(getFragmentManager(), AlertFragment.TAG);
        } else {
            mProgressFragment = ProgressFragment.newInstance(getString(R.string.updating_profile));
            mProgressFragment.show(getFragmentManager(), ProgressFragment.TAG);
            HashMap<String, String> params = new HashMap<String, String>(1);
            // The only profile field sent; the server reads it under the "User[email]" form key.
            params.put("User[email]", mEmail);
            mEditProfileRequest = new EditProfileRequest(params,
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sessionID", ""));
            mSpiceManager.execute(mEditProfileRequest, mEditProfileListener);
        }
    }

    private RequestListener<ServerResponse> mEditProfileListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Utils.handleErrors gets this request and listener. Only on false is the spinner
            // dismissed and the error shown.
            if (!Utils.handleErrors(getActivity(), mSpiceManager, spiceException, mEditProfileRequest, mEditProfileListener)) {
                mProgressFragment.dismiss();
                AlertFragment.newInstance(getString(R.string.error), spiceException.getCause().getMessage())
                        .show(getFragmentManager(), AlertFragment.TAG);
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {
            mProgressFragment.dismiss();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Written only after the server accepted the change.
            preferences.edit().putString("email", mEmail).apply();
            openDashboard();
        }
    };

    private void openDashboard() {
        startActivity(new Intent(getActivity(), DashboardActivity.class));
        // Finishes the host activity so Back from the dashboard does not return to registration.
        getActivity().finish();
    }
}
