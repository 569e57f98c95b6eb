/*
 * Shows one claim passed as the serializable "Reclamo" extra, filling a details layout with its
 * fields and choosing an icon and a text color from its status. The status test is a
 * case-insensitive substring match: text containing "pendiente" counts as in progress, text
 * containing "rechaz" counts as rejected, and anything else counts as resolved. onCreate must set
 * the layout before populateDetails runs, because every view is looked up by id in it.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.model.Claim;

public class SingleReclamoActivity extends Activity {

    private void setupActionBar(){
        Drawable drawableActionBar = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        drawableActionBar.setAlpha(255);
        getActionBar().setBackgroundDrawable(drawableActionBar);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    private void populateDetails(){
        Claim reclamo = (Claim)getIntent().getSerializableExtra("Reclamo");

        ImageView iconoEstadoReclamo = (ImageView) findViewById(R.id.iconoEstadoReclamo);
        // Example: the status "Rechazado" lowercases to "rechazado", fails the "pendiente" test
        // and matches "rechaz", so the rejected icon is shown. "Pendiente" is tested first, so a
        // status containing both words takes the in-progress icon.
        int drawableId = reclamo.getStatus().toLowerCase().contains("pendiente") ? R.drawable.ic_hacer_reclamos_en_proceso_small :
                (reclamo.getStatus().toLowerCase().contains("rechaz") ? R.drawable.ic_hacer_reclamos_rechazado : R.drawable.ic_hacer_reclamos_resuelto_small);

        iconoEstadoReclamo.setImageResource(drawableId);

        // Populate details
        ((TextView) findViewById(R.id.motivoReclamo)).setText(reclamo.getReason());
        ((TextView) findViewById(R.id.numeroRegistro)).setText("Ticket #"+reclamo.getInternalNumber());
        ((TextView) findViewById(R.id.direccionReclamo)).setText(reclamo.getAddress());
        ((TextView) findViewById(R.id.vencimientoReclamo)).setText(reclamo.getDeadline());
        ((TextView) findViewById(R.id.fechaReclamo)).setText(reclamo.getRegistrationDate());
        ((TextView) findViewById(R.id.derivadoReclamo)).setText(reclamo.getAssignedTo());

        TextView txtEstado = (TextView)findViewById(R.id.estadoReclamo);
        txtEstado.setText(reclamo.getStatus());
        // Resolved statuses fail both tests and keep the layout's default text color.
        if(reclamo.getStatus().toLowerCase().contains("pendiente")) {
            txtEstado.setTextColor(getResources().getColor(R.color.pendiente));
        } else if(reclamo.getStatus().toLowerCase().contains("rechaz")) {
            txtEstado.setTextColor(getResources().getColor(R.color.rechazo));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkHelper.isNetworkAvailable(getApplicationContext());
        setContentView(R.layout.activity_single_multa);
        setupActionBar();
        populateDetails();
    }
}
