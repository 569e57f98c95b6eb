/*
 * Holds a payment transaction read from JSON: an optional code and registration, an amount, and a
 * list of operation lines. The constructor flattens each entry of "operaciones" into one text
 * line. buildOperationsHtml later joins those lines into bold-labelled HTML.
 */
package com.dordaren.msmconectado.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
    String label;
    String amount;
    String registration;
    ArrayList<String> operations;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    String code;

    /**
     * "codigo" and "matricula" are optional and stay null when absent. "monto" falls back to "".
     * "operaciones" is required: if it is missing, or an entry lacks "tipoOperacion" or
     * "fechaHora", JSONException leaves the constructor.
     */
    public Transaction(JSONObject jsonObject) throws JSONException {
        // Logs the whole payload at error level every time a transaction is built.
        Log.e("T", jsonObject.toString());

        if (jsonObject.has("codigo"))
            this.setCode(jsonObject.getString("codigo"));

        if (jsonObject.has("matricula"))
            this.setRegistration(jsonObject.getString("matricula"));

        if (jsonObject.has("monto"))
            this.setAmount(jsonObject.getString("monto"));
        else
            this.setAmount("");

        operations = new ArrayList<String>();

        // Each entry becomes "type - time". For example,
        // {"tipoOperacion":"Pago","fechaHora":"10:00"} gives "Pago - 10:00".
        for (int i = 0; i < jsonObject.getJSONArray("operaciones").length(); i++)
            operations.add(jsonObject.getJSONArray("operaciones").getJSONObject(i).getString("tipoOperacion") + " - " + jsonObject.getJSONArray("operaciones").getJSONObject(i).getString("fechaHora"));
    }

    public String getRegistration() {
        return registration;
    }

    public String getLabel() {
        if (label != null) return label;
        else return "";
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Two operations A and B give "<b>Operación: </b>A<br/><b>Operación: </b>B<br/>", and an empty
     * list gives "".
     */
    public String buildOperationsHtml() {
        String html = "";
        for (int i = 0; i < operations.size(); i++)
            html += "<b>Operación: </b>" + operations.get(i) + "<br/>";
        return html;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public void setAmount(String importe) {
        this.amount = importe;
    }
}
