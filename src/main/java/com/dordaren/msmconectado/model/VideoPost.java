/*
 * Builds a video post from JSON. The title is decoded from HTML, the excerpt is taken from the
 * intro custom field when it exists, the video id is cut out of the content text, and a thumbnail
 * URL is built from that id.
 */
package com.dordaren.msmconectado.model;

import android.text.Html;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPost {
    private String title;
    private String excerpt;
    private String thumbnailUrl;
    private String videoId;

    /**
     * Any JSONException, or content without "v=", ends construction at that step, and fields not
     * yet set stay null. title is set to "" first, so it is never null.
     */
    public VideoPost(JSONObject jsonObject) {
        try {
            this.setTitle("");
            try {
                // Html.fromHtml turns entities such as &amp; into plain characters, and toString
                // drops any markup, so the title can be shown as plain text.
                this.setTitle(Html.fromHtml(new String(jsonObject.getString("title").getBytes(), "UTF-8")).toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.setExcerpt(jsonObject.getString("excerpt"));
            // Content such as ...watch?v=abc123" ... splits at "v=". The second part is then cut
            // at its first double quote, which gives "abc123".
            String[] contentParts = jsonObject.getString("content").split("v=");
            this.videoId = contentParts[1].split("\"")[0];
            // The host comes from the system property "msm.server" when it is set, otherwise from
            // the default host. The path is /vi/<id>/0.jpg.
            this.thumbnailUrl = System.getProperty("msm.server", "http://img.youtube.com") + "/vi/" + this.videoId + "/0.jpg";

            // This replaces the plain "excerpt" value. If "custom_fields" or "introduccion" is
            // missing, the exception is caught after the earlier excerpt was set, so that one is
            // kept.
            this.setExcerpt(jsonObject.getJSONObject("custom_fields").getJSONArray("introduccion").get(0).toString());
        } catch (JSONException | ArrayIndexOutOfBoundsException ignored) {
        }
    }

    private void setExcerpt(String introduccion) {
        this.excerpt = introduccion;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * Excerpts over 48 characters are cut to 48 plus " ...", so 60 characters become 52.
     */
    public String getShortExcerpt() {
        if (this.excerpt.length() > 48)
            return this.excerpt.substring(0, 48) + " ...";
        return excerpt;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
