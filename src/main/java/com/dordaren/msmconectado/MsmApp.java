/*
 * Installs MultiDex in attachBaseContext, before other app code runs, so classes in secondary dex
 * files can be loaded.
 */
package com.dordaren.msmconectado;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class MsmApp extends Application {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
