/*
 * Lets a user set a new password with a code they received. Opening the screen shows a notice. The
 * code, password and confirmation are then read and checked on the device, and a
 * RetrievePasswordRequest is sent through a RoboSpice SpiceManager. The manager is started in
 * onCreate and stopped in onDestroy, so requests are sent only while the activity is alive. The
 * done button and the keyboard's Done action on the password field both lead to changePassword. On
 * success, the user is sent to LoginActivity in a fresh task.
 */
package com.quasaria.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.RetrievePasswordRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.util.Utils;

public class NewPasswordActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Bound to QuasaRiaSpiceService; it must be started before execute is called and stopped when
     * the activity goes away, which onCreate and onDestroy do.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
    private EditText mEtCode;
    private EditText mEtPassword;
    private EditText mEtPasswordConfirm;
    private RequestListener<ServerResponse> mRetrievePasswordListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarCustomTitle(getString(R.string.new_password));
        
        // Started before any request can be made, since changePassword executes on this manager
        // without checking its state.
        mSpiceManager.start(this);
        // Shown with no title each time onCreate runs, so it appears again if the activity is
        // recreated.
        AlertFragment.newInstance(null, getString(R.string.code_was_send)).show(getSupportFragmentManager(),
                AlertFragment.TAG);
        mEtCode = (EditText) findViewById(R.id.et_code);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mEtPasswordConfirm = (EditText) findViewById(R.id.et_confirm_password);
        
        findViewById(R.id.tv_done).setOnClickListener(this);
        findViewById(R.id.tv_resend).setOnClickListener(this);
        // Only the password field reacts to the keyboard Done action, and it submits the same way
        // the done button does; it returns true only for Done, so other actions keep their default
        // handling.
        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    changePassword();
                    handled = true;
                }
                return handled;
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with start in onCreate.
        mSpiceManager.shouldStop();
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.tv_done:
            changePassword();
            break;
        
        case R.id.tv_resend:
            // Closes this screen and returns to the activity that started it; nothing is sent from
            // here.
            finish();
            break;
        
        default:
            break;
        }
    }
    
    /**
     * Checks run in order: empty fields first, then mismatch, so an empty confirmation reports the
     * empty-field error and not a mismatch. Only when both checks pass is the progress dialog
     * shown and the request sent.
     */
    private void changePassword()
    {
        String code = mEtCode.getText().toString();
        String password = mEtPassword.getText().toString();
        String passwordConfirm = mEtPasswordConfirm.getText().toString();
        
        if(TextUtils.isEmpty(code) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordConfirm))
        {
            AlertFragment.newInstance(getString(R.string.error), getString(R.string.fields_cant_be_empty)).show(
                    getSupportFragmentManager(), AlertFragment.TAG);
        }
        else
        {
            if(!TextUtils.equals(password, passwordConfirm))
            {
                AlertFragment.newInstance(getString(R.string.error), getString(R.string.passwords_must_match)).show(
                        getSupportFragmentManager(), AlertFragment.TAG);
            }
            else
            {
                final ProgressFragment progressFragment = ProgressFragment.newInstance(getString(R.string.changing_password));
                progressFragment.show(getSupportFragmentManager(), ProgressFragment.TAG);
                // Final so the anonymous listener can hand this same request object to
                // Utils.handleErrors on failure.
                final RetrievePasswordRequest retrievePasswordRequest = new RetrievePasswordRequest(code, password);
                
                // A new listener is built for each submission, capturing that submission's
                // progress dialog and request.
                mRetrievePasswordListener = new RequestListener<ServerResponse>()
                {
                    @Override
                    public void onRequestFailure(SpiceException spiceException)
                    {
                        // The listener passes itself and the request to Utils.handleErrors; only
                        // when that returns false does it close the progress dialog and show the
                        // exception cause's message.
                        if(!Utils.handleErrors(NewPasswordActivity.this, mSpiceManager, spiceException,
                                retrievePasswordRequest, this))
                        {
                            progressFragment.dismiss();
                            AlertFragment.newInstance(getString(R.string.error), spiceException.getCause().getMessage())
                                    .show(getSupportFragmentManager(), AlertFragment.TAG);
                        }
                    }
                    
                    @Override
                    public void onRequestSuccess(final ServerResponse serverResponse)
                    {
                        progressFragment.dismiss();
                        // The server's message is shown with no title, and the user leaves the
                        // screen only by clicking the alert.
                        AlertFragment.newInstance(null, serverResponse.getMessage())
                                .setOnClickListener(new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent(NewPasswordActivity.this, LoginActivity.class);
                                        // CLEAR_TASK together with NEW_TASK clears the current
                                        // task, so Back from LoginActivity cannot return to this
                                        // screen or to those before it.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        finish();
                                    }
                                }).show(getSupportFragmentManager(), AlertFragment.TAG);
                    }
                };
                mSpiceManager.execute(retrievePasswordRequest, mRetrievePasswordListener);
            }
        }
    }
}
