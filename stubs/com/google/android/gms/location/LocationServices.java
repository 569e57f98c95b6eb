/*
 * Stand-in for Google Play services' fused location API, which needs the Play services app on a
 * phone: a plain replacement with only the members this app calls. The last location comes from
 * the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
