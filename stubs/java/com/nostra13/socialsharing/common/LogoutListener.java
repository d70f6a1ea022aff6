/*
 * Stand-in for the social sharing library (not served; Facebook is a sign-in service): hears the sign-out.
 */
package com.nostra13.socialsharing.common;

public interface LogoutListener {
    void onLogoutComplete();
}
