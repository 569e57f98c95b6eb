/*
 * Deferred step posted by ReclamoResponseListener that calls openResults on the listener's
 * activity, with the listener's dialog, its selected type and the captured response.
 */
package com.dordaren.msmconectado.hacer;

class DelayedReclamoRunnable implements Runnable {

    final ReclamoResponseListener listener;
    final String response;

    DelayedReclamoRunnable(ReclamoResponseListener listener, String response) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        listener.activity.openResults(listener.dialog, response, listener.selectedType);
    }
}
