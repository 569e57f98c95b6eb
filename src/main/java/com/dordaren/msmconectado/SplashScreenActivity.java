/*
 * Splash screen that starts nine layer loads through MunicipalApi and shows a portrait, title-less
 * splash layout. After 3000 ms it replaces itself with MainActivity. The Timer task runs on a
 * background thread, and finish() takes the splash off the back stack so Back from the main screen
 * does not return to it.
 */
package com.dordaren.msmconectado;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.dordaren.msmconectado.api2.MunicipalApi;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// load layers
		MunicipalApi.loadLayer(this.getApplicationContext(), "alerta");
		MunicipalApi.loadLayer(this.getApplicationContext(), "mascotas");
		MunicipalApi.loadLayer(this.getApplicationContext(), "cultura");
		MunicipalApi.loadLayer(this.getApplicationContext(), "puntosverdes");
		MunicipalApi.loadLayer(this.getApplicationContext(), "transporte");
		MunicipalApi.loadLayer(this.getApplicationContext(), "punto-wifi");
		MunicipalApi.loadLayer(this.getApplicationContext(), "entretenimiento");
		MunicipalApi.loadLayer(this.getApplicationContext(), "farmacia");
		MunicipalApi.loadLayer(this.getApplicationContext(), "centro-de-salud");
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
		final Activity activity = this;
		TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent mainIntent = new Intent().setClass(activity, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
		};

		Timer timer = new Timer();
		// One-shot delay of 3000 ms; the task then runs on the Timer's own thread rather than the
		// main thread.
		timer.schedule(task, 3000); 
	}
}
