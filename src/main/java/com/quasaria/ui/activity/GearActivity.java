/*
 * Lets the user edit nine pieces of ski and snowboard gear, each in an autocomplete field that
 * suggests brand names from the content provider by substring match. The fields start from default
 * shared preferences. The save menu item copies their text into fields and sends it, with the
 * stored email and session ID, as a profile edit request while a progress dialog shows. Only when
 * the server reports success are the values written back to preferences and the screen closed;
 * failures go first to a shared error handler, and otherwise an alert appears. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy refreshes the banner image.
 */
package com.quasaria.ui.activity;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.EditProfileRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.service.UpdateBannerReceiver;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.util.BannerUtils;
import com.quasaria.util.Utils;

import java.util.HashMap;

public class GearActivity extends BaseActivity {

	private AutoCompleteTextView mEtSkis;
	private AutoCompleteTextView mEtBoots;
	private AutoCompleteTextView mEtPoles;
	private AutoCompleteTextView mEtSnowboard;
	private AutoCompleteTextView mEtBindings;
	private AutoCompleteTextView mEtEyewear;
	private AutoCompleteTextView mEtOuterwear;
	private AutoCompleteTextView mEtGloves;
	private AutoCompleteTextView mEtHelmet;

	/**
	 * Snapshot of the field text taken in saveGearInfo, so onRequestSuccess stores exactly what
	 * was sent even if the user edits a field while the request runs.
	 */
	private String mSkis;
	private String mBoots;
	private String mPoles;
	private String mSnowboard;
	private String mBindings;
	private String mEyewear;
	private String mOuterwear;
	private String mGloves;
	private String mHelmet;

	private EditProfileRequest mEditGearRequest;
	/**
	 * Started in onCreate and stopped in onDestroy; requests are executed on it only between those
	 * two calls.
	 */
	private SpiceManager mSpiceManager = new SpiceManager(
			QuasaRiaSpiceService.class);
	private ProgressFragment mProgressFragment;
	private SharedPreferences mSharedPreferences;
	
