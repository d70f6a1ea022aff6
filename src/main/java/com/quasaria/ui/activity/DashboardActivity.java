/*
 * Shows the user's dashboard: name, avatar, collected pin count, days this season, seasons skied
 * and home ski area, read again from shared preferences and the content provider on each resume.
 * The avatar loads through a private Picasso instance into one Target that swaps a progress bar
 * for the image. Tapping the avatar offers a camera capture or a gallery pick; onActivityResult
 * decodes the image, re-encodes it as JPEG and uploads it through the SpiceManager, then stores
 * the returned path in preferences. The share action saves a screenshot of part of the layout to
 * external storage and opens a chooser whose texts come from getShareString. onCreate starts a
 * repeating banner alarm and a screen-wake service, and onDestroy cancels and stops both.
 */
package com.quasaria.ui.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.api.UploadAvatarRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.provider.QuasaRiaProvider.ResortQuery;
import com.quasaria.service.ScreenWakeService;
import com.quasaria.service.UpdateBannerService;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.util.LogHelper;
import com.quasaria.util.Utils;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Main activity for user dashboard.
 */
public class DashboardActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bundle key under which onSaveInstanceState keeps mPhotoUri, so the camera's target file is
     * still known if the activity is recreated while the camera app is in front.
     */
    private static final String PHOTO_URI = "photo_uri";

    /**
     * Request codes given to startActivityForResult in selectImage and matched in onActivityResult
     * to tell a camera capture from a gallery pick.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_SELECT_FILE = 2;

    /**
     * Started in onCreate before any request can run, and told to stop in onDestroy.
     */
    private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
    private ImageView ivAvatar;
    private ProgressBar avatarProgressBar;
    private PendingIntent mBannerPendingIntent;
    private Intent mScreenWakeIntent;
    private SharedPreferences mSharedPreferences;
    /**
     * Counted from the collected-pins query in onResume and reused by getShareString, so the share
     * text reflects the last resume.
     */
    private int mCollectedPinsCount;
    /**
     * Set when the camera intent is launched; its last path segment equals mFilename, which lets
     * onRestoreInstanceState rebuild mFilename after recreation.
     */
    private Uri mPhotoUri;
    /**
     * Name sent with the upload: the temp file name from createImageFile for a photo, or the last
     * segment of the picked content URI for a gallery image.
     */
    private String mFilename;
    /**
     * Built once in createPicassoInstance with Cache.NONE, so avatar bitmaps are not kept in an
     * in-memory cache.
     */
    private Picasso mPicasso;

    /**
     * Home resort details, overwritten in onResume only when the home resort row is found;
     * getShareString falls back to the displayed area name when a tag is empty or the text "null".
     */
    private String mWebsite;
    private String mFacebookTag;
    private String mTwitterTag;
    /**
     * Shared by updateImage and loadPlaceholderImage; kept in a field because Picasso holds
     * targets only weakly, so a local target could be collected before the load finishes.
     */
    private Target avatarTarget;
    /**
     * The upload listener hands itself, with the request, to Utils.handleErrors on failure.
     */
    private RequestListener<ServerResponse> mUploadAvatarListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().hide();
        mSpiceManager.start(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // get views and setup click listeners
        findViewById(R.id.iv_avatar).setOnClickListener(this);
        findViewById(R.id.tv_profile).setOnClickListener(this);
        findViewById(R.id.tv_my_pins).setOnClickListener(this);
        findViewById(R.id.tv_ski_areas).setOnClickListener(this);
        findViewById(R.id.tv_map).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        avatarProgressBar = (ProgressBar) findViewById(R.id.pb_avatar);

        // create Picasso instance and target
        createPicassoInstance();
        // Both mPicasso and avatarTarget must exist before the avatar loads just below, which use
        // them.
        createAvatarTarget();

        // get avatar from sharedPref
        String avatarUrl = mSharedPreferences.getString("avatar", "");
        // A missing or empty preference shows the placeholder; otherwise the stored path is
        // appended to the avatar host to form the full URL.
        if (TextUtils.isEmpty(avatarUrl)) {
            loadPlaceholderImage();
        } else {
            // load avatar
            updateImage("http://avatars.example" + avatarUrl);
        }
        // setAlarms and startServices store the PendingIntent and Intent that onDestroy needs to
        // cancel the alarm and stop the service.
        setAlarms();

        startServices();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // update own info
        ContentResolver contentResolver = getContentResolver();
        // Counts are queried again on every resume, so returning from the pins or areas screens
        // shows current numbers.
        Cursor collectedPins = contentResolver.query(QuasaRiaProvider.getCollectedPinsUri(), QuasaRiaProvider.CollectedPinQuery.projection, null, null, null);
        mCollectedPinsCount = collectedPins.getCount();
        collectedPins.close();
        Cursor resorts = contentResolver.query(QuasaRiaProvider.getResortsUri(), QuasaRiaProvider.ResortQuery.projection, null, null, null);
        int resortsCount = resorts.getCount();
        resorts.close();
        Uri uri = QuasaRiaProvider.getResortsUri();
        // The home resort id from preferences becomes a path segment; with no stored id, -1 is
        // used, and if the query returns no rows the home-area block below is skipped.
        uri = uri.buildUpon().appendPath(String.valueOf(mSharedPreferences.getInt("ski_homeMountain", -1))).build();
        Cursor homeResort = contentResolver.query(uri, QuasaRiaProvider.ResortQuery.projection, null, null, null);
        long seasonsCount;
        Calendar now = Calendar.getInstance();
        int currentSeason = now.get(Calendar.YEAR);
        // A season starts in the second half of the year: a date in January to June (MONTH 0 to 5)
        // belongs to the season that began the previous year.
        if (now.get(Calendar.MONTH) < 6) {
            currentSeason--;
        }
        // Example: started in November 2019 gives firstSeason 2019; a current date in March 2024
        // gives currentSeason 2023, so seasonsCount = 2023 + 1 - 2019 = 5. When Utils.getCalendar
        // returns null, the count is 1.
        Calendar calendar = Utils.getCalendar(mSharedPreferences.getString("start_skiing", ""));
        if (calendar == null) {
            seasonsCount = 1;
        } else {
            long firstSeason = calendar.get(Calendar.YEAR);
            if (calendar.get(Calendar.MONTH) < 6) {
                firstSeason--;
            }
            seasonsCount = currentSeason + 1 - firstSeason;
            // A start date in a season after the current one gives a negative count, which is
            // replaced by 1.
            if (seasonsCount < 0) {
                seasonsCount = 1;
            }
        }
        TextView tvName = (TextView) findViewById(R.id.tv_username);
        String name = mSharedPreferences.getString("name", "");
        // The username is shown when no display name is stored.
        if (TextUtils.isEmpty(name)) {
            tvName.setText(mSharedPreferences.getString("username", ""));
        } else {
            tvName.setText(name);
        }
        ((TextView) findViewById(R.id.tv_collected_pins_count)).setText(String.format(Locale.getDefault(), getString(R.string.ski_area_pins), mCollectedPinsCount));
        ((TextView) findViewById(R.id.tv_days_this_season)).setText(String.format(Locale.getDefault(), getString(R.string.days_count), mSharedPreferences.getInt("daysInSeason", 0), currentSeason, currentSeason + 1));
        ((TextView) findViewById(R.id.tv_seasons_count)).setText(String.format(Locale.getDefault(), getString(R.string.seasons_count), seasonsCount));
        ((TextView) findViewById(R.id.tv_ski_areas_count)).setText(String.format(Locale.getDefault(), getString(R.string.ski_areas_count), resortsCount));
        // The home-area view is made visible and filled only when the home resort row exists.
        if (homeResort.getCount() > 0) {
            homeResort.moveToFirst();
            TextView tvHomeArea = (TextView) findViewById(R.id.tv_home_area);
            tvHomeArea.setVisibility(View.VISIBLE);
            // The text takes the form "name, state - country", which getShareString later splits
            // on "-".
            tvHomeArea.setText(homeResort.getString(ResortQuery.NAME) + ", " + homeResort.getString(ResortQuery.STATE) + " - " + homeResort.getString(ResortQuery.COUNTRY));
            // These fields keep the values from an earlier resume when no row is found this time.
            mWebsite = homeResort.getString(ResortQuery.SITE);
            mFacebookTag = homeResort.getString(ResortQuery.FACEBOOK_TAG);
            mTwitterTag = homeResort.getString(ResortQuery.TWITTER_TAG);
        }
        homeResort.close();

        updateBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSpiceManager.shouldStop();
        // This clears the cache of the default Picasso singleton, not of mPicasso.
        PicassoTools.clearCache(Picasso.with(DashboardActivity.this));
        // Stops the service started in startServices.
        stopService(mScreenWakeIntent);
        // stop the periodic banner update
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelling matches the same PendingIntent built in setAlarms.
        am.cancel(mBannerPendingIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the photo URI is saved; mFilename is rebuilt from it on restore.
        if (outState != null && mPhotoUri != null) {
            outState.putString(PHOTO_URI, mPhotoUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this only when a saved bundle exists, so savedInstanceState is not null
        // here.
        String uri = savedInstanceState.getString(PHOTO_URI);
        if (!TextUtils.isEmpty(uri)) {
            mPhotoUri = Uri.parse(uri);
            mFilename = mPhotoUri.getLastPathSegment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either request are ignored.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            if (requestCode == REQUEST_TAKE_PHOTO) {
                // The camera wrote to the file made in createImageFile, which is found by scanning
                // the public pictures directory for mFilename; with no match, bitmap stays null
                // and the error toast is shown.
                File file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).toString());
                for (File temp : file.listFiles()) {
                    if (temp.getName().equals(mFilename)) {
                        file = temp;
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
                        break;
                    }
                }
            } else if (requestCode == REQUEST_SELECT_FILE) {
                try {
                    // For a gallery pick, mFilename comes from the content URI before decoding; an
                    // IOException shows a toast and returns without uploading.
                    mFilename = data.getData().getLastPathSegment();
                    InputStream is = getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (IOException e) {
                    Toast.makeText(DashboardActivity.this, R.string.error_take_photo, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (bitmap != null) {
                // upload avatar
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.uploading_avatar));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Both sources are re-encoded to JPEG to match the "image/jpeg" type; the session
                // ID from preferences, or an empty string if absent, goes with the request.
                ByteArrayInputStream byteArrayInputStream = getCompressedByteStream(bitmap);
                UploadAvatarRequest uploadAvatarRequest = new UploadAvatarRequest(mFilename, "image/jpeg", byteArrayInputStream, PreferenceManager.getDefaultSharedPreferences(this).getString("sessionID", ""));
                mUploadAvatarListener = new RequestListener<ServerResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        LogHelper.d(TAG, spiceException.toString());
                        // The stream is closed in both callbacks, since the request no longer
                        // needs it once a result arrives.
                        IOUtils.closeQuietly(byteArrayInputStream);
                        // When Utils.handleErrors returns false, the dialog is dismissed and an
                        // alert shows the exception message; when it returns true, nothing more is
                        // done here and the dialog stays up.
                        if (!Utils.handleErrors(DashboardActivity.this, mSpiceManager, spiceException, uploadAvatarRequest, this)) {
                            progressDialog.dismiss();
                            AlertFragment.newInstance(getString(R.string.error), spiceException.getMessage()).show(getSupportFragmentManager(), AlertFragment.TAG);
                        }
                    }

                    @Override
                    public void onRequestSuccess(ServerResponse serverResponse) {
                        LogHelper.d(TAG, serverResponse.toString());
                        IOUtils.closeQuietly(byteArrayInputStream);
                        progressDialog.dismiss();
                        PicassoTools.clearCache(mPicasso);
                        // save avatar
                        String url = serverResponse.getStringData();
                        // The server returns the avatar path, which is shown at once and stored so
                        // onCreate can load it next time.
                        updateImage("http://avatars.example" + url);
                        mSharedPreferences.edit().putString("avatar", url).apply();
                    }
                };
                mSpiceManager.execute(uploadAvatarRequest, mUploadAvatarListener);
            } else {
                Toast.makeText(DashboardActivity.this, R.string.error_take_photo, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 50 into memory and wraps the bytes in an input stream
     * for the upload request.
     */
    private ByteArrayInputStream getCompressedByteStream(Bitmap bitmap) {
        // convert there to byte stream
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bos.toByteArray());
        IOUtils.closeQuietly(bos);
        return byteArrayInputStream;
    }

    private void createPicassoInstance() {
        // The listener only logs load failures; the target's onBitmapFailed still handles the
        // visible result. indicatorsEnabled draws Picasso's debug marks that show where each image
        // came from.
        mPicasso = new Picasso.Builder(this).listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                String message = "Picasso onImageLoadFailed, uri = " + uri.toString() + " Exception : " + e;
                LogHelper.e(TAG, message);
            }
        }).memoryCache(Cache.NONE).indicatorsEnabled(true).build();
    }

    private void createAvatarTarget() {
        avatarTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                LogHelper.i(TAG, "Avatar onBitmapLoaded");
                ivAvatar.setImageBitmap(Utils.scaleBitmap(bitmap, 2048, false));
                avatarProgressBar.setVisibility(View.GONE);
                ivAvatar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                LogHelper.i(TAG, "Avatar onBitmapFailed");
                // For URL loads, errorDrawable is the ic_no_image resource set through error() in
                // updateImage.
                Toast.makeText(DashboardActivity.this, R.string.error_uploading_avatar, Toast.LENGTH_LONG).show();
                ivAvatar.setImageDrawable(errorDrawable);
                avatarProgressBar.setVisibility(View.GONE);
                ivAvatar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                LogHelper.i(TAG, "Avatar onPrepareLoad");
                ivAvatar.setVisibility(View.GONE);
                avatarProgressBar.setVisibility(View.VISIBLE);
            }
        };
    }

    private void updateImage(String url) {
        LogHelper.i(TAG, "Avatar url = " + url);
        mPicasso.load(url)
                .error(R.drawable.ic_no_image).into(avatarTarget);
    }

    private void loadPlaceholderImage() {
        mPicasso.load(R.drawable.ic_no_image).into(avatarTarget);
    }

    /**
     * Reads the DATA column for the URI; when the query returns no cursor or an empty value, the
     * URI's own path is returned instead.
     */
    public String getPath(Uri uri) {
        String res;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(proj[0]);
            res = cursor.getString(column_index);
            cursor.close();
            if (!TextUtils.isEmpty(res)) {
                return res;
            }
        }
        res = uri.getPath();
        return res;
    }

    @Override
    public void onClick(View v) {
        // Each screen opens with FLAG_ACTIVITY_SINGLE_TOP, so an instance already at the top of
        // the stack is reused rather than stacked again.
        switch (v.getId()) {
            case R.id.tv_profile:
                Intent intent = new Intent(DashboardActivity.this, ProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.iv_avatar:
                selectImage();
                break;
            case R.id.tv_my_pins:
                intent = new Intent(DashboardActivity.this, PinsListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.tv_ski_areas:
                intent = new Intent(DashboardActivity.this, AreasListActivity.class);
                // The areas list opens in its normal list state.
                intent.putExtra(AreasListActivity.LIST_STATE, AreasListActivity.LIST_STATE_NORMAL);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.tv_map:
                intent = new Intent(DashboardActivity.this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.tv_share:
                sharePin();
                break;
        }
    }

    private void setAlarms() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // update the banner every 30min
        Intent bannerIntent = new Intent(DashboardActivity.this, UpdateBannerService.class);
        // The PendingIntent is kept in a field so onDestroy can cancel the same alarm.
        mBannerPendingIntent = PendingIntent.getService(DashboardActivity.this, 0, bannerIntent, 0);
        // RTC does not wake the device; the first trigger is now, then about every thirty minutes,
        // with exact timing left to the system.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_HOUR, mBannerPendingIntent);
    }

    private void startServices() {
        // start screen wake service
        mScreenWakeIntent = new Intent(DashboardActivity.this, ScreenWakeService.class);
        startService(mScreenWakeIntent);
    }

    private void sharePin() {
        // The screenshot bytes cover the ll_for_screenshot section and go to screenshot.png at the
        // root of external storage.
        byte[] bytes = Utils.getBytesScreenshot(findViewById(R.id.ll_for_screenshot), this);
        File file = new File(Environment.getExternalStorageDirectory(), "screenshot.png");
        // The screenshot is rewritten to the same file on every share. A write error is shown,
        // and nothing is shared.
        InputStream in = new ByteArrayInputStream(bytes);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1; the finally block closes the
            // output stream whether or not the copy fails.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
        } catch (Exception e) {
            AlertFragment.newInstance(getString(R.string.error), e.getMessage()).show(getSupportFragmentManager(), AlertFragment.TAG);
            return;
        } finally {
            IOUtils.closeQuietly(out);
        }

        // The email intent is the chooser's main intent, and the three sharing activity intents
        // are added as initial entries; email uses text variant 0, TwitterSharingActivity variant
        // 2, and the other two variant 1.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_TEXT, getShareString(0))
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        Intent facebook = FacebookSharingActivity.getShareIntent(this, getString(R.string.sharing_link), getString(R.string.sharing_title), getShareString(1), Uri.fromFile(file).toString());
        Intent twitter = TwitterSharingActivity.getShareIntent(this, getShareString(2), Uri.fromFile(file).toString());
        Intent instagram = InstagramSharingActivity.getShareIntent(this, getShareString(1), Uri.fromFile(file).toString());

        Intent openInChooser = new Intent(Intent.ACTION_CHOOSER);
        openInChooser.putExtra(Intent.EXTRA_INTENT, email);
        openInChooser.putExtra(Intent.EXTRA_TITLE, "Select...");
        Intent[] intentArray = {facebook, twitter, instagram};
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivity(openInChooser);
    }

    /**
     * Builds the share text: link, then home area with tag and website, then pin count.
     * socialNetwork 2 picks the second link and mTwitterTag, 1 picks mFacebookTag, and any other
     * value uses no tag. Example: with area text "Alpine Peak, CO - USA", mode 1 and an empty tag,
     * the text before the first "-" is used, trimmed to "Alpine Peak, CO".
     */
    private String getShareString(int socialNetwork) {
        StringBuilder sb = new StringBuilder();
        String homeMountain = ((TextView) findViewById(R.id.tv_home_area)).getText().toString();
        // contains link to sharing page
        sb.append(socialNetwork == 2 ? getString(R.string.sharing_link_twitter) : getString(R.string.sharing_link));
        sb.append(" - ");
        // user info
        if (!TextUtils.isEmpty(homeMountain)) {
            String facebookTag;
            switch (socialNetwork) {
                case 1:
                    facebookTag = mFacebookTag;
                    break;
                case 2:
                    facebookTag = mTwitterTag;
                    break;
                default:
                    facebookTag = null;
                    break;
            }
            sb.append(getString(R.string.sharing_home_ski_area, TextUtils.isEmpty(facebookTag) || TextUtils.equals(facebookTag, "null") ? homeMountain.split("-")[0].trim() : facebookTag));
            sb.append(TextUtils.isEmpty(mWebsite) ? "" : " - " + mWebsite);
            sb.append(" ");
        }
        // collected pins
        sb.append(getString(R.string.sharing_collected_pins, mCollectedPinsCount));
        return sb.toString();
    }

    private void selectImage() {
        // Choices are matched by their literal text below, so a label and its comparison must
        // change together.
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            // On an IOException, a toast is shown, photoFile stays null and the
                            // camera is not launched.
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            LogHelper.e(TAG, ex.toString());
                            Toast.makeText(DashboardActivity.this, R.string.error_take_photo, Toast.LENGTH_LONG).show();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // mPhotoUri is stored before launching so it can be saved if the
                            // activity is recreated while the camera is open.
                            mPhotoUri = Uri.fromFile(photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                        }
                    }
                } else if (items[item].equals("Choose from Library")) {
                    // Picks from external image media, wrapped in a chooser so the user can choose
                    // the app.
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    );
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            REQUEST_SELECT_FILE
                    );
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // onActivityResult looks for this name in the pictures directory to find the captured
        // photo.
        mFilename = image.getName();
        return image;
    }
}
