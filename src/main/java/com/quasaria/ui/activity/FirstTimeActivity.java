/*
 * Edits the date the user first skied and a free-text description. The stored date string is
 * parsed into a Calendar on creation, and the date picker writes its choice back into that same
 * Calendar. The save menu action sends the date, the stored email and the session id through a
 * RoboSpice request. Only after the server answers successfully are the date and description
 * written to SharedPreferences and the screen closed; on failure nothing is stored.
 */
package com.quasaria.ui.activity;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.EditProfileRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.DatePickerFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.util.Utils;

import java.util.Calendar;
import java.util.HashMap;

public class FirstTimeActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {
    private SharedPreferences mSharedPreferences;
    /**
     * Started in onCreate and stopped in onDestroy, so requests can only run while the activity
     * exists.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);

    private TextView mTvDate;
    private EditText mEtDescription;

    private Calendar mCalendar;
    private ProgressFragment mProgressFragment;

    /**
     * Kept as a field so the failure listener can pass the same request to Utils.handleErrors.
     */
    private EditProfileRequest mEditFirstTimeRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarCustomTitle(getString(R.string.first_time_on_skis));

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mSpiceManager.start(this);

        mTvDate = (TextView) findViewById(R.id.tv_date);
        mEtDescription = (EditText) findViewById(R.id.et_description);

        String startSkiing = mSharedPreferences.getString("start_skiing", "");
        // When Utils.getCalendar returns null, the date label keeps its layout text and the
        // current time is used instead, so mCalendar is non-null from here on.
        mCalendar = Utils.getCalendar(startSkiing);

        if (mCalendar != null) {
            mTvDate.setText(Utils.getFormattedString(mCalendar));
        } else {
            mCalendar = Calendar.getInstance();
        }

        mEtDescription.setText(mSharedPreferences.getString("first_time_description", ""));

        mTvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar;
                if (mCalendar != null) {
                    calendar = mCalendar;
                } else {
                    calendar = Calendar.getInstance();
                }
                // The picker opens on the saved or previously chosen date and reports back to this
                // activity through onDateSet.
                DatePickerFragment.newInstance(calendar)
                        .setCallback(FirstTimeActivity.this)
                        .show(getSupportFragmentManager(), DatePickerFragment.TAG);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSpiceManager.shouldStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // The save item starts the request; every other item is passed to the base class.
        if (item.getItemId() == R.id.action_save) {
            saveInfo();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day change, in the same Calendar that saveInfo later formats;
        // monthOfYear is zero-based like Calendar.MONTH, so it is set as is.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mTvDate.setText(Utils.getFormattedString(mCalendar));
    }

    private void saveInfo() {
        mProgressFragment = ProgressFragment.newInstance(getString(R.string.updating_profile));
        mProgressFragment.show(getSupportFragmentManager(), ProgressFragment.TAG);

        HashMap<String, String> profileParams = new HashMap<String, String>();
        // The description is not part of the request; only the date and the saved email are sent,
        // with the stored session id passed alongside.
        profileParams.put("User[start_skiing]", Utils.getServerString(mCalendar));
        profileParams.put("User[email]", mSharedPreferences.getString("email", ""));

        mEditFirstTimeRequest = new EditProfileRequest(
                profileParams,
                mSharedPreferences.getString("sessionID", ""));

        mSpiceManager.execute(mEditFirstTimeRequest, mEditFirstTimeRequestListener);
    }

    private RequestListener<ServerResponse> mEditFirstTimeRequestListener = new RequestListener<ServerResponse>() {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // When handleErrors returns true, the progress dialog is left open, since handleErrors
            // was given the manager, request and listener; otherwise the dialog closes and the
            // message of the exception's cause is shown.
            if (!Utils.handleErrors(FirstTimeActivity.this, mSpiceManager, spiceException, mEditFirstTimeRequest,
                    mEditFirstTimeRequestListener)) {
                mProgressFragment.dismiss();
                AlertFragment.newInstance(getString(R.string.error), spiceException.getCause().getMessage())
                        .show(getSupportFragmentManager(), AlertFragment.TAG);
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse result) {
            mProgressFragment.dismiss();
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // The date is stored in the format from Utils.getServerString, and onCreate reads it
            // back with Utils.getCalendar, so those two must stay compatible.
            editor.putString("start_skiing", Utils.getServerString(mCalendar));
            editor.putString("first_time_description", mEtDescription.getText().toString());
            editor.apply();
            // Because the screen closes only on success, the form stays open for another try after
            // an error.
            finish();
        }
    };
}
