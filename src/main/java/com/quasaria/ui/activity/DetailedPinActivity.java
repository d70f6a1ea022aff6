/*
 * Shows one collected pin or one reward from the local content provider, and lets the user share a
 * screenshot of it or delete it on the server. The "state" intent extra picks a PinActivityState
 * strategy, PinState or RewardState. That strategy supplies the loader query, fills the screen
 * from the first cursor row, builds the share texts and names the deletion endpoint. Deletion is a
 * chain of requests on the shared SpiceManager: the delete request, then on success local row
 * removal and the state's updatePin, then a user profile request whose success closes the
 * activity. mPinId is read in onCreate, while the tag and website fields are filled by
 * updateScreen for the share methods to read.
 */
package com.quasaria.ui.activity;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.DeleteCollectRequest;
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.api.UserProfileRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.provider.QuasaRiaProvider.FullPinQuery;
import com.quasaria.provider.QuasaRiaProvider.RewardQuery;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class DetailedPinActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Values of the "state" intent extra read in onCreate; setState turns them into a strategy
     * object.
     */
    public static final int STATE_PIN = 0;
    public static final int STATE_REWARD = 1;
    /**
     * Row id of the pin or reward, from the "id" extra, or -1 when that extra is missing; used in
     * the loader selection, the delete request and the local delete.
     */
    private int mPinId;
    /**
     * Chosen once in onCreate, before any loader exists; every state-dependent call in the
     * activity goes through it.
     */
    private PinActivityState mState;
    /**
     * Started in onCreate and asked to stop in onDestroy; every network request here runs on it,
     * including PinState's rewards reload.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
    /**
     * Kept in a field so the failure listener can hand this same request, with the manager and
     * listener, to Utils.handleErrors.
     */
    private DeleteCollectRequest mDeleteCollectRequest;
    private UserProfileRequest mUserProfileRequest;
    /**
     * Created and shown by deletePin; both listeners below dismiss it, so they rely on deletePin
     * having run first.
     */
    private ProgressFragment mProgressFragment;

    /**
     * Filled by the state's updateScreen and read by the share description methods; they stay null
     * until a load has finished.
     */
    private String mFacebookTag;
    private String mTwitterTag;
    private String mWebsite;
    private View tvShare;


    /**
     * First step of deletion, started by deletePin.
     */
    private RequestListener<ServerResponse> mDeleteCollectListener = new RequestListener<ServerResponse>() {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Only a false result from Utils.handleErrors leads to the dialog being dismissed here
            // and the cause's message being shown.
            if (!Utils.handleErrors(
                    DetailedPinActivity.this,
                    mSpiceManager,
                    spiceException,
                    mDeleteCollectRequest,
                    this
            )) {
                mProgressFragment.dismiss();
                AlertFragment.newInstance(
                        getString(R.string.error),
                        spiceException.getCause().getMessage()
                ).show(getSupportFragmentManager(), AlertFragment.TAG);
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {
            // Runs after the server confirms the delete: the local row goes first, then observers
            // of the state's URI are notified so views built on it reload.
            ContentResolver contentResolver = getContentResolver();
            //Delete content from db with id=mPinId
            contentResolver.delete(mState.getUri(), "_id=?", new String[]{String.valueOf(mPinId)});
            //Notify observers of the changed content
            contentResolver.notifyChange(mState.getUri(), null);
            // For a pin this clears its collected flag, lowers the stored day count and reloads
            // rewards; for a reward it does nothing.
            mState.updatePin(mPinId);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DetailedPinActivity.this);
            // Same "sessionID" preference as deletePin, with an empty string when it was never
            // stored.
            mUserProfileRequest = new UserProfileRequest(DetailedPinActivity.this, sharedPreferences.getString("sessionID", ""));
            mSpiceManager.execute(mUserProfileRequest, mUserProfileListener);
        }
    };
    /**
     * Last step of the deletion chain; its success closes the screen, so the deleted row is not
     * shown again.
     */
    private RequestListener<ServerResponse> mUserProfileListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!Utils.handleErrors(
                    DetailedPinActivity.this,
                    mSpiceManager,
                    spiceException,
                    mUserProfileRequest,
                    mUserProfileListener
            )) {
                mProgressFragment.dismiss();
                AlertFragment.newInstance(
                        getString(R.string.error),
                        spiceException.getCause().getMessage()
                ).show(getSupportFragmentManager(), AlertFragment.TAG);
            }
        }

        @Override
        public void onRequestSuccess(ServerResponse serverResponse) {
            // The dialog is dismissed before finish so it does not outlive the activity's fragment
            // manager.
            mProgressFragment.dismiss();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Must run before initLoader, because onCreateLoader delegates to mState.
        setState(getIntent().getIntExtra("state", STATE_PIN));
        mSpiceManager.start(this);

        initButtonClickListeners();
        //Get id of pin/reward to be displayed
        mPinId = getIntent().getIntExtra("id", -1);
        // mPinId is set just above this, since each state's loader builds its selection from it
        // when created.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting on every resume reloads the row, so changes made while the screen was paused
        // are shown.
        getLoaderManager().restartLoader(0, null, this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shouldStop lets the manager finish on its own terms.
        mSpiceManager.shouldStop();
    }

    private void initButtonClickListeners() {
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.tv_delete).setOnClickListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both states return a CursorLoader selecting the single row whose id is mPinId.
        return mState.onCreateLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        //Update screen with data
        if (data.moveToFirst()) {
            mState.updateScreen(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    @Override
    public void onClick(View v) {
        // Only the share and delete views get this listener in initButtonClickListeners, so other
        // ids are ignored.
        switch (v.getId()) {
            case R.id.tv_share:
                sharePin();
                break;

            case R.id.tv_delete:
                deletePin();
                break;
        }

    }

    /**
     * Any value other than STATE_REWARD selects the pin state, including a missing extra.
     */
    private void setState(int state) {

        // The default branch is written first but is still taken only when the value matches no
        // case.
        switch (state) {
            default: {
                mState = new PinState();
                break;
            }
            case STATE_REWARD: {
                mState = new RewardState();
                break;
            }
        }
    }



    /**
     * Writes the screenshot to screenshot.png in the external storage root, replacing any earlier
     * one. Every share target receives that file's URI. A failed write is shown, and nothing is
     * shared.
     */
    private void sharePin() {

        View v = findViewById(R.id.ll_for_screenshot);
        // Utils.getBytesScreenshot renders the ll_for_screenshot view, so the shared image is that
        // whole detail block.
        byte[] byteArray = Utils.getBytesScreenshot(v, this);

        File file = new File(Environment.getExternalStorageDirectory(), "screenshot.png");

        // Copies in 1024-byte chunks; a 2500-byte image is written as 1024, 1024 and 452 bytes.
        InputStream is = new ByteArrayInputStream(byteArray);
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] data = new byte[1024];
            int count;
            while ((count = is.read(data)) != -1) {
                os.write(data, 0, count);
            }
            is.close();
            os.flush();

        } catch (Exception e) {
            AlertFragment.newInstance(getString(R.string.error), e.getMessage()).show(getSupportFragmentManager(), AlertFragment.TAG);
            return;
        } finally {
            // Runs on both paths, so the output stream is closed even after the return inside the
            // catch.
            IOUtils.closeQuietly(os);
        }

        // A file URI on the external copy; its string form goes to the three in-app sharing
        // activities, which read the file back from its path.
        Uri screenshotAsUri = Uri.fromFile(file);

        // ACTION_SENDTO with a "mailto:" URI limits this intent to email apps; it becomes the
        // chooser's main intent.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_TEXT, mState.getEmailDescription());
        email.putExtra(Intent.EXTRA_STREAM, screenshotAsUri);

        //Get intent for Facebook sharing
        Intent facebookShareIntent = FacebookSharingActivity.getShareIntent(
                this,
                getString(R.string.sharing_link),
                getString(R.string.sharing_title),
                mState.getFacebookDescription(),
                screenshotAsUri.toString()
        );
        //Get intent for Twitter sharing
        Intent twitterShareIntent = TwitterSharingActivity.getShareIntent(
                this,
                mState.getTwitterDescription(),
                screenshotAsUri.toString()
        );

        //Get intent for Instagram sharing
        Intent instagramShareIntent = InstagramSharingActivity.getShareIntent(
                this,
                mState.getFacebookDescription(),
                screenshotAsUri.toString()
        );

        //Create chooser intent and add extras to it
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        // The chooser lists apps matching the email intent and adds the three in-app sharing
        // screens from EXTRA_INITIAL_INTENTS.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, email);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select...");
        Intent[] extraIntents = new Intent[]{
                facebookShareIntent,
                twitterShareIntent,
                instagramShareIntent
        };
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        startActivity(chooserIntent);
    }

    private void deletePin() {
        // Shown before the request starts and dismissed by the listener chain, either on final
        // success or on a failure Utils.handleErrors does not handle.
        mProgressFragment = ProgressFragment.newInstance(
                getString(R.string.deleting)
        );
        mProgressFragment.show(getSupportFragmentManager(), ProgressFragment.TAG);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The endpoint comes from the state, so pins and rewards use different paths with the same
        // id and session.
        mDeleteCollectRequest = new DeleteCollectRequest(
                mState.getUrlForDeletion(),
                mPinId,
                sharedPreferences.getString("sessionID", "")
        );

        mSpiceManager.execute(mDeleteCollectRequest, mDeleteCollectListener);
    }

    //State common methods
    private interface PinActivityState {
        /**
         * Called from the activity's onCreateLoader; updateScreen is called only with the cursor
         * already on its first row.
         */
        Loader<Cursor> onCreateLoader();

        void updateScreen(Cursor cursor);

        /**
         * Relative API path passed to DeleteCollectRequest.
         */
        String getUrlForDeletion();

        /**
         * Where the local row is deleted, by "_id", after the server confirms the deletion.
         */
        Uri getUri();

        String getFacebookDescription();

        String getTwitterDescription();

        String getEmailDescription();

        /**
         * Called with mPinId after the local row has been deleted.
         */
        void updatePin(int id);


    }

    //Class for collected pins
    private class PinState implements PinActivityState {

        /**
         * Kept in a field so the failure listener can pass the same request to Utils.handleErrors.
         */
        private LoadDataRequest mLoadRewardsRequest;
        /**
         * Holds "title, state" after updateScreen and feeds every pin share text; null before the
         * first load.
         */
        private String skiArea;

        @Override
        public Loader<Cursor> onCreateLoader() {
            // Reads the full-pins view; the selection names the pins table in "pins._id".
            return new CursorLoader(
                    DetailedPinActivity.this,
                    QuasaRiaProvider.getFullPinsUri(),
                    QuasaRiaProvider.FullPinQuery.projection,
                    "pins._id=?",
                    new String[]{String.valueOf(mPinId)},
                    null
            );
        }

        @Override
        public void updateScreen(final Cursor cursor) {

            //Update image view
            final ImageView ivIcon = (ImageView) findViewById(R.id.iv_icon);
            // The stored image value is a path, joined to a fixed host prefix before Picasso loads
            // it.
            String pinPicture = cursor.getString(FullPinQuery.PIN_IMAGE);

            Picasso.with(DetailedPinActivity.this)
                    .load("http://pins.example" + pinPicture)
                    .into(ivIcon);

            // The resort id is read here, since the loader closes this cursor when it loads again.
            final int resortId = cursor.getInt(FullPinQuery.RESORT_ID);
            // Tapping the icon opens AreaActivity with the resort id under the "id" extra.
            ivIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle(1);
                    bundle.putInt("id", resortId);
                    startActivity(
                            new Intent(DetailedPinActivity.this, AreaActivity.class)
                                    .putExtras(bundle)
                    );
                }
            });

            // The action bar gets the title alone. Share texts then use it joined with the state,
            // e.g. "Area" and "X" give "Area, X".
            skiArea = cursor.getString(FullPinQuery.TITLE);
            setActionBarCustomTitle(skiArea);
            skiArea += ", " + cursor.getString(FullPinQuery.STATE);
            ((TextView) findViewById(R.id.tv_title)).setText(skiArea.trim() + ", " + cursor.getString(FullPinQuery.COUNTRY));

            // Utils.getCalendar parses the first check-in string; the pattern prints day, short
            // month name in the default locale, and four-digit year.
            Calendar startDate = Utils.getCalendar(cursor.getString(FullPinQuery.FIRST_CHECK_IN_DATE));
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
            ((TextView) findViewById(R.id.tv_date)).setText(formatter.format(startDate.getTime()));
            //Update days in season
            View daysThisSeason = findViewById(R.id.tv_days_this_season);
            daysThisSeason.setVisibility(View.VISIBLE);
            // Formatted with Locale.ENGLISH, so the count uses Latin digits whatever the device
            // locale.
            int daysInSeason = cursor.getInt(FullPinQuery.PINS_COUNT);
            ((TextView) daysThisSeason).setText(String.format(
                    Locale.ENGLISH,
                    getString(R.string.days_this_season),
                    daysInSeason
            ));

            // Kept for the share texts; only this state sets mWebsite.
            mFacebookTag = cursor.getString(FullPinQuery.FACEBOOK_TAG);
            mTwitterTag = cursor.getString(FullPinQuery.TWITTER_TAG);
            mWebsite = cursor.getString(FullPinQuery.SITE);

        }

        @Override
        public String getUrlForDeletion() {
            return "api/user/deletepin";
        }

        @Override
        public Uri getUri() {
            return QuasaRiaProvider.getCollectedPinsUri();
        }

        @Override
        public String getFacebookDescription() {
            // Joins the sharing link, " - ", and sharing_pin_text filled with the Facebook tag, or
            // with skiArea when the tag is empty or the literal "null", then " - " and the website
            // when one exists. With no tag, skiArea "Area, X" and no site, this gives the link, "
            // - " and the pin text with "Area, X".
            return getString(R.string.sharing_link) + " - " +
                    getString(R.string.sharing_pin_text,
                            (TextUtils.isEmpty(mFacebookTag) || TextUtils.equals(mFacebookTag, "null")) ? skiArea : mFacebookTag
                    ) + (TextUtils.isEmpty(mWebsite) ? "" : " - " + mWebsite);

        }

        @Override
        public String getTwitterDescription() {
            // Same layout as the Facebook text, but with the Twitter link string and the Twitter
            // tag.
            return getString(R.string.sharing_link_twitter) + " - " +
                    getString(R.string.sharing_pin_text,
                            (TextUtils.isEmpty(mTwitterTag) || TextUtils.equals(mTwitterTag, "null")) ? skiArea : mTwitterTag
                    ) + (TextUtils.isEmpty(mWebsite) ? "" : " - " + mWebsite);


        }

        @Override
        public String getEmailDescription() {
            // Always uses skiArea and ignores both tags; it reuses the Twitter link string.
            return getString(R.string.sharing_link_twitter) + " - " +
                    getString(
                            R.string.sharing_pin_text,
                            skiArea
                    ) + (TextUtils.isEmpty(mWebsite) ? "" : " - " + mWebsite);

        }

        @Override
        public void updatePin(int id) {

            // The pins row is kept and marked uncollected; the caller has already removed the
            // collected-pins row.
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("collected", 0);
            getContentResolver().update(QuasaRiaProvider.getPinsUri(), contentValues, "_id=?", new String[]{String.valueOf(id)});

            //Update shared preferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DetailedPinActivity.this);
            // A missing key reads as 0; the value drops by one, e.g. 5 is stored as 4, and apply
            // writes it in the background.
            int daysInSeason = sharedPreferences.getInt("daysInSeason", 0);
            sharedPreferences.edit().putInt("daysInSeason", --daysInSeason).apply();

            String sessionId = sharedPreferences.getString("sessionID", "");
            mLoadRewardsRequest = new LoadDataRequest(
                    DetailedPinActivity.this,
                    "api/user/rewards",
                    sessionId
            );

            // Reloads rewards with the same session; the success callback does nothing with the
            // response.
            mSpiceManager.execute(mLoadRewardsRequest, mLoadRewardsListener);

        }

        /**
         * Failures go only to Utils.handleErrors, with no dialog, because mProgressFragment
         * belongs to the delete chain.
         */
        private RequestListener<ServerResponse> mLoadRewardsListener = new RequestListener<ServerResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Utils.handleErrors(
                        DetailedPinActivity.this,
                        mSpiceManager,
                        spiceException,
                        mLoadRewardsRequest,
                        mLoadRewardsListener
                );
            }

            @Override
            public void onRequestSuccess(ServerResponse serverResponse) {

            }
        };
    }

    //Class for rewards
    private class RewardState implements PinActivityState {

        @Override
        public Loader<Cursor> onCreateLoader() {
            // Selects the reward by its plain _id column.
            return new CursorLoader(
                    DetailedPinActivity.this,
                    QuasaRiaProvider.getRewardsUri(),
                    QuasaRiaProvider.RewardQuery.projection,
                    "_id=?",
                    new String[]{String.valueOf(mPinId)},
                    null
            );
        }

        @Override
        public void updateScreen(Cursor cursor) {
            //Update image view
            ImageView ivIcon = (ImageView) findViewById(R.id.iv_icon);
            // Unlike a pin's, the reward image value is loaded as a complete URL.
            String pinPicture = cursor.getString(RewardQuery.IMAGE);
            Picasso.with(DetailedPinActivity.this)
                    .load(pinPicture)
                    .into(ivIcon);
            //Update title view
            String rewardName = cursor.getString(RewardQuery.NAME);
            setActionBarCustomTitle(rewardName);
            ((TextView) findViewById(R.id.tv_title)).setText(rewardName);

            // The COLLECTED column holds a date string, parsed and then formatted by Utils.
            Calendar calendar = Utils.getCalendar(cursor.getString(RewardQuery.COLLECTED));
            String newFormattedDate = Utils.getFormattedString(calendar);
            ((TextView) findViewById(R.id.tv_date)).setText(newFormattedDate);
            //Show description if need
            String description = cursor.getString(RewardQuery.TEXT);
            // Description, URL and sponsored text are each shown only when non-empty; otherwise
            // their views keep the layout's visibility.
            if (!TextUtils.isEmpty(description)) {
                TextView descTextView = (TextView) findViewById(R.id.tv_reward_text);
                descTextView.setVisibility(View.VISIBLE);
                descTextView.setText(description);
            }
            //Show url if need
            String url = cursor.getString(RewardQuery.URL);
            if (!TextUtils.isEmpty(url)) {
                TextView descTextView = (TextView) findViewById(R.id.tv_url);
                descTextView.setVisibility(View.VISIBLE);
                descTextView.setText(url);
            }
            //Show sponsored text if need
            String sponsoredText = cursor.getString(RewardQuery.SPONSORED_TEXT);
            if (!TextUtils.isEmpty(sponsoredText)) {
                TextView descTextView = (TextView) findViewById(R.id.tv_sponsored_text);
                descTextView.setVisibility(View.VISIBLE);
                descTextView.setText(sponsoredText);
            }
            // Hides the delete button, so deletePin cannot be reached from the screen in this
            // state.
            findViewById(R.id.tv_delete).setVisibility(View.GONE);

            // Change weight of share button to 2, because there is only one button
            tvShare = findViewById(R.id.tv_share);
            // The cast requires the share button's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvShare.getLayoutParams();
            layoutParams.weight = 2;
            tvShare.setLayoutParams(layoutParams);

            // Rewards have no website, so mWebsite stays null here.
            mFacebookTag = cursor.getString(RewardQuery.FACEBOOK_TAG);
            mTwitterTag = cursor.getString(RewardQuery.TWITTER_TAG);

        }

        @Override
        public String getUrlForDeletion() {
            return "api/user/deletereward";
        }

        @Override
        public Uri getUri() {
            return QuasaRiaProvider.getRewardsUri();
        }

        @Override
        public String getFacebookDescription() {
            // The tag follows the reward text with no separator, or nothing is added when the tag
            // is empty.
            return getString(R.string.sharing_reward_text) + (TextUtils.isEmpty(mFacebookTag) ? "" : mFacebookTag);
        }

        @Override
        public String getTwitterDescription() {
            // Twitter link, " - ", reward text, then the Twitter tag when one is set.
            return getString(R.string.sharing_link_twitter) + " - " + getString(R.string.sharing_reward_text) + (TextUtils.isEmpty(mTwitterTag) ? "" : mTwitterTag);

        }

        @Override
        public String getEmailDescription() {
            // Ignores both tags.
            return getString(R.string.sharing_link_twitter) + " - " + getString(R.string.sharing_reward_text);
        }


        /**
         * Rewards need no bookkeeping after deletion.
         */
        @Override
        public void updatePin(int id) {

        }
    }


}
