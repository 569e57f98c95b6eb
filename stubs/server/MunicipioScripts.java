/*
 * Part of the stand-in for the municipality's servers: the PHP scripts of www.municipio.example
 * under /wp-content/themes/municipio-responsive/api/ (jsonApi.php?action=..., telefonos.php,
 * alertasDelDia.php, the pet finder and pet reports, user sign-up, log-in and password recovery,
 * push ids, claim photos) and the files under /wp-content/ (uploads and the theme's images). It
 * answers from data/municipio (capas, mascotas, usuarios, telefonos, sitio and the posts of
 * WordPressApi) and keeps what the app sends (pets, photos, users, push ids) in memory.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MunicipioScripts {

    static final String API = "/wp-content/themes/municipio-responsive/api/";
    static final String PET_IMAGES = "/wp-content/uploads/mascotas/";
    static final String CLAIM_IMAGES = "/wp-content/themes/municipio-responsive/images/reclamos/";

    private final MunicipalServer server;
    private final WordPressApi wp;
    private final JSONObject layers, petData, phones;
    private final List<JSONObject> pets = new ArrayList<JSONObject>();
    private final List<JSONObject> users = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private int nextPet = 5000, nextUser = 100;

    MunicipioScripts(MunicipalServer server, WordPressApi wp) throws IOException {
        this.server = server;
        this.wp = wp;
        try {
            layers = wp.load("municipio/capas.json");
            petData = wp.load("municipio/mascotas.json");
            phones = wp.load("municipio/telefonos.json");
            phones.remove("_comentario");
            JSONArray list = petData.getJSONArray("mascotas");
            for (int i = 0; i < list.length(); i++) {
                pets.add(list.getJSONObject(i));
            }
            list = wp.load("municipio/usuarios.json").getJSONArray("usuarios");
            for (int i = 0; i < list.length(); i++) {
                users.add(list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void register() {
        server.route(API, this::script);
        server.route("/wp-content/", this::file);
        // The videos' thumbnails, as img.youtube.com serves them.
        server.route("/vi/", this::file);
    }

    private void script(MunicipalServer.Request r) throws Exception {
        String name = r.path.substring(API.length());
        Object answer;
        if (name.equals("jsonApi.php")) {
            answer = action(r, param(r, "action"));
        } else if (name.equals("telefonos.php")) {
            answer = phones;
        } else if (name.equals("alertasDelDia.php")) {
            answer = dailyAlerts();
        } else if (name.equals("datosBuscadorMascotas.php")) {
            answer = petData.getJSONObject("opciones");
        } else if (name.equals("buscarMascotas.php")) {
            answer = searchPets(r);
        } else if (name.equals("nuevaMascota.php")) {
            answer = newPet(param(r, "reclamo"));
        } else if (name.equals("uploadFotosMascotas.php")) {
            answer = savePhoto(PET_IMAGES, param(r, "filename"), param(r, "image").isEmpty() ? null
                    : Base64.getMimeDecoder().decode(param(r, "image")));
        } else if (name.equals("recuperarMascota.php")) {
            answer = recoverPet(param(r, "id_user"), param(r, "id_mascota"));
        } else if (name.equals("registrarUsuario.php")) {
            answer = registerUser(r);
        } else if (name.equals("recuperarPass.php")) {
            JSONObject user = user(param(r, "email"));
            answer = user == null ? new JSONObject().put("error", "No hay ningún usuario registrado con ese e-mail.")
                    : new JSONObject().put("exito", "Te enviamos un e-mail a " + user.getString("user_email") + " para recuperar tu contraseña.");
        } else if (name.equals("gcmRegisterID.php")) {
            answer = registerDevice(r);
        } else if (name.equals("submitFromAndroid.php")) {
            answer = submitFromAndroid(r);
        } else {
            r.reply(404, "text/plain; charset=utf-8", "No encontrado: " + r.path);
            return;
        }
        WordPressApi.send(r, answer);
    }

    private static String param(MunicipalServer.Request r, String name) {
        return WordPressApi.param(r, name, "");
    }

    // ---- jsonApi.php ----

    private Object action(MunicipalServer.Request r, String action) throws JSONException {
        JSONObject pages = wp.site.getJSONObject("paginas");
        if (action.equals("getCapa")) {
            return layer(param(r, "capa"));
        } else if (action.equals("getEspecialidades")) {
            TreeMap<String, String> names = new TreeMap<String, String>();
            JSONArray centers = layers.getJSONArray("centro-de-salud");
            for (int i = 0; i < centers.length(); i++) {
                JSONArray list = centers.getJSONObject(i).getJSONArray("especialidades");
                for (int j = 0; j < list.length(); j++) {
                    names.put(WordPressApi.fold(list.getString(j)), list.getString(j));
                }
            }
            return new JSONArray(names.values());
        } else if (pages.has(action)) {
            return page(pages.getString(action));
        } else if (action.equals("getPostsConectarAndroid")) {
            JSONArray out = new JSONArray();
            JSONArray types = wp.site.getJSONArray("tipos_conectar");
            for (int i = 0; i < types.length(); i++) {
                JSONObject post = wp.latest(types.getString(i));
                if (post != null) {
                    JSONObject item = wp.wpPost(post);
                    String image = item.getString("thumbnail");
                    out.put(item.put("thumbnail", image.isEmpty() ? new JSONArray() : new JSONArray().put(image).put(96).put(72).put(false))
                            .put("categoria", wp.site.getJSONObject("tipos").optString(types.getString(i), types.getString(i))));
                }
            }
            return out;
        } else if (action.equals("obtenerInfoSecretarias")) {
            JSONArray out = new JSONArray(), list = wp.site.getJSONArray("secretarias");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                out.put(new JSONObject().put("ID", i + 1).put("post_title", item.getString("nombre"))
                        .put("taxonomies", new JSONArray().put(new JSONObject().put("label", item.getString("nombre")).put("slug", item.getString("slug"))))
                        .put("fb", item.getString("fb")));
            }
            return out;
        } else if (action.equals("getApiKey")) {
            return new JSONObject().put("key", WordPressApi.apiKey());
        } else if (action.equals("login")) {
            JSONObject user = user(param(r, "user"));
            if (user == null || !user.getString("user_pass").equals(param(r, "pass"))) {
                String code = user == null ? "invalid_username" : "incorrect_password";
                String text = user == null ? "<strong>ERROR</strong>: Nombre de usuario no válido." : "<strong>ERROR</strong>: La contraseña que ingresaste es incorrecta.";
                return new JSONObject().put("errors", new JSONObject().put(code, new JSONArray().put(text))).put("error_data", new JSONArray());
            }
            return userJson(user);
        }
        return new JSONObject().put("error", "Acción desconocida: " + action);
    }

    /** A page of the site as the PHP hands it over: ID, title, content and its custom fields. */
    private JSONObject page(String slug) throws JSONException {
        for (JSONObject post : wp.posts) {
            if (post.getString("type").equals("page") && post.getString("slug").equals(slug)) {
                JSONObject item = wp.wpPost(post), out = new JSONObject().put("ID", item.getInt("ID"))
                        .put("title", item.getString("post_title")).put("content", item.getString("post_content"));
                JSONObject fields = item.getJSONObject("custom_fields");
                for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                    String key = it.next();
                    out.put(key, fields.get(key));
                }
                return out;
            }
        }
        return new JSONObject().put("error", "Página no encontrada");
    }

    /**
     * The points of a map layer. cultura, entretenimiento and alerta (today's) come from the posts as
     * sitio.json maps them, mascotas from the pets not yet recovered, the rest from capas.json; a
     * pharmacy is on duty (turno) on its days of the week.
     */
    JSONArray layer(String capa) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject spec = wp.site.getJSONObject("capas_de_entradas").optJSONObject(capa);
        if (spec != null) {
            for (JSONObject post : wp.posts) {
                if (!post.getString("type").equals(spec.getString("post_type")) || WordPressApi.field(post, "lat") == null
                        || spec.optBoolean("del_dia") && !post.optString("date").startsWith(WordPressApi.day(0))) {
                    continue;
                }
                JSONObject point = new JSONObject().put("id", post.getString("id")).put("title", post.getString("title"))
                        .put("lat", Double.parseDouble(WordPressApi.field(post, "lat")))
                        .put("lng", Double.parseDouble(WordPressApi.field(post, "lng")));
                for (Iterator<String> it = spec.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("post_type") && !key.equals("del_dia")) {
                        point.put(key, source(post, spec.getString(key)));
                    }
                }
                out.put(point(capa, point));
            }
        } else if (capa.equals("mascotas")) {
            for (JSONObject pet : pets) {
                if (!pet.has("recuperada") && !pet.optString("lat").isEmpty()) {
                    out.put(point("animales-perdidos", new JSONObject().put("id", pet.getString("id")).put("tipo", pet.getString("term"))
                            .put("title", pet.getString("title")).put("lat", pet.getDouble("lat")).put("lng", pet.getDouble("lng"))
                            .put("direc", pet.optString("ubicacion_hdn"))));
                }
            }
        } else {
            JSONArray list = layers.optJSONArray(capa);
            int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject point = new JSONObject(list.getJSONObject(i).toString());
                if (point.has("dias_turno")) {
                    point.put("turno", ("," + point.getJSONArray("dias_turno").join(",") + ",").contains("," + weekday + ","));
                }
                if (point.has("especialidades")) {
                    point.put("especialidades", point.getJSONArray("especialidades").toString());
                }
                out.put(point(capa, point));
            }
        }
        return out;
    }

    private static JSONObject point(String capa, JSONObject point) throws JSONException {
        if (!point.has("capa")) {
            point.put("capa", capa);
        }
        for (String key : new String[] {"tel", "direc", "marca_slug", "textoTipo", "thumbnail"}) {
            if (!point.has(key)) {
                point.put(key, "");
            }
        }
        return point;
    }

    /** A point's value from its post: "cf:field", "tax:taxonomy" (slug), "taxtitle:taxonomy", "post:key" or a literal. */
    private String source(JSONObject post, String from) throws JSONException {
        String key = from.substring(from.indexOf(':') + 1);
        if (from.startsWith("cf:")) {
            String value = WordPressApi.field(post, key);
            return value == null ? "" : value;
        } else if (from.startsWith("tax:") || from.startsWith("taxtitle:")) {
            List<String> slugs = wp.terms(post, key);
            JSONObject term = slugs.isEmpty() ? null : wp.term(key, slugs.get(0));
            return term == null ? "" : term.getString(from.startsWith("tax:") ? "slug" : "title");
        } else if (from.startsWith("post:")) {
            return post.optString(key, "");
        }
        return from;
    }

    /** Today's alerts by level, newest first, each with its category. */
    private JSONObject dailyAlerts() throws JSONException {
        JSONObject out = new JSONObject().put("Alto", new JSONArray()).put("Medio", new JSONArray()).put("Bajo", new JSONArray());
        List<JSONObject> alerts = new ArrayList<JSONObject>();
        for (JSONObject post : wp.posts) {
            if (post.getString("type").equals("alerta") && post.optString("date").startsWith(WordPressApi.day(0))) {
                alerts.add(post);
            }
        }
        Collections.sort(alerts, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString("date").compareTo(a.optString("date"));
            }
        });
        for (JSONObject post : alerts) {
            String level = WordPressApi.field(post, "nivel");
            List<String> slugs = wp.terms(post, "categoria-alerta");
            JSONObject term = slugs.isEmpty() ? null : wp.term("categoria-alerta", slugs.get(0));
            if (out.has(level) && term != null) {
                out.getJSONArray(level).put(wp.wpPost(post).put("nivel", level).put("categoria", new JSONObject()
                        .put("term_id", term.getInt("id")).put("slug", term.getString("slug")).put("name", term.getString("title"))));
            }
        }
        return out;
    }

    // ---- pets ----

    /** Pets of the tipo asked (term) not yet recovered, newest first, filtered by each field sent, a page at a time. */
    private JSONArray searchPets(MunicipalServer.Request r) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject pet : pets) {
            boolean match = !pet.has("recuperada") && (param(r, "term").isEmpty() || param(r, "term").equals(pet.optString("term")))
                    && WordPressApi.contains(pet.optString("title") + " " + pet.optString("content"), param(r, "desc"));
            String species = WordPressApi.fold(param(r, "especie"));
            match &= WordPressApi.fold(pet.optString("especie")).startsWith(species.substring(0, Math.min(3, species.length())));
            for (String key : new String[] {"raza", "color", "sexo", "tamano", "edad", "ojos"}) {
                match &= param(r, key).isEmpty() || WordPressApi.fold(param(r, key)).equals(WordPressApi.fold(pet.optString(key)));
            }
            if (match) {
                found.add(pet);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString("date").compareTo(a.optString("date"));
            }
        });
        int count = Integer.parseInt(param(r, "count").isEmpty() ? "20" : param(r, "count"));
        int page = Math.max(1, Integer.parseInt(param(r, "page").isEmpty() ? "1" : param(r, "page")));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(found.size(), page * count); i++) {
            out.put(petJson(found.get(i)));
        }
        return out;
    }

    /** A pet as buscarMascotas.php writes it (custom_fields as the pet screens read them). */
    private static JSONObject petJson(JSONObject pet) throws JSONException {
        String species = pet.optString("especie").toLowerCase();
        String date = pet.optString("fecha");
        if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            date = Integer.parseInt(date.substring(8)) + "/" + Integer.parseInt(date.substring(5, 7)) + "/" + date.substring(0, 4);
        }
        JSONObject fields = new JSONObject()
                .put("especie", species.isEmpty() ? "" : species.substring(0, 1).toUpperCase() + species.substring(1))
                .put("raza_" + species + "s", pet.optString("raza")).put("sexo", pet.optString("sexo"))
                .put("color", pet.optString("color")).put("tamaño", pet.optString("tamano")).put("edad", pet.optString("edad"))
                .put("ojos", pet.optString("ojos")).put("perdida", date)
                .put("altura_a_la_grupa", pet.optString("altura_a_la_grupa")).put("altura_a_la_cruz", pet.optString("altura_a_la_cruz"))
                .put("distancia_entre_ojos", pet.optString("distancia_entre_ojos"))
                .put("ubicacion", new JSONObject().put("address", pet.optString("ubicacion_hdn"))
                        .put("lat", pet.optString("lat")).put("lng", pet.optString("lng")));
        JSONArray photos = pet.optJSONArray("fotos"), attachments = new JSONArray();
        for (int i = 0; photos != null && i < photos.length(); i++) {
            attachments.put(new JSONObject().put("id", pet.getInt("id") * 10 + i).put("url", photos.getString(i))
                    .put("mime_type", "image/jpeg").put("thumbnail", new JSONArray().put(photos.getString(i)).put(150).put(150).put(true)));
        }
        return new JSONObject().put("id", pet.getInt("id")).put("tipo", pet.getString("term")).put("title", pet.optString("title"))
                .put("content", pet.optString("content")).put("url", "/?p=" + pet.getInt("id")).put("date", pet.optString("date"))
                .put("autor", pet.optString("user_login")).put("custom_fields", fields).put("attachments", attachments);
    }

    /** Stores a pet report sent by a registered user; it shows in buscarMascotas and the mascotas layer. */
    private JSONObject newPet(String json) throws JSONException {
        JSONObject pet = new JSONObject(json.isEmpty() ? "{}" : json);
        if (user(pet.optString("user_login")) == null) {
            return new JSONObject().put("status", "error").put("error", "Usuario no registrado");
        }
        if (pet.optString("title").trim().isEmpty() || !pet.optString("term").matches("perdidas|encontradas")) {
            return new JSONObject().put("status", "error").put("error", "Faltan datos de la mascota");
        }
        pet.put("id", nextPet++).put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        pets.add(pet);
        return new JSONObject().put("status", "ok").put("id", pet.getInt("id")).put("url", "/?p=" + pet.getInt("id"));
    }

    private JSONObject recoverPet(String login, String id) throws JSONException {
        if (user(login) == null) {
            return new JSONObject().put("error", "Usuario no registrado");
        }
        for (JSONObject pet : pets) {
            if (pet.getString("id").equals(id) && !pet.has("recuperada")) {
                pet.put("recuperada", new JSONObject().put("usuario", login).put("fecha", WordPressApi.day(0)));
                return new JSONObject().put("exito", "Avisamos a quien publicó a " + pet.getString("title") + ". ¡Gracias!");
            }
        }
        return new JSONObject().put("error", "La mascota no está publicada");
    }

    // ---- users and devices ----

    /** The registered user with that user name or e-mail, or null. */
    private JSONObject user(String name) throws JSONException {
        for (JSONObject user : users) {
            if (!name.isEmpty() && (user.getString("user_login").equalsIgnoreCase(name) || user.getString("user_email").equalsIgnoreCase(name))) {
                return user;
            }
        }
        return null;
    }

    /** A user as WordPress's WP_User turns into JSON. */
    private static JSONObject userJson(JSONObject user) throws JSONException {
        // Unlike a real WP_User encoded to JSON, whose data holds the whole users-table row
        // including user_pass and user_activation_key and which also has a filter property, this
        // stub leaves those out, always sets user_url to an empty string and user_status to "0",
        // copies user_login into user_nicename, and always hands out the single subscriber role
        // with its fixed capabilities.
        JSONObject data = new JSONObject().put("ID", user.getString("ID")).put("user_login", user.getString("user_login"))
                .put("user_nicename", user.getString("user_login")).put("user_email", user.getString("user_email"))
                .put("user_url", "").put("user_registered", user.getString("user_registered")).put("user_status", "0")
                .put("display_name", user.getString("display_name"));
        return new JSONObject().put("data", data).put("ID", user.getInt("ID")).put("caps", new JSONObject().put("subscriber", true))
                .put("cap_key", "wp_capabilities").put("roles", new JSONArray().put("subscriber"))
                .put("allcaps", new JSONObject().put("read", true).put("level_0", true).put("subscriber", true));
    }

    private JSONObject registerUser(MunicipalServer.Request r) throws JSONException {
        String login = param(r, "usuario").trim(), email = param(r, "email").trim();
        if (login.isEmpty() || email.isEmpty() || param(r, "pass").isEmpty() || param(r, "nombre").trim().isEmpty()) {
            return new JSONObject().put("error", "Faltan datos obligatorios");
        } else if (user(login) != null) {
            return new JSONObject().put("error", "El usuario ya existe");
        } else if (user(email) != null) {
            return new JSONObject().put("error", "El e-mail ya se encuentra registrado");
        }
        JSONObject user = new JSONObject().put("ID", nextUser++).put("user_login", login).put("user_pass", param(r, "pass"))
                .put("user_email", email).put("display_name", param(r, "nombre").trim()).put("telefono", param(r, "tel"))
                .put("user_registered", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        users.add(user);
        return userJson(user);
    }

    /** Keeps a device's push id (and its last coordinates when sent), one entry per id, and answers with it. */
    private JSONObject registerDevice(MunicipalServer.Request r) throws JSONException {
        String id = param(r, "regID");
        if (id.isEmpty()) {
            return new JSONObject().put("success", 0).put("error", "Falta regID");
        }
        JSONObject device = devices.containsKey(id) ? devices.get(id) : new JSONObject();
        device.put("regID", id).put("email", param(r, "email")).put("imei", param(r, "imei"))
                .put("fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (!param(r, "coordinates").isEmpty()) {
            device.put("coordinates", param(r, "coordinates"));
        }
        devices.put(id, device);
        return new JSONObject().put("success", 1).put("regID", id).put("dispositivos", devices.size()).put("dispositivo", device);
    }

    // ---- files ----

    private JSONObject savePhoto(String folder, String filename, byte[] bytes) throws JSONException {
        String name = filename.replaceAll(".*[/\\\\]", "");
        if (name.isEmpty() || name.startsWith(".") || bytes == null || bytes.length == 0) {
            return new JSONObject().put("status", "error").put("error", "Falta la imagen");
        }
        uploads.put(folder + name, bytes);
        return new JSONObject().put("status", "ok").put("url", folder + name);
    }

    /** Claim photos (multipart files or a base64 "image" with its "filename") go to the claim image folder. */
    private JSONObject submitFromAndroid(MunicipalServer.Request r) throws JSONException {
        JSONArray files = new JSONArray();
        JSONObject fields = new JSONObject();
        String type = r.header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find()) {
                    continue;
                }
                byte[] data = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                if (file.find() && file.start() < split) {
                    files.put(savePhoto(CLAIM_IMAGES, file.group(1), data).optString("url"));
                } else {
                    fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String key : r.params.keySet()) {
                fields.put(key, param(r, key));
            }
            if (fields.has("image")) {
                files.put(savePhoto(CLAIM_IMAGES, fields.optString("filename"), Base64.getMimeDecoder().decode(fields.getString("image"))).optString("url"));
                fields.remove("image");
            }
        }
        return new JSONObject().put("status", files.length() > 0 ? "ok" : "error").put("archivos", files).put("datos", fields);
    }

    /** Files under /wp-content/ (and /vi/): the ones the app uploaded, then data/municipio. */
    private void file(MunicipalServer.Request r) throws IOException {
        file(r, r.path);
    }

    void file(MunicipalServer.Request r, String name) throws IOException {
        byte[] bytes = uploads.get(name);
        File file = new File(server.dataDir(), "municipio" + name);
        if (bytes == null && !name.contains("..") && file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        }
        if (bytes == null) {
            r.reply(404, "text/plain; charset=utf-8", "No encontrado: " + name);
            return;
        }
        String path = name.toLowerCase();
        r.reply(200, path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".png") ? "image/png"
                : path.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream", bytes);
    }
}
