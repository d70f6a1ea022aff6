/*
 * Shows the outcome of collecting one pin, whose id and collected state arrive as intent extras,
 * and lets the user share it or retry collection by hand. onCreate reads the pin row from the
 * content provider to load its icon and learn whether it was already collected. If the pin counts
 * as collected, it then reads the joined full-pin row to fill the messages and the title, tags and
 * site that sharing uses. onClick either builds the share chooser or sends a collect request
 * through the SpiceManager, which is started in onCreate and stopped in onDestroy; a successful
 * collect marks the pin row collected and starts rewards and profile reloads.
 */
package com.quasaria.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.CollectPinRequest;
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.api.UserProfileRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.provider.QuasaRiaProvider.FullPinQuery;
import com.quasaria.provider.QuasaRiaProvider.PinQuery;
import com.quasaria.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class PinCollectResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of the COLLECTED_STATE extra; onCreate compares only against COLLECTED, so any other
     * value is treated as not collected.
     */
    public static final int COLLECTED = 1;
    public static final int NOT_COLLECTED = 0;
    public static final String COLLECTED_STATE = "collected_state";
    /**
     * Intent extra key for the pin id; onCreate reads it with -1 as the fallback.
     */
    public static final String PIN_ID = "collected";

    private ProgressDialog mProgressDialog;

    /**
     * Holds -1 when no id was passed, and in that case the manual collect view is never made
     * visible.
     */
    private int mPinId;

    private CollectPinRequest mCollectPinRequest;
    private RequestListener<ServerResponse> mCollectPinListener;

    private UserProfileRequest mUserProfileRequest;
    /**
     * Listener for the profile reload started after a manual collect; success needs no handling
     * here, and failures go to Utils.handleErrors along with this request and listener.
     */
    private RequestListener<ServerResponse> mUserProfileListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException e) {
            Utils.handleErrors(PinCollectResultActivity.this, mSpiceManager, e, mUserProfileRequest, mUserProfileListener);
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {

        }
    };

    private LoadDataRequest mLoadRewardsRequest;
    /**
     * Listener for the rewards reload started after a manual collect, handled the same way as the
     * profile listener.
     */
    private RequestListener<ServerResponse> mLoadRewardsListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException e) {
            Utils.handleErrors(PinCollectResultActivity.this, mSpiceManager, e, mLoadRewardsRequest, mLoadRewardsListener);
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {

        }
    };

    /**
     * Set only on the collected branch of onCreate and read by getShareString; they stay null if
     * the full-pin row is missing.
     */
    private String mTitle;
    private String mFacebookTag;
    private String mTwitterTag;
    private String mWebsite;

    /**
     * Requests can be executed only between start in onCreate and shouldStop in onDestroy.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_collect);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mSpiceManager.start(this);

        mPinId = getIntent().getIntExtra(PIN_ID, -1);

        boolean isPinPreviouslyCollected = false;

        // Looks up the pin by _ID; only the first row is read, and with no row the icon stays
        // unset and isPinPreviouslyCollected stays false.
        Cursor data = getContentResolver().query(QuasaRiaProvider.getPinsUri(), QuasaRiaProvider.PinQuery.projection,
                BaseColumns._ID + "=?", new String[]{String.valueOf(mPinId)}, null);
        if (data.getCount() > 0) {
            data.moveToFirst();
            // The image column holds a path that is appended to a fixed host to form the full
            // image address.
            Picasso.with(this).load("http://server.example" + data.getString(PinQuery.IMAGE)).into((ImageView) findViewById(R.id.iv_icon));

            // A collected value of 1 means already collected.
            isPinPreviouslyCollected = data.getInt(PinQuery.COLLECTED) == 1;
        }
        data.close();

        TextView tvMessage = (TextView) findViewById(R.id.tv_message);
        TextView tvMessage2 = (TextView) findViewById(R.id.tv_message_2);
        TextView tvMessage3 = (TextView) findViewById(R.id.tv_message_3);

        boolean collected;
        // A missing extra defaults to COLLECTED, so the screen assumes the pin was collected.
        if (getIntent().getIntExtra(COLLECTED_STATE, COLLECTED) == COLLECTED) {
            collected = true;
        } else {
            collected = false;
        }

        // The title format gets 1 when the pin counts as collected and 0 otherwise.
        setActionBarCustomTitle(String.format(Locale.ENGLISH, getString(R.string.collected_pin), collected ? 1 : 0));

        if (collected) {
            // The id column is qualified with the pins table name so the selection matches the
            // pin's own id in the full-pin query.
            data = getContentResolver().query(QuasaRiaProvider.getFullPinsUri(), QuasaRiaProvider.FullPinQuery.projection,
                    "pins." + BaseColumns._ID + "=?", new String[]{String.valueOf(mPinId)}, null);

            // With no full-pin row, an error dialog whose OK button finishes the activity is
            // shown, and returning here skips the share setup entirely.
            if (data.getCount() == 0) {
                new AlertDialog.Builder(this).setTitle(R.string.error).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                data.close();
                return;
            }

            data.moveToFirst();

            View view = findViewById(R.id.tv_share);
            view.setOnClickListener(this);
            view.setVisibility(View.VISIBLE);

            tvMessage.setText(R.string.cool);
            // The pin count is formatted into the day message; for example, a count of 3 is passed
            // as the string "3".
            tvMessage2.setText(String.format(Locale.ENGLISH, getString(R.string.this_is_your_day), String.valueOf(data.getInt(FullPinQuery.PINS_COUNT))));
            tvMessage3.setText(data.getString(FullPinQuery.TITLE) + "!");

            // For example, the title " Summit " and the state "X" give "Summit, X".
            mTitle = data.getString(FullPinQuery.TITLE).trim() + ", " + data.getString(FullPinQuery.STATE);
            mFacebookTag = data.getString(FullPinQuery.FACEBOOK_TAG);
            mTwitterTag = data.getString(FullPinQuery.TWITTER_TAG);
            mWebsite = data.getString(FullPinQuery.SITE);
            data.close();
        } else {
            // The manual collect view is made visible only when the pin was not already collected
            // and an id was given; otherwise it keeps its layout visibility.
            View view = findViewById(R.id.ll_manual_collect);
            view.setOnClickListener(this);

            tvMessage.setText(R.string.sorry);
            tvMessage2.setText(R.string.location_detect_error_1);
            tvMessage3.setText(R.string.location_detect_error_2);

            if (!isPinPreviouslyCollected && mPinId != -1) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the request manager this activity started in onCreate.
        mSpiceManager.shouldStop();
        // Tells observers of the resorts URI that data may have changed, for example after a pin
        // was collected here.
        getContentResolver().notifyChange(QuasaRiaProvider.getResortsUri(), null);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tv_share: {
                sharePin();
                break;
            }
            case R.id.ll_manual_collect: {
                // A new progress dialog is created on each click, and it is dismissed only by the
                // listener below or by the user cancelling.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.collecting_pin));
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Cancelling the dialog, for example with the back button, also cancels the
                // collect request if one was built.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mCollectPinRequest != null) {
                            mSpiceManager.cancel(mCollectPinRequest);
                        }
                    }
                });
                mProgressDialog.show();
                HashMap<String, String> collectedIdsMap = new HashMap<String, String>(1);
                // The map holds a single entry keyed by the pin index; for example, pin id 42
                // gives key "Pin[42]" and value "42".
                collectedIdsMap.put(String.format(Locale.ENGLISH, "Pin[%d]", mPinId), String.valueOf(mPinId));
                // The session id comes from default preferences, with an empty string used when
                // none is stored.
                mCollectPinRequest = new CollectPinRequest(collectedIdsMap,
                        PreferenceManager.getDefaultSharedPreferences(this).getString("sessionID", ""));

                mCollectPinListener = new RequestListener<ServerResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        // The dialog is dismissed and the error shown only when Utils.handleErrors
                        // returns false; when it returns true, the progress dialog stays open.
                        if (!Utils.handleErrors(PinCollectResultActivity.this, mSpiceManager, e, mCollectPinRequest, this)) {
                            mProgressDialog.dismiss();
                            new AlertDialog.Builder(PinCollectResultActivity.this).setTitle(R.string.error).setMessage(e.getMessage()).show();
                        }
                    }

                    @Override
                    public void onRequestSuccess(ServerResponse serverResponse) {
                        ContentValues contentValues = new ContentValues(1);
                        // Marks the local pin row as collected, so reopening this screen finds
                        // isPinPreviouslyCollected true and keeps the manual collect view hidden.
                        contentValues.put("collected", 1);
                        getContentResolver().update(QuasaRiaProvider.getPinsUri(), contentValues, BaseColumns._ID + "=?",
                                new String[]{String.valueOf(mPinId)});

                        // v is the manual collect view that was clicked, so hiding it prevents a
                        // second collect.
                        v.setVisibility(View.GONE);

                        // Load rewards
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PinCollectResultActivity.this);

                        // The rewards and profile reloads run in the background; their success
                        // callbacks do nothing here.
                        mLoadRewardsRequest = new LoadDataRequest(PinCollectResultActivity.this, "api/user/rewards",
                                sharedPreferences.getString("sessionID", ""));
                        mSpiceManager.execute(mLoadRewardsRequest, mLoadRewardsListener);

                        // Load user data
                        mUserProfileRequest = new UserProfileRequest(PinCollectResultActivity.this,
                                sharedPreferences.getString("sessionID", ""));
                        mSpiceManager.execute(mUserProfileRequest, mUserProfileListener);

                        // The dialog is dismissed only after both reloads have been queued, not
                        // after they finish.
                        mProgressDialog.dismiss();
                    }
                };

                mSpiceManager.execute(mCollectPinRequest, mCollectPinListener);

                break;
            }
        }
    }

    private void sharePin() {
        // Captures the shareable region of the layout as image bytes.
        byte[] bitmapdata = Utils.getBytesScreenshot(findViewById(R.id.ll_for_screenshot), this);

        // A fixed file name is used, so each share overwrites the previous screenshot.
        File file = new File(Environment.getExternalStorageDirectory(), "screenshot.png");
        InputStream in = new ByteArrayInputStream(bitmapdata);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            // Copies the bytes to the file in chunks of up to 1024 bytes.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();

            out.flush();
        } catch (Exception e) {
            // On any failure the error is shown and no share intents are built; the finally block
            // still closes the output stream.
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(e.getMessage()).show();
            return;
        } finally {
            IOUtils.closeQuietly(out);
        }

        // The mailto SENDTO intent is the chooser's base intent, and the three app intents are
        // added as initial choices.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getShareString(0));
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

        Intent facebookIntent = FacebookSharingActivity.getShareIntent(this, getString(R.string.sharing_link), getString(R.string.sharing_title),
                getShareString(1), Uri.fromFile(file).toString());

        Intent twitterIntent = TwitterSharingActivity.getShareIntent(this, getShareString(2), Uri.fromFile(file).toString());

        Intent instagramIntent = InstagramSharingActivity.getShareIntent(this, getShareString(1), Uri.fromFile(file).toString());

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, emailIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select...");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{facebookIntent, twitterIntent, instagramIntent});

        startActivity(chooserIntent);
    }

    // type: 0 = e-mail, 1 = Facebook/Instagram, 2 = Twitter
    private String getShareString(int type) {
        StringBuilder builder = new StringBuilder();

        // Twitter gets its own link string, while every other type uses the general sharing link.
        builder.append(type == 2 ? getString(R.string.sharing_link_twitter) : getString(R.string.sharing_link));
        builder.append(" - ");
        // Type 0 (e-mail) leaves title null, so the text falls back to mTitle.
        String title = null;
        switch (type) {
            case 1: {
                title = mFacebookTag;
                break;
            }
            case 2: {
                title = mTwitterTag;
                break;
            }
        }
        // A tag that is empty or the literal text "null" is replaced by mTitle; for example, type
        // 1 with a Facebook tag of "null" uses "Summit, X".
        builder.append(getString(R.string.sharing_pin_text, TextUtils.isEmpty(title) || TextUtils.equals(title, "null") ? mTitle : title));
        builder.append(". ");
        // When a site is set, the text ends with ". " followed by " - " and the site; otherwise it
        // ends with ". ".
        builder.append(TextUtils.isEmpty(mWebsite) ? "" : (" - " + mWebsite));

        return builder.toString();
    }
}
