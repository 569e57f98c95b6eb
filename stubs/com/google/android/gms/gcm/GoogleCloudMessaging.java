/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves and whose
 * service is gone: a plain replacement with only the members this app calls. register hands out
 * one id per app install, kept in the app's preferences; a message comes to the app as a broadcast
 * with the action com.google.android.c2dm.intent.RECEIVE and its data as extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Returns a new object on every call, where the library hands back one shared instance.
        return new GoogleCloudMessaging(context);
    }

    /** Blocks like the real call; the id stays the same for this install. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    /** A message's type, "gcm" for a plain data message. */
    public String getMessageType(Intent intent) {
        // This stub never checks the action, while the library returns null for any action other
        // than GCM's RECEIVE.
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
