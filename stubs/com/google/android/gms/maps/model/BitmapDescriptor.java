/*
 * Stand-in for Google Play services' maps API, which needs the Play services app on a phone: a
 * plain replacement with only the members this app calls. It draws nothing; it keeps what it is
 * given so that a run can read it.
 */
package com.google.android.gms.maps.model;

/** A marker's icon; nothing is drawn, so it keeps nothing of the drawable it was made from. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
