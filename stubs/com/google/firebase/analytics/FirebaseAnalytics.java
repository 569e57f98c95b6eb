/*
 * Stand-in for Firebase Analytics, which no registry serves and which sends to Google's servers: a
 * plain replacement with only the members this app calls. It records the events it is given.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private final List<String> events = new ArrayList<String>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
    }

    /** The names of the events logged so far, oldest first. */
    public List<String> getLoggedEvents() {
        return events;
    }
}
