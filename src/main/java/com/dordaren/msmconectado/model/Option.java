package com.dordaren.msmconectado.model;

import java.io.Serializable;

/**
 * One selectable entry. It starts active, and icon may be null because it is a boxed Integer.
 */
public class Option implements Serializable {
    private String label;
    private boolean active = true;

    public Integer getIcon() {
        return icon;
    }

    private Integer icon;

    public String getCode() {
        return code;
    }

    private String code;

    public Option(String label, Integer icon, String code) {
        this.label = label;
        this.icon = icon;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * The Boolean is unboxed, so null must not be passed.
     */
    public void setActive(Boolean active) {
        this.active = active;
    }
}
