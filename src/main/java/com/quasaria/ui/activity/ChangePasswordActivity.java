/*
 * Lets a signed-in user change their password by checking the input locally and then sending a
 * ChangePasswordRequest through RoboSpice. The Done key on the confirm field and the change button
 * both run changePassword. The old password is compared with the "password" preference, and the
 * request carries the stored "sessionID". On success the new password replaces the stored one and
 * the activity finishes once the user taps the confirmation alert. The SpiceManager is started in
 * onCreate and stopped in onDestroy, so requests can only run in between.
 */
package com.quasaria.ui.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.ChangePasswordRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.util.Utils;

public class ChangePasswordActivity extends BaseActivity {

	private TextView mEtOldPassword;
	private TextView mEtNewPassword;
	private TextView mEtConfirmPassword;
	private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
	private RequestListener<ServerResponse> mChangePasswordListener;
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarCustomTitle(getString(R.string.change_password));
		mSpiceManager.start(this);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		mEtOldPassword = (TextView) findViewById(R.id.et_old_password);
		mEtNewPassword = (TextView) findViewById(R.id.et_new_password);
		mEtConfirmPassword = (TextView) findViewById(R.id.et_confirm_password);
		mEtConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Other editor actions return false so the system still handles them.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					changePassword();
					handled = true;
				}
				return handled;
			}
		});
		findViewById(R.id.b_change).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSpiceManager.shouldStop();
	}
	
	private void changePassword() {
		String oldPassword = mEtOldPassword.getText().toString();
		// If no password is stored, the default "" means an empty old-password field passes this
		// check.
		if(!TextUtils.equals(oldPassword, mSharedPreferences.getString("password", ""))) {
			AlertFragment.newInstance(getString(R.string.error), 
					getString(R.string.incorrect_old_password)).show(getSupportFragmentManager(), 
					AlertFragment.TAG);
		} else {
			final String newPassword = mEtNewPassword.getText().toString();
			String confirmPassword = mEtConfirmPassword.getText().toString();
			// matches needs the whole string to be whitespace, so "   " is rejected but " a " is
			// accepted. Only the first failing check (old password, then empty, then mismatch)
			// produces an alert.
			if(TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword) || newPassword.matches("\\s+") || confirmPassword.matches("\\s+")) {
				AlertFragment.newInstance(getString(R.string.error), 
						getString(R.string.password_cant_be_empty)).show(getSupportFragmentManager(), 
						AlertFragment.TAG);
			} else {
				if(!TextUtils.equals(newPassword, confirmPassword)) {
					AlertFragment.newInstance(getString(R.string.error), 
							getString(R.string.passwords_must_match)).show(getSupportFragmentManager(), 
							AlertFragment.TAG);
				} else {
					// The progress dialog stays up until success, or until a failure that
					// Utils.handleErrors does not take over.
					final ProgressFragment progressFragment = ProgressFragment.newInstance(getString(R.string.changing_password));
					progressFragment.show(getSupportFragmentManager(), ProgressFragment.TAG);
					final ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(newPassword, 
							mSharedPreferences.getString("sessionID", ""));
					mChangePasswordListener = new RequestListener<ServerResponse>() {
						
						@Override
						public void onRequestFailure(SpiceException spiceException) {
							// handleErrors is given the request and this listener itself. When it
							// returns true, nothing is dismissed or shown here. When it returns
							// false, the dialog is closed and the cause's message is displayed.
							if(!Utils.handleErrors(ChangePasswordActivity.this, mSpiceManager, spiceException, 
									changePasswordRequest, this)) {
								progressFragment.dismiss();
								AlertFragment.newInstance(getString(R.string.error), 
										spiceException.getCause().getMessage()).show(getSupportFragmentManager(), 
										AlertFragment.TAG);
							}
						}
	
						@Override
						public void onRequestSuccess(final ServerResponse serverResponse) {
							progressFragment.dismiss();
							// The stored password is written only after the server accepts the
							// change, so the check above compares against the new value next time.
							mSharedPreferences.edit().putString("password", newPassword).apply();
							AlertFragment.newInstance(null, 
									getString(R.string.password_changed_successfully))
									.setOnClickListener(new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The activity closes only from the alert's button, so the
									// success message is seen first.
									finish();
								}
							}).show(getSupportFragmentManager(), AlertFragment.TAG);
						}
						
					};
					mSpiceManager.execute(changePasswordRequest, mChangePasswordListener);
				}
			}
		}
	}
	
}
