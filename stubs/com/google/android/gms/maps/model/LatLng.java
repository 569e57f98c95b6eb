/*
 * Stand-in for Google Play services' maps API, which needs the Play services app on a phone: a
 * plain replacement with only the members this app calls. It draws nothing; it keeps what it is
 * given so that a run can read it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Values are stored as given, while the library clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
