/*
 * Asks for an email address and, when it is valid, sends a restore-password-code request through
 * RoboSpice, then opens the new-password screen on success. The keyboard's Done action and the
 * send label both lead to sendEmail. The SpiceManager is started in onCreate and stopped in
 * onDestroy.
 */
package com.quasaria.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.RestorePasswordCodeRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.util.Utils;

public class ForgotPasswordActivity extends BaseActivity {
    private EditText mEtEmail;

    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
    /**
     * Replaced by a fresh listener on each send, tied to that send's request and progress dialog.
     */
    private RequestListener<ServerResponse> mRestorePasswordCodeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarCustomTitle(getString(R.string.restore_password));

        mEtEmail = (EditText) findViewById(R.id.et_email);
        mEtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Done is consumed; other editor actions return false so their default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendEmail();
                    handled = true;
                }
                return handled;
            }
        });

        TextView tvSend = (TextView) findViewById(R.id.tv_send);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        mSpiceManager.start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSpiceManager.shouldStop();
    }

    private void sendEmail() {
        String email = mEtEmail.getText().toString();
        // An invalid address only shows an alert; no progress dialog opens and no request is sent.
        if (!Utils.isEmailValid(email)) {
            AlertFragment.newInstance(getString(R.string.error), getString(R.string.invalid_email))
                    .show(getSupportFragmentManager(), AlertFragment.TAG);
        } else {
            final ProgressFragment progressFragment = ProgressFragment.newInstance(getString(R.string.restoring_password));
            progressFragment.show(getSupportFragmentManager(), ProgressFragment.TAG);

            final RestorePasswordCodeRequest restorePasswordCodeRequest = new RestorePasswordCodeRequest(email);
            mRestorePasswordCodeListener = new RequestListener<ServerResponse>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // Passing this gives handleErrors the same listener together with the same
                    // request; when it returns true, the progress dialog is left open.
                    if (!Utils.handleErrors(ForgotPasswordActivity.this, mSpiceManager, spiceException, restorePasswordCodeRequest, this)) {
                        progressFragment.dismiss();
                        AlertFragment.newInstance(getString(R.string.error), spiceException.getCause().getMessage())
                                .show(getSupportFragmentManager(), AlertFragment.TAG);
                    }
                }

                @Override
                public void onRequestSuccess(ServerResponse serverResponse) {
                    progressFragment.dismiss();
                    // This activity is not finished, so pressing back on the new-password screen
                    // returns here.
                    startActivity(new Intent(ForgotPasswordActivity.this, NewPasswordActivity.class));
                }
            };

            mSpiceManager.execute(restorePasswordCodeRequest, mRestorePasswordCodeListener);
        }
    }
}
