/*
 * Stand-in for the Google Maps client (Google Play services is no host here): keeps the markers and the camera of its MapView.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView mMapView;
    final List<Marker> mMarkers = new ArrayList<Marker>();
    LatLng mTarget = new LatLng(0, 0);
    float mZoom = 2;
    private OnInfoWindowClickListener mInfoWindowClickListener;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView label = new TextView(mMapView.getContext());
        final Marker marker = new Marker(options, label);
        label.setText("\u25BC " + marker.getTitle());
        label.setTextColor(0xFFFFFFFF);
        label.setBackgroundColor(0xFFC62828);
        label.setPadding(6, 4, 6, 4);
        // Tapping the label fires the info-window listener here, while in Google Maps it fires
        // only on the info window that opens after a marker tap.
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mMarkers.add(marker);
        mMapView.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mTarget = update.mTarget;
        mZoom = update.mZoom;
        mMapView.requestLayout();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }
}
