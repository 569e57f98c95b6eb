/*
 * Part of the stand-in for the municipality's servers: the claims site of www.city.example and
 * mobile.city.example (/wp-content/themes/city-responsive/api/). It answers the streets, claim and
 * fine motives and service providers from its data files (data/city), stores new claims and fine
 * reports and finds them again by number or document, and answers the neighbour lookup by DNI.
 * renaper-vecinos/consultarDNI.php is a plain stand-in for the national identity service: a login
 * that hands out an Auth-Token, then a DNI lookup in a small people file.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class CityApi implements MunicipalServer.Service {

    static final String PATH = "/wp-content/themes/city-responsive/api/";

    private final JSONArray streets, motives, fineMotives, providers;
    private final JSONObject identity;
    private final List<JSONObject> claims = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> neighbours = new LinkedHashMap<String, JSONObject>();
    private final Set<String> tokens = new HashSet<String>();
    private long lastNumber;

    static void register(MunicipalServer server) throws IOException {
        server.route(PATH, new CityApi(server));
    }

    private CityApi(MunicipalServer server) throws IOException {
        try {
            streets = new JSONArray(server.readData("city/calles.json"));
            motives = new JSONArray(server.readData("city/motivos.json"));
            fineMotives = new JSONArray(server.readData("city/motivos_multa.json"));
            providers = new JSONArray(server.readData("city/prestadoras.json"));
            identity = new JSONObject(server.readData("city/identidad.json"));
            JSONArray people = new JSONArray(server.readData("city/vecinos.json"));
            for (int i = 0; i < people.length(); i++) {
                neighbours.put(people.getJSONObject(i).getString("NumeroDocumento"), people.getJSONObject(i));
            }
            JSONArray stored = new JSONArray(server.readData("city/reclamos.json"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject claim = complete(stored.getJSONObject(i));
                claims.add(claim);
                lastNumber = Math.max(lastNumber, Long.parseLong(claim.getString("NumeroReclamoInterno")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized void handle(MunicipalServer.Request request) throws Exception {
        String script = request.path.substring(PATH.length());
        if (script.equals("jsonApi.php")) {
            jsonApi(request, request.param("action", ""));
        } else if (script.equals("nuevoReclamo.php")) {
            request.json(newClaim(request));
        } else if (script.equals("EstadoReclamoPorNumero.php")) {
            request.json(byNumber("reclamo", request.param("numeroReclamo", "")));
        } else if (script.equals("EstadoReclamoPorNumeroDocumento.php")) {
            request.json(byDocument("reclamo", request.param("numeroDocumento", "")));
        } else if (script.equals("renaper-vecinos/consultarDNI.php")) {
            identity(request);
        } else {
            request.reply(404, "application/json", message("msg", "No existe " + script).toString());
        }
    }

    private void jsonApi(MunicipalServer.Request request, String action) throws Exception {
        if (action.equals("getCallesAndroid")) {
            request.json(streets);
        } else if (action.equals("getMotivosAndroid")) {
            request.json(motives);
        } else if (action.equals("getMotivosMultaAndroid")) {
            request.json(fineMotives);
        } else if (action.equals("getPrestadorasAndroid")) {
            request.json(providers);
        } else if (action.equals("obtenerMultaPorNumero")) {
            request.json(byNumber("multa", request.param("nro", "")));
        } else if (action.equals("obtenerMultaPorNumeroDocumento")) {
            request.json(byDocument("multa", request.param("nro", "")));
        } else if (action.equals("getDataWithDNI")) {
            request.json(neighbour(request.param("dni", "").trim()));
        } else {
            request.reply(404, "application/json", message("msg", "Acción desconocida: " + action).toString());
        }
    }

    /** The neighbour the municipality knows by document, as DniResponseListener reads it. */
    private JSONObject neighbour(String dni) throws JSONException {
        JSONObject known = neighbours.get(dni);
        if (known == null) {
            return message("msg", "No se encontraron datos del vecino con documento " + dni);
        }
        JSONObject street = find(streets, "Id", known.optString("IdCalleVecino"));
        JSONObject vecino = new JSONObject();
        vecino.put("APELLIDO", known.optString("Apellido"));
        vecino.put("NOMBRE", known.optString("Nombre"));
        vecino.put("TIPODOCUMENTO", known.optString("TipoDocumento", "DNI"));
        vecino.put("NUMERODOCUMENTO", dni);
        vecino.put("EMAIL", known.optString("Email"));
        vecino.put("TELEFONO", known.optString("TelefonoDeContacto"));
        vecino.put("CALLE", street == null ? "" : street.getString("Nombre"));
        vecino.put("ALTURACALLE", known.optString("AlturaCalleVecino"));
        return new JSONObject().put("Vecino", vecino);
    }

    /**
     * Stores whatever was posted (form fields, query fields, a JSON body or a "reclamo" field
     * holding JSON) as a claim, or as a fine report when "Tipo" says "multa" or the motive is a
     * fine motive, and answers it with its new number.
     */
    private JSONObject newClaim(MunicipalServer.Request request) throws JSONException {
        JSONObject claim = new JSONObject();
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            claim.put(param.getKey(), param.getValue());
        }
        String body = new String(request.body, java.nio.charset.StandardCharsets.UTF_8).trim();
        merge(claim, body.startsWith("{") ? body : null);
        merge(claim, claim.optString("reclamo", null));
        claim.remove("reclamo");
        claim.remove("date");
        String document = claim.optString("NumeroDocumento", "").trim();
        if (document.isEmpty() || (claim.optString("IdMotivo").isEmpty() && claim.optString("Motivo").isEmpty())) {
            return message("msg", "Faltan datos: el número de documento y el motivo son obligatorios.").put("success", false);
        }
        String type = claim.optString("Tipo", claim.optString("tipo", ""));
        boolean fine = type.equalsIgnoreCase("multa") || find(fineMotives, "Id", claim.optString("IdMotivo")) != null;
        claim.put("Tipo", fine ? "multa" : "reclamo");
        claim.put("NumeroReclamoInterno", String.valueOf(++lastNumber));
        claim.put("FechaRegistracion", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(Calendar.getInstance().getTime()));
        claim.put("Estado", "Pendiente");
        claims.add(complete(claim));
        if (!claim.optString("Apellido").isEmpty()) {
            JSONObject known = neighbours.containsKey(document) ? neighbours.get(document) : new JSONObject();
            for (String key : new String[] {"NumeroDocumento", "TipoDocumento", "Apellido", "Nombre", "Email",
                    "TelefonoDeContacto", "IdCalleVecino", "AlturaCalleVecino"}) {
                if (!claim.optString(key).isEmpty()) {
                    known.put(key, claim.optString(key));
                }
            }
            neighbours.put(document, known);
        }
        String what = fine ? "La denuncia fue registrada" : "El reclamo fue registrado";
        return new JSONObject(claim.toString()).put("success", true)
                .put("msg", what + " con el número " + claim.getString("NumeroReclamoInterno"));
    }

    private static void merge(JSONObject claim, String json) throws JSONException {
        if (json != null && json.trim().startsWith("{")) {
            JSONObject posted = new JSONObject(json);
            for (java.util.Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                String key = keys.next();
                claim.put(key, posted.get(key));
            }
        }
    }

    /** Fills the fields the status screens read from the motive, street and provider ids. */
    private JSONObject complete(JSONObject claim) throws JSONException {
        JSONObject motive = find(motives, "Id", claim.optString("IdMotivo"));
        if (motive == null) {
            motive = find(fineMotives, "Id", claim.optString("IdMotivo"));
        }
        JSONObject provider = find(providers, "Id", claim.optString("IdPrestadoraServicios"));
        if (!claim.has("Direccion")) {
            String address = address(claim, "IdCalle", "Altura");
            claim.put("Direccion", address.isEmpty() ? address(claim, "IdCalleVecino", "AlturaCalleVecino") : address);
        }
        if (motive != null) {
            claim.put("Motivo", motive.getString("Nombre"));
            claim.put("Categoria", motive.getString("Categoria"));
        }
        if (provider != null && !provider.getString("Nombre").equals("Municipalidad")) {
            claim.put("DerivadoA", provider.getString("Nombre"));
        } else if (motive != null) {
            claim.put("DerivadoA", motive.getString("Area"));
        }
        if (!claim.has("Vencimiento")) {
            try {
                Calendar due = Calendar.getInstance();
                due.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(claim.getString("FechaRegistracion")));
                due.add(Calendar.DAY_OF_MONTH, motive == null ? 30 : motive.getInt("DiasResolucion"));
                claim.put("Vencimiento", new SimpleDateFormat("dd/MM/yyyy").format(due.getTime()));
            } catch (java.text.ParseException e) {
                claim.put("Vencimiento", "-");
            }
        }
        if (!claim.has("NumeroReclamoDelegacion")) {
            claim.put("NumeroReclamoDelegacion", "");
        }
        if (!claim.has("Comentarios")) {
            claim.put("Comentarios", claim.optString("Descripcion", claim.optString("Observaciones", "")));
        }
        return claim;
    }

    private String address(JSONObject claim, String streetKey, String heightKey) throws JSONException {
        JSONObject street = find(streets, "Id", claim.optString(streetKey));
        return street == null ? "" : (street.getString("Nombre") + " " + claim.optString(heightKey)).trim();
    }

    private JSONObject byNumber(String type, String number) throws JSONException {
        for (JSONObject claim : claims) {
            if (claim.getString("Tipo").equals(type) && claim.getString("NumeroReclamoInterno").equals(number.trim())) {
                return claim;
            }
        }
        return message("msg", (type.equals("multa") ? "No se encontró la denuncia número " : "No se encontró el reclamo número ") + number);
    }

    private JSONArray byDocument(String type, String document) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = claims.size() - 1; i >= 0; i--) {
            JSONObject claim = claims.get(i);
            if (claim.getString("Tipo").equals(type) && claim.optString("NumeroDocumento").equals(document.trim())) {
                found.put(claim);
            }
        }
        return found;
    }

    /** The identity service: login (username, password) answers an Auth-Token; dni= needs it. */
    private void identity(MunicipalServer.Request request) throws Exception {
        if ("login".equals(request.param("action"))) {
            JSONArray accounts = identity.getJSONArray("cuentas");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getString("username").equals(request.param("username"))
                        && account.getString("password").equals(request.param("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    request.exchange.getResponseHeaders().set("Auth-Token", token);
                    request.json(new JSONObject().put("success", true));
                    return;
                }
            }
            request.json(message("message", "Usuario o contraseña incorrectos").put("success", false));
        } else if (!tokens.contains(request.header("Authorization"))) {
            request.reply(401, "application/json", message("message", "Token inválido o vencido").toString());
        } else {
            String dni = request.param("dni", "").trim();
            JSONObject person = find(identity.getJSONArray("personas"), "NUMERODOCUMENTO", dni);
            request.json(person != null ? person : message("message", "No se encontraron datos para el documento " + dni));
        }
    }

    static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject message(String key, String text) throws JSONException {
        return new JSONObject().put(key, text);
    }
}
