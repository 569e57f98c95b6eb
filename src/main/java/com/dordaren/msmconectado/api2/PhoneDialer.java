package com.dordaren.msmconectado.api2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

/**
 * Llama a un número de teléfono.
 */
public class PhoneDialer {

    /**
     * With CALL_PHONE granted the call is placed at once; without it the dialer opens with the
     * number, since ACTION_CALL would throw a SecurityException.
     */
    public static void dial(String number, Activity activity) {
        // Listed numbers may carry more numbers and extensions ("n1/n2 Int: x"): the first one is called.
        number = number.split("/")[0].split("Int")[0].trim();
        boolean canCall = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        activity.startActivity(intent);
    }

    public static void call(String number, Activity activity) {
        dial(number, activity);
    }
}
