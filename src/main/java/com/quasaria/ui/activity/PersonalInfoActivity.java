/*
 * Edits the user's profile. onCreate fills the form from the default SharedPreferences. Pickers
 * set the birth date, country and state, and the save menu item sends an EditProfileRequest
 * through a RoboSpice SpiceManager. The values sent are kept in fields so the success listener can
 * write the same values back to the preferences before closing the screen. For USA and Canada the
 * state is picked from rows in QuasaRiaProvider and sent as its short name; for other countries it
 * is typed into a text field. A banner is also shown, and a receiver registered in onCreate and
 * unregistered in onDestroy updates it.
 */
package com.quasaria.ui.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.EditProfileRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.provider.QuasaRiaProvider.StateQuery;
import com.quasaria.service.UpdateBannerReceiver;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.DataPickerFragment;
import com.quasaria.ui.fragment.DatePickerFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.ui.widget.TextViewWithFont;
import com.quasaria.util.BannerUtils;
import com.quasaria.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Started in onCreate and stopped in onDestroy; requests are executed on it only between the
     * two.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
    private EditText mEtName;
    private EditText mEtEmail;
    /**
     * Typed state, visible only when the country is neither USA nor Canada; mTvState is used
     * otherwise, and exactly one of the two is visible.
     */
    private EditText mEtState;
    private EditText mEtHomeTown;
    private TextViewWithFont mTvState;
    private TextView mTvBirthDate;
    private TextView mTvCountry;
    private CheckBox mCbMale;
    private CheckBox mCbFemale;
    /**
     * Birth date being edited; never null after onCreate, so onDateSet and savePersonalInfo use it
     * without a check.
     */
    private Calendar mCalendar;
    /**
     * These hold the values last sent by savePersonalInfo; the success listener stores them, so
     * they must be set before the request is executed.
     */
    private String mName;
    private String mEmail;
    private String mCountry;
    private String mState;
    private String mHomeTown;
    private String mBirthDate;
    /**
     * Gender code "m" or "f", or "" when none was stored and no box has been checked; it is sent
     * as it stands.
     */
    private String mGender;
    /**
     * Kept in a field so a failure can pass the same request, with the listener, to
     * Utils.handleErrors.
     */
    private EditProfileRequest mEditProfileRequest;
    private SharedPreferences mSharedPreferences;
    private ProgressFragment mProgressFragment;
    private UpdateBannerReceiver mUpdateBannerReceiver;
    /**
     * One listener serves every save; it reads mProgressFragment and the value fields, which
     * savePersonalInfo assigns before executing.
     */
    private RequestListener<ServerResponse> mEditProfileRequestListener = new RequestListener<ServerResponse>()
    {
        @Override
        public void onRequestFailure(SpiceException spiceException)
        {
            // When Utils.handleErrors returns false, only the progress dialog is closed; the form
            // stays open with its values and no alert is shown here.
            if(!Utils.handleErrors(PersonalInfoActivity.this, mSpiceManager, spiceException, mEditProfileRequest,
                    mEditProfileRequestListener))
            {
                mProgressFragment.dismiss();
            }
        }
        
        @Override
        public void onRequestSuccess(ServerResponse serverResponse)
        {
            mProgressFragment.dismiss();
            // Keys match those read in onCreate, so reopening the screen shows the saved values.
            // For USA or Canada, mState is the shown state name, not the short name sent; onCreate
            // shows such text unchanged when it finds no short-name match.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("name", mName);
            editor.putString("email", mEmail);
            editor.putString("birthDate", mBirthDate);
            editor.putString("country", mCountry);
            editor.putString("state", mState);
            editor.putString("hometown", mHomeTown);
            editor.putString("sex", mGender);
            // apply writes the preferences asynchronously, so finish can follow at once.
            editor.apply();
            
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarCustomTitle(getString(R.string.personal_info));
        
        mSpiceManager.start(this);
        mEtName = (EditText) findViewById(R.id.et_name);
        mEtEmail = (EditText) findViewById(R.id.et_email);
        mEtState = (EditText) findViewById(R.id.et_state);
        mTvState = (TextViewWithFont) findViewById(R.id.tv_state);
        mEtHomeTown = (EditText) findViewById(R.id.et_home_town);
        mTvBirthDate = (TextView) findViewById(R.id.et_birth_date);
        mTvCountry = (TextView) findViewById(R.id.tv_country);
        TextView tvMale = (TextView) findViewById(R.id.tv_male);
        TextView tvFemale = (TextView) findViewById(R.id.tv_female);
        mCbMale = (CheckBox) findViewById(R.id.cb_male);
        mCbFemale = (CheckBox) findViewById(R.id.cb_female);
        
        mTvBirthDate.setOnClickListener(this);
        mTvCountry.setOnClickListener(this);
        tvMale.setOnClickListener(this);
        tvFemale.setOnClickListener(this);
        mCbMale.setOnCheckedChangeListener(this);
        mCbFemale.setOnCheckedChangeListener(this);
        mTvState.setOnClickListener(this);
        
        // The same preferences also supply the sessionID used when saving.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(R.id.tv_username)).setText(mSharedPreferences.getString("username", "Username"));
        mEtName.setText(mSharedPreferences.getString("name", ""));
        mEtEmail.setText(mSharedPreferences.getString("email", ""));
        String country = mSharedPreferences.getString("country", "");
        // A stored "United States" is shown as "USA" so that it matches the name in the country
        // picker and the USA check below.
        if(TextUtils.equals(country, "United States"))
        {
            country = "USA";
        }
        mTvCountry.setText(country);
        String state = mSharedPreferences.getString("state", "");
        // States of the USA and Canada are picked from a list, others are typed in
        if(TextUtils.equals(country, "USA") || TextUtils.equals(country, "Canada"))
        {
            mTvState.setVisibility(View.VISIBLE);
            // The stored state is matched against the short name (the value sent as User[state]),
            // and the state name is shown. When no row matches, the stored text is shown unchanged.
            Cursor cursor = getContentResolver().query(QuasaRiaProvider.getStateUri(),
                    QuasaRiaProvider.StateQuery.projection, QuasaRiaProvider.StateQuery.projection[StateQuery.SHORT_NAME] + "=?",
                    new String[] { state }, null);
            // For example, a stored short name with one matching row shows that row's state name;
            // with zero rows, the raw stored text is shown instead.
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                mTvState.setText(cursor.getString(StateQuery.STATE_NAME));
            }
            else
            {
                mTvState.setText(state);
            }
            cursor.close();
            // The hidden field is emptied so only mTvState carries the state for these countries.
            mEtState.setVisibility(View.GONE);
            mEtState.setText("");
        }
        else
        {
            mTvState.setVisibility(View.GONE);
            mTvState.setText("");
            mEtState.setVisibility(View.VISIBLE);
            mEtState.setText(state);
        }
        mEtHomeTown.setText(mSharedPreferences.getString("hometown", ""));
        String birthDate = mSharedPreferences.getString("birthDate", "");
        // When Utils.getCalendar returns null, the label stays empty and today's date becomes the
        // picker's starting point and the value sent on save.
        mCalendar = Utils.getCalendar(birthDate);
        if(mCalendar != null)
        {
            mTvBirthDate.setText(Utils.getFormattedString(mCalendar));
        }
        else
        {
            mCalendar = Calendar.getInstance();
        }
        mGender = mSharedPreferences.getString("sex", "");
        // Any value other than "m" or "f", including "", leaves both boxes unchecked.
        if(TextUtils.equals(mGender, "m"))
        {
            mCbMale.setChecked(true);
        }
        else
        {
            if(TextUtils.equals(mGender, "f"))
            {
                mCbFemale.setChecked(true);
            }
        }
        final ImageView ivBanner = (ImageView) findViewById(R.id.iv_banner);
        BannerUtils.setupBanner(this, ivBanner);
        mUpdateBannerReceiver = new UpdateBannerReceiver(ivBanner);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(mUpdateBannerReceiver, new IntentFilter(UpdateBannerReceiver.UPDATE_BANNER_ACTION));
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Hides the soft keyboard if a view still holds focus as the screen closes.
        if(getCurrentFocus() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        mSpiceManager.shouldStop();
        unregisterReceiver(mUpdateBannerReceiver);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.action_save)
        {
            savePersonalInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.et_birth_date:
            // mCalendar is always set after onCreate, so the fallback to the current date only
            // guards a null.
            DatePickerFragment.newInstance((mCalendar != null) ? mCalendar : Calendar.getInstance())
                    .setCallback(PersonalInfoActivity.this)
                    .show(getSupportFragmentManager(), DatePickerFragment.TAG);
            break;
        
        case R.id.tv_country:
        {
            // Builds English country names from every ISO country code, skips empty names and
            // duplicates, renames "United States" to "USA", then sorts the list.
            ArrayList<String> countriesList = new ArrayList<String>();
            String[] isoCountryCodes = Locale.getISOCountries();
            for(String countryCode : isoCountryCodes)
            {
                Locale locale = new Locale(Locale.ENGLISH.getLanguage(), countryCode);
                String countryName = locale.getDisplayCountry(Locale.ENGLISH);
                // The duplicate check uses the name before renaming, so "USA" is checked as
                // "United States".
                if(!TextUtils.isEmpty(countryName) && !countriesList.contains(countryName))
                {
                    if(TextUtils.equals(countryName, "United States"))
                    {
                        countryName = "USA";
                    }
                    countriesList.add(countryName);
                }
            }
            // Sorting runs after the rename, so "USA" is placed among the names starting with U.
            Collections.sort(countriesList);
            
            // The picker starts on the device's default country, renamed the same way, or on index
            // 0 when that name is not in the list.
            int selectedLocale = 0;
            String def = Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
            if(TextUtils.equals(def, "United States"))
            {
                def = "USA";
            }
            if(countriesList.contains(def))
            {
                selectedLocale = countriesList.indexOf(def);
            }
            
            String[] countries = new String[countriesList.size()];
            countriesList.toArray(countries);
            
            DataPickerFragment.newInstance(countries, null, selectedLocale)
                    .setOnDataSelectListener(new DataPickerFragment.OnDataSelectListener()
                    {
                        @Override
                        public void onDataSelected(String value, int position)
                        {
                            mTvCountry.setText(value);
                            // Both state inputs are cleared because a state chosen earlier need
                            // not belong to the new country; the visible input is then switched
                            // for USA and Canada.
                            mEtState.setText("");
                            mTvState.setText("");
                            if(TextUtils.equals(value, "USA") || TextUtils.equals(value, "Canada"))
                            {
                                mTvState.setVisibility(View.VISIBLE);
                                mEtState.setVisibility(View.GONE);
                            }
                            else
                            {
                                mTvState.setVisibility(View.GONE);
                                mEtState.setVisibility(View.VISIBLE);
                            }
                        }
                    }).show(getSupportFragmentManager(), DataPickerFragment.TAG);
        }
            break;
        
        case R.id.tv_state:
        {
            // Rows are matched on the shown country text, e.g. "USA" or "Canada". If no row
            // matches, the picker gets an empty array.
            Cursor cursor = getContentResolver().query(QuasaRiaProvider.getStateUri(),
                    QuasaRiaProvider.StateQuery.projection, "country=?",
                    new String[] { mTvCountry.getText().toString() }, null);
            
            ArrayList<String> statesList = new ArrayList<String>(cursor.getCount());
            while(cursor.moveToNext())
            {
                statesList.add(cursor.getString(StateQuery.STATE_NAME));
            }
            cursor.close();
            
            String[] states = new String[statesList.size()];
            statesList.toArray(states);
            
            // The picker always opens on the first state, whatever state is currently shown.
            DataPickerFragment.newInstance(states, null, 0)
                    .setOnDataSelectListener(new DataPickerFragment.OnDataSelectListener()
                    {
                        @Override
                        public void onDataSelected(String value, int position)
                        {
                            mTvState.setText(value);
                        }
                    }).show(getSupportFragmentManager(), DataPickerFragment.TAG);
        }
            
            break;
        
        case R.id.tv_male:
            // Tapping the label checks its box; if the box was already checked no change event
            // fires, so mGender is also set here.
            mGender = "m";
            mCbMale.setChecked(true);
            break;
        
        case R.id.tv_female:
            mGender = "f";
            mCbFemale.setChecked(true);
            break;
        
        default:
            break;
        }
    }
    
    /**
     * Keeps exactly one box checked once either has been. Example: with male checked, tapping male
     * again gives false while female is unchecked, so male is re-checked. Tapping female sets "f"
     * and unchecks male, whose callback sees female checked and leaves it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch(buttonView.getId())
        {
        case R.id.cb_male:
            if(isChecked)
            {
                mGender = "m";
                mCbFemale.setChecked(false);
            }
            else
            {
                if(!mCbFemale.isChecked())
                {
                    mCbMale.setChecked(true);
                }
            }
            break;
        
        case R.id.cb_female:
            if(isChecked)
            {
                mGender = "f";
                mCbMale.setChecked(false);
            }
            else
            {
                if(!mCbMale.isChecked())
                {
                    mCbFemale.setChecked(true);
                }
            }
            break;
        
        default:
            break;
        }
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // DatePicker gives a zero-based month, which Calendar.MONTH also expects, so it is stored
        // without adjustment.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mTvBirthDate.setText(Utils.getFormattedString(mCalendar));
    }
    
    private void savePersonalInfo()
    {
        mEmail = mEtEmail.getText().toString();
        // Email is optional: an empty field passes, and a non-empty one must pass
        // Utils.isEmailValid. The request is sent only if the email passes.
        if(!TextUtils.isEmpty(mEmail) && !Utils.isEmailValid(mEmail))
        {
            AlertFragment.newInstance(getString(R.string.error), getString(R.string.invalid_email)).show(
                    getSupportFragmentManager(), AlertFragment.TAG);
        }
        else
        {
            mProgressFragment = ProgressFragment.newInstance(getString(R.string.updating_profile));
            mProgressFragment.show(getSupportFragmentManager(), ProgressFragment.TAG);
            
            HashMap<String, String> profileParams = new HashMap<String, String>();
            mName = mEtName.getText().toString();
            // Converts the held date to the server's format; if the user never picked one, the
            // date set in onCreate is sent.
            mBirthDate = Utils.getServerString(mCalendar);
            mCountry = mTvCountry.getText().toString();
            mHomeTown = mEtHomeTown.getText().toString();
            profileParams.put("User[name]", mName);
            profileParams.put("User[email]", mEmail);
            profileParams.put("User[birthDate]", mBirthDate);
            profileParams.put("User[country]", mCountry);
            // Which state input is visible decides the path: the list path for USA and Canada, the
            // typed text otherwise.
            if(mTvState.getVisibility() == View.VISIBLE)
            {
                mState = mTvState.getText().toString();
                // The shown name is looked up among the state names, and its short name is sent.
                Cursor cursor = getContentResolver().query(QuasaRiaProvider.getStateUri(),
                        QuasaRiaProvider.StateQuery.projection, QuasaRiaProvider.StateQuery.projection[StateQuery.STATE_NAME] + "=?",
                        new String[] { mState }, null);
                // Fall back to the shown text when the state is not in the list
                if(cursor.moveToFirst())
                {
                    profileParams.put("User[state]", cursor.getString(StateQuery.SHORT_NAME));
                }
                else
                {
                    profileParams.put("User[state]", mState);
                }
                cursor.close();
            }
            else
            {
                // Typed states are sent and stored exactly as entered.
                mState = mEtState.getText().toString();
                profileParams.put("User[state]", mState);
            }
            profileParams.put("User[hometown]", mHomeTown);
            // mGender is "" here when neither box was ever checked.
            profileParams.put("User[sex]", mGender);
            
            // The session ID comes from the preferences, with "" when none is stored.
            mEditProfileRequest = new EditProfileRequest(profileParams, mSharedPreferences.getString("sessionID",
                    ""));
            mSpiceManager.execute(mEditProfileRequest, mEditProfileRequestListener);
        }
    }
}
