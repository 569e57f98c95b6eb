/*
 * Stand-in for the municipality's servers and the outside services the app calls (the WordPress
 * JSON API and PHP scripts of www.municipio.example, the claims and DNI services of city.example,
 * SEM parking at core-sem.municipio.example, the appointments web services, the card-payment form
 * and the Facebook page lookup). It runs on the JDK's own HTTP server, on loopback, and computes
 * every answer from its data files (stubs/server/data) and from what the app sent.
 *
 * The app reaches it when the JVM system property msm.server holds its address, for example
 * -Dmsm.server=http://127.0.0.1:8080; unset, the app keeps its own hosts.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class MunicipalServer {

    /** The setting the app reads. */
    public static final String PROPERTY = "msm.server";

    private final HttpServer http;
    private final File dataDir;

    private MunicipalServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Each service registers the paths it answers here.
        new WordPressApi(this).register();
        CityApi.register(this);
        SemApi.register(this);
        Appointments.register(this);
        Decidir.register(this);
        FacebookGraph.load(this);
        http.start();
    }

    /** Starts the stand-in on loopback; port 0 takes a free one. */
    public static MunicipalServer start(int port) throws IOException {
        return new MunicipalServer(port, new File(System.getProperty("msm.server.data", "stubs/server/data")));
    }

    /** Starts it and points the app at it through the setting. */
    public static MunicipalServer startForApp() throws IOException {
        MunicipalServer server = start(0);
        System.setProperty(PROPERTY, server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public File dataDir() {
        return dataDir;
    }

    void route(String path, final Service service) {
        http.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Request request = new Request(exchange);
                try {
                    service.handle(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    request.reply(500, "text/plain", String.valueOf(e));
                }
            }
        });
    }

    /** One of the servers the app calls. */
    interface Service {
        void handle(Request request) throws Exception;
    }

    /** A request: its path, its query and form parameters, and its reply. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(key), decode(value));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        void reply(int status, String contentType, String text) throws IOException {
            reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        void reply(int status, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // One connection per answer: reused kept-alive connections now and then left an image
            // read waiting for bytes that had already been sent.
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        void json(Object json) throws IOException {
            reply(200, "application/json; charset=utf-8", json.toString());
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the stand-in until the process ends: [port]. */
    public static void main(String[] args) throws IOException {
        MunicipalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }
}
