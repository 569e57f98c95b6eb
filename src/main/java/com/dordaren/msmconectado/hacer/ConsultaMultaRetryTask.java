/*
 * Runnable posted by ConsultaMultaResponseListener; when run, it passes the stored response with
 * the listener's activity, dialog and lookup type to openResults.
 */
package com.dordaren.msmconectado.hacer;

class ConsultaMultaRetryTask implements Runnable {
    final ConsultaMultaResponseListener responseListener;
    final String response;

    ConsultaMultaRetryTask(ConsultaMultaResponseListener responseListener, String response) {
        this.responseListener = responseListener;
        this.response = response;
    }

    @Override
    public void run() {
        responseListener.activity.openResults(responseListener.dialog, response, responseListener.selectedType);
    }
}
