/*
 * Stand-in for the social sharing library (not served; Facebook is a sign-in service): keeps the listeners and tells them what happened.
 */
package com.nostra13.socialsharing.facebook;

import com.nostra13.socialsharing.common.AuthListener;
import com.nostra13.socialsharing.common.LogoutListener;
import com.nostra13.socialsharing.common.PostListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Static listener lists shared by every FacebookFacade. Each dispatcher loops over a copy, so a
 * listener can remove itself during its callback. onPostPublished's flag decides whether the
 * success or the failure callback is called.
 */
public class FacebookEvents {

    private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
    private static final List<PostListener> sPostListeners = new ArrayList<PostListener>();
    private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

    public static synchronized void addAuthListener(AuthListener listener) {
        sAuthListeners.add(listener);
    }

    public static synchronized void removeAuthListener(AuthListener listener) {
        sAuthListeners.remove(listener);
    }

    public static synchronized void addPostListener(PostListener listener) {
        sPostListeners.add(listener);
    }

    public static synchronized void removePostListener(PostListener listener) {
        sPostListeners.remove(listener);
    }

    public static synchronized void addLogoutListener(LogoutListener listener) {
        sLogoutListeners.add(listener);
    }

    public static synchronized void removeLogoutListener(LogoutListener listener) {
        sLogoutListeners.remove(listener);
    }

    static synchronized void onAuthSucceed() {
        for (AuthListener listener : new ArrayList<AuthListener>(sAuthListeners)) {
            listener.onAuthSucceed();
        }
    }

    static synchronized void onPostPublished(boolean published, String message) {
        for (PostListener listener : new ArrayList<PostListener>(sPostListeners)) {
            if (published) {
                listener.onPostPublished(message);
            } else {
                listener.onPostPublishingFailed(message);
            }
        }
    }
}
