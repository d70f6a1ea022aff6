/*
 * Stand-in for the device's part under Robolectric, the app's host here: it starts the backend
 * stand-in and points the app's HTTP at it, binds QuasaRiaSpiceService, runs the services the app
 * starts, fires alarms, delivers GCM intents and GPS fixes, and idles the main looper while
 * RoboSpice's and Picasso's threads work. It also stands in for the device's camera app and its
 * media provider. The app's own classes do the rest.
 */
package com.quasaria.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.quasaria.api.QuasaRiaSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ResponseCache;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private static BackendServer sBackend;

    /** What the host started, ended in tearDown so that no spice manager outlives its test. */
    private static final List<ActivityController<?>> sActivities = new ArrayList<ActivityController<?>>();
    private static final List<ServiceController<?>> sServices = new ArrayList<ServiceController<?>>();

    private Host() {
    }

    /** Starts the backend once per JVM, points the app's HTTP at it, and binds the spice service. */
    public static synchronized void setUp() throws Exception {
        if (sBackend == null) {
            sBackend = new BackendServer();
            int port = sBackend.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, QuasaRiaSpiceService.class);
        IBinder binder = Robolectric.setupService(QuasaRiaSpiceService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QuasaRiaSpiceService.class), binder);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaProvider.class).create(media);
    }

    /** The device's media provider: answers only MediaStore.scanFile's call, with the file's own uri. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Plays the camera for the capture the activity started: writes the photo to its EXTRA_OUTPUT, answers OK. */
    public static void takePhoto(Activity activity, Bitmap photo) throws Exception {
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(output.getPath());
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /** Ends the screens and services the host started, and undoes what Picasso leaves JVM-wide. */
    public static void tearDown() {
        for (ActivityController<?> activity : sActivities) {
            activity.pause().stop().destroy();
        }
        for (ServiceController<?> service : sServices) {
            service.destroy();
        }
        sActivities.clear();
        sServices.clear();
        ResponseCache.setDefault(null);
    }

    /** Opens a screen as the launcher or another screen would. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        sActivities.add(controller);
        return controller.setup().get();
    }

    /** Recreates a screen that the host started, as the system does on rotation or to reclaim it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : sActivities) {
            if (controller.get() == activity) {
                return (T) controller.recreate().get();
            }
        }
        throw new IllegalArgumentException("Not started by the host: " + activity);
    }

    /** Idles the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            idle(50);
        }
    }

    /** Lets the main looper and the background threads run for about the given time. */
    public static void idle(long millis) throws InterruptedException {
        for (long spent = 0; spent < millis; spent += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs each service the app started, as the device would. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The spice service is served by the binder set up in setUp.
            if (!intent.getComponent().getClassName().equals(QuasaRiaSpiceService.class.getName())) {
                runService(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Service runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
            sServices.add(controller);
            return controller.create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Fires the next alarm the app set, as the alarm manager would; returns false with none. */
    public static boolean fireNextAlarm() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(manager).getNextScheduledAlarm();
        if (alarm == null) {
            return false;
        }
        PendingIntent operation = alarm.operation;
        runService(shadowOf(operation).getSavedIntent());
        return true;
    }

    /** Delivers a push message as the GCM service would. */
    public static void deliverGcm(Bundle extras) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Gives the device a GPS fix. */
    public static void feedGps(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }
}
