/*
 * Stand-in for the social sharing library (not served; Facebook is a sign-in service): hears a post's result, with its message.
 */
package com.nostra13.socialsharing.common;

public interface PostListener {
    void onPostPublished(String message);

    void onPostPublishingFailed(String message);
}
