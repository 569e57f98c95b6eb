package com.dordaren.msmconectado.api2;

import android.content.Context;
import android.content.SharedPreferences;

public class RegistrationStore {

    /**
     * Obtiene el registration id del almacenamiento local.
     */
    public static String getRegistrationId(Context context) {
        // An empty string means no id has been stored.
        SharedPreferences pref = context.getSharedPreferences(
                "msm_reg_id", Context.MODE_PRIVATE);

        return pref.getString("GCMregId", "");
    }

    /**
     * Almacena en SharedPreferences el id de registro del dispositivo
     * y lo registra con registerGcm.
     */
    public static void saveRegistrationId(Context context, String registrationId) {
        SharedPreferences pref = context.getSharedPreferences(
                "msm_reg_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("GCMregId", registrationId);
        // apply writes asynchronously but updates the in-memory values at once, so
        // getRegistrationId sees the new id immediately.
        editor.apply();

        // The id is already stored when this runs, so it stays saved even if this call throws.
        MunicipalApi.registerGcm(context, registrationId, "");
    }
}
