/*
 * Part of the stand-in for the outside services the app calls: a plain stand-in for the Decidir
 * card-payment form (live.decidir.com/forms/Validar). DecidirActivity posts the operation number,
 * amount (cents) and payment method code; the stand-in records the operation as UNPAID and answers
 * the payment page the WebView shows. Nothing a request sends can mark an operation paid: only a
 * test's own call to Decidir.markPaid does, and SEM then credits the top-up.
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
        String operation = request.param("NROOPERACION", ""), amount = request.param("MONTO", "");
        JSONObject method = CityApi.find(methods, "codigo", request.param("MEDIODEPAGO", ""));
        if (!request.path.equals("/forms/Validar") || !request.method.equals("POST")) {
            request.reply(404, "text/html; charset=utf-8", page("Página no encontrada", "<p>La dirección no existe.</p>"));
        } else if (!operation.matches("[0-9]+") || !amount.matches("[0-9]+") || method == null) {
            request.reply(400, "text/html; charset=utf-8", page("Datos de pago inválidos",
                    "<p>Revise el número de operación, el monto y el medio de pago.</p>"));
        } else {
            STATES.putIfAbsent(operation, "UNPAID");
            String state = isPaid(operation) ? "Pagado" : "Pendiente de pago";
            long cents = Long.parseLong(amount);
            request.reply(200, "text/html; charset=utf-8", page("Pago con tarjeta",
                    "<p>Comercio: " + escape(request.param("NROCOMERCIO", "")) + "<br/>Operación: " + operation
                    + "<br/>Monto: $ " + (cents / 100) + "," + String.format("%02d", cents % 100)
                    + "<br/>Medio de pago: " + method.getString("nombre") + "<br/>Cuotas: "
                    + escape(request.param("CUOTAS", "1")) + "<br/>Estado: <b id=\"estado\">" + state + "</b></p>"
                    + "<form method=\"post\" action=\"/forms/Validar\">"
                    + hidden("NROCOMERCIO", request) + hidden("NROOPERACION", request) + hidden("MEDIODEPAGO", request)
                    + hidden("MONTO", request) + hidden("CUOTAS", request) + hidden("URLDINAMICA", request)
                    + "<p>Número de tarjeta<br/><input name=\"NROTARJETA\" inputmode=\"numeric\"/></p>"
                    + "<p>Vencimiento (MM/AA)<br/><input name=\"VENCIMIENTO\"/></p>"
                    + "<p>Código de seguridad<br/><input name=\"CODSEGURIDAD\" inputmode=\"numeric\"/></p>"
                    + "<p>Titular<br/><input name=\"TITULAR\"/></p><button type=\"submit\">Pagar</button></form>"));
        }
    }

    private static String hidden(String name, MunicipalServer.Request request) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(request.param(name, "")) + "\"/>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
