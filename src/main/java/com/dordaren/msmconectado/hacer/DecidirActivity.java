/*
 * Starts an online card payment once the server has answered a check on the user's last
 * transaction. onCreate registers a receiver, builds the request parameters from the stored
 * session and app resources, and asks MunicipalApi for the check. The answer comes back as a
 * broadcast whose extra is keyed by its action. handleLastTransactionResponse then either posts a
 * form through PaymentTask and shows the returned HTML in the WebView, or shows the server's error
 * message, logging out on code 11. receiverRegistered keeps the registration in onCreate and
 * onResume paired with the unregistration in onPause and onDestroy.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.session.SessionPrefs;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DecidirActivity extends Activity {

    /**
     * Read from the metodoPago intent extra in onCreate and sent as the MEDIODEPAGO form field.
     */
    private String metodoPago;
    private JSONObject userJson;
    private Drawable headerDrawable;
    /**
     * True while the receiver is registered; it prevents registering twice and prevents
     * unregistering a receiver that is not registered, which throws.
     */
    private boolean receiverRegistered;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            JSONObject j = null;
            try {
                // The payload is parsed from the extra named after the action before dispatch, so
                // every handler receives a JSONObject.
                j = new JSONObject(arg1.getExtras().getString(arg1.getAction()));
                switch (arg1.getAction()) {
                    case "consultarUltimaTransaccionDecidir":
                        handleLastTransactionResponse(j);
                        break;
                    default:
                        // An action with no case fails with IllegalArgumentException instead of
                        // being ignored.
                        throw new IllegalArgumentException("invalid action name \" " + arg1.getAction() + " \" on " +
                                "BroadcastReceiver ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Back always leads to MainSemActivity and closes this screen, instead of returning to the
     * previous one.
     */
    private void goHome() {
        Intent i = new Intent(getApplicationContext(), MainSemActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Dispatches on errorCode. Code 87 turns extra.codigoTransaccion and extra.monto into form
     * fields and hands them, with the WebView, to PaymentTask. Code 11 shows messageError and logs
     * the user out. Any other code only shows messageError. A missing field stops the handling,
     * and the exception is only logged.
     */
    private void handleLastTransactionResponse(JSONObject jsonObject) {

        String nroOperacion;
        String montoStr;

        try {
            Log.e("response", jsonObject.toString());
            switch (jsonObject.getInt("errorCode")) {
                case 87:
                    JSONObject extra = jsonObject.getJSONObject("extra");
                    nroOperacion = String.valueOf(extra.getLong("codigoTransaccion"));
                    // Both numbers are read as long and sent as their decimal text, so a monto of
                    // 1500 becomes the field value 1500.
                    montoStr = String.valueOf(extra.getLong("monto"));

                    ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

                    nvps.add(new BasicNameValuePair("NROCOMERCIO", "MERCHANT_NUMBER"));
                    nvps.add(new BasicNameValuePair("NROOPERACION", nroOperacion));
                    nvps.add(new BasicNameValuePair("MEDIODEPAGO", metodoPago));
                    nvps.add(new BasicNameValuePair("MONTO", montoStr));
                    // The CUOTAS field is always 1.
                    nvps.add(new BasicNameValuePair("CUOTAS", "1"));
                    nvps.add(new BasicNameValuePair("URLDINAMICA", "https://core.parking.example/decidir/complete"));

                    PaymentTask task = new PaymentTask();
                    // The WebView must be set before execute, because onPreExecute configures it
                    // on the main thread.
                    task.webView = (WebView) findViewById(R.id.wb);
                    task.execute(nvps);
                    break;
                case 11:
                    Toast.makeText(getApplicationContext(), jsonObject.getString("messageError"), Toast.LENGTH_LONG).show();
                    logout();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), jsonObject.getString("messageError"), Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute prepares the WebView and cookie manager on the main thread, doInBackground
     * posts the form on a worker thread, and onPostExecute loads the returned page back on the
     * main thread. The page is loaded with validationUrl as its base, so relative links in it
     * resolve against the validation endpoint.
     */
    private class PaymentTask extends AsyncTask<ArrayList<NameValuePair>, Integer, Boolean> {

        public WebView webView = null;
        /**
         * The msm.server system property can override the host; the same base is used when the
         * response cookies are stored.
         */
        private String validationUrl = System.getProperty("msm.server", "https://live.decidir.com") + "/forms/Validar";
        private String responseBody = "";
        /**
         * Set in onPreExecute and used in doInBackground; AsyncTask always runs onPreExecute
         * first.
         */
        CookieManager cookieManager = null;

        @Override
        protected Boolean doInBackground(ArrayList<NameValuePair>... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(validationUrl);
            post.setHeader("referer", "https://parking.example/");
            ArrayList<NameValuePair> nvps = params[0];
            try {
                post.setEntity(new UrlEncodedFormEntity(nvps));
                HttpResponse httpResponse = httpClient.execute(post);
                Header[] headers = httpResponse.getAllHeaders();
                // Old cookies are dropped before the response cookies are copied, so the WebView
                // carries only the cookies from this post.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(null);
                } else {
                    CookieManager.getInstance().removeAllCookie();
                }
                for (int i = 0; i < headers.length; i++) {
                    Header header = headers[i];
                    // Each Set-Cookie header is copied into the WebView's cookie store under the
                    // server base, so later WebView requests to that server send them.
                    if (header.getName().contains("Set-Cookie")) {
                        cookieManager.setCookie(System.getProperty("msm.server", "https://live.decidir.com"), header.getValue());
                    }
                }
                ResponseHandler<String> reponseTextHandler = new BasicResponseHandler();
                // BasicResponseHandler throws for a status of 300 or higher; the catch then
                // returns false and the WebView is left unchanged.
                responseBody = reponseTextHandler.handleResponse(httpResponse);
                return true;
            } catch (Exception e) {
                Log.e("AsyncTaskHelper", e.toString());
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                webView.loadDataWithBaseURL(validationUrl, responseBody, "text/html", "utf-8", null);
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears the cache and history, then enables JavaScript and automatic window opening
            // so the returned page can run scripts and open windows.
            webView.clearCache(true);
            webView.clearHistory();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            cookieManager = CookieManager.getInstance();
            // From Lollipop on, third-party cookies must be allowed for each WebView; earlier
            // versions only have the global accept flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            } else {
                cookieManager.setAcceptCookie(true);
            }
        }

    }


    private void registerTransactionReceiver() {
        IntentFilter i = new IntentFilter();
        i.addAction("consultarUltimaTransaccionDecidir");
        registerReceiver(receiver, i);
        receiverRegistered = true;
    }

    /**
     * Combines celular, token and version from the stored user info JSON with agente,
     * codigoMunicipio and the charge operation from string resources, and keeps the parsed user
     * info in userJson. If any of those keys is missing it throws JSONException, and onCreate then
     * sends no request.
     */
    private JSONObject buildPaymentParams() throws JSONException {
        JSONObject postParams = new JSONObject();
        userJson = new JSONObject(SessionPrefs.getUserInfo(getApplicationContext()));
        postParams.put("celular", userJson.getString("celular"));
        postParams.put("token", userJson.getString("token"));
        postParams.put("version", userJson.getString("version"));
        postParams.put("agente", getResources().getString(R.string.agente));
        postParams.put("codigoMunicipio", getResources().getString(R.string.codigoMunicipio));
        postParams.put("operacionDecidir", getResources().getString(R.string.decidir_charge));
        return postParams;
    }

    /**
     * Clears the session, returns to SemActivity and finishes this screen.
     */
    private void logout() {
        SessionPrefs.setLoggedOut(getApplicationContext());
        Intent i = new Intent(getApplicationContext(), SemActivity.class);
        startActivity(i);
        finish();
    }

    private void setupHeader() {
        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decidir);
        setupHeader();
        registerTransactionReceiver();

        // Read before the request is sent, because the response handler needs it later.
        metodoPago = getIntent().getStringExtra("metodoPago");

        JSONObject postParams;
        try {
            postParams = buildPaymentParams();
            MunicipalApi.checkLastDecidirTransaction(getApplicationContext(), postParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sem, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * The logout item clears the session and opens SemActivity, but unlike logout() it leaves this
     * activity running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_change_passwd:
                intent = new Intent(getApplicationContext(), SemChangePassActivity.class);
                break;
            case R.id.action_logout:
                SessionPrefs.setLoggedOut(getApplicationContext());
                intent = new Intent(getApplicationContext(), SemActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * While the activity is paused the receiver is unregistered, so a broadcast that arrives then
     * is missed; onResume registers it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }

    }

    /**
     * A logged-out session closes the screen; otherwise the receiver is registered again. On the
     * first resume after onCreate the flag is already true, so the receiver is not registered
     * twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!SessionPrefs.isLoggedIn(getApplicationContext())) {
            finish();
        } else if (!receiverRegistered) {
            registerTransactionReceiver();
        }
    }
}
