/*
 * Part of the stand-in for the outside services the app calls: a plain stand-in for the Decidir
 * card-payment form (live.decidir.com/forms/Validar). DecidirActivity posts the operation number,
 * amount (cents) and payment method code; the stand-in records the operation as UNPAID and answers
 * a page with the operation, amount, payment method and state, which the WebView shows. Nothing a
 * request sends can mark an operation paid: only a test's own call to Decidir.markPaid does, and
 * SEM then credits the top-up.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Decidir implements MunicipalServer.Service {

    private static final Map<String, String> STATES = new ConcurrentHashMap<String, String>();

    private final JSONArray methods;

    static void register(MunicipalServer server) throws IOException {
        try {
            server.route("/forms/", new Decidir(new JSONArray(server.readData("decidir/medios.json"))));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private Decidir(JSONArray methods) {
        this.methods = methods;
    }

    /** For tests: marks a recorded operation paid, as the card holder's bank would. */
    public static boolean markPaid(String transactionId) {
        return STATES.replace(transactionId, "UNPAID", "PAID");
    }

    static boolean isPaid(String transactionId) {
        return "PAID".equals(STATES.get(transactionId));
    }

    @Override
    public void handle(MunicipalServer.Request request) throws Exception {
        String operation = request.param("NROOPERACION", "");
        long cents = Long.parseLong(request.param("MONTO", ""));
        JSONObject method = CityApi.find(methods, "codigo", request.param("MEDIODEPAGO", ""));
        STATES.putIfAbsent(operation, "UNPAID");
        request.reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>"
                + "<title>Pago con tarjeta</title></head><body><h1>Pago con tarjeta</h1><p>Operación: " + operation
                + "<br/>Monto: $ " + (cents / 100) + "," + String.format("%02d", cents % 100)
                + "<br/>Medio de pago: " + method.getString("nombre") + "<br/>Estado: <b id=\"estado\">"
                + (isPaid(operation) ? "Pagado" : "Pendiente de pago") + "</b></p></body></html>");
    }
}
