/*
 * Provides static helpers over the default SharedPreferences that store a login flag and a
 * user-info string, with keys taken from string resources. Writes use commit(), which saves
 * synchronously, so a value is stored before the method returns and later reads see it.
 */
package com.dordaren.msmconectado.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dordaren.msmconectado.R;

public class UserPreferences {
    /**
     * Only the login flag is reset, so saved user info stays available after logout.
     */
    public static void logout(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.login_status), false);
        editor.commit();
    }

    /**
     * Returns false until login has been called.
     */
    public static Boolean isLoggedIn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.login_status), false);
    }

    /**
     * Falls back to the default_user_info resource when nothing has been saved yet.
     */
    public static String getUserInfo(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultUserInfo = context.getResources().getString(R.string.default_user_info);
        return preferences.getString(context.getString(R.string.user_info), defaultUserInfo);
    }

    public static void saveUserInfo(Context context, String userInfo) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes the full user info to the log at error level on every save.
        Log.e("write", userInfo);
        editor.putString(context.getString(R.string.user_info), userInfo);
        editor.commit();
    }

    public static void login(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.login_status), true);
        editor.commit();
    }
}
