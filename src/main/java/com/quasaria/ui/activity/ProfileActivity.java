/*
 * Shows the user's profile as a fixed list of rows that is rebuilt on every resume from the
 * content provider and the default shared preferences. Each row's position matches one of the int
 * constants, and onItemClick switches on that position to open another screen, a ski ability
 * picker, a confirmation dialog or a version dialog. A picked ski ability is saved to preferences,
 * written into the adapter's list and sent to the server through the RoboSpice manager. Logout and
 * account deletion wipe preferences, provider tables and social session preferences, then restart
 * the login screen as a new task. The spice manager and banner receiver are set up in onCreate and
 * released in onDestroy.
 */
package com.quasaria.ui.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.DeleteAccountRequest;
import com.quasaria.api.EditProfileRequest;
import com.quasaria.api.LogoutRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.service.UpdateBannerReceiver;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.ConfirmationFragment;
import com.quasaria.ui.fragment.DataPickerFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.util.BannerUtils;
import com.quasaria.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ProfileActivity extends BaseActivity implements OnItemClickListener {

	/**
	 * Runs network requests through QuasaRiaSpiceService. It is started in onCreate and told to
	 * stop in onDestroy, so requests are only executed between those two calls.
	 */
	private SpiceManager mSpiceManager = new SpiceManager(
			QuasaRiaSpiceService.class);
	/**
	 * Hold the listeners of the latest edit-profile and delete-account requests. Each call to
	 * sendSkiAbilityToServer or deleteAccount replaces the matching field.
	 */
	private RequestListener<ServerResponse> mEditProfileListener, mDeleteAccountListener;

	/**
	 * Row positions in the list that onResume builds. Each value must equal the index at which
	 * onResume adds its row, because onItemClick switches on the clicked position, and both the
	 * picker callback and getView index rows by SKI_ABILITY.
	 */
	private static final int PERSONAL_INFO = 0;
	private static final int GEAR = 1;
	private static final int PINS = 2;
	private static final int HOME_AREA = 3;
	private static final int FAVOURITE_AREA = 4;
	private static final int SKI_ABILITY = 5;
	private static final int FIRST_TIME = 6;

	/**
	 * Action rows that follow the seven profile rows, in the same order as they are appended at
	 * the end of onResume.
	 */
	private static final int CHANGE_BACKGROUND = 7;
	private static final int CHANGE_PASSWORD = 8;
	private static final int LOGOUT = 9;
	private static final int DELETE_ACCOUNT = 10;
	private static final int VERSION = 11;

	private SharedPreferences mSharedPreferences;
	private String[] mSkiAbilityArray;
	/**
	 * The stored skill level counts from 1, while mSkiAbilityArray and mSkiAbilityImageIds count
	 * from 0, so every lookup subtracts one. For example, skill 4 shows mSkiAbilityArray[3] with
	 * ic_4intermediate.
	 */
	private int mSkiAbility;
	/**
	 * One icon per level in ascending order, so index i belongs to skill i + 1. The picker
	 * receives this array together with mSkiAbilityArray, so both must list levels in the same
	 * order.
	 */
	private int[] mSkiAbilityImageIds;
	private StringPairAdapter mAdapter;

	/**
	 * Swaps the banner image when an UPDATE_BANNER_ACTION broadcast arrives. It is registered in
	 * onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
	 */
	private UpdateBannerReceiver mUpdateBannerReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarCustomTitle(getString(R.string.profile));

		// Started before any row click can call execute on the manager.
		mSpiceManager.start(this);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mSkiAbilityImageIds = new int[] { R.drawable.ic_1beginner,
				R.drawable.ic_2beginner, R.drawable.ic_3beginner,
				R.drawable.ic_4intermediate, R.drawable.ic_5intermediate,
				R.drawable.ic_6intermediate, R.drawable.ic_7advanced,
				R.drawable.ic_8advanced, R.drawable.ic_9advanced,
				R.drawable.ic_10world_class };

		// The banner is set up once, and the receiver is handed the same ImageView so later
		// broadcasts update what is on screen.
		ImageView ivBanner = (ImageView) findViewById(R.id.iv_banner);
		BannerUtils.setupBanner(this, ivBanner);
		mUpdateBannerReceiver = new UpdateBannerReceiver(ivBanner);
		registerReceiver(mUpdateBannerReceiver, new IntentFilter(
				UpdateBannerReceiver.UPDATE_BANNER_ACTION));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If a view still holds focus when the screen comes back, the soft keyboard is hidden so
		// it does not cover the list.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// The whole list is rebuilt on each resume, so values changed in the screens launched from
		// here show on return without extra refresh code.
		ContentResolver resolver = getContentResolver();
		ArrayList<StringPair> stringPairs = new ArrayList<StringPair>();
		stringPairs.add(new StringPair(getString(R.string.personal_info)));
		stringPairs.add(new StringPair(getString(R.string.gear)));

		// Only the number of collected pins is used. The pins row shows that count as its
		// description when it is above zero, and otherwise only its title.
		Cursor collectedPinsCursor = resolver.query(QuasaRiaProvider.getCollectedPinsUri(),
				QuasaRiaProvider.CollectedPinQuery.projection, null, null, null);
		int count = collectedPinsCursor.getCount();
		collectedPinsCursor.close();
		if (count > 0) {
			stringPairs.add(new StringPair(getString(R.string.pins), String
					.valueOf(count)));
		} else {
			stringPairs.add(new StringPair(getString(R.string.pins)));
		}

		// The saved home resort id is read with -1 as the default and matched against _id. If the
		// query returns no rows, the row shows only its title.
		String[] selectionArgs = { String.valueOf(mSharedPreferences.getInt(
				"ski_homeMountain", -1)) };

		Cursor homeResortCursor = resolver.query(QuasaRiaProvider.getResortsUri(),
				QuasaRiaProvider.ResortQuery.projection, "_id=?", selectionArgs, null);
		if (homeResortCursor.getCount() > 0) {
			homeResortCursor.moveToFirst();
			stringPairs.add(new StringPair(getString(R.string.home_ski_area),
					homeResortCursor.getString(QuasaRiaProvider.ResortQuery.NAME)));
		} else {
			stringPairs.add(new StringPair(getString(R.string.home_ski_area)));
		}
		homeResortCursor.close();

		// Same lookup as the home area, using the saved favourite resort id.
		String[] selectionArgsFavourite = { String.valueOf(mSharedPreferences
				.getInt("ski_favouriteMountain", -1)) };
		Cursor favouriteResortCursor = resolver.query(QuasaRiaProvider.getResortsUri(),
				QuasaRiaProvider.ResortQuery.projection, "_id=?", selectionArgsFavourite, null);
		if (favouriteResortCursor.getCount() > 0) {
			favouriteResortCursor.moveToFirst();
			stringPairs.add(new StringPair(
					getString(R.string.favorite_ski_area),
					favouriteResortCursor.getString(QuasaRiaProvider.ResortQuery.NAME)));
		} else {
			stringPairs.add(new StringPair(
					getString(R.string.favorite_ski_area)));
		}
		favouriteResortCursor.close();

		// Skill defaults to 1 when it was never saved, so the row shows the first level. A stored
		// 0 shows the title alone.
		mSkiAbilityArray = getResources().getStringArray(R.array.ski_ability);
		mSkiAbility = mSharedPreferences
				.getInt("skill", 1);
		if (mSkiAbility == 0) {
			stringPairs.add(new StringPair(getString(R.string.ski_ability)));
		} else {
			stringPairs.add(new StringPair(getString(R.string.ski_ability),
					mSkiAbilityArray[mSkiAbility - 1]));
		}

		// The stored start date string is parsed by Utils. A null result, as for an empty default,
		// leaves the row with its title only.
		Calendar startSkiing = Utils.getCalendar(mSharedPreferences.getString(
				"start_skiing", ""));
		if (startSkiing != null) {
			stringPairs.add(new StringPair(
					getString(R.string.first_time_on_skis), Utils
							.getFormattedString(startSkiing)));
		} else {
			stringPairs.add(new StringPair(
					getString(R.string.first_time_on_skis)));
		}

		stringPairs
				.add(new StringPair(getString(R.string.change_background)));
		stringPairs.add(new StringPair(getString(R.string.change_password)));
		stringPairs.add(new StringPair(getString(R.string.logout)));
		stringPairs.add(new StringPair(getString(R.string.delete_account)));
		stringPairs.add(new StringPair(getString(R.string.version)));

		// The adapter keeps this same list object, and the ski ability callback later edits it in
		// place.
		mAdapter = new StringPairAdapter(this, R.layout.list_profile_item,
				stringPairs);

		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		updateBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with start in onCreate. The receiver is unregistered here because it was
		// registered in onCreate.
		mSpiceManager.shouldStop();
		unregisterReceiver(mUpdateBannerReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Only the help item is handled here. Every other item, including home-up, is passed to
		// BaseActivity.
		if (item.getItemId() == R.id.help) {
			startActivity(new Intent(this, HelpActivity.class));
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Positions equal the row constants only because onResume adds the rows in exactly that
		// order.
		switch (position) {
		case PERSONAL_INFO:
			startActivity(new Intent(this, PersonalInfoActivity.class));
			break;
		case GEAR:
			startActivity(new Intent(this, GearActivity.class));
			break;
		case PINS:
			startActivity(new Intent(this, PinsListActivity.class));
			break;
		case HOME_AREA:
			startActivity(new Intent(this, AreasListActivity.class).putExtra(
					AreasListActivity.LIST_STATE, AreasListActivity.LIST_STATE_HOME_AREA));
			break;
		case FAVOURITE_AREA:
			startActivity(new Intent(this, AreasListActivity.class).putExtra(
					AreasListActivity.LIST_STATE, AreasListActivity.LIST_STATE_FAVOURITE_AREA));
			break;
		case SKI_ABILITY:
			// The picker opens on the current level's index, mSkiAbility - 1. Its callback gets a
			// position counted from 0 and stores position + 1, so picking the third entry saves
			// skill 3.
			DataPickerFragment.newInstance(mSkiAbilityArray,
					mSkiAbilityImageIds, mSkiAbility - 1)
					.setOnDataSelectListener(
							new DataPickerFragment.OnDataSelectListener() {
								@Override
								public void onDataSelected(
										String skiAbilityItem, int position) {
									mSkiAbility = position + 1;
									mSharedPreferences
											.edit()
											.putInt("skill",
													mSkiAbility).apply();
									// The adapter's own list is edited and handed back through
									// setValues. That redraw lets getView read the new mSkiAbility
									// for both the text and the level icon.
									ArrayList<StringPair> list = mAdapter
											.getValues();
									list.get(SKI_ABILITY).description = skiAbilityItem;
									mAdapter.setValues(list);
									// The server call comes after the local save. A failed request
									// shows an error but leaves the saved preference and the list
									// unchanged.
									sendSkiAbilityToServer(mSkiAbility);
								}
							}).show(getSupportFragmentManager(),
							DataPickerFragment.TAG);
			break;
		case FIRST_TIME:
			startActivity(new Intent(this, FirstTimeActivity.class));
			break;
		case CHANGE_BACKGROUND:
			startActivity(new Intent(this, ChangeBackgroundActivity.class));
			break;
		case CHANGE_PASSWORD:
			startActivity(new Intent(this, ChangePasswordActivity.class));
			break;
		case LOGOUT:
			// The logout request is fired with no listener, and the app does not wait for it:
			// local data is cleared and login opens whatever the server answers. The session id is
			// read before clearUserProfile runs.
			mSpiceManager.execute(new LogoutRequest(mSharedPreferences.getString("sessionID", "")), null);
			// Passes false here, while a successful deletion passes true. Utils decides what that
			// flag keeps.
			clearUserProfile(false);
			startLoginActivity();
			break;
		case DELETE_ACCOUNT:
			// deleteAccount runs only from the dialog's positive button, so dismissing the dialog
			// sends nothing.
			ConfirmationFragment
					.newInstance(getString(R.string.delete_account),
							getString(R.string.delete_account_message))
					.setOnPositiveClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteAccount();
						}
					})
					.show(getSupportFragmentManager(),
							ConfirmationFragment.TAG);

			break;
		case VERSION:
			showVersionDialog();
			break;
		}
	}

	/**
	 * Builds a two-line message from this package's versionName and versionCode and shows it with
	 * an OK button. If the package info cannot be found, a toast is shown instead.
	 */
	private void showVersionDialog() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			StringBuilder sb = new StringBuilder();
			sb.append("Version name : ").append(pInfo.versionName).append("\n")
					.append("Version code : ").append(pInfo.versionCode);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage(sb.toString())
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setCancelable(true);

			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, "Can't get app version", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Sends the skill as User[skill] and the stored email as User[email], authenticated by the
	 * stored session id. Success needs no action because the preference and the list were already
	 * updated.
	 */
	private void sendSkiAbilityToServer(int skiAbility) {
		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("User[skill]", String.valueOf(skiAbility));
		params.put("User[email]",
				mSharedPreferences.getString("email", ""));
		final EditProfileRequest editProfileRequest = new EditProfileRequest(
				params, mSharedPreferences.getString("sessionID", ""));
		mEditProfileListener = new RequestListener<ServerResponse>() {

			@Override
			public void onRequestFailure(SpiceException exception) {
				// The handler receives the request and this listener so it can act on the failure
				// itself. An alert with the cause's message appears only when it reports the error
				// as unhandled.
				boolean errorsWasHandled = Utils.handleErrors(
						ProfileActivity.this, mSpiceManager, exception,
						editProfileRequest, this);
				if (!errorsWasHandled) {
					AlertFragment
							.newInstance(getString(R.string.error),
									exception.getCause().getMessage()).show(
									getSupportFragmentManager(),
									AlertFragment.TAG);
				}
			}

			@Override
			public void onRequestSuccess(ServerResponse result) {
			}
		};
		mSpiceManager.execute(editProfileRequest, mEditProfileListener);
	}

	/**
	 * Removes local user data: preferences through Utils with the flag passed on, every row of
	 * five provider tables, and the twitter and facebook session preferences. Both logout and
	 * account deletion rely on it.
	 */
	private void clearUserProfile(boolean onlyAccount) {
		Utils.clearUserProfile(mSharedPreferences, onlyAccount);

		ContentResolver resolver = getContentResolver();
		resolver.delete(QuasaRiaProvider.getResortsUri(), null, null);
		resolver.delete(QuasaRiaProvider.getPinsUri(), null, null);
		resolver.delete(QuasaRiaProvider.getBrandsUri(), null, null);
		resolver.delete(QuasaRiaProvider.getCollectedPinsUri(), null, null);
		resolver.delete(QuasaRiaProvider.getRewardsUri(), null, null);

		SharedPreferences twitterSession = getSharedPreferences("twitter-session", MODE_PRIVATE);
		twitterSession.edit().clear().apply();
		SharedPreferences facebookSession = getSharedPreferences("facebook-session", MODE_PRIVATE);
		facebookSession.edit().clear().apply();
	}

	/**
	 * CLEAR_TASK together with NEW_TASK drops this activity and the rest of the task, so pressing
	 * back from login cannot return to the profile.
	 */
	private void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Shows a progress dialog, then sends the delete request with the session id. On success it
	 * clears local data, dismisses the dialog and opens login. On an unhandled failure it
	 * dismisses the dialog and shows the error; if handleErrors took the failure, the progress
	 * dialog stays up.
	 */
	private void deleteAccount() {
		final ProgressFragment progressFragment = ProgressFragment
				.newInstance(getString(R.string.deleting));
		progressFragment.show(getSupportFragmentManager(),
				ProgressFragment.TAG);
		final DeleteAccountRequest deleteAccountRequest = new DeleteAccountRequest(
				mSharedPreferences.getString("sessionID", ""));
		mDeleteAccountListener = new RequestListener<ServerResponse>() {

			@Override
			public void onRequestFailure(SpiceException exception) {
				boolean errorsWasHandled = Utils.handleErrors(
						ProfileActivity.this, mSpiceManager, exception,
						deleteAccountRequest, this);
				if (!errorsWasHandled) {
					progressFragment.dismiss();
					AlertFragment
							.newInstance(getString(R.string.error),
									exception.getCause().getMessage()).show(
									getSupportFragmentManager(),
									AlertFragment.TAG);
				}
			}

			@Override
			public void onRequestSuccess(ServerResponse result) {
				clearUserProfile(true);
				progressFragment.dismiss();
				startLoginActivity();
			}
		};
		mSpiceManager.execute(deleteAccountRequest, mDeleteAccountListener);
	}

	/**
	 * Cached in each row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView tvMessage;
		public TextView tvDescription;
	}

	/**
	 * Counts and binds rows from mmStringPairs rather than ArrayAdapter's internal storage, which
	 * is why getCount is overridden and setValues calls notifyDataSetChanged itself.
	 */
	private class StringPairAdapter extends ArrayAdapter<StringPair> {

		private ArrayList<StringPair> mmStringPairs;
		private LayoutInflater mmInflater;

		public StringPairAdapter(Context context, int textViewResourceId,
				ArrayList<StringPair> stringPairs) {
			super(context, textViewResourceId);
			mmStringPairs = stringPairs;
			mmInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mmStringPairs.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) { // new View
				convertView = mmInflater.inflate(R.layout.list_profile_item,
						parent, false);
				// Create new holder for next use:
				viewHolder = new ViewHolder();
				viewHolder.tvMessage = (TextView) convertView
						.findViewById(R.id.tv_message);
				viewHolder.tvDescription = (TextView) convertView
						.findViewById(R.id.tv_description);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			StringPair stringPair = mmStringPairs.get(position);
			viewHolder.tvMessage.setText(stringPair.title);
			// The description shows only when it is non-empty. Only the ski ability row gets the
			// level icon on its right. Other rows clear it explicitly because a recycled view may
			// still carry that icon.
			if (!TextUtils.isEmpty(stringPair.description)) {
				viewHolder.tvDescription.setText(stringPair.description);
				viewHolder.tvDescription.setVisibility(View.VISIBLE);
				if (position == SKI_ABILITY) {
					viewHolder.tvDescription.setCompoundDrawablesWithIntrinsicBounds(0, 
							0, mSkiAbilityImageIds[mSkiAbility - 1], 0);
				} else {
					viewHolder.tvDescription.setCompoundDrawablesWithIntrinsicBounds(0, 
							0, 0, 0);
				}
			} else {
				// Rows without a value collapse their description view, so only the title shows.
				viewHolder.tvDescription.setVisibility(View.GONE);
			}

			return convertView;
		}

		public ArrayList<StringPair> getValues() {
			return mmStringPairs;
		}

		public void setValues(ArrayList<StringPair> stringPairs) {
			mmStringPairs = stringPairs;
			notifyDataSetChanged();
		}

	}

	/**
	 * A row's title and an optional value. The single-argument constructor leaves description
	 * null, which getView treats as no value.
	 */
	private class StringPair {

		public String title;
		public String description;

		public StringPair(String title) {
			this.title = title;
			description = null;
		}

		public StringPair(String title, String description) {
			this.title = title;
			this.description = description;
		}

	}

}
