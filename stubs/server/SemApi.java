/*
 * Part of the stand-in for the municipality's servers: SEM metered parking at
 * core-sem.municipio.example/mobile/. The app POSTs with the parameters in the query string and
 * reads errorCode and messageError. Users, tariff and authorised stores come from data/sem; logins,
 * sessions (token), parking, charges, password changes and credit top-ups are kept in memory. A
 * top-up is credited only once Decidir (the payment stand-in) holds it as paid.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

final class SemApi implements MunicipalServer.Service {

    /** Transaction codes are shared with Decidir, whose records outlive one server. */
    private static final AtomicLong CODES = new AtomicLong(300500);

    private final JSONObject config;
    private final JSONArray stores, paymentMethods;
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();

    static void register(MunicipalServer server) throws IOException {
        server.route("/mobile/", new SemApi(server));
    }

    private SemApi(MunicipalServer server) throws IOException {
        try {
            config = new JSONObject(server.readData("sem/config.json"));
            stores = new JSONArray(server.readData("sem/comercios.json"));
            paymentMethods = new JSONArray(server.readData("decidir/medios.json"));
            JSONArray list = new JSONArray(server.readData("sem/usuarios.json"));
            for (int i = 0; i < list.length(); i++) {
                users.put(list.getJSONObject(i).getString("celular"), list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized void handle(MunicipalServer.Request request) throws Exception {
        String method = request.path.substring("/mobile/".length());
        if (method.equals("login")) {
            request.json(login(request.param("celular", ""), request.param("password", "")));
            return;
        }
        JSONObject user = users.get(request.param("celular", ""));
        if (user == null || !user.has("token") || !user.getString("token").equals(request.param("token"))
                || System.currentTimeMillis() - user.getLong("desde") > config.getLong("minutosSesion") * 60000) {
            request.json(answer(11, "Su sesión ha expirado. Por favor ingrese nuevamente."));
            return;
        }
        settleCredits(user);
        if (method.equals("consultarEstado")) {
            request.json(status(user));
        } else if (method.equals("iniciarEstacionamiento")) {
            request.json(start(user, plate(request.param("matricula", ""))));
        } else if (method.equals("finalizarEstacionamiento")) {
            request.json(finish(user, plate(request.param("matricula", ""))));
        } else if (method.equals("changePassword")) {
            request.json(changePassword(user, request.param("lastPassword", ""), request.param("newPassword", "")));
        } else if (method.equals("ultimasTransacciones")) {
            JSONArray all = user.getJSONArray("transacciones"), last = new JSONArray();
            for (int i = all.length() - 1; i >= 0 && last.length() < 10; i--) {
                last.put(all.get(i));
            }
            JSONObject answer = answer(14, last.length() > 0 ? "Últimas transacciones" : "No registra transacciones.");
            request.json(answer.put("extra", new JSONObject().put("transacciones", last)));
        } else if (method.equals("comerciosAdheridos")) {
            request.json(answer(22, "Comercios adheridos").put("extra", new JSONObject().put("comercios", stores)));
        } else if (method.equals("iniciarTransaccionDecidir")) {
            request.json(startCredit(user, request.param("monto", ""), request.param("metodoDePago", "")));
        } else if (method.equals("consultarUltimaTransaccionDecidir")) {
            JSONObject last = user.optJSONObject("carga");
            request.json(last == null ? answer(86, "No registra cargas de crédito.")
                    : answer(87, "Última carga de crédito").put("extra", last));
        } else if (method.equals("cancelarTransaccionDecidir")) {
            JSONObject last = user.optJSONObject("carga");
            if (last == null || !last.getString("estado").equals("pending")
                    || !String.valueOf(last.getLong("codigoTransaccion")).equals(request.param("codigoTransaccion"))) {
                request.json(answer(7, "No hay una carga pendiente con ese número de transacción."));
            } else {
                last.put("estado", "cancelled");
                request.json(answer(90, "La carga de crédito fue cancelada."));
            }
        } else {
            request.reply(404, "application/json", answer(1, "Operación desconocida: " + method).toString());
        }
    }

    private JSONObject login(String phone, String password) throws JSONException {
        JSONObject user = users.get(phone);
        if (user == null || !user.getString("password").equals(password)) {
            return answer(16, "El celular o la contraseña son incorrectos.");
        }
        user.put("token", UUID.randomUUID().toString().replace("-", ""));
        user.put("desde", System.currentTimeMillis());
        settleCredits(user);
        return answer(15, "Bienvenido/a, " + user.getString("nombre") + ".")
                .put("token", user.getString("token")).put("version", config.getString("version"))
                .put("saldo", user.getInt("saldo")).put("nombre", user.getString("nombre"))
                .put("apellido", user.getString("apellido")).put("email", user.getString("email"));
    }

    private JSONObject status(JSONObject user) throws JSONException {
        JSONObject parking = user.optJSONObject("estacionamiento");
        if (parking == null) {
            return answer(0, "No tiene estacionamientos activos.").put("saldo", user.getInt("saldo"));
        }
        return answer(2, "Estacionamiento activo de la matrícula " + parking.getString("matricula") + " desde las "
                + time(parking.getLong("inicio"), "HH:mm") + " hs.").put("saldo", user.getInt("saldo"))
                .put("matricula", parking.getString("matricula"));
    }

    private JSONObject start(JSONObject user, String plate) throws JSONException {
        JSONObject parking = user.optJSONObject("estacionamiento");
        if (!plate.matches("[A-Z]{3}[0-9]{3}|[A-Z]{2}[0-9]{3}[A-Z]{2}")) {
            return answer(13, "La matrícula ingresada no es válida (ABC123 o AB123CD).");
        } else if (parking != null) {
            return answer(7, "Ya tiene un estacionamiento activo para la matrícula " + parking.getString("matricula") + ".");
        } else if (user.getInt("saldo") < charge(1)) {
            return answer(21, "Saldo insuficiente. Necesita al menos $ " + charge(1) + " para estacionar.");
        }
        long now = System.currentTimeMillis();
        user.put("estacionamiento", new JSONObject().put("matricula", plate).put("inicio", now));
        return answer(6, "Estacionamiento iniciado para " + plate + " a las " + time(now, "HH:mm") + " hs.")
                .put("saldo", user.getInt("saldo"));
    }

    /** Charges every started fraction of the tariff since the start. */
    private JSONObject finish(JSONObject user, String plate) throws JSONException {
        JSONObject parking = user.optJSONObject("estacionamiento");
        if (parking == null) {
            return answer(8, "No tiene estacionamientos activos.");
        } else if (!plate.isEmpty() && !plate.equals(parking.getString("matricula"))) {
            return answer(9, "La matrícula " + plate + " no tiene un estacionamiento activo.");
        }
        long now = System.currentTimeMillis(), minutes = Math.max(1, (now - parking.getLong("inicio") + 59999) / 60000);
        int amount = charge((int) ((minutes + config.getInt("minutosFraccion") - 1) / config.getInt("minutosFraccion")));
        user.put("saldo", user.getInt("saldo") - amount);
        user.remove("estacionamiento");
        user.getJSONArray("transacciones").put(new JSONObject().put("codigo", String.valueOf(CODES.incrementAndGet()))
                .put("matricula", parking.getString("matricula")).put("monto", "$ " + amount)
                .put("descripcion", "Estacionamiento medido")
                .put("operaciones", new JSONArray()
                        .put(operation("Inicio", parking.getLong("inicio"))).put(operation("Fin", now))));
        return answer(10, "Estacionamiento finalizado. Tiempo: " + minutes + " min. Importe: $ " + amount + ".")
                .put("saldo", user.getInt("saldo"));
    }

    private int charge(int fractions) throws JSONException {
        return fractions * config.getInt("precioHora") * config.getInt("minutosFraccion") / 60;
    }

    private JSONObject changePassword(JSONObject user, String last, String next) throws JSONException {
        if (!user.getString("password").equals(last)) {
            return answer(19, "La contraseña actual es incorrecta.");
        } else if (next.length() < 6) {
            return answer(20, "La nueva contraseña debe tener al menos 6 caracteres.");
        }
        user.put("password", next);
        user.put("token", UUID.randomUUID().toString().replace("-", ""));
        return answer(18, "Su contraseña fue modificada.").put("token", user.getString("token"));
    }

    /** Opens a top-up (amount in cents) that DecidirActivity then pays through /forms/Validar. */
    private JSONObject startCredit(JSONObject user, String cents, String method) throws JSONException {
        JSONObject last = user.optJSONObject("carga");
        long amount = cents.matches("[0-9]{1,9}") ? Long.parseLong(cents) : 0;
        if (last != null && last.getString("estado").equals("pending")) {
            return answer(7, "Tiene una carga pendiente (transacción " + last.getLong("codigoTransaccion")
                    + "). Complétela o cancélela antes de iniciar otra.");
        } else if (amount < config.getLong("cargaMinima") * 100) {
            return answer(83, "El monto mínimo de carga es $ " + config.getLong("cargaMinima") + ".");
        } else if (CityApi.find(paymentMethods, "nombre", method) == null) {
            return answer(84, "El medio de pago " + method + " no está habilitado.");
        }
        JSONObject credit = new JSONObject().put("codigoTransaccion", CODES.incrementAndGet()).put("monto", amount)
                .put("metodoDePago", method).put("estado", "pending").put("fecha", time(System.currentTimeMillis(), "dd/MM/yyyy HH:mm"));
        user.put("carga", credit);
        return answer(82, "La carga de crédito fue iniciada.").put("extra", credit);
    }

    /** Credits a pending top-up once the payment stand-in holds it as paid. */
    private void settleCredits(JSONObject user) throws JSONException {
        JSONObject last = user.optJSONObject("carga");
        if (last != null && last.getString("estado").equals("pending")
                && Decidir.isPaid(String.valueOf(last.getLong("codigoTransaccion")))) {
            last.put("estado", "approved");
            long pesos = last.getLong("monto") / 100;
            user.put("saldo", user.getInt("saldo") + pesos);
            user.getJSONArray("transacciones").put(new JSONObject()
                    .put("codigo", String.valueOf(last.getLong("codigoTransaccion"))).put("matricula", "-")
                    .put("monto", "$ " + pesos).put("descripcion", "Carga de crédito")
                    .put("operaciones", new JSONArray().put(operation("Carga " + last.getString("metodoDePago"),
                            System.currentTimeMillis()))));
        }
    }

    private static String plate(String text) {
        return text.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    private static JSONObject operation(String type, long when) throws JSONException {
        return new JSONObject().put("tipoOperacion", type).put("fechaHora", time(when, "dd/MM/yyyy HH:mm"));
    }

    private static String time(long when, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(when));
    }

    private static JSONObject answer(int code, String message) throws JSONException {
        return new JSONObject().put("errorCode", code).put("messageError", message);
    }
}
