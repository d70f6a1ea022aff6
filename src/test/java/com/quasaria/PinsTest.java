/*
 * Robolectric tests of the pin screens: listing collected pins and rewards in two tabs, opening
 * and deleting a pin, sharing it, and reacting to push messages. Each test first calls
 * collectFirstPin, which signs in, sends pin 101 to the server and reloads the profile and
 * rewards, so both lists have data before any activity starts. Intents started by a screen are
 * read back from Robolectric's shadow instead of being launched, so each follow-up screen is
 * started by hand from the captured intent. Conditions that only become true after background work
 * are passed to Host.waitFor with a label.
 */
package com.quasaria;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quasaria.api.CollectPinRequest;
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.UserProfileRequest;
import com.quasaria.host.Host;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.social.observers.FacebookEventObserver;
import com.quasaria.ui.activity.DashboardActivity;
import com.quasaria.ui.activity.DetailedPinActivity;
import com.quasaria.ui.activity.FacebookSharingActivity;
import com.quasaria.ui.activity.InstagramSharingActivity;
import com.quasaria.ui.activity.PinsListActivity;
import com.quasaria.ui.activity.TwitterSharingActivity;
import com.quasaria.ui.fragment.AlertFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PinsTest extends AppTest {

    /**
     * The order matters: signIn must run before anything that calls session(), and the profile and
     * rewards loads come after the collect call so that they include the new pin and any reward it
     * earned. Pin[101] is the form field name and 101 the pin id that the detail intent is later
     * expected to carry.
     */
    private void collectFirstPin() throws Exception {
        signIn();
        new CollectPinRequest(Collections.singletonMap("Pin[101]", "101"), session()).loadDataFromNetwork();
        new UserProfileRequest(app, session()).loadDataFromNetwork();
        new LoadDataRequest(app, "api/user/rewards", session()).loadDataFromNetwork();
    }

    /**
     * Takes the pager child at the given index and uses that page's first child as its ListView; a
     * page layout that wraps the list in another view would make the cast fail. The tests use
     * index 0 for collected pins and 1 for rewards.
     */
    private static ListView tab(PinsListActivity pins, int position) {
        ViewPager pager = (ViewPager) pins.findViewById(R.id.view_pager);
        return (ListView) ((android.view.ViewGroup) pager.getChildAt(position)).getChildAt(0);
    }

    @Test
    public void myPinsListsPinsAndRewardsAndAPinIsDeleted() throws Exception {
        collectFirstPin();
        PinsListActivity pins = start(PinsListActivity.class);
        // Both lists fill in the background, so the condition needs exactly one row in each tab:
        // the pin collected above and the reward it earned.
        Host.waitFor("both tabs", () -> tab(pins, 0).getCount() == 1 && tab(pins, 1).getCount() == 1);
        // The first child of tab_pager is the strip of tab views, in tab order, so child 1 is the
        // rewards tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) pins.findViewById(R.id.tab_pager)).getChildAt(0);
        strip.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) pins.findViewById(R.id.view_pager)).getCurrentItem());
        StateListDrawable selected = (StateListDrawable) strip.getChildAt(1).getBackground();
        StateListDrawable other = (StateListDrawable) strip.getChildAt(0).getBackground();
        // The selected tab must resolve to a different drawable than the unselected one; comparing
        // the index each StateListDrawable picks for its current state checks the highlight
        // without knowing any colours.
        assertNotEquals(other.findStateDrawableIndex(other.getState()), selected.findStateDrawableIndex(selected.getState()));
        ListView collected = tab(pins, 0);
        collected.performItemClick(collected.getChildAt(0), 0, collected.getItemIdAtPosition(0));
        // The row click does not open a screen under Robolectric; the intent is taken from the
        // shadow and its state and id extras are checked.
        Intent pinIntent = shadowOf(pins).getNextStartedActivity();
        assertEquals(DetailedPinActivity.STATE_PIN, pinIntent.getIntExtra("state", -1));
        assertEquals(101, pinIntent.getIntExtra("id", -1));
        ListView rewards = tab(pins, 1);
        rewards.performItemClick(rewards.getChildAt(0), 0, rewards.getItemIdAtPosition(0));
        Intent rewardIntent = shadowOf(pins).getNextStartedActivity();
        assertEquals(DetailedPinActivity.STATE_REWARD, rewardIntent.getIntExtra("state", -1));

        // Replaying the captured intent gives DetailedPinActivity the same state extra the rewards
        // list sent, so it must show the reward layout with title and sponsor.
        DetailedPinActivity reward = start(DetailedPinActivity.class, rewardIntent);
        Host.waitFor("reward shown", () -> text(reward, R.id.tv_title).equals("First Tracks"));
        assertEquals("Sponsored by Frostwear", text(reward, R.id.tv_sponsored_text));

        DetailedPinActivity pin = start(DetailedPinActivity.class, pinIntent);
        Host.waitFor("pin shown", () -> text(pin, R.id.tv_title).equals("Aspen Ridge Pin, CO, USA"));
        // Deleting must finish the detail screen, empty the collected tab of the list still
        // running, remove the pin from the server profile and clear the collected flag in the
        // local provider; server and database are checked separately.
        click(pin, R.id.tv_delete);
        Host.waitFor("deleted", pin::isFinishing);
        Host.waitFor("list follows", () -> tab(pins, 0).getCount() == 0);
        assertEquals(0, new UserProfileRequest(app, session()).loadDataFromNetwork().getProfile().getJSONArray("pins").length());
        assertEquals(0, app.getContentResolver().query(QuasaRiaProvider.getPinsUri(), null, "collected=1", null, null).getCount());
    }

    @Test
    public void sharingOffersEmailFacebookTwitterAndInstagram() throws Exception {
        collectFirstPin();
        DetailedPinActivity pin = start(DetailedPinActivity.class,
                new Intent(app, DetailedPinActivity.class).putExtra("id", 101));
        Host.waitFor("pin shown", () -> text(pin, R.id.tv_title).startsWith("Aspen Ridge Pin"));
        click(pin, R.id.tv_share);
        // The share button starts a chooser whose EXTRA_INTENT is the email (ACTION_SENDTO) intent
        // and whose EXTRA_INITIAL_INTENTS are the app's own sharing screens; the test relies on
        // their order being Facebook, Twitter, Instagram when it indexes targets.
        Intent chooser = shadowOf(pin).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent[] targets = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(FacebookSharingActivity.class.getName(), targets[0].getComponent().getClassName());
        assertEquals(TwitterSharingActivity.class.getName(), targets[1].getComponent().getClassName());
        assertEquals(InstagramSharingActivity.class.getName(), targets[2].getComponent().getClassName());
        // The Twitter text carries a hashtag and the Facebook text a mention, both built from the
        // pin's name.
        assertTrue(targets[1].getStringExtra("TWITTER_MESSAGE").contains("#AspenRidge"));

        FacebookSharingActivity facebook = start(FacebookSharingActivity.class, targets[0]);
        assertTrue(text(facebook, R.id.et_message).contains("@AspenRidge"));
        type(facebook, R.id.et_message, "Fresh tracks today");
        click(facebook, R.id.button_post);
        // Posting finishes the screen at once, while the toast is only shown later, so only the
        // toast needs Host.waitFor.
        assertTrue(facebook.isFinishing());
        Host.waitFor("post toast", () -> ShadowToast.showedToast("Post published: Fresh tracks today"));
        // After the toast, no thread may still be running code of FacebookEventObserver or of any
        // class whose name starts with it, such as its inner classes; a single such stack frame
        // fails the test.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse("A thread outlives its toast", frame.getClassName().startsWith(FacebookEventObserver.class.getName()));
            }
        }

        TwitterSharingActivity twitter = start(TwitterSharingActivity.class, targets[1]);
        // Both screens are expected to start a market: intent for the respective app's store
        // listing.
        assertEquals("market://details?id=com.twitter.android", shadowOf(twitter).getNextStartedActivity().getDataString());
        InstagramSharingActivity instagram = start(InstagramSharingActivity.class, targets[2]);
        assertEquals("market://details?id=com.instagram.android", shadowOf(instagram).getNextStartedActivity().getDataString());
    }

    /**
     * Returns the first posted notification once its EXTRA_TEXT starts with the given text. Only
     * index 0 is examined, so a later call finds a new notification only if it is at that index;
     * startsWith lets the text carry more detail, as the send error does.
     */
    private Notification waitForNotification(String text) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor("notification " + text, () -> !shadowOf(manager).getAllNotifications().isEmpty()
                && shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT).startsWith(text));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushMessagesOpenTheRewardsAndShowNotifications() throws Exception {
        collectFirstPin();
        DashboardActivity dashboard = start(DashboardActivity.class);
        Bundle reward = new Bundle();
        reward.putString("type", "reward");
        reward.putString("message", "You earned First Tracks");
        // A push of type reward is expected to do two things: make the dashboard start
        // PinsListActivity and post a notification with the message text.
        Host.deliverGcm(reward);
        Intent opened = waitForStarted(dashboard, PinsListActivity.class);
        waitForNotification("You earned First Tracks");

        PinsListActivity pins = start(PinsListActivity.class, opened);
        // The list opened from the reward push shows the message in an AlertFragment and lands on
        // page 1, the rewards tab.
        assertEquals("You earned First Tracks", message(waitForDialog(pins, AlertFragment.TAG)));
        assertEquals(1, ((ViewPager) pins.findViewById(R.id.view_pager)).getCurrentItem());

        Bundle message = new Bundle();
        message.putString("type", "message");
        message.putString("message", "Powder day!");
        Host.deliverGcm(message);
        Notification notification = waitForNotification("Powder day!");
        // The saved intent of the plain message notification must lead to DashboardActivity.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Bundle error = new Bundle();
        // A bundle with message_type send_error and no type is expected to produce a notification
        // starting with "Send error: " whose text names send_error.
        error.putString("message_type", "send_error");
        Host.deliverGcm(error);
        assertTrue(waitForNotification("Send error: ").extras.getString(Notification.EXTRA_TEXT).contains("send_error"));
    }
}
