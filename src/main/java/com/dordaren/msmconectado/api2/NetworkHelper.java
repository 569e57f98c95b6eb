package com.dordaren.msmconectado.api2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Utilidades de red.
 */
public class NetworkHelper {

    /**
     * Crea un progress dialog.
     */
    public static ProgressDialog createProgressDialog(ProgressDialog progressDialog, String title, String message, Context context) {

        // The progressDialog argument is overwritten, so callers must use the returned dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setOwnerActivity((Activity) context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Back cannot dismiss it; the caller must dismiss it when done.
        progressDialog.setCancelable(false);


        return progressDialog;
    }

    /**
     * Verifica si hay conexión a Internet.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity_manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active_network_info = connectivity_manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, hence the null check
        // first.
        boolean is_network_available = (active_network_info != null && active_network_info.isConnected() && active_network_info.isAvailable());

        // A false result also shows a Toast, so call this on the UI thread.
        if (!is_network_available)
            Toast.makeText(context, "No estás conectado a internet. Chequea tus conexiones", Toast.LENGTH_LONG).show();

        return is_network_available;
    }

    /**
     * Devuelve true si el error proviene de una falta de conexión.
     */
    public static Boolean isNoConnectionError(Class cls) {
        // cls.toString() yields "class " plus the full name, so any class whose name contains
        // NoConnectionError matches, not only TimeoutError.
        return cls.equals(TimeoutError.class) || cls.toString().contains("NoConnectionError");
    }

    /**
     * Notifica al usuario si hubo algún error en la conexión.
     */
    public static Boolean notifyIfConnectionError(VolleyError error, Context context, String message) {
        Boolean is_connection_error = isNoConnectionError(error.getClass());
        // Only connection errors are reported here; the caller handles the others using the return
        // value.
        if (is_connection_error)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        return is_connection_error;
    }
}
