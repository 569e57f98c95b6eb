package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

/**
 * Tells the user that the new password was sent, and leads back to the screen whose class name
 * came in the "from" extra.
 */
public class GraciasRecuperoPass extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recupero_pass_resultado);
		((TextView) findViewById(R.id.mensaje)).setText(getMessage());

		final String fromScreen = getIntent().getStringExtra("from");
		Button volver = (Button) findViewById(R.id.btnVolver);
		volver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fromScreen != null && !fromScreen.equals("")) {
					try {
						startActivity(new Intent(getApplicationContext(), Class.forName(fromScreen)));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				finish();
			}
		});
	}

	protected int getMessage() {
		return R.string.recupero_pass_enviado;
	}
}
