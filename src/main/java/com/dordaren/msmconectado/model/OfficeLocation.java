/*
 * Holds an office's name and address, read from the JSON keys "nombre" and "direccion".
 */
package com.dordaren.msmconectado.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficeLocation {
    String name;
    String address;

    /**
     * All four keys, including "latitud" and "longitud", must be present. Otherwise getString
     * throws JSONException out of the constructor, and fields already set are lost with the
     * object.
     */
    public OfficeLocation(JSONObject jsonObject) throws JSONException {
        this.setAddress(jsonObject.getString("direccion"));
        this.setLatitude(jsonObject.getString("latitud"));
        this.setLongitude(jsonObject.getString("longitud"));
        this.setName(jsonObject.getString("nombre"));
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(String latitud) {
    }

    public void setLongitude(String longitud) {
    }

    public void setName(String nombre) {
        this.name = nombre;
    }
}
