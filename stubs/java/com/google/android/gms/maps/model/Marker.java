/*
 * Stand-in for the Google Maps client (Google Play services is no host here): a marker, drawn as a labelled view on the map.
 */
package com.google.android.gms.maps.model;

import android.view.View;

public class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final View mView;

    public Marker(MarkerOptions options, View view) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mView = view;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public View getView() {
        return mView;
    }
}