	private UpdateBannerReceiver mUpdateBannerReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gear);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		setActionBarCustomTitle(getString(R.string.gear));

		mSpiceManager.start(this);

		// One adapter serves all nine fields. It starts with no cursor and gets one from the
		// filter query provider as the user types, showing the name column in each suggestion row.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.list_suggestions_item, null,
				new String[] { "name" },
				new int[] { R.id.tv_suggestion }, 0);

		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

			@Override
			public CharSequence convertToString(Cursor cursor) {
				// The brand name is the text put into the field when a suggestion is picked.
				return cursor.getString(QuasaRiaProvider.BrandQuery.NAME);
			}
		});

		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			// Substring match, ordered by name: typing "ro" becomes name LIKE '%ro%', which
			// matches any brand containing "ro" anywhere.
			public Cursor runQuery(CharSequence constraint) {
				return getContentResolver().query(
						QuasaRiaProvider.getBrandsUri(),
						QuasaRiaProvider.BrandQuery.projection,
						"name LIKE ?",
						new String[] { "%" + constraint.toString() + "%" },
						"name");
			}
		});

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		mEtSkis = (AutoCompleteTextView) findViewById(R.id.et_skis);
		mEtBoots = (AutoCompleteTextView) findViewById(R.id.et_boots);
		mEtPoles = (AutoCompleteTextView) findViewById(R.id.et_poles);
		mEtSnowboard = (AutoCompleteTextView) findViewById(R.id.et_snowboard);
		mEtBindings = (AutoCompleteTextView) findViewById(R.id.et_bindings);
		mEtEyewear = (AutoCompleteTextView) findViewById(R.id.et_eyewear);
		mEtOuterwear = (AutoCompleteTextView) findViewById(R.id.et_outerwear);
		mEtGloves = (AutoCompleteTextView) findViewById(R.id.et_gloves);
		mEtHelmet = (AutoCompleteTextView) findViewById(R.id.et_helmet);

		// The empty-string default leaves a field blank when nothing has been saved for it yet.
		mEtSkis.setText(mSharedPreferences.getString("ski_skis", ""));
		mEtBoots.setText(mSharedPreferences.getString("ski_boots", ""));
		mEtPoles.setText(mSharedPreferences.getString("ski_poles", ""));
		mEtSnowboard
				.setText(mSharedPreferences.getString("ski_snowboard", ""));
		mEtBindings.setText(mSharedPreferences.getString("ski_bindings", ""));
		// This preference key must match the one written in onRequestSuccess and is spelled
		// unlike the server parameter name, so changing only one side loses the stored value.
		mEtEyewear.setText(mSharedPreferences.getString("ski_eyewere", ""));
		mEtOuterwear.setText(mSharedPreferences.getString("ski_outerwear", ""));
		mEtGloves.setText(mSharedPreferences.getString("ski_gloves", ""));
		mEtHelmet.setText(mSharedPreferences.getString("ski_helmet", ""));

		mEtSkis.setAdapter(adapter);
		mEtBoots.setAdapter(adapter);
		mEtPoles.setAdapter(adapter);
		mEtSnowboard.setAdapter(adapter);
		mEtBindings.setAdapter(adapter);
		mEtEyewear.setAdapter(adapter);
		mEtOuterwear.setAdapter(adapter);
		mEtGloves.setAdapter(adapter);
		mEtHelmet.setAdapter(adapter);
		
		ImageView ivBanner = (ImageView) findViewById(R.id.iv_banner);
		BannerUtils.setupBanner(this, ivBanner);
		
		// Keeps the banner view so later banner-update broadcasts can change it; the registration
		// must be undone in onDestroy.
		mUpdateBannerReceiver = new UpdateBannerReceiver(ivBanner);
		registerReceiver(mUpdateBannerReceiver, new IntentFilter(UpdateBannerReceiver.UPDATE_BANNER_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSpiceManager.shouldStop();
		unregisterReceiver(mUpdateBannerReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			saveGearInfo();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The progress dialog is shown before the request so the user sees it until one of the
	 * listener callbacks dismisses it.
	 */
	private void saveGearInfo() {
		mProgressFragment = ProgressFragment
				.newInstance(getString(R.string.updating_profile));
		mProgressFragment.show(getSupportFragmentManager(),
				ProgressFragment.TAG);

		HashMap<String, String> profileParams = new HashMap<String, String>();

		mSkis = mEtSkis.getText().toString();
		mBoots = mEtBoots.getText().toString();
		mPoles = mEtPoles.getText().toString();
		mSnowboard = mEtSnowboard.getText().toString();
		mBindings = mEtBindings.getText().toString();
		mEyewear = mEtEyewear.getText().toString();
		mOuterwear = mEtOuterwear.getText().toString();
		mGloves = mEtGloves.getText().toString();
		mHelmet = mEtHelmet.getText().toString();

		// The server expects keys in the User[...] form, while the preference keys drop the User
		// wrapper.
		profileParams.put("User[ski_skis]", mSkis);
		profileParams.put("User[ski_boots]", mBoots);
		profileParams.put("User[ski_poles]", mPoles);
		profileParams.put("User[ski_snowboard]", mSnowboard);
		profileParams.put("User[ski_bindings]", mBindings);
		profileParams.put("User[ski_eyewear]", mEyewear);
		profileParams.put("User[ski_outerwear]", mOuterwear);
		profileParams.put("User[ski_gloves]", mGloves);
		profileParams.put("User[ski_helmet]", mHelmet);
		// The email stored in preferences goes along with the gear; if none is stored, an empty
		// string is sent.
		profileParams.put("User[email]",
				mSharedPreferences.getString("email", ""));

		// The session ID from preferences travels with the request and is passed to the error
		// handler along with it.
		mEditGearRequest = new EditProfileRequest(profileParams,
				mSharedPreferences.getString("sessionID", ""));
		mSpiceManager.execute(mEditGearRequest, mEditGearRequestListener);

	}

	private RequestListener<ServerResponse> mEditGearRequestListener = new RequestListener<ServerResponse>() {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// The handler gets the request and this listener so it can act on them itself. A true
			// result means it dealt with the error, so nothing more happens here; otherwise the
			// dialog is closed and the cause's message is shown.
			if (!Utils.handleErrors(GearActivity.this, mSpiceManager, spiceException, mEditGearRequest, mEditGearRequestListener)) {
				mProgressFragment.dismiss();

				AlertFragment.newInstance(getString(R.string.error),
						spiceException.getCause().getMessage()).show(
						getSupportFragmentManager(), AlertFragment.TAG);
			}
		}

		@Override
		public void onRequestSuccess(ServerResponse serverResponse) {
			mProgressFragment.dismiss();

			// Preferences change only after the server has accepted the values, so a failed save
			// leaves the old stored gear in place.
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("ski_skis", mSkis);
			editor.putString("ski_boots", mBoots);
			editor.putString("ski_poles", mPoles);
			editor.putString("ski_snowboard", mSnowboard);
			editor.putString("ski_bindings", mBindings);
			editor.putString("ski_eyewere", mEyewear);
			editor.putString("ski_outerwear", mOuterwear);
			editor.putString("ski_gloves", mGloves);
			editor.putString("ski_helmet", mHelmet);
			editor.apply();
			
			// Closing here returns to the previous screen once both the server and the local copy
			// hold the new values.
			finish();
		}
	};

	/**
	 * Tapping a gear row moves focus into that row's text field, so the whole row works as a
	 * target for typing. Ids not listed in the switch are ignored.
	 */
	public void onClick(View view) {
		view.clearFocus();

		switch (view.getId()) {
		case R.id.ll_skis:
			mEtSkis.requestFocus();
			break;
		case R.id.ll_boots:
			mEtBoots.requestFocus();
			break;
		case R.id.ll_poles:
			mEtPoles.requestFocus();
			break;
		case R.id.ll_snowboard:
			mEtSnowboard.requestFocus();
			break;
		case R.id.ll_bindings:
			mEtBindings.requestFocus();
			break;
		case R.id.ll_eyewear:
			mEtEyewear.requestFocus();
			break;
		case R.id.ll_outerwear:
			mEtOuterwear.requestFocus();
			break;
		case R.id.ll_gloves:
			mEtGloves.requestFocus();
			break;
		case R.id.ll_helmet:
			mEtHelmet.requestFocus();
			break;
		}
	}

}
