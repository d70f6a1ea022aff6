/*
 * Robolectric tests of the profile area: the profile list's navigation, personal info, gear, ski
 * ability, first-time date, background, password change and account deletion. Each test signs in
 * first, drives the screens with helpers inherited from AppTest (start, type, click,
 * waitForDialog, message), and where it applies checks the result twice: in the preferences the
 * app writes and in the profile read back from the server by serverProfile. Pickers shown as
 * AlertDialogs are answered by clicking rows of the dialog's list, and saves that finish in the
 * background go through Host.waitFor before the server is queried.
 */
package com.quasaria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quasaria.api.LoginRequest;
import com.quasaria.api.UserProfileRequest;
import com.quasaria.host.Host;
import com.quasaria.ui.activity.ChangeBackgroundActivity;
import com.quasaria.ui.activity.ChangePasswordActivity;
import com.quasaria.ui.activity.FirstTimeActivity;
import com.quasaria.ui.activity.GearActivity;
import com.quasaria.ui.activity.HelpActivity;
import com.quasaria.ui.activity.LoginActivity;
import com.quasaria.ui.activity.PersonalInfoActivity;
import com.quasaria.ui.activity.ProfileActivity;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.ConfirmationFragment;
import com.quasaria.ui.fragment.DataPickerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * Reads the profile from the server with the current session, so assertions see what the
     * server holds rather than what the screen shows.
     */
    private JSONObject serverProfile() throws Exception {
        return new UserProfileRequest(app, session()).loadDataFromNetwork().getProfile();
    }

    /**
     * Clicks the row at position in the picker dialog's list, passing position as the row id too.
     */
    private static void pick(DialogFragment picker, int position) {
        ListView list = ((AlertDialog) picker.getDialog()).getListView();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void profileRowsOpenTheirScreensAndTheHelpMenuOpensHelp() throws Exception {
        signIn();
        ProfileActivity profile = start(ProfileActivity.class);
        ListView rows = (ListView) profile.findViewById(R.id.list_view);
        // Positions and screens are paired by index: row 0 must open PersonalInfoActivity, 1
        // GearActivity, 6 FirstTimeActivity, 7 ChangeBackgroundActivity and 8
        // ChangePasswordActivity. Rows 5, 10 and 11 are covered further down because they open
        // dialogs, not screens.
        int[] positions = {0, 1, 6, 7, 8};
        Class<?>[] screens = {PersonalInfoActivity.class, GearActivity.class, FirstTimeActivity.class,
                ChangeBackgroundActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < positions.length; i++) {
            shadowOf(rows).performItemClick(positions[i]);
            assertEquals(screens[i].getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        }
        // The help menu item is started from its captured intent and must show the help_text
        // string.
        shadowOf(profile).clickMenuItem(R.id.help);
        HelpActivity help = start(HelpActivity.class, shadowOf(profile).getNextStartedActivity());
        assertEquals(app.getString(R.string.help_text), text(help, R.id.tv_help));

        // Row 11 opens a dialog rather than a screen; the expected message fixes version name 1.0
        // and version code 1.
        shadowOf(rows).performItemClick(11);
        assertEquals("Version name : 1.0\nVersion code : 1",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void personalInfoPicksAStateFromTheStatesTableAndSavesIt() throws Exception {
        signIn();
        // The state picker depends on the stored country; with USA it is expected to offer the 51
        // entries counted below.
        prefs.edit().putString("country", "USA").commit();
        PersonalInfoActivity info = start(PersonalInfoActivity.class);
        // An invalid email must block saving and show the invalid_email alert instead of finishing
        // the screen.
        type(info, R.id.et_email, "not an email");
        shadowOf(info).clickMenuItem(R.id.action_save);
        assertEquals(app.getString(R.string.invalid_email), message(waitForDialog(info, AlertFragment.TAG)));

        type(info, R.id.et_email, "rider@example.com");
        type(info, R.id.et_name, "Rider");
        click(info, R.id.tv_state);
        DialogFragment picker = waitForDialog(info, DataPickerFragment.TAG);
        ListAdapter states = ((AlertDialog) picker.getDialog()).getListView().getAdapter();
        // The list shows full names, Colorado at index 5, while the server is expected to receive
        // the code CO, checked after saving.
        assertEquals(51, states.getCount());
        assertEquals("Colorado", states.getItem(5));
        pick(picker, 5);
        assertEquals("Colorado", text(info, R.id.tv_state));
        shadowOf(info).clickMenuItem(R.id.action_save);

        Host.waitFor("saved", info::isFinishing);
        JSONObject profile = serverProfile();
        assertEquals("CO", profile.getString("state"));
        assertEquals("Rider", profile.getString("name"));
    }

    @Test
    public void gearSuggestsBrandsAndIsSaved() throws Exception {
        signIn();
        GearActivity gear = start(GearActivity.class);
        AutoCompleteTextView eyewear = (AutoCompleteTextView) gear.findViewById(R.id.et_eyewear);
        ((android.widget.Filterable) eyewear.getAdapter()).getFilter().filter("opt");
        Host.waitFor("suggestion", () -> eyewear.getAdapter().getCount() == 1);
        // The suggestion is a cursor row; convertToString gives the text the field would show once
        // it is picked.
        assertEquals("Summit Optics", ((android.widget.CursorAdapter) eyewear.getAdapter())
                .convertToString((android.database.Cursor) eyewear.getAdapter().getItem(0)).toString());

        eyewear.setText("Summit Optics");
        shadowOf(gear).clickMenuItem(R.id.action_save);
        Host.waitFor("saved", gear::isFinishing);
        // Both the preference and the server field use the key ski_eyewere; a lookup under any
        // other spelling would return the default.
        assertEquals("Summit Optics", prefs.getString("ski_eyewere", ""));
        assertEquals("Summit Optics", serverProfile().getString("ski_eyewere"));
    }

    @Test
    public void skiAbilityFirstTimeAndBackgroundAreSaved() throws Exception {
        signIn();
        ProfileActivity profile = start(ProfileActivity.class);
        // Row 5 opens the ability picker; picking position 6 stores skill 7, so the stored value
        // is the position plus one, both locally and on the server.
        shadowOf((ListView) profile.findViewById(R.id.list_view)).performItemClick(5);
        DialogFragment picker = waitForDialog(profile, DataPickerFragment.TAG);
        pick(picker, 6);
        assertEquals(7, prefs.getInt("skill", 0));
        Host.waitFor("skill saved", () -> serverProfile().optInt("skill") == 7);

        FirstTimeActivity firstTime = start(FirstTimeActivity.class);
        click(firstTime, R.id.tv_date);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog)
                waitForDialog(firstTime, com.quasaria.ui.fragment.DatePickerFragment.TAG).getDialog();
        // updateDate takes a zero-based month, so (2015, 0, 10) is the tenth of January 2015,
        // shown as 01/10/2015 and stored as a value starting with 2015-01-10.
        date.updateDate(2015, 0, 10);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertEquals("01/10/2015", text(firstTime, R.id.tv_date));
        shadowOf(firstTime).clickMenuItem(R.id.action_save);
        Host.waitFor("first time saved", firstTime::isFinishing);
        assertTrue(prefs.getString("start_skiing", "").startsWith("2015-01-10"));
        assertTrue(serverProfile().getString("start_skiing").startsWith("2015-01-10"));

        ChangeBackgroundActivity background = start(ChangeBackgroundActivity.class);
        GridView grid = (GridView) background.findViewById(R.id.gv_backgrounds);
        // Clicking grid cell 2 must store that position as background_image_position.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(2, prefs.getInt("background_image_position", 0));
    }

    @Test
    public void changingThePasswordChecksTheOldOneAndSetsTheNewOne() throws Exception {
        String username = signIn();
        ChangePasswordActivity change = start(ChangePasswordActivity.class);
        // The first attempt uses a wrong old password and must be refused with the
        // incorrect_old_password alert; the right one, secret, is the password the signed-in
        // account uses, as the later logins show.
        type(change, R.id.et_old_password, "wrong");
        click(change, R.id.b_change);
        assertEquals(app.getString(R.string.incorrect_old_password), message(waitForDialog(change, AlertFragment.TAG)));

        // A fresh activity is started for the second attempt rather than reusing the one whose
        // alert is showing.
        ChangePasswordActivity again = start(ChangePasswordActivity.class);
        type(again, R.id.et_old_password, "secret");
        type(again, R.id.et_new_password, "better");
        type(again, R.id.et_confirm_password, "better");
        click(again, R.id.b_change);
        // The change is awaited through the saved password preference; the final LoginRequest with
        // "better" throws, and so fails the test, if the server kept the old password.
        Host.waitFor("changed", () -> "better".equals(prefs.getString("password", "")));
        assertEquals(app.getString(R.string.password_changed_successfully), message(waitForDialog(again, AlertFragment.TAG)));
        new LoginRequest(app, username, "better", "").loadDataFromNetwork();
    }

    @Test
    public void deletingTheAccountAsksFirstThenRemovesItEverywhere() throws Exception {
        String username = signIn();
        // Two sessions exist before deletion: the one from signIn stands for another device and
        // the second login opens the session this screen uses; deleting must end both.
        String otherDevice = session();
        new LoginRequest(app, username, "secret", "").loadDataFromNetwork();
        String session = session();
        ProfileActivity profile = start(ProfileActivity.class);
        shadowOf((ListView) profile.findViewById(R.id.list_view)).performItemClick(10);
        DialogFragment confirm = waitForDialog(profile, ConfirmationFragment.TAG);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(profile, LoginActivity.class);
        assertEquals("", prefs.getString("username", ""));
        assertFalse(answers(session));
        assertFalse(answers(otherDevice));
        try {
            new LoginRequest(app, username, "secret", "").loadDataFromNetwork();
            fail("The account still logs in");
        } catch (Exception expected) {
            assertEquals("Incorrect username or password.", expected.getMessage());
        }
    }
}
