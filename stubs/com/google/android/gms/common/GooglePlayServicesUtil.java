/*
 * Stand-in for Google Play services' availability check, which needs the Play services app on a
 * phone: a plain replacement with only the member this app calls. The maps stand-in beside it is
 * always there, so it answers 0 (success).
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
