/*
 * Shows the activity_olvide_contrasena layout and does nothing more: it reads no input and sends
 * no request.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.os.Bundle;

import com.dordaren.msmconectado.R;

public class olvideContrasenaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_olvide_contrasena);
	}
}
