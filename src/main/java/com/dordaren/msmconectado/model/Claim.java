/*
 * Builds a complaint record from a JSON object in which each key is optional. Each key is read in
 * its own try block, so a missing key only affects its own field, which falls back to "-". Values
 * are set only during construction, through private setters, and are read through public getters.
 * Dates such as the deadline and registration date stay as raw server text, so any formatting is
 * up to the caller. The class is Serializable.
 */
package com.dordaren.msmconectado.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Claim implements Serializable {
    private String internalNumber;
    private String address;
    private String reason;
    private String deadline;
    private String registrationDate;
    private String assignedTo;
    private String status;
    private String category;

    /**
     * Because each read has its own try, a missing "Direccion" sets address to "-" while "Motivo"
     * and the later keys are still read normally. The constructor therefore never throws
     * JSONException.
     */
    public Claim(JSONObject json) {
        try {
            this.setInternalNumber(json.getString("NumeroReclamoInterno"));
        } catch (JSONException e) {
            this.setInternalNumber("-");
        }
        try {
            this.setDelegationNumber(json.getString("NumeroReclamoDelegacion"));
        } catch (JSONException e) {
            this.setDelegationNumber("-");
        }
        try {
            this.setAddress(json.getString("Direccion"));
        } catch (JSONException e) {
            this.setAddress("-");
        }
        try {
            this.setReason(json.getString("Motivo"));
        } catch (JSONException e) {
            this.setReason("-");
        }
        try {
            // The deadline is kept as the server's text, not parsed, so an odd format cannot break
            // construction.
            this.setDeadline(json.getString("Vencimiento"));
        } catch (JSONException e) {
            this.setDeadline("-");
        }
        try {
            // The registration date is also kept as raw text and falls back to "-" in the same
            // way.
            this.setRegistrationDate(json.getString("FechaRegistracion"));
        } catch (JSONException e) {
            this.setRegistrationDate("-");
        }
        try {
            this.setAssignedTo(json.getString("DerivadoA"));
        } catch (JSONException e) {
            this.setAssignedTo("-");
        }
        try {
            this.setStatus(json.getString("Estado"));
        } catch (JSONException e) {
            this.setStatus("-");
        }
        try {
            this.setCategory(json.getString("Categoria"));
        } catch (JSONException e) {
            this.setCategory("-");
        }

        try {
            this.setComments(json.getString("Comentarios"));
        } catch (JSONException e) {
            this.setComments("-");
        }
    }

    private void setComments(String comments) {
    }

    public String getCategory() {
        return category;
    }

    private void setCategory(String category) {
        this.category = category;
    }

    public String getInternalNumber() {
        return internalNumber;
    }

    private void setInternalNumber(String internalNumber) {
        this.internalNumber = internalNumber;
    }

    private void setDelegationNumber(String delegationNumber) {
    }

    public String getAddress() {
        return address;
    }

    private void setAddress(String address) {
        this.address = address;
    }

    public String getReason() {
        return reason;
    }

    private void setReason(String reason) {
        this.reason = reason;
    }

    public String getDeadline() {
        return deadline;
    }

    private void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    private void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    private void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public String getStatus() {
        return status;
    }

    private void setStatus(String status) {
        this.status = status;
    }
}
