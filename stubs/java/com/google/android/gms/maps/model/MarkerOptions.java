/*
 * Stand-in for the Google Maps client (Google Play services is no host here): what a new marker shows.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng mPosition;
    String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }
}
