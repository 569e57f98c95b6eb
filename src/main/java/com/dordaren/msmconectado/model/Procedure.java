/*
 * Holds a procedure's title, id and a raw JSON details string. getAddress, getSecretariat and
 * getSubsecretariat each parse details again on every call, read the value under their own key as
 * a JSON array, and return its first element. Any failure along the way returns "-" instead of
 * throwing.
 */
package com.dordaren.msmconectado.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Procedure implements Serializable {
    private String title;
    private String id;
    private String details;

    public Procedure(String title, String id, String details) {
        this.title = title;
        this.id = id;
        this.details = details;
    }

    /**
     * For example, details {"direccion_tramite":"[\"Main 1\",\"Annex\"]"} gives "Main 1". Invalid
     * details, a missing key or a value that is not array text returns "-" from the first try. An
     * empty array makes get(0) throw, which also ends in "-".
     */
    public String getAddress() {
        JSONArray array = null;
        try {
            array = new JSONArray(new JSONObject(details).getString("direccion_tramite"));
        } catch (JSONException e) {
            e.printStackTrace();
            return "-";
        }
        try {
            return array.get(0).toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "-";
    }

    public String getId() {
        return id;
    }

    /**
     * Follows the same steps as getAddress, but uses the key "secretaria_tramite".
     */
    public String getSecretariat() {
        JSONArray array = null;
        try {
            array = new JSONArray(new JSONObject(details).getString("secretaria_tramite"));
        } catch (JSONException e) {
            e.printStackTrace();
            return "-";
        }
        try {
            return array.get(0).toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "-";
    }

    /**
     * Follows the same steps as getAddress, but uses the key "subsecretaria_tramite".
     */
    public String getSubsecretariat() {
        JSONArray array = null;
        try {
            array = new JSONArray(new JSONObject(details).getString("subsecretaria_tramite"));
        } catch (JSONException e) {
            e.printStackTrace();
            return "-";
        }
        try {
            return array.get(0).toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "-";
    }

    public String getTitle() {
        return title;
    }
}
