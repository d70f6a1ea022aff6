/*
 * Hosts two tabs of PinsListFragment pages, collected at position 0 and rewarded at position 1,
 * linked through a TabPageIndicator, and keeps the action bar title matched to the visible page.
 * When the starting intent or a new-reward broadcast carries a true NEW_REWARD_KEY extra, it
 * reloads rewards through the SpiceManager behind a progress dialog, then switches to the rewarded
 * tab and shows the reward message.
 */
package com.quasaria.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.PinsListFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.util.Utils;
import com.viewpagerindicator.TabPageIndicator;

public class PinsListActivity extends BaseActivity implements PinsListFragment.OnActionBarTitleChange {
    private ViewPager mViewPager;
    private PinsPagerAdapter mAdapter;
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
    /**
     * Kept in a field so the listener stays referenced while its request is running.
     */
    private RequestListener<ServerResponse> mLoadDataListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pins);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mSpiceManager.start(this);

        // Runs after the manager is started because it may execute a rewards request.
        checkIfNewRewardsReceived(getIntent());

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mAdapter = new PinsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.tab_pager);
        indicator.setViewPager(mViewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Takes the title from the fragment at the selected position; an empty title
                // leaves the current action bar title in place.
                String title = ((PinsListFragment) mAdapter.instantiateItem(null, position)).getTitle();
                if (!TextUtils.isEmpty(title)) {
                    setActionBarCustomTitle(title);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSpiceManager.shouldStop();
    }

    @Override
    public void setActionBarTitle(String title, int position) {
        if (mViewPager.getCurrentItem() == position) {
            setActionBarCustomTitle(title);
        }
    }

    @Override
    protected void onNewRewardBroadcastReceive(Intent intent) {
        super.onNewRewardBroadcastReceive(intent);
        checkIfNewRewardsReceived(intent);
    }

    private void checkIfNewRewardsReceived(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing key counts as false, so ordinary intents do nothing.
            boolean isNewReward = extras.getBoolean("NEW_REWARD_KEY", false);
            if (isNewReward) {
                changeToRewardsFragment(intent);
            }
        }
    }

    private void changeToRewardsFragment(Intent intent) {
        final String title = getString(R.string.app_name);
        String message = getString(R.string.new_reward);

        Bundle extras = intent.getExtras();
        // The default new-reward text is replaced by the "message" extra when one is present.
        if (extras != null && extras.containsKey("message")) {
            message = extras.getString("message");
        }

        final String finalMessage = message;

        final ProgressFragment progressFragment = ProgressFragment.newInstance(getString(R.string.loading_rewards));
        progressFragment.show(getSupportFragmentManager(), ProgressFragment.TAG);

        final LoadDataRequest loadDataRequest = new LoadDataRequest(this, "api/user/rewards",
                PreferenceManager.getDefaultSharedPreferences(this).getString("sessionID", ""));

        mLoadDataListener = new RequestListener<ServerResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // The progress dialog is dismissed and an alert shown only when Utils.handleErrors
                // returns false.
                if (!Utils.handleErrors(PinsListActivity.this, mSpiceManager, e, loadDataRequest, this)) {
                    progressFragment.dismiss();
                    // The alert shows the message of the exception's cause rather than the
                    // exception's own message.
                    AlertFragment.newInstance(getString(R.string.error), e.getCause().getMessage())
                            .show(getSupportFragmentManager(), AlertFragment.TAG);
                }
            }

            @Override
            public void onRequestSuccess(ServerResponse serverResponse) {
                // Position 1 is the rewarded tab, as getPageTitle shows.
                mViewPager.setCurrentItem(1);
                AlertFragment.newInstance(title, finalMessage).show(getSupportFragmentManager(), AlertFragment.TAG);
                progressFragment.dismiss();
            }
        };

        mSpiceManager.execute(loadDataRequest, mLoadDataListener);
    }

    private class PinsPagerAdapter extends FragmentStatePagerAdapter {
        public PinsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a newly built fragment, and the state adapter may destroy and
            // rebuild pages as the user swipes.
            return PinsListFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.collected : R.string.rewarded);
        }

        @Override
        public int getCount() {
            // The pager always has exactly two pages, collected and rewarded.
            return 2;
        }
    }
}
