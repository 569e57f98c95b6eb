/*
 * Stand-in for Google Play services' maps API, which needs the Play services app on a phone: a
 * plain replacement with only the members this app calls. It draws nothing; it keeps what it is
 * given so that a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: the position the camera ends at. */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
