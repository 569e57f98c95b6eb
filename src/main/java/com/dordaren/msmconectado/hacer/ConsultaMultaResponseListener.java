/*
 * Handles a successful lookup response from Volley. A body containing "NumeroReclamoInterno"
 * counts as a result and, after 2000 ms, is passed to ConsultaMultaRetryTask, which calls
 * openResults; any other body closes the dialog and shows a no-results toast.
 */
package com.dordaren.msmconectado.hacer;

import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Response;

import com.dordaren.msmconectado.R;

class ConsultaMultaResponseListener implements Response.Listener<String> {

    final ConsultaMultaActivity activity;
    final ProgressDialog dialog;
    final String selectedType;

    ConsultaMultaResponseListener(ConsultaMultaActivity activity, ProgressDialog dialog, String selectedType) {
        this.activity = activity;
        this.dialog = dialog;
        this.selectedType = selectedType;
    }

    @Override
    public void onResponse(String response) {
        if (response.contains("NumeroReclamoInterno")) {

            // open the results after a short delay
            Handler handler = new Handler();
            // The Handler binds to the thread that delivers the response, the main thread for
            // Volley's default queue, so openResults runs there.
            handler.postDelayed(new ConsultaMultaRetryTask(this, response), 2000);

        } else {
            dialog.dismiss();
            Toast.makeText(activity.getApplicationContext(),
                    R.string.alert_no_denuncias, Toast.LENGTH_LONG).show();
        }
    }
}
