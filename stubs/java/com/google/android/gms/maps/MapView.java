/*
 * Stand-in for the Google Maps client (Google Play services is no host here): a plain view that places each marker's label by its latitude and longitude around the camera's target.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFB3D9A8);
    }

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Pixels per degree at this zoom, as on a 256-pixel world tile.
        double scale = 256 * Math.pow(2, mMap.mZoom) / 360;
        int centerX = (right - left) / 2;
        int centerY = (bottom - top) / 2;
        for (Marker marker : mMap.mMarkers) {
            View view = marker.getView();
            int x = centerX + (int) ((marker.getPosition().longitude - mMap.mTarget.longitude) * scale);
            int y = centerY - (int) ((marker.getPosition().latitude - mMap.mTarget.latitude) * scale);
            view.layout(x - view.getMeasuredWidth() / 2, y - view.getMeasuredHeight(),
                    x + view.getMeasuredWidth() / 2, y);
        }
    }
}
