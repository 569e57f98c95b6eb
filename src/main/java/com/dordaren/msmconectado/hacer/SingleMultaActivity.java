/*
 * Shows the details of one claim passed in as the serializable "Reclamo" intent extra: reason,
 * ticket number, address, deadline, registration date, assignee and status. The status text picks
 * both the status icon and the status text color.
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

public class SingleMultaActivity extends Activity {

	private void setupHeader() {
		Drawable headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));	
	}


	private void showClaimDetails() {
		// The caller must put a Claim under the "Reclamo" key.
		Claim claim = (Claim) getIntent().getSerializableExtra("Reclamo");

		ImageView statusIcon = (ImageView) findViewById(R.id.iconoEstadoReclamo);

		// Status is matched by substring, ignoring case: "pendiente" gives the in-process icon,
		// "rechaz" the rejected icon, and anything else the resolved icon. For example,
		// "Rechazado" lowercases to "rechazado" and matches "rechaz".
		statusIcon.setImageResource(claim.getStatus().toLowerCase().contains("pendiente") ?
                R.drawable.ic_hacer_reclamos_en_proceso_small :
                claim.getStatus().toLowerCase().contains("rechaz") ?
                        R.drawable.ic_hacer_reclamos_rechazado :
                        R.drawable.ic_hacer_reclamos_resuelto_small
        );
		TextView textView;
		textView = (TextView) findViewById(R.id.motivoReclamo);
		textView.setText(claim.getReason());

		textView = (TextView) findViewById(R.id.numeroRegistro);
		textView.setText("Ticket #" + claim.getInternalNumber());

		textView = (TextView) findViewById(R.id.direccionReclamo);
		textView.setText(claim.getAddress());

		textView = (TextView) findViewById(R.id.vencimientoReclamo);
		textView.setText(claim.getDeadline());

		textView = (TextView) findViewById(R.id.fechaReclamo);
		textView.setText(claim.getRegistrationDate());

		textView = (TextView) findViewById(R.id.derivadoReclamo);
		textView.setText(claim.getAssignedTo());

		textView = (TextView) findViewById(R.id.estadoReclamo);
		textView.setText(claim.getStatus());

		// Only pending and rejected statuses change the color; any other status keeps the layout's
		// text color.
		if (claim.getStatus().toLowerCase().contains("pendiente")) {
			textView.setTextColor(getResources().getColor(R.color.pendiente));
		} else if (claim.getStatus().toLowerCase().contains("rechaz")) {
			textView.setTextColor(getResources().getColor(R.color.rechazo));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ignore offline
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		setContentView(R.layout.activity_single_reclamo);
		((TextView) findViewById(R.id.subtituloReclamo)).setText("ESTADO DE TU DENUNCIA");

		setupHeader();

		showClaimDetails();

	}

}
