/*
 * Stand-in for Google Play services (no host here): receives the fused location.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
