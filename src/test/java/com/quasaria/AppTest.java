/*
 * Brings the Host backend up before each Robolectric test and takes it down after, and gives
 * subclasses the application and its default preferences. The helpers create unique users, sign in
 * the way the app does, start activities through Host, type and click on views, and read text. For
 * the app's asynchronous work they poll through Host.waitFor until an expected activity starts or
 * a dialog shows.
 */
package com.quasaria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.RegisterRequest;
import com.quasaria.host.Host;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on the app under Robolectric against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The counter is shared by all test instances; together with nanoTime it keeps usernames
     * distinct within a run and across runs.
     */
    private static final AtomicInteger USERS = new AtomicInteger();

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopHost() {
        Host.tearDown();
    }

    protected static String newUsername() {
        // For example, the third call in a run yields skier3_ followed by the current nanosecond
        // clock reading.
        return "skier" + USERS.incrementAndGet() + "_" + System.nanoTime();
    }

    /** Registers a user on the backend and signs in as the app does, with the data downloaded. */
    protected String signIn() throws Exception {
        String username = newUsername();
        // Registers with matching passwords and a fixed push id, then saves the returned profile.
        // The password goes in separately, under the same key the login flow uses.
        ServerResponse response = new RegisterRequest(username, "secret", "secret", "push-1").loadDataFromNetwork();
        Utils.saveUserProfile(app, response.getProfile());
        prefs.edit().putString("password", "secret").commit();
        // Downloads resorts, pins, brands and rewards, so tests start with local data. session()
        // is read from preferences on each pass, after the profile has been saved.
        for (String url : new String[]{"api/resort", "api/pin", "api/brand", "api/user/rewards"}) {
            new LoadDataRequest(app, url, session()).loadDataFromNetwork();
        }
        return username;
    }

    protected String session() {
        return prefs.getString("sessionID", "");
    }

    /** Whether the backend still takes the session (a cookie as the app stores it). */
    protected static boolean answers(String session) throws Exception {
        // Calls the user endpoint with the cookie; an error code of zero in the JSON body means
        // the server still accepts the session.
        return new org.json.JSONObject(Utils.createGetRequest("api/user/get", session).body()).getInt("error") == 0;
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Host.start(type, intent);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next service the app started of the given type, passing over the others. */
    protected Intent startedService(Class<?> type) {
        Intent intent;
        // Drains the queue of started services. Services of other types are consumed and lost to
        // later calls, and null comes back once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent waitForStarted(final Activity activity, final Class<?> type) throws Exception {
        final Intent[] started = new Intent[1];
        // Each poll consumes one started activity and drops intents of other types. Once a match
        // is held, the array keeps it and the wait ends.
        Host.waitFor(type.getSimpleName(), () -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The component is null for implicit intents, such as a view URL, so those are
            // skipped.
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(type.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Waits for a dialog fragment with the tag and returns its message text. */
    protected static DialogFragment waitForDialog(final FragmentActivity activity, final String tag) throws Exception {
        Host.waitFor(tag, () -> {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            // Waits for the dialog itself to exist and be showing, not just for the fragment to be
            // added, so message() can read its text view.
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static String message(DialogFragment dialog) {
        // Reads the standard message view; the dialog must already have been created.
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
