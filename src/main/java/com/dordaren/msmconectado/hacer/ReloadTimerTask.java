/*
 * After its delay, posts a ReloadRunnable to the form's UI thread on behalf of the listener that
 * scheduled it.
 */
package com.dordaren.msmconectado.hacer;

import java.util.TimerTask;

class ReloadTimerTask extends TimerTask {
	final DniResponseListener listener;


	ReloadTimerTask(final DniResponseListener dniResponseListener) {
		listener = dniResponseListener;
	}

	@Override
	public void run() {
		listener.form.runOnUiThread(new ReloadRunnable(this));
	}
}
