/*
 * Stand-in for the social sharing library (not served; Facebook is a sign-in service): hears the sign-in result.
 */
package com.nostra13.socialsharing.common;

public interface AuthListener {
    void onAuthSucceed();

    void onAuthFail(String error);
}
