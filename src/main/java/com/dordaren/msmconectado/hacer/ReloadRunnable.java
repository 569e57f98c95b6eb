/*
 * On the UI thread, retries the lookup through requestAuthToken with the number the listener first
 * sent.
 */
package com.dordaren.msmconectado.hacer;

class ReloadRunnable implements Runnable{
	final ReloadTimerTask task;


	ReloadRunnable(final ReloadTimerTask reloadtimer) {
		task = reloadtimer;
	}

	@Override
	public void run() {
		DniResponseListener responseListener = task.listener;
		responseListener.form.requestAuthToken(responseListener.dni);
	}
}
