/*
 * Timer task that fires once the typing pause ends and moves the document lookup onto the
 * activity's UI thread.
 */
package com.dordaren.msmconectado.hacer;

import android.text.Editable;

import java.util.TimerTask;

class DniDelayTask extends TimerTask{
	final Editable editable;
	final DniTextWatcher watcher;


	DniDelayTask(
			final DniTextWatcher watch, final Editable dni) {
		this.editable = dni;
		this.watcher = watch;
	}

	@Override
	public void run() {
		watcher.activity.runOnUiThread(new DniSearchRunnable(this));
	}
}
