/*
 * Shared base for the app's screens. It wraps each content layout in a common frame whose
 * background image is chosen by a preference, and closes the screen on the action bar home button.
 * While resumed, it listens for local "NEW_REWARDS" broadcasts and opens the pins list with the
 * broadcast's extras. Subclasses call setContentView(int) as usual, and they call
 * setActionBarCustomTitle to show a title in a custom view.
 */
package com.quasaria.ui.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasaria.R;

public class BaseActivity extends FragmentActivity {

    protected static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Registered only between onResume and onPause, so only the screen in front reacts to a
     * broadcast.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onNewRewardBroadcastReceive(intent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("NEW_REWARDS"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button hides the soft keyboard when a view has focus, then finishes the screen.
        // Every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = this.getCurrentFocus();
            if (null != currentFocus) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Protected so a subclass can override it; by default, all the broadcast's extras go to
     * PinsListActivity.
     */
    protected void onNewRewardBroadcastReceive(Intent intent) {
        startActivity(new Intent(this, PinsListActivity.class).putExtras(intent.getExtras()));
    }

    @Override
    public void setContentView(int layoutResID) {
        // The content layout becomes a child of the base frame, which holds the background view
        // that updateBackground looks up.
        FrameLayout baseLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.activity_base, null);
        View contentLayout = LayoutInflater.from(this).inflate(layoutResID, null);
        baseLayout.addView(contentLayout);
        // Calls the View overload rather than this method, so there is no recursion.
        this.setContentView(baseLayout);
        updateBackground();
    }

    /**
     * The index comes from "background_image_position", with 0, the first entry, as the default;
     * it must lie within backgrounds_array.
     */
    public void updateBackground() {
        TypedArray backgrounds = getResources().obtainTypedArray(R.array.backgrounds_array);
        int backgroundNumber = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("background_image_position", 0);
        ImageView backgroundImageView = (ImageView) findViewById(R.id.background);
        backgroundImageView.setImageDrawable(backgrounds.getDrawable(backgroundNumber));
    }

    public void setActionBarCustomTitle(String title) {
        ActionBar actionBar = getActionBar();
        // Turns on the custom view and turns off the standard title, so only the inflated view
        // with the given text shows.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = View.inflate(this, R.layout.action_bar_title, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_message);
        tv.setText(title);
        actionBar.setCustomView(view);
    }
}
