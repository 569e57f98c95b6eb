/*
 * On the UI thread, starts fetchDniData with the field's text as it is now, not as it was when
 * scheduled.
 */
package com.dordaren.msmconectado.hacer;

class DniSearchRunnable implements Runnable{
	final DniDelayTask task;


	DniSearchRunnable(final DniDelayTask delayTask) {
		task = delayTask;
	}

	@Override
	public void run() {
		task.watcher.activity.fetchDniData(task.editable.toString());
	}
}
