/*
 * Shows the about screen. It makes the action bar background fully transparent and fills the
 * version_number text view with the installed package's versionName, read from the package
 * manager.
 */
package com.dordaren.msmconectado;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

public class AcercaDeActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acerca_de);
		Drawable d = getResources().getDrawable(R.drawable.header_conectar_collapsed);
		d.setAlpha(0);
		getActionBar().setBackgroundDrawable( d );
		try {
			// Looking up the app's own package name should not fail; if it does, the trace is
			// printed and the text view keeps its layout text.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			TextView versionNumber = (TextView) findViewById(R.id.version_number);
			versionNumber.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
