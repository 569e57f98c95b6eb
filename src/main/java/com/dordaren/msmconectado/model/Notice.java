/*
 * Holds a title and content pair read from the JSON keys "title" and "content". The class is
 * Serializable.
 */
package com.dordaren.msmconectado.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice implements Serializable {
    private String title;
    private String content;

    /**
     * Both keys are read inside one try. If "title" is missing, neither field is set and both
     * getters return null. If only "content" is missing, the title is still kept.
     */
    public Notice(JSONObject jsonObject) {
        try {
            this.setTitle(jsonObject.getString("title"));
            this.setContent(jsonObject.getString("content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setContent(String content) {
        this.content = content;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }
}
