/*
 * Keeps login state and user info text in the app's default SharedPreferences, with key names
 * taken from string resources. Each method opens the preferences from the Context it is given.
 * Writers use commit, which writes synchronously, so the value is stored when they return.
 */
package com.dordaren.msmconectado.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dordaren.msmconectado.R;

public class SessionPrefs {

    /**
     * Returns the saved user info, or the R.string.default_user_info text if nothing has been
     * saved yet.
     */
    public static String getUserInfo(Context context) {

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String defaultUserInfo = context.getResources().getString(R.string.default_user_info);
        return sharedPrefs.getString(context.getString(R.string.user_info), defaultUserInfo);

    }

    /**
     * Returns false until setLoggedIn has stored true.
     */
    public static Boolean isLoggedIn(Context context){
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(context.getString(R.string.login_status), false);

    }

    public static void setLoggedIn(Context context){

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(context.getString(R.string.login_status), true);
        editor.commit();

    }

    /**
     * Stores false rather than removing the key, and leaves the saved user info in place.
     */
    public static void setLoggedOut(Context context){

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(context.getString(R.string.login_status), false);
        editor.commit();

    }

    /**
     * Replaces any earlier user info text stored under the R.string.user_info key.
     */
    public static void saveUserInfo(Context context, String userInfo){

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        final SharedPreferences.Editor editor = sharedPrefs.edit();
        Log.e("write", userInfo);
        editor.putString(context.getString(R.string.user_info), userInfo);
        editor.commit();
    }
}
