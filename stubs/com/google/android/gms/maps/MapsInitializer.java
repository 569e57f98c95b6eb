/*
 * Stand-in for Google Play services' maps API, which needs the Play services app on a phone: a
 * plain replacement with only the members this app calls. It draws nothing; it keeps what it is
 * given so that a run can read it.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to set up without Play services; 0 is its success code. */
    public static int initialize(Context context) {
        return 0;
    }
}
