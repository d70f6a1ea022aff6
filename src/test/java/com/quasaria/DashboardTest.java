/*
 * Covers the dashboard and the background work it drives: the season figures and navigation rows,
 * avatar upload from the picture library or the camera, the broadcast-triggered data reload and
 * banner refresh, and the screen-wake throttle. Tests set up state through direct API requests and
 * preferences. They then check text, started intents and services, stored preferences and the
 * provider.
 */
package com.quasaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.quasaria.api.CollectPinRequest;
import com.quasaria.api.UserProfileRequest;
import com.quasaria.host.Host;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.service.LoadDataReceiver;
import com.quasaria.service.LoadDataService;
import com.quasaria.service.ScreenWakeReceiver;
import com.quasaria.service.ScreenWakeService;
import com.quasaria.service.UpdateBannerService;
import com.quasaria.ui.activity.AreasListActivity;
import com.quasaria.ui.activity.DashboardActivity;
import com.quasaria.ui.activity.MapActivity;
import com.quasaria.ui.activity.PinsListActivity;
import com.quasaria.ui.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {

    private int resorts() {
        return app.getContentResolver().query(QuasaRiaProvider.getResortsUri(), null, null, null, null).getCount();
    }

    @Test
    public void dashboardShowsTheFiguresOpensTheScreensAndStartsTheBackgroundWork() throws Exception {
        signIn();
        // Collects pin 101 and reloads the profile, so the dashboard counts one collected pin.
        new CollectPinRequest(Collections.singletonMap("Pin[101]", "101"), session()).loadDataFromNetwork();
        new UserProfileRequest(app, session()).loadDataFromNetwork();
        // Sets a home area and a start-of-skiing timestamp from an earlier season, for the season
        // figures.
        prefs.edit().putInt("ski_homeMountain", 1).putString("start_skiing", "2020-12-01 00:00:00").commit();

        DashboardActivity dashboard = start(DashboardActivity.class);
        Calendar now = Calendar.getInstance();
        // A season is named by the year it began, so months before July (index below 6) belong to
        // the previous year's season. For example, in March of year Y the season is Y-1 and the
        // label reads Y-1–Y.
        int season = now.get(Calendar.YEAR) - (now.get(Calendar.MONTH) < 6 ? 1 : 0);
        assertEquals("1 ski area pins", text(dashboard, R.id.tv_collected_pins_count));
        assertEquals("1 days in season " + season + "–" + (season + 1), text(dashboard, R.id.tv_days_this_season));
        // Seasons are counted inclusively from the season of the stored start to the current one;
        // for example, a current season three years after the start season gives four.
        assertEquals((season + 1 - 2020) + " seasons", text(dashboard, R.id.tv_seasons_count));
        assertEquals("9 ski areas", text(dashboard, R.id.tv_ski_areas_count));
        assertEquals("Aspen Ridge, CO - USA", text(dashboard, R.id.tv_home_area));

        // Opening the dashboard starts the screen-wake service and schedules an alarm that Host
        // can fire.
        assertNotNull(startedService(ScreenWakeService.class));
        assertTrue(Host.fireNextAlarm());
        int[] rows = {R.id.tv_profile, R.id.tv_my_pins, R.id.tv_ski_areas, R.id.tv_map};
        Class<?>[] screens = {ProfileActivity.class, PinsListActivity.class, AreasListActivity.class, MapActivity.class};
        // Each row is checked in order against the parallel array of screens it must open.
        for (int i = 0; i < rows.length; i++) {
            click(dashboard, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void anAvatarChosenFromTheLibraryOrTakenWithTheCameraIsUploadedAndShown() throws Exception {
        signIn();
        DashboardActivity dashboard = start(DashboardActivity.class);
        click(dashboard, R.id.iv_avatar);
        // Item 1 of the avatar dialog picks from the library, which is started for a result.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        Intent chooser = shadowOf(dashboard).getNextStartedActivityForResult().intent;

        File picture = new File(app.getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Hands back a real PNG file as the picked image.
        shadowOf(dashboard).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Upload is asynchronous: the server path lands in preferences, then the progress view
        // hides and the avatar shows.
        Host.waitFor("avatar path", () -> prefs.getString("avatar", "").startsWith("/avatars/"));
        Host.waitFor("avatar shown", () -> dashboard.findViewById(R.id.iv_avatar).getVisibility() == View.VISIBLE
                && dashboard.findViewById(R.id.pb_avatar).getVisibility() == View.GONE);

        String chosen = prefs.getString("avatar", "");
        click(dashboard, R.id.iv_avatar);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // Item 0 takes a photo, and Host supplies a 48 by 30 bitmap as the camera result.
        Host.takePhoto(dashboard, Bitmap.createBitmap(48, 30, Bitmap.Config.ARGB_8888));
        Host.waitFor("photo path", () -> prefs.getString("avatar", "").startsWith("/avatars/")
                && !prefs.getString("avatar", "").equals(chosen));
        Host.waitFor("photo shown", () -> dashboard.findViewById(R.id.pb_avatar).getVisibility() == View.GONE);
        // The stored file is fetched back and decoded to prove the upload kept the photo's 48 by
        // 30 size.
        byte[] stored = com.github.kevinsawicki.http.HttpRequest.get("http://avatars.example" + prefs.getString("avatar", "")).bytes();
        Bitmap uploaded = android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(48, uploaded.getWidth());
        assertEquals(30, uploaded.getHeight());

        String taken = prefs.getString("avatar", "");
        click(dashboard, R.id.iv_avatar);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The dashboard is recreated while the camera is open, and the photo must still upload
        // from the new instance.
        DashboardActivity recreated = Host.recreate(dashboard);
        Host.takePhoto(recreated, Bitmap.createBitmap(30, 48, Bitmap.Config.ARGB_8888));
        Host.waitFor("photo taken while the dashboard was recreated", () -> prefs.getString("avatar", "").startsWith("/avatars/")
                && !prefs.getString("avatar", "").equals(taken));
    }

    @Test
    public void backgroundRefreshReloadsTheDataAndTheBannerReachesTheScreens() throws Exception {
        signIn();
        // Empties the resorts table so the reload becomes visible as a count going back to nine.
        app.getContentResolver().delete(QuasaRiaProvider.getResortsUri(), null, null);
        // The broadcast, limited to this package, makes the receiver start the data service.
        // Idling the looper delivers the broadcast, and Host then runs the started service.
        app.sendBroadcast(new Intent(LoadDataReceiver.ACTION_DOWNLOAD_DATA).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Host.runService(startedService(LoadDataService.class));
        Host.waitFor("resorts reloaded", () -> resorts() == 9);

        ProfileActivity profile = start(ProfileActivity.class);
        // No banner URL is stored yet, so the banner view starts hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.iv_banner).getVisibility());
        // Running the banner service stores a small banner URL, which the open profile screen
        // picks up and shows.
        Host.runService(new Intent(app, UpdateBannerService.class));
        Host.waitFor("banner shown", () -> profile.findViewById(R.id.iv_banner).getVisibility() == View.VISIBLE);
        assertTrue(prefs.getString("banner_image_url", "").startsWith("http://ski.vendor.example/banners/small-"));
    }

    @Test
    public void screenWakeReloadsAtMostOnceInFiveMinutes() {
        ScreenWakeReceiver receiver = new ScreenWakeReceiver();
        // A wake four minutes ago is inside the five-minute window, so no reload starts.
        receiver.lastScreenWake = System.currentTimeMillis() - 4 * 60 * 1000;
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(startedService(LoadDataService.class));
        // A wake six minutes ago is outside the window, so the data service starts and the
        // timestamp moves to within a second of now.
        receiver.lastScreenWake = System.currentTimeMillis() - 6 * 60 * 1000;
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNotNull(startedService(LoadDataService.class));
        assertFalse(receiver.lastScreenWake < System.currentTimeMillis() - 1000);
    }
}
