/*
 * Part of the stand-in for the outside services the app calls: a plain stand-in for the Facebook
 * Graph page lookup (graph.facebook.com/<page name>) that RedesSocialesActivity uses to open a
 * sector's page. It answers the page's id from data/facebook/paginas.json. The WordPress service
 * on "/" hands it every path that is not its own.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

final class FacebookGraph {

    private static volatile JSONArray pages = new JSONArray();

    private FacebookGraph() {
    }

    static void load(MunicipalServer server) throws IOException {
        try {
            pages = new JSONArray(server.readData("facebook/paginas.json"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static void handle(MunicipalServer.Request request) throws Exception {
        String name = request.path.replaceAll("^/+|/+$", "");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            if (page.getString("username").equalsIgnoreCase(name) || page.getString("id").equals(name)) {
                request.json(page);
                return;
            }
        }
        JSONObject error = new JSONObject().put("message", "(#803) Some of the aliases you requested do not exist: " + name)
                .put("type", "OAuthException").put("code", 803);
        request.reply(404, "application/json; charset=utf-8", new JSONObject().put("error", error).toString());
    }
}
