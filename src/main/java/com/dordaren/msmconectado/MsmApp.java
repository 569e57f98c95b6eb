package com.dordaren.msmconectado;

import android.app.Application;
import android.content.Context;

import b.l.a_2;

public class MsmApp extends Application {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate and other app code.
		a_2.k(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
