/*
 * Stand-in for the social sharing library (not served; Facebook is a sign-in service): sign-in always succeeds and keeps its session in the preferences "facebook-session"; a post is published while signed in.
 */
package com.nostra13.socialsharing.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.socialsharing.common.AuthListener;

import java.util.UUID;

public class FacebookFacade {

    private static final String ACCESS_TOKEN = "access_token";

    private final SharedPreferences mSession;
    private final String mAppId;

    public FacebookFacade(Activity context, String appId) {
        mSession = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        mAppId = appId;
    }

    public boolean isAuthorized() {
        return mSession.contains(ACCESS_TOKEN);
    }

    public void authorize() {
        authorize(null);
    }

    public void authorize(AuthListener listener) {
        mSession.edit().putString(ACCESS_TOKEN, mAppId + ":" + UUID.randomUUID()).commit();
        FacebookEvents.onAuthSucceed();
        if (listener != null) {
            listener.onAuthSucceed();
        }
    }

    public void publishMessage(String message, String link, String linkName, String linkDescription) {
        FacebookEvents.onPostPublished(isAuthorized(), message);
    }

    public void publishMessageWithImage(String message, String link, String linkName, String linkDescription,
            byte[] image, String caption) {
        FacebookEvents.onPostPublished(isAuthorized() && image.length > 0, message);
    }
}
