/*
 * Volley success listener for claim queries. A response containing NumeroReclamoInterno is handed
 * to DelayedReclamoRunnable after 2000 ms, and the progress dialog stays up meanwhile. Any other
 * response closes the dialog and shows the no-claims toast.
 */
package com.dordaren.msmconectado.hacer;

import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Response;

import com.dordaren.msmconectado.R;

class ReclamoResponseListener implements Response.Listener<String> {

    /**
     * Package-visible so DelayedReclamoRunnable can read all three fields.
     */
    final ConsultaReclamoActivity activity;
    final ProgressDialog dialog;
    final String selectedType;

    ReclamoResponseListener(ConsultaReclamoActivity activity, ProgressDialog dialog, String selectedType) {
        this.activity = activity;
        this.dialog = dialog;
        this.selectedType = selectedType;
    }

    @Override
    public void onResponse(String response) {
        if(response.contains("NumeroReclamoInterno")) {
            // Bound to the thread running onResponse, which is the main thread under Volley's
            // default delivery, so openResults runs there too.
            final Handler handler = new Handler();

            //If response was succesfull, create a runnable that delays the processing
            handler.postDelayed(new DelayedReclamoRunnable(this, response), 2000);
        } else {
            dialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), R.string.alert_no_reclamos, Toast.LENGTH_LONG).show();
        }
    }
}
