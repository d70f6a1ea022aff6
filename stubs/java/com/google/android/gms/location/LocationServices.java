/*
 * Stand-in for Google Play services (no host here): the fused location hands on to Android's LocationManager GPS provider.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                final LocationListener listener) {
            final LocationManager manager = client.getLocationManager();
            android.location.LocationListener gpsListener = new android.location.LocationListener() {
                private int mUpdates;

                @Override
                public void onLocationChanged(Location location) {
                    if (++mUpdates >= request.mNumUpdates) {
                        manager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            client.addLocationListener(gpsListener);
            // Only the GPS provider is asked and the priority is ignored, unlike the fused
            // provider, which combines location sources by priority.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval, 0, gpsListener,
                    Looper.getMainLooper());
        }
    }
}
