/*
 * Part of the stand-in for the municipality's servers: the WordPress JSON API of
 * www.municipio.example (`/?cache=..&apikey=..&json=<query>&<its parameters>`). It answers from
 * data/municipio/posts.json and terms.json and from the posts the app creates, in the shapes of the
 * JSON API plugin (get_posts, get_post, get_nonce, create_post, custom/get_taxonomy_posts,
 * custom/get_taxonomy_index, custom/get_terms) and of the site's own controllers
 * (eventos/all_events, cursos/all_cursos, cursos/getCombos).
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WordPressApi implements MunicipalServer.Service {

    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?(.*)");
    private static final String[] MONTHS = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
            "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    private final MunicipalServer server;
    final List<JSONObject> posts = new ArrayList<JSONObject>();
    final JSONObject terms;
    final JSONObject site;
    private MunicipioScripts scripts;
    private int nextId = 1000;

    WordPressApi(MunicipalServer server) throws IOException {
        this.server = server;
        try {
            JSONArray list = load("municipio/posts.json").getJSONArray("posts");
            for (int i = 0; i < list.length(); i++) {
                posts.add(list.getJSONObject(i));
            }
            terms = load("municipio/terms.json");
            site = load("municipio/sitio.json");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a data file, turning the "today+N" dates into dates. */
    JSONObject load(String name) throws IOException, JSONException {
        return (JSONObject) resolveDates(new JSONObject(server.readData(name)));
    }

    void register() throws IOException {
        server.route("/", this);
        scripts = new MunicipioScripts(server, this);
        scripts.register();
    }

    @Override
    public void handle(MunicipalServer.Request r) throws Exception {
        if (r.path.matches("/\\d+/wp-content/.*")) {
            // MunicipalApi.normalizeUrl puts the port of an image's address (this server's) before its path.
            scripts.file(r, r.path.substring(r.path.indexOf('/', 1)));
            return;
        }
        if (!r.path.equals("/")) {
            // Other hosts share this server: graph.facebook.com asks for "/<page name>".
            FacebookGraph.handle(r);
            return;
        }
        String query = param(r, "json", null);
        if (query == null) {
            r.reply(200, "text/html; charset=utf-8", "<html><body><h1>Municipio</h1></body></html>");
            return;
        }
        JSONObject answer;
        if (!md5(new SimpleDateFormat("y-M-dd").format(new Date())).equals(r.param("apikey"))) {
            answer = error("Invalid API key.");
        } else if (query.equals("get_posts") || query.equals("custom/get_taxonomy_posts")) {
            answer = page(r, filter(r, query.startsWith("custom/") ? r.param("taxonomy") : null));
        } else if (query.equals("get_post")) {
            List<JSONObject> found = filter(r, null);
            answer = found.isEmpty() ? error("Not found.") : ok().put("post", apiPost(found.get(0)));
        } else if (query.equals("get_nonce")) {
            String controller = param(r, "controller", ""), method = param(r, "method", "");
            answer = ok().put("controller", controller).put("method", method).put("nonce", nonce(controller, method));
        } else if (query.equals("create_post")) {
            answer = createPost(r);
        } else if (query.equals("custom/get_taxonomy_index")) {
            answer = taxonomyIndex(param(r, "taxonomy", ""), "1".equals(r.param("hide_empty")));
        } else if (query.equals("custom/get_terms")) {
            answer = getTerms(param(r, "taxonomy", ""), param(r, "term_id", ""));
        } else if (query.equals("eventos/all_events")) {
            answer = agenda(r, "eventos", "fecha_inicio_evento", "fecha_final_evento", "temas-evento", "temas_evento");
        } else if (query.equals("cursos/all_cursos")) {
            answer = agenda(r, "cursos-y-talleres", "fecha_ini_curso", "fecha_fin_curso", "temas-cursos", "temas_cursos");
        } else if (query.equals("cursos/getCombos")) {
            answer = courseCombos();
        } else {
            answer = error("Unknown method '" + query + "'.");
        }
        send(r, answer);
    }

    /** Sends a copy of the answer with the site paths made absolute. */
    static void send(MunicipalServer.Request r, Object answer) throws Exception {
        Object copy = answer instanceof JSONArray ? new JSONArray(answer.toString()) : new JSONObject(answer.toString());
        r.json(absolute(copy, base(r)));
    }


    // ---- posts ----

    /** The posts the query asks for, in its order: type, id, taxonomy term, meta, custom fields, text, year. */
    List<JSONObject> filter(MunicipalServer.Request r, String taxonomy) throws JSONException {
        String types = "," + param(r, "post_type", "any") + ",";
        String id = param(r, "p", param(r, "post_id", taxonomy == null ? r.param("id") : null));
        String slug = param(r, "slug", null);
        String term = taxonomy == null ? null : slug != null ? slug : termSlug(taxonomy, param(r, "id", ""));
        String metaKey = param(r, "meta_key", null), metaValue = param(r, "meta_value", null);
        String search = param(r, "s", ""), year = param(r, "year", "");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject post : posts) {
            if (!"publish".equals(post.optString("status", "publish"))
                    || !types.equals(",any,") && !types.contains("," + post.getString("type") + ",")
                    || id != null && !id.equals(post.getString("id"))
                    || taxonomy == null && slug != null && !slug.equals(post.getString("slug"))
                    || term != null && !terms(post, taxonomy).contains(term)
                    || !post.optString("date").startsWith(year)
                    || !matches(post, search)) {
                continue;
            }
            if (metaKey != null) {
                String value = field(post, metaKey);
                boolean equal = value != null && value.equals(metaValue == null ? value : metaValue);
                // Only "!=" is told apart here, and any other meta_compare value is treated as
                // equality; WordPress's WP_Query also supports LIKE, IN, BETWEEN, numeric
                // comparisons and more.
                if (value == null || ("!=".equals(r.param("meta_compare")) == equal)) {
                    continue;
                }
            }
            boolean fields = true;
            for (String key : r.params.keySet()) {
                if (key.startsWith("custom_fields[") && key.endsWith("]")) {
                    String value = field(post, key.substring(14, key.length() - 1));
                    fields &= value != null && fold(value).contains(fold(param(r, key, "")));
                }
            }
            if (fields) {
                found.add(post);
            }
        }
        sort(found, param(r, "orderby", "date"), "ASC".equalsIgnoreCase(r.param("order")));
        return found;
    }

    private static void sort(List<JSONObject> list, final String orderBy, final boolean ascending) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int order;
                // Only title, id and type are recognised; every other orderby falls back to date,
                // whereas WordPress also orders by modified, rand, menu_order, meta_value and
                // others.
                if (orderBy.equals("title")) {
                    order = fold(a.optString("title")).compareTo(fold(b.optString("title")));
                } else if (orderBy.equals("id")) {
                    order = a.optInt("id") - b.optInt("id");
                } else if (orderBy.equals("type")) {
                    order = a.optString("type").compareTo(b.optString("type"));
                    order = order != 0 ? order : (ascending ? -1 : 1) * a.optString("date").compareTo(b.optString("date"));
                } else {
                    order = a.optString("date").compareTo(b.optString("date"));
                }
                return ascending ? order : -order;
            }
        });
    }

    /** One page of posts: count (-1 for all) and page, with the JSON API's count, count_total and pages. */
    private JSONObject page(MunicipalServer.Request r, List<JSONObject> found) throws JSONException {
        int count = Integer.parseInt(param(r, "count", "10"));
        int page = Math.max(1, Integer.parseInt(param(r, "page", "1")));
        int size = count < 0 ? Math.max(1, found.size()) : Math.max(1, count);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            list.put(apiPost(found.get(i)));
        }
        return ok().put("count", list.length()).put("count_total", found.size())
                .put("pages", (found.size() + size - 1) / size).put("posts", list);
    }

    /** Text search as WordPress does it: every word in the title, excerpt or content, ignoring case and accents. */
    private static boolean matches(JSONObject post, String search) {
        return contains(post.optString("title") + " " + post.optString("excerpt") + " " + post.optString("content"), search);
    }

    static boolean contains(String text, String search) {
        text = fold(text);
        // Every word, including one starting with a hyphen or wrapped in quotes, must appear
        // literally. WordPress search instead treats a leading hyphen as "exclude this word" and
        // keeps a quoted phrase together.
        for (String word : fold(search).trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** A post as the JSON API plugin writes it. */
    JSONObject apiPost(JSONObject post) throws JSONException {
        JSONObject out = new JSONObject();
        String content = post.optString("content");
        // Unlike the JSON API plugin, which reports each post's real values, the author is always
        // the same fixed one, modified always equals date, and categories, tags and comments are
        // always empty.
        out.put("id", post.getInt("id")).put("type", post.getString("type")).put("slug", post.optString("slug"))
                .put("url", "/?p=" + post.getInt("id")).put("status", post.optString("status", "publish"))
                .put("title", post.optString("title")).put("title_plain", strip(post.optString("title")))
                .put("content", content).put("excerpt", excerpt(post)).put("date", post.optString("date"))
                .put("modified", post.optString("date")).put("categories", new JSONArray()).put("tags", new JSONArray())
                .put("author", new JSONObject().put("id", 1).put("slug", "prensa").put("name", "Prensa Municipal")
                        .put("first_name", "").put("last_name", "").put("nickname", "prensa").put("url", "").put("description", ""))
                .put("comments", new JSONArray()).put("attachments", new JSONArray())
                .put("comment_count", 0).put("comment_status", "closed")
                .put("custom_fields", new JSONObject(post.optJSONObject("custom_fields") == null ? "{}" : post.getJSONObject("custom_fields").toString()));
        String image = post.optString("thumbnail", "");
        if (!image.isEmpty()) {
            // Every image size gets the same address and a fixed 96×72. WordPress generates
            // separate files with their own dimensions for thumbnail, medium and large.
            JSONObject size = new JSONObject().put("url", image).put("width", 96).put("height", 72);
            JSONObject sizes = new JSONObject().put("full", size).put("thumbnail", size).put("medium", size).put("large", size);
            out.getJSONArray("attachments").put(new JSONObject().put("id", post.getInt("id") * 10).put("url", image)
                    .put("slug", post.optString("slug") + "-imagen").put("title", post.optString("title")).put("description", "")
                    .put("caption", "").put("parent", post.getInt("id")).put("mime_type", "image/jpeg").put("images", sizes));
            out.put("thumbnail", image).put("thumbnail_size", "thumbnail").put("thumbnail_images", sizes);
        }
        JSONObject tax = post.optJSONObject("tax");
        for (Iterator<String> it = tax == null ? Collections.<String>emptyIterator() : tax.keys(); it.hasNext(); ) {
            String taxonomy = it.next();
            JSONArray list = new JSONArray();
            for (String slug : terms(post, taxonomy)) {
                list.put(term(taxonomy, slug));
            }
            out.put("taxonomy_" + taxonomy, list);
        }
        return out;
    }

    /**
     * A post as the site's own PHP writes it (WP_Post fields plus custom_fields and thumbnail): one-value
     * custom fields become strings and post ids (numbers) become {post, custom_fields} of that post.
     */
    JSONObject wpPost(JSONObject post) throws JSONException {
        JSONObject fields = new JSONObject();
        JSONObject source = post.optJSONObject("custom_fields");
        for (Iterator<String> it = source == null ? Collections.<String>emptyIterator() : source.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = source.get(key);
            if (value instanceof JSONArray && ((JSONArray) value).length() > 0 && ((JSONArray) value).get(0) instanceof Number) {
                JSONArray related = new JSONArray();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    JSONObject other = post(((JSONArray) value).getInt(i));
                    if (other != null) {
                        JSONObject summary = wpPost(other);
                        summary.remove("custom_fields");
                        related.put(new JSONObject().put("post", summary).put("custom_fields", other.getJSONObject("custom_fields")));
                    }
                }
                value = related;
            } else if (value instanceof JSONArray && ((JSONArray) value).length() <= 1) {
                value = ((JSONArray) value).optString(0, "");
            }
            fields.put(key, value);
        }
        return new JSONObject().put("ID", post.getInt("id")).put("post_author", "1").put("post_date", post.optString("date"))
                .put("post_content", post.optString("content")).put("post_title", post.optString("title"))
                .put("title", post.optString("title")).put("post_excerpt", excerpt(post))
                .put("post_status", post.optString("status", "publish")).put("post_name", post.optString("slug"))
                .put("post_type", post.getString("type")).put("guid", "/?p=" + post.getInt("id"))
                .put("thumbnail", post.optString("thumbnail", "")).put("custom_fields", fields);
    }

    private static String excerpt(JSONObject post) {
        String excerpt = post.optString("excerpt", "");
        if (!excerpt.isEmpty()) {
            return excerpt;
        }
        String[] words = strip(post.optString("content")).trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        // The first 55 words are joined with nothing appended. WordPress's automatic excerpt also
        // cuts at 55 words by default but then adds its "[…]" marker.
        for (int i = 0; i < Math.min(55, words.length); i++) {
            out.append(i > 0 ? " " : "").append(words[i]);
        }
        return out.toString();
    }

    JSONObject post(int id) {
        for (JSONObject post : posts) {
            if (post.optInt("id") == id) {
                return post;
            }
        }
        return null;
    }

    /** The latest published post of a type, or null. */
    JSONObject latest(String type) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject post : posts) {
            if (post.getString("type").equals(type) && "publish".equals(post.optString("status", "publish"))) {
                found.add(post);
            }
        }
        sort(found, "date", false);
        return found.isEmpty() ? null : found.get(0);
    }

    /** First value of a custom field as text, or null when the post lacks it. */
    static String field(JSONObject post, String key) {
        JSONObject fields = post.optJSONObject("custom_fields");
        Object value = fields == null ? null : fields.opt(key);
        return value instanceof JSONArray ? ((JSONArray) value).optString(0, "") : value == null ? null : value.toString();
    }

    private JSONObject createPost(MunicipalServer.Request r) throws JSONException {
        if (!nonce("posts", "create_post").equals(r.param("nonce"))) {
            return error("Your 'nonce' value was incorrect. Use the 'get_nonce' API method.");
        }
        if (r.param("key") != null && !apiKey().equals(r.param("key"))) {
            return error("Invalid key.");
        }
        JSONObject fields = new JSONObject();
        for (String key : r.params.keySet()) {
            if (key.startsWith("custom[") && key.endsWith("]")) {
                fields.put(key.substring(7, key.length() - 1), new JSONArray().put(param(r, key, "")));
            }
        }
        String title = param(r, "title", "");
        JSONObject post = new JSONObject().put("id", nextId++).put("type", param(r, "type", "post"))
                .put("status", param(r, "status", "draft")).put("title", title)
                .put("slug", fold(title).replaceAll("[^a-z0-9]+", "-")).put("content", param(r, "content", ""))
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("custom_fields", fields);
        posts.add(post);
        return ok().put("post", apiPost(post));
    }

    // ---- taxonomies ----

    List<String> terms(JSONObject post, String taxonomy) {
        List<String> list = new ArrayList<String>();
        JSONObject tax = post.optJSONObject("tax");
        JSONArray slugs = tax == null ? null : tax.optJSONArray(taxonomy);
        for (int i = 0; slugs != null && i < slugs.length(); i++) {
            list.add(slugs.optString(i));
        }
        return list;
    }

    /** A term with its post count (posts tagged, plus the layer points of that tipo when the taxonomy feeds a layer). */
    JSONObject term(String taxonomy, String slug) throws JSONException {
        JSONArray list = terms.optJSONArray(taxonomy);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject term = list.getJSONObject(i);
            if (term.getString("slug").equals(slug)) {
                int count = 0;
                for (JSONObject post : posts) {
                    // Every post carrying the slug is counted, drafts included. WordPress's stored
                    // term count covers published posts only.
                    count += terms(post, taxonomy).contains(slug) ? 1 : 0;
                }
                String layer = site.getJSONObject("taxonomias_de_capas").optString(taxonomy, "");
                JSONArray points = layer.isEmpty() ? new JSONArray() : scripts.layer(layer);
                for (int j = 0; j < points.length(); j++) {
                    count += slug.equals(points.getJSONObject(j).optString("tipo")) ? 1 : 0;
                }
                return new JSONObject().put("id", term.getInt("id")).put("slug", slug).put("title", term.getString("title"))
                        .put("description", term.optString("description")).put("parent", term.optInt("parent"))
                        .put("post_count", count);
            }
        }
        return null;
    }

    private String termSlug(String taxonomy, String id) throws JSONException {
        JSONArray list = terms.optJSONArray(taxonomy);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i).getString("slug");
            }
        }
        return "";
    }

    private JSONObject taxonomyIndex(String taxonomy, boolean hideEmpty) throws JSONException {
        JSONArray list = terms.optJSONArray(taxonomy), out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject term = term(taxonomy, list.getJSONObject(i).getString("slug"));
            if (!hideEmpty || term.getInt("post_count") > 0) {
                out.put(term);
            }
        }
        return list == null ? error("Taxonomy not found.") : ok().put("count", out.length()).put("terms", out);
    }

    /** The term and its children, keyed "0", "1"..., each with its documents. */
    private JSONObject getTerms(String taxonomy, String id) throws JSONException {
        JSONArray list = terms.optJSONArray(taxonomy);
        JSONObject out = ok();
        int n = 0;
        if (id.isEmpty()) {
            return error("Include 'term_id' in your request.");
        }
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject term = list.getJSONObject(i);
            if (term.getString("id").equals(id) || term.optString("parent").equals(id)) {
                out.put(String.valueOf(n++), term(taxonomy, term.getString("slug"))
                        .put("docs", term.has("docs") ? term.getJSONArray("docs") : new JSONArray()));
            }
        }
        return n == 0 ? error("Term not found.") : out;
    }

    // ---- events and courses ----

    /**
     * Events or courses that have not ended, by start date: month (mes) they run in, topic term id
     * (its leading digits), place id (lugar) and text (busqueda_s).
     */
    private JSONObject agenda(MunicipalServer.Request r, String type, String start, String end, String topics,
                              String topicParam) throws JSONException {
        String month = param(r, "mes", "").trim(), place = param(r, "lugar", "").trim();
        String topic = termSlug(topics, param(r, topicParam, "").replaceAll("\\D.*", ""));
        String today = day(0);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject post : posts) {
            String from = field(post, start), to = field(post, end);
            if (!post.getString("type").equals(type) || from == null || to == null || to.compareTo(today) < 0
                    || !month.isEmpty() && !months(from, to).contains(Integer.parseInt(month))
                    || !topic.isEmpty() && !terms(post, topics).contains(topic)
                    || !place.isEmpty() && !("," + joined(post.getJSONObject("custom_fields")) + ",").contains("," + place + ",")
                    || !matches(post, param(r, "busqueda_s", ""))) {
                continue;
            }
            found.add(post);
        }
        final String key = start;
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return field(a, key).compareTo(field(b, key));
            }
        });
        JSONArray list = new JSONArray();
        for (JSONObject post : found) {
            list.put(wpPost(post));
        }
        return ok().put("count", list.length()).put("count_total", list.length()).put("pages", 1).put("posts", list);
    }

    /** The post ids a post's custom fields point to, comma-joined. */
    private static String joined(JSONObject fields) throws JSONException {
        StringBuilder out = new StringBuilder();
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            JSONArray value = fields.optJSONArray(it.next());
            for (int i = 0; value != null && i < value.length(); i++) {
                if (value.get(i) instanceof Number) {
                    out.append(out.length() > 0 ? "," : "").append(value.get(i));
                }
            }
        }
        return out.toString();
    }

    /** The months (1-12) from one yyyy-MM-dd date to another. */
    private static List<Integer> months(String from, String to) {
        List<Integer> list = new ArrayList<Integer>();
        int year = Integer.parseInt(from.substring(0, 4)), month = Integer.parseInt(from.substring(5, 7));
        int last = Integer.parseInt(to.substring(0, 4)) * 12 + Integer.parseInt(to.substring(5, 7));
        for (int m = year * 12 + month; m <= last && list.size() < 12; m++) {
            list.add((m - 1) % 12 + 1);
        }
        return list;
    }

    /** The topics of the courses and the months in which courses that have not ended run. */
    private JSONObject courseCombos() throws JSONException {
        JSONArray topics = new JSONArray(), months = new JSONArray();
        JSONArray list = terms.getJSONArray("temas-cursos");
        for (int i = 0; i < list.length(); i++) {
            JSONObject term = term("temas-cursos", list.getJSONObject(i).getString("slug"));
            topics.put(new JSONObject().put("term_id", term.getInt("id")).put("name", term.getString("title"))
                    .put("slug", term.getString("slug")).put("count", term.getInt("post_count")));
        }
        TreeMap<String, Integer> running = new TreeMap<String, Integer>();
        for (JSONObject post : posts) {
            String from = field(post, "fecha_ini_curso"), to = field(post, "fecha_fin_curso");
            if (post.getString("type").equals("cursos-y-talleres") && from != null && to != null && to.compareTo(day(0)) >= 0) {
                from = from.compareTo(day(0)) < 0 ? day(0) : from;
                int index = Integer.parseInt(from.substring(0, 4)) * 12 + Integer.parseInt(from.substring(5, 7));
                for (int month : months(from, to)) {
                    running.put(String.format("%06d", index++), month);
                }
            }
        }
        for (int month : running.values()) {
            months.put(new JSONObject().put("number", String.valueOf(month)).put("mes", MONTHS[month - 1]));
        }
        return ok().put("temas", topics).put("meses", months);
    }

    // ---- shared helpers ----

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("error", message);
    }

    /** WordPress-style nonce: ten hex digits that change every day. */
    static String nonce(String controller, String method) {
        // The value changes at local midnight, and create_post accepts only today's value. So a
        // nonce fetched just before midnight is rejected just after it. WordPress nonces instead
        // depend on the user and stay valid for up to a day across half-day ticks.
        return md5(controller + "-" + method + "-" + day(0)).substring(0, 10);
    }

    /** The key getApiKey hands out and create_post checks; it changes every day. */
    static String apiKey() {
        return md5("inscriptos-" + day(0)).substring(0, 16);
    }

    /** Today plus some days, as yyyy-MM-dd. */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /** md5 in lower-case hex, as api2/StringUtils.md5 writes it. */
    static String md5(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b & 0xFF));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces "today", "today+N" and "today-N" (optionally followed by a time) with dates. */
    static Object resolveDates(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                object.put(key, resolveDates(object.get(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, resolveDates(array.get(i)));
            }
        } else if (value instanceof String) {
            Matcher m = TODAY.matcher((String) value);
            if (m.matches() && (m.group(2).isEmpty() || m.group(2).matches(" \\d\\d:\\d\\d:\\d\\d"))) {
                return day(m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""))) + m.group(2);
            }
        }
        return value;
    }

    /** Site paths in an answer ("/wp-content/...", "/?p=...") become addresses on this server. */
    static Object absolute(Object value, String base) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                object.put(key, absolute(object.get(key), base));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, absolute(array.get(i), base));
            }
        } else if (value instanceof String && (((String) value).startsWith("/wp-content/") || ((String) value).startsWith("/?p="))) {
            return base + value;
        }
        return value;
    }

    /** The address the app used to reach this server. */
    static String base(MunicipalServer.Request r) {
        String host = r.header("Host");
        return "http://" + (host == null ? "127.0.0.1" : host);
    }

    /** A parameter, or the fallback when the app did not send it. */
    static String param(MunicipalServer.Request r, String name, String fallback) {
        String value = r.param(name);
        return value == null ? fallback : value;
    }

    /** Lower case without accents, for comparing text as MySQL's collation does. */
    static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String strip(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
