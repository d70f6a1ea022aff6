/*
 * Lets the user toggle two groups of three checkboxes, run types and search scopes, each backed by
 * a boolean in the default SharedPreferences that defaults to true. onCreate restores the boxes
 * from those keys and records the checked boxes of each group in that group's list.
 * onCheckedChanged keeps the lists current, refuses to uncheck the last box of a group, and writes
 * the new value under the key stored as the box's tag. Row clicks go through onClick to the same
 * listener, and a broadcast receiver keeps the banner image updated while the activity exists.
 */
package com.quasaria.ui.activity;

import android.app.ActionBar;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasaria.R;
import com.quasaria.service.UpdateBannerReceiver;
import com.quasaria.util.BannerUtils;

import java.util.ArrayList;

public class FilterActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private SharedPreferences mSharedPreferences;

    private UpdateBannerReceiver mUpdateBannerReceiver;

    private CheckBox mCbAlpine;
    private CheckBox mCbCrossCountry;
    private CheckBox mCbJump;
    private CheckBox mCbArea;
    private CheckBox mCbCountry;
    private CheckBox mCbState;

    /**
     * Checked boxes of the run-type group (keys A, X, J); onCheckedChanged uses its size to tell
     * whether the box being unchecked is the last one.
     */
    private ArrayList<CompoundButton> mFilterCheckBoxesList = new ArrayList<>();
    /**
     * Same bookkeeping for the area, country and state group.
     */
    private ArrayList<CompoundButton> mSearchCheckBoxesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View title = View.inflate(this, R.layout.action_bar_title, null);
        ((TextView) title.findViewById(R.id.tv_message)).setText(R.string.filter_by_type);
        actionBar.setCustomView(title);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mCbAlpine = (CheckBox) findViewById(R.id.cb_alpine);
        mCbCrossCountry = (CheckBox) findViewById(R.id.cb_cross_country);
        mCbJump = (CheckBox) findViewById(R.id.cb_jump);
        mCbArea = (CheckBox) findViewById(R.id.cb_area);
        mCbCountry = (CheckBox) findViewById(R.id.cb_country);
        mCbState = (CheckBox) findViewById(R.id.cb_state);

        // A box starts checked when its preference is true or absent, so a fresh install shows
        // every box checked and both lists full.
        if (mSharedPreferences.getBoolean("A", true)) {
            mCbAlpine.setChecked(true);
            mFilterCheckBoxesList.add(mCbAlpine);
        }

        if (mSharedPreferences.getBoolean("X", true)) {
            mCbCrossCountry.setChecked(true);
            mFilterCheckBoxesList.add(mCbCrossCountry);
        }

        if (mSharedPreferences.getBoolean("J", true)) {
            mCbJump.setChecked(true);
            mFilterCheckBoxesList.add(mCbJump);
        }

        if (mSharedPreferences.getBoolean("filter_area", true)) {
            mCbArea.setChecked(true);
            mSearchCheckBoxesList.add(mCbArea);
        }

        if (mSharedPreferences.getBoolean("filter_country", true)) {
            mCbCountry.setChecked(true);
            mSearchCheckBoxesList.add(mCbCountry);
        }

        if (mSharedPreferences.getBoolean("filter_state", true)) {
            mCbState.setChecked(true);
            mSearchCheckBoxesList.add(mCbState);
        }

        // A group with a single checked box gets that box disabled so a tap cannot clear it; for
        // example, only "X" true leaves cross-country checked and greyed out.
        if (mFilterCheckBoxesList.size() == 1) {
            mFilterCheckBoxesList.get(0).setEnabled(false);
        }

        if (mSearchCheckBoxesList.size() == 1) {
            mSearchCheckBoxesList.get(0).setEnabled(false);
        }

        // Listeners are attached only after the initial setChecked calls, so restoring state does
        // not fire onCheckedChanged, add boxes to the lists again or rewrite preferences.
        mCbAlpine.setOnCheckedChangeListener(this);
        mCbCrossCountry.setOnCheckedChangeListener(this);
        mCbJump.setOnCheckedChangeListener(this);
        mCbArea.setOnCheckedChangeListener(this);
        mCbCountry.setOnCheckedChangeListener(this);
        mCbState.setOnCheckedChangeListener(this);

        // The tag is the preference key that onCheckedChanged writes to, so each tag must match
        // the key read for that box above.
        mCbAlpine.setTag("A");
        mCbCrossCountry.setTag("X");
        mCbJump.setTag("J");
        mCbArea.setTag("filter_area");
        mCbCountry.setTag("filter_country");
        mCbState.setTag("filter_state");

        ImageView ivBanner = (ImageView) findViewById(R.id.iv_banner);
        BannerUtils.setupBanner(this, ivBanner);

        //banner receiver
        mUpdateBannerReceiver = new UpdateBannerReceiver(ivBanner);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws.
        registerReceiver(mUpdateBannerReceiver, new IntentFilter(UpdateBannerReceiver.UPDATE_BANNER_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUpdateBannerReceiver);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The group is chosen by view id: the three run-type boxes share one list and any other
        // box uses the search list.
        int id = buttonView.getId();
        boolean isTypeFilter = id == R.id.cb_alpine || id == R.id.cb_cross_country || id == R.id.cb_jump;
        ArrayList<CompoundButton> currentList;

        if (isTypeFilter) {
            currentList = mFilterCheckBoxesList;
        } else {
            currentList = mSearchCheckBoxesList;
        }
        if (isChecked) {
            currentList.add(buttonView);
        } else {
            // With more than one box checked, the box is simply removed from the list; with only
            // one left it is checked again and true is stored instead of false.
            if (currentList.size() > 1) {
                currentList.remove(buttonView);
            } else {
                // at least one box of each group must stay checked
                buttonView.setChecked(true);
                isChecked = true;
            }
        }

        mSharedPreferences.edit()
                .putBoolean((String) buttonView.getTag(), isChecked)
                .apply();

        // RESULT_OK tells the calling activity that a filter preference was written.
        setResult(RESULT_OK);
    }

    /**
     * Toggles the box of the clicked row, and setChecked then fires onCheckedChanged, which
     * applies the last-box rule and saves the value; ids not listed are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_alpine: {
                mCbAlpine.setChecked(!mCbAlpine.isChecked());
                break;
            }
            case R.id.ll_cross_country: {
                mCbCrossCountry.setChecked(!mCbCrossCountry.isChecked());
                break;
            }
            case R.id.ll_jump: {
                mCbJump.setChecked(!mCbJump.isChecked());
                break;
            }
            case R.id.ll_area: {
                mCbArea.setChecked(!mCbArea.isChecked());
                break;
            }
            case R.id.ll_country: {
                mCbCountry.setChecked(!mCbCountry.isChecked());
                break;
            }
            case R.id.ll_state: {
                mCbState.setChecked(!mCbState.isChecked());
                break;
            }
        }
    }

}
