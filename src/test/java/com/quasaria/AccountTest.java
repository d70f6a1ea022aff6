/*
 * Runs the account screens end to end against the Host backend: login with a stored profile and
 * downloaded data, local and server errors, auto-login from a stored session, registration with
 * the push id and email step, password reset through a mailed code, session renewal after a 403,
 * and logout. Each test signs in or registers a unique user through the AppTest helpers and acts
 * on real views. It then checks default preferences, the content provider and which sessions the
 * server still accepts.
 */
package com.quasaria;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;

import com.quasaria.api.LoginRequest;
import com.quasaria.host.Host;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.ui.activity.DashboardActivity;
import com.quasaria.ui.activity.LoginActivity;
import com.quasaria.ui.activity.PinCollectResultActivity;
import com.quasaria.ui.fragment.AlertFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    @Test
    public void logInStoresTheProfileDownloadsTheDataAndOpensTheDashboard() throws Exception {
        // Registers a user and then clears the preferences, so the login screen starts with no
        // stored session and must log in from scratch.
        String username = signIn();
        prefs.edit().clear().commit();

        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, "secret");
        click(login, R.id.b_login);

        waitForStarted(login, DashboardActivity.class);
        // The login screen finishes itself after handing over to the dashboard.
        assertTrue(login.isFinishing());
        assertEquals(username, prefs.getString("username", ""));
        assertEquals("secret", prefs.getString("password", ""));
        // The session is stored as a whole cookie string, name included, and the other helpers
        // send it back in that form.
        assertTrue(prefs.getString("sessionID", "").startsWith("PHPSESSID="));
        Cursor resorts = app.getContentResolver().query(QuasaRiaProvider.getResortsUri(), null, null, null, null);
        Cursor brands = app.getContentResolver().query(QuasaRiaProvider.getBrandsUri(), null, null, null, null);
        // The expected counts are the full resort and brand sets the login download brings into
        // the provider.
        assertEquals(9, resorts.getCount());
        assertEquals(8, brands.getCount());
    }

    @Test
    public void logInRefusesEmptyFieldsAndShowsTheServersMessage() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.b_login);
        // Empty fields are refused with the app's own string resource, not a server reply.
        assertEquals(app.getString(R.string.fields_cant_be_empty), message(waitForDialog(login, AlertFragment.TAG)));

        login.getSupportFragmentManager().findFragmentByTag(AlertFragment.TAG).onDestroy();
        LoginActivity second = start(LoginActivity.class);
        type(second, R.id.et_username, "nobody");
        type(second, R.id.et_password, "wrong");
        click(second, R.id.b_login);
        // Wrong credentials do reach the server: its message is shown verbatim and no session is
        // stored.
        assertEquals("Incorrect username or password.", message(waitForDialog(second, AlertFragment.TAG)));
        assertEquals("", prefs.getString("sessionID", ""));
    }

    @Test
    public void aStoredSessionOpensTheDashboardAtOnce() throws Exception {
        signIn();
        LoginActivity login = start(LoginActivity.class);
        // With a session already saved by signIn, the login screen forwards to the dashboard as
        // soon as it is created, without any click.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerRegistersForPushThenAsksForTheEmailAndOpensTheDashboard() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_register);
        // Runs pending main-thread tasks so the register form's views exist before text is typed
        // into them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String username = newUsername();
        type(login, R.id.et_register_username, username);
        type(login, R.id.et_register_password, "pw");
        type(login, R.id.et_register_password_repeat, "pw");
        click(login, R.id.b_register);

        // The email step appears only after registration has succeeded. By then the push id is in
        // the separate settings file and the username is in default preferences.
        Host.waitFor("email step", () -> login.findViewById(R.id.b_next) != null);
        assertTrue(QuasariaApplication.getSettings().getPushId().startsWith("gcm-"));
        assertEquals(username, prefs.getString("username", ""));
        type(login, R.id.et_email, "rider@example.com");
        click(login, R.id.b_next);

        waitForStarted(login, DashboardActivity.class);
        assertEquals("rider@example.com", prefs.getString("email", ""));
        // Logging in again downloads the profile, and the email must survive this, which shows it
        // was saved on the server and not only locally.
        new LoginRequest(app, username, "pw", "").loadDataFromNetwork();
        assertEquals("rider@example.com", prefs.getString("email", ""));
    }

    @Test
    public void registerRefusesMismatchedPasswordsAndReportsNoNetwork() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_register);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(login, R.id.et_register_username, newUsername());
        type(login, R.id.et_register_password, "one");
        type(login, R.id.et_register_password_repeat, "two");
        click(login, R.id.b_register);
        assertEquals(app.getString(R.string.passwords_must_match), message(waitForDialog(login, AlertFragment.TAG)));

        // With no active network, the second attempt with matching passwords must report that the
        // network is unavailable.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, R.id.et_register_password_repeat, "one");
        click(login, R.id.b_register);
        // A ProgressDialog is also an AlertDialog, so it is excluded explicitly; otherwise a
        // spinner shown during the attempt would be read as the latest dialog.
        Host.waitFor("no network reported", () -> {
            android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
            return !(dialog instanceof android.app.ProgressDialog) && dialog instanceof android.app.AlertDialog
                    && "Network is not available".equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()));
        });
    }

    @Test
    public void restoringAPasswordMailsACodeThatSetsTheNewPassword() throws Exception {
        String username = signIn();
        // Deriving the email from the unique username makes the mailed file name unique too.
        String email = username + "@example.com";
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put("User[email]", email);
        // Sets the email on the profile directly through the API, so the reset request has an
        // account to match.
        new com.quasaria.api.EditProfileRequest(params, session()).loadDataFromNetwork();

        com.quasaria.ui.activity.ForgotPasswordActivity forgot = start(com.quasaria.ui.activity.ForgotPasswordActivity.class);
        type(forgot, R.id.et_email, email);
        click(forgot, R.id.tv_send);
        waitForStarted(forgot, com.quasaria.ui.activity.NewPasswordActivity.class);

        // Outgoing mail is read from target/outbox under the recipient's address. Stripping every
        // non-digit leaves the code, so the mail text must hold no other digits.
        String mail = new String(java.nio.file.Files.readAllBytes(new java.io.File("target/outbox", email + ".txt").toPath()));
        String code = mail.replaceAll("\\D", "");
        com.quasaria.ui.activity.NewPasswordActivity newPassword = start(com.quasaria.ui.activity.NewPasswordActivity.class);
        type(newPassword, R.id.et_code, code);
        type(newPassword, R.id.et_password, "fresh");
        type(newPassword, R.id.et_confirm_password, "fresh");
        click(newPassword, R.id.tv_done);
        // Waits for the server's success message in the alert. Pressing its positive button then
        // returns to the login screen.
        Host.waitFor("server message", () -> {
            DialogFragment dialog = (DialogFragment) newPassword.getSupportFragmentManager().findFragmentByTag(AlertFragment.TAG);
            return dialog != null && dialog.getDialog() != null && message(dialog).startsWith("Your password has been changed");
        });
        DialogFragment dialog = (DialogFragment) newPassword.getSupportFragmentManager().findFragmentByTag(AlertFragment.TAG);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(newPassword, LoginActivity.class);
        // A fresh login that returns a profile with the new password proves the change reached the
        // server.
        assertNotNull(new LoginRequest(app, username, "fresh", "").loadDataFromNetwork().getProfile());
    }

    @Test
    public void aCallAnswered403LogsInAgainAndRetriesWithTheNewSession() throws Exception {
        signIn();
        // The server knows no such session, so the first collect call is refused and the app must
        // renew the session.
        String stale = "PHPSESSID=stale";
        prefs.edit().putString("sessionID", stale).commit();
        // Opens the result screen in the not-collected state for pin 101, which offers manual
        // collection.
        Intent intent = new Intent(app, PinCollectResultActivity.class)
                .putExtra(PinCollectResultActivity.COLLECTED_STATE, PinCollectResultActivity.NOT_COLLECTED)
                .putExtra(PinCollectResultActivity.PIN_ID, 101);
        PinCollectResultActivity result = start(PinCollectResultActivity.class, intent);
        click(result, R.id.ll_manual_collect);

        // The manual collect row hides only once the retried request has succeeded.
        Host.waitFor("collected after renewal", () -> result.findViewById(R.id.ll_manual_collect).getVisibility() == android.view.View.GONE);
        // A changed stored session shows the app logged in again with the stored password and
        // saved the new cookie.
        assertTrue(!session().equals(stale));
        // The collected flag for pin 101 is written to the provider after the retry.
        Cursor pin = app.getContentResolver().query(QuasaRiaProvider.getPinsUri(), null, "_id=101 AND collected=1", null, null);
        assertEquals(1, pin.getCount());
    }

    @Test
    public void logoutEndsTheAppsOwnServerSessionAndClearsTheAccount() throws Exception {
        String username = signIn();
        // Each round records the current session and then logs in again, replacing it. After three
        // rounds the array holds the three earlier sessions and the preferences hold the newest
        // one.
        String[] otherDevices = new String[3];
        for (int i = 0; i < otherDevices.length; i++) {
            otherDevices[i] = session();
            new LoginRequest(app, username, "secret", "").loadDataFromNetwork();
        }
        String session = session();
        com.quasaria.ui.activity.ProfileActivity profile = start(com.quasaria.ui.activity.ProfileActivity.class);
        android.widget.ListView list = (android.widget.ListView) profile.findViewById(R.id.list_view);
        // Clicks item 9 of the profile list, which the test expects to lead back to the login
        // screen.
        shadowOf(list).performItemClick(9);
        waitForStarted(profile, LoginActivity.class);
        // The username is kept for the next login, while the session is cleared.
        assertEquals(username, prefs.getString("username", ""));
        assertEquals("", session());
        // The server logout finishes asynchronously, so the test polls until the app's own session
        // is refused.
        Host.waitFor("server logout", () -> !answers(session));
        // Sessions from the user's other logins must still be accepted, so logout ends only this
        // one.
        for (String otherDevice : otherDevices) {
            assertTrue(answers(otherDevice));
        }
    }
}
