/*
 * Shows toasts for Facebook login, post and logout events that the socialsharing library reports
 * through FacebookEvents. registerListeners stores the context weakly and adds all three
 * listeners; unregisterListeners clears the context and removes them. A finished post also
 * unregisters everything, so the caller must register again to get feedback on the next post.
 * Every toast is posted to the main looper, so callbacks may arrive on any thread.
 */
package com.quasaria.social.observers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.nostra13.socialsharing.common.AuthListener;
import com.nostra13.socialsharing.common.LogoutListener;
import com.nostra13.socialsharing.common.PostListener;
import com.nostra13.socialsharing.facebook.FacebookEvents;
import com.quasaria.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class FacebookEventObserver {

    /**
     * Starts as an empty reference, so any event before registerListeners skips its toast without
     * a null check.
     */
    private Reference<Context> mContext = new WeakReference<>(null);

    private FacebookEventObserver(){}

    public static FacebookEventObserver newInstance() {
        return new FacebookEventObserver();
    }

    private AuthListener authListener = new AuthListener() {
        @Override
        public void onAuthSucceed() {
            showToastOnUIThread(R.string.toast_facebook_auth_success);
        }

        @Override
        public void onAuthFail(String error) {
            showToastOnUIThread(R.string.toast_facebook_auth_fail);
        }
    };

    private PostListener postListener = new PostListener() {
        @Override
        public void onPostPublishingFailed(String message) {
            showToastOnUIThread(R.string.facebook_post_publishing_failed, message);
            // A finished post, whether it failed or succeeded, also detaches the auth listener and
            // the logout listener.
            unregisterListeners();
        }

        @Override
        public void onPostPublished(String message) {
            showToastOnUIThread(R.string.facebook_post_published, message);
            unregisterListeners();
        }
    };

    private LogoutListener logoutListener = new LogoutListener() {
        @Override
        public void onLogoutComplete() {
            showToastOnUIThread(R.string.facebook_logged_out);
        }
    };

    /**
     * Toast needs a thread with a Looper, so the toast is posted to the main one. Nothing is shown
     * once the context is cleared or collected.
     */
    private void showToastOnUIThread(final int textRes) {
        // The context is read once, and the Runnable then holds it strongly until the toast is
        // shown.
        final Context context = mContext.get();
        if (context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Same as the one-argument form, but it shows the text of textRes, then a space, then the
     * library's message.
     */
    private void showToastOnUIThread(final int textRes, final String message) {
        final Context context = mContext.get();
        if (context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(textRes) + " " + message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void registerListeners(Context context) {
        // Replaces any earlier context reference.
        mContext = new WeakReference<>(context);
        FacebookEvents.addAuthListener(authListener);
        FacebookEvents.addPostListener(postListener);
        FacebookEvents.addLogoutListener(logoutListener);
    }

    public void unregisterListeners() {
        // Toasts requested after this point are skipped. A toast already posted holds its own
        // context and still shows.
        mContext.clear();
        FacebookEvents.removeAuthListener(authListener);
        FacebookEvents.removePostListener(postListener);
        FacebookEvents.removeLogoutListener(logoutListener);
    }
}
