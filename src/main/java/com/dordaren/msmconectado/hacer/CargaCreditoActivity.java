/*
 * Runs the screen for loading credit through a "Decidir" card payment flow, in which every server
 * call goes out through MunicipalApi and every answer comes back later as a broadcast. On create
 * it registers the receiver and then asks for the last transaction, and that answer decides
 * whether the amount form, the pending panel with its cancel button, or the main screen is shown.
 * Pressing the charge button sends the amount and chosen payment type, and a success answer opens
 * DecidirActivity. The receiver is registered only while the activity is between resume and pause,
 * tracked by one flag.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.session.SessionPrefs;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CargaCreditoActivity extends Activity {

    private Drawable headerDrawable;
    /**
     * Re-read from SessionPrefs each time a request is built, so every request carries the current
     * celular, token and version.
     */
    private JSONObject sessionData;
    /**
     * Set only when a consult answer has code 87; cancelTransaction reads its codigoTransaccion.
     */
    private JSONObject transactionData;
    /**
     * Boxed flags kept as fields, so they persist between consult answers; the two are never both
     * true after a code 87 answer.
     */
    private Boolean showForm = false;
    private Boolean showPending = false;
    TextView amountView;
    String paymentType;
    /**
     * Null until setupCharge fills it; handleStartResponse looks up the spinner's current label
     * here to find the code passed on as metodoPago.
     */
    private HashMap<String, String> paymentMethodCodes;
    /**
     * Keeps register and unregister calls paired, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    /**
     * Builds a cancel request from the session, the string resources and the stored transaction
     * code. Its only caller is the cancel button, which is wired only after a pending code 87
     * answer set transactionData. The answer arrives as a cancelarTransaccionDecidir broadcast.
     */
    private void cancelTransaction(){
        JSONObject send = new JSONObject();

        try {
            sessionData = new JSONObject(SessionPrefs.getUserInfo(getApplicationContext()));

            send.put("celular", sessionData.getString("celular"));
            send.put("token", sessionData.getString("token"));
            send.put("version", sessionData.getString("version"));
            send.put("agente", getResources().getString(R.string.agente));
            send.put("codigoMunicipio", getResources().getString(R.string.codigoMunicipio));
            send.put("codigoTransaccion", transactionData.getInt("codigoTransaccion"));
            MunicipalApi.cancelDecidirTransaction(getApplicationContext(), send);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every code shows the server's messageError. Code 11 also ends the session and leaves for
     * SemActivity, and code 90 swaps the pending panel back to the form.
     */
    private void handleCancelResponse(JSONObject response) throws JSONException {
        Intent sem = new Intent(getApplicationContext(), SemActivity.class);

        switch (response.getInt("errorCode")) {
            case 11:
                Toast.makeText(getApplicationContext(), response.getString("messageError"), Toast.LENGTH_LONG).show();
                SessionPrefs.setLoggedOut(getApplicationContext());
                startActivity(sem); finish();
                break;
            case 7:
            default:
                Toast.makeText(getApplicationContext(), response.getString("messageError"), Toast.LENGTH_LONG).show();
                break;
            case 90:
                Toast.makeText(getApplicationContext(), response.getString("messageError"), Toast.LENGTH_LONG).show();
                LinearLayout formContainer = (LinearLayout) findViewById(R.id.form_container);
                LinearLayout pendingContainer = (LinearLayout) findViewById(R.id.pendiente_container);
                formContainer.setVisibility(View.VISIBLE);
                pendingContainer.setVisibility(View.GONE);
                break;
        }
    }

    private void returnToMain() {
        Intent main = new Intent(getApplicationContext(), MainSemActivity.class);
        startActivity(main);
        finish();
    }

    /**
     * The answer to the query made in setupCharge. Code 86 means the form is shown, code 87
     * carries the last transaction in "extra", and code 11 logs out.
     */
    private void handleConsultResponse(JSONObject response) throws JSONException {

        Log.e("response", response.toString());

        switch (response.getInt("errorCode")) {
            case 11:
                Toast.makeText(getApplicationContext(), response.getString("messageError"), Toast.LENGTH_LONG).show();
                // Returns at once, so the container lookups below are skipped while the activity
                // is finishing.
                logoutToSem();
                return;
            case 7:
            default:
                Toast.makeText(getApplicationContext(), response.getString("messageError"), Toast.LENGTH_LONG).show();
                break;
            case 86:
                showForm = true;
                break;
            case 87:
                // si está en pending, se permite cancelar; si no, se muestra el formulario
                transactionData = response.getJSONObject("extra");
                // The state is compared in lower case, so "PENDING" gives showForm false and
                // showPending true, while "approved" gives the form.
                showForm = ! transactionData.getString("estado").toLowerCase().equals("pending");
                showPending = ! showForm;
                break;
        }

        LinearLayout formContainer = (LinearLayout) findViewById(R.id.form_container);
        LinearLayout pendingContainer = (LinearLayout) findViewById(R.id.pendiente_container);

        // The flags are fields, so a response other than 86 or 87 leaves them as an earlier
        // response set them. On a first response with any other code but 11, both are still false
        // and the screen returns to main.
        if (showForm)
        {
            formContainer.setVisibility(View.VISIBLE);
            pendingContainer.setVisibility(View.GONE);
        }
        else if (showPending) {
            formContainer.setVisibility(View.GONE);
            pendingContainer.setVisibility(View.VISIBLE);

            // The listener is only set on this branch, so the button does nothing until a pending
            // transaction has been stored.
            Button cancelButton = (Button) findViewById(R.id.cancelar);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelTransaction();
                }
            });
        }
        else {
            returnToMain();
        }
    }

    /**
     * Listens for the three actions MunicipalApi answers with; onReceive picks the handler by
     * action name.
     */
    private void registerResponseReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("consultarUltimaTransaccionDecidir");
        filter.addAction("iniciarTransaccionDecidir");
        filter.addAction("cancelarTransaccionDecidir");
        // From API 33 a receiver for non-system broadcasts needs an export flag, and NOT_EXPORTED
        // keeps other apps from delivering to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(responseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(responseReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Returns a new object each call with session fields, agent, municipality code and the charge
     * operation; amount and payment type are added later by the click handler.
     */
    private JSONObject buildChargeRequest() throws JSONException {

        JSONObject send = new JSONObject();
        sessionData = new JSONObject(SessionPrefs.getUserInfo(getApplicationContext()));

        send.put("celular", sessionData.getString("celular"));
        send.put("token", sessionData.getString("token"));
        send.put("version", sessionData.getString("version"));
        send.put("agente", getResources().getString(R.string.agente));
        send.put("codigoMunicipio", getResources().getString(R.string.codigoMunicipio));
        send.put("operacionDecidir", getResources().getString(R.string.decidir_charge));

        return send;
    }

    /**
     * Code 82 means the transaction was started. Codes 11, 78 and 80 end the session, and any
     * other code only shows the message.
     */
    private void handleStartResponse(JSONObject response) throws JSONException {
        Log.e("rreessppoonnssee", response.toString());

        Intent sem = new Intent(getApplicationContext(), SemActivity.class);
        Intent decidir = new Intent(getApplicationContext(), DecidirActivity.class);

        switch (response.getInt("errorCode")) {
            case 82:
                String message = response.getString("messageError");
                JSONObject extra = response.getJSONObject("extra");
                long id = extra.getLong("codigoTransaccion");

                // With messageError "OK" and codigoTransaccion 345 the toast reads "OK Su nro. de
                // transacción es : 345".
                message = message + " Su nro. de transacción es : " + String.valueOf(id);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                // If the spinner never reported a selection, paymentType is null and the lookup
                // gives null, so the extra is null.
                decidir.putExtra("metodoPago", paymentMethodCodes.get(paymentType));
                startActivity(decidir);
                // This activity is not finished, so returning from DecidirActivity lands back
                // here.
                break;
            case 11:
            case 78:
            case 80:
                Toast.makeText(getApplicationContext(), response.getString("messageError"), Toast.LENGTH_LONG).show();
                SessionPrefs.setLoggedOut(getApplicationContext());
                startActivity(sem); finish();
                break;
            case 7:
            default:
                Toast.makeText(getApplicationContext(), response.getString("messageError"), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Clears the session, opens SemActivity and closes this screen.
     */
    private void logoutToSem() {
        SessionPrefs.setLoggedOut(getApplicationContext());
        Intent sem = new Intent(getApplicationContext(), SemActivity.class);
        startActivity(sem);
        finish();
    }

    /**
     * Alpha 255 makes the collapsed header drawable fully opaque behind the action bar.
     */
    private void setupHeader() {
        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * Caller must have a logged-in session, because buildChargeRequest reads its fields and throws
     * JSONException if they are missing.
     */
    private void setupCharge() throws JSONException {
        // consultar si hay cargas pendientes
        MunicipalApi.checkLastDecidirTransaction(getApplicationContext(), buildChargeRequest());

        amountView = (TextView) findViewById(R.id.monto);
        setupPaymentSpinner();

        // One request object is reused for every click, so each press overwrites monto and
        // metodoDePago on the same object before sending.
        final JSONObject send = buildChargeRequest();
        Button chargeButton = (Button) findViewById(R.id.cargar);
        // Keys must match the spinner's item text exactly, since handleStartResponse looks up
        // paymentType as given by the spinner.
        paymentMethodCodes = new HashMap<String, String>();
        paymentMethodCodes.put("VISA", "1");
        paymentMethodCodes.put("AMEX", "6");
        paymentMethodCodes.put("DINERS", "8");
        paymentMethodCodes.put("MASTERCARD", "15");
        paymentMethodCodes.put("SHOPPING", "23");
        paymentMethodCodes.put("NARANJA", "24");
        paymentMethodCodes.put("PAGO FACIL", "25");
        paymentMethodCodes.put("RAPI PAGO", "26");
        paymentMethodCodes.put("CABAL", "27");
        paymentMethodCodes.put("ITALCRED", "29");
        paymentMethodCodes.put("VISA DEBITO", "31");
        paymentMethodCodes.put("COOPEPLUS", "34");
        paymentMethodCodes.put("ARCASH", "36");
        paymentMethodCodes.put("NEXO", "37");
        paymentMethodCodes.put("CREDIMAS", "38");
        paymentMethodCodes.put("NEVADA", "39");
        paymentMethodCodes.put("PAGO MIS CUENTAS", "41");
        paymentMethodCodes.put("NATIVA", "42");
        paymentMethodCodes.put("MAS", "43");

        chargeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimming first makes an entry of only spaces count as empty.
                if ( amountView.getText().toString().trim().equals("")) {
                    Toast.makeText(getApplicationContext(), "Debe ingresar un monto válido", Toast.LENGTH_LONG).show();
                } else {
                    // rebind data
                    try {
                        // The field holds whole units and the request carries hundredths, so an
                        // entry of "12" is sent as 1200; one that is not whole, or whose hundredths
                        // do not fit an int, is refused like an empty one.
                        int amount = Integer.parseInt(amountView.getText().toString().trim() + "00");
                        send.put("monto", amount);
                        send.put("metodoDePago", paymentType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Debe ingresar un monto válido", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The answer arrives as an iniciarTransaccionDecidir broadcast handled by
                    // handleStartResponse.
                    MunicipalApi.startDecidirTransaction(getApplicationContext(), send);
                }
            }
        });
    }

    /**
     * Keeps paymentType equal to the text of the selected item; it stays null until the spinner
     * reports a selection.
     */
    private void setupPaymentSpinner() {
        Spinner listdropdown = (Spinner) findViewById(R.id.TipoPago);

        listdropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                paymentType = String.valueOf(adapterView.getItemAtPosition(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Dispatches each answer to its handler on the main thread. A JSONException from parsing or
     * from a handler is only logged.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // MunicipalApi's payload is a JSON string stored in the extras under a key equal
                // to the action name.
                JSONObject response = new JSONObject(intent.getExtras().getString(intent.getAction()));
                switch (intent.getAction()) {
                    case "consultarUltimaTransaccionDecidir":
                        handleConsultResponse(response);
                        break;
                    case "iniciarTransaccionDecidir":
                        handleStartResponse(response);
                        break;
                    case "cancelarTransaccionDecidir":
                        handleCancelResponse(response);
                        break;
                    default:
                        // Not caught below, since only JSONException is handled; the filter admits
                        // only the three actions above.
                        throw new IllegalArgumentException("invalid action name \" " + intent.getAction() + " \" on BroadcastReceiver ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.sem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        Intent redirectTo;
        switch (item.getItemId()) {
            case R.id.action_change_passwd:
                redirectTo = new Intent(getApplicationContext(), SemChangePassActivity.class);
                startActivity(redirectTo);
                break;
            case R.id.action_logout:
                // This activity is not finished here, but if it resumes, onResume finds the
                // session logged out and finishes it.
                SessionPrefs.setLoggedOut(getApplicationContext());
                redirectTo = new Intent(getApplicationContext(), SemActivity.class);
                startActivity(redirectTo);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carga_credito);
        setupHeader();
        // Registered before setupCharge so the consult answer it triggers can be received.
        registerResponseReceiver();
        if (SessionPrefs.isLoggedIn(getApplicationContext())) {
            try {
                setupCharge();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            logoutToSem();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After a normal onPause the flag is already false, so no second unregister happens.
        if (receiverRegistered) unregisterReceiver(responseReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back always opens MainSemActivity and closes this screen instead of returning to the
        // previous one.
        returnToMain();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Broadcasts sent while paused are not delivered, so an answer arriving then is lost.
        if (receiverRegistered)
        {
            unregisterReceiver(responseReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A session ended elsewhere, such as by the logout menu item, closes this screen on return
        // without redirecting.
        if (! SessionPrefs.isLoggedIn(getApplicationContext())) {
            finish();
        } else if (!receiverRegistered) {
            registerResponseReceiver();
        }
    }
}
