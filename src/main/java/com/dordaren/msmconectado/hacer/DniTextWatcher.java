package com.dordaren.msmconectado.hacer;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

/**
 * Simple watcher constantly checking changes on "NumeroDocumento" inputs. Used to search for dni automatically.
 */
class DniTextWatcher implements TextWatcher {
	// watcher listening for changes in NumeroDocumento
	final FormularioReclamoActivity activity;


	DniTextWatcher(
			final FormularioReclamoActivity formularioReclamoActivity) {
		activity = formularioReclamoActivity;
	}

	/**
	 * Debounce: onTextChanged cancels the pending timer on every change. Only text longer than 6
	 * characters schedules a lookup one second later, so typing 8 digits quickly gives one lookup,
	 * for the 8-digit number.
	 */
	@Override
	public void afterTextChanged(final Editable arg0) {
		if (arg0.length() > 6) {
			activity.timer = new Timer();
			activity.timer.schedule(new DniDelayTask(this, arg0), 1000);
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
		// nothing to do
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		// This also cancels a pending authenticated retry, since both share activity.timer. A
		// cancelled Timer cannot schedule again, hence the new Timer in afterTextChanged.
		if (activity.timer != null) {
			activity.timer.cancel();
		}
	}
}
