/*
 * Stand-in for the app's REST backend, which cannot be reached: answers the app's
 * https://<host>/API/<name>.php calls, the ResetPasswd.php and Privacy.php pages on 127.0.0.1:443
 * (HTTPS, key store stubs.p12) and the pictures on 127.0.0.1:80 (plain http). Run it with main, or
 * start()/stop() it inside a test JVM; the app's host names reach it through stubs/server/hosts.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Folder holding seed.json and stubs.p12; the property stubs.server.dir overrides it. */
    static final String DEFAULT_DIR = "stubs/server";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpsServer https;
    private static HttpServer http;
    private static ExecutorService executor;
    private static Backend backend;
    private static Pictures pictures;

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stub-server] listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
        Thread.currentThread().join();
    }

    /**
     * Starts both listeners with the state from seed.json. Does nothing when already running; after
     * stop() it starts again from the seed.
     */
    public static synchronized void start() throws IOException {
        if (https != null) {
            return;
        }
        Path dir = Paths.get(System.getProperty("stubs.server.dir", DEFAULT_DIR));
        Pictures newPictures = new Pictures();
        Backend newBackend = Backend.load(dir.resolve("seed.json"), newPictures);
        SSLContext ssl = sslContext(dir.resolve("stubs.p12"));
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});

        ExecutorService newExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        HttpsServer newHttps = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        newHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        newHttps.createContext("/", exchange -> handle(exchange, true));
        newHttps.setExecutor(newExecutor);
        HttpServer newHttp;
        try {
            newHttp = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        } catch (IOException e) {
            newHttps.stop(0);
            newExecutor.shutdownNow();
            throw e;
        }
        newHttp.createContext("/", exchange -> handle(exchange, false));
        newHttp.setExecutor(newExecutor);
        newHttps.start();
        newHttp.start();

        pictures = newPictures;
        backend = newBackend;
        executor = newExecutor;
        https = newHttps;
        http = newHttp;
    }

    /** Stops both listeners and frees the ports; the state is dropped. */
    public static synchronized void stop() {
        if (https == null) {
            return;
        }
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
        https = null;
        http = null;
        executor = null;
        backend = null;
        pictures = null;
    }

    private static SSLContext sslContext(Path keyStore) throws IOException {
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, STORE_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot use " + keyStore, e);
        }
    }

    private static void handle(HttpExchange exchange, boolean secure) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/_Storage/")) {
                picture(exchange, path.substring("/_Storage/".length()));
            } else if (!secure) {
                send(exchange, 404, "text/plain; charset=utf-8", bytes("not found"));
            } else if (path.startsWith("/API/") && path.endsWith(".php")) {
                api(exchange, method, path.substring("/API/".length(), path.length() - ".php".length()));
            } else if (path.equals("/ResetPasswd.php")) {
                send(exchange, 200, "text/html; charset=utf-8", bytes(resetPage(query(exchange))));
            } else if (path.equals("/Privacy.php")) {
                send(exchange, 200, "text/html; charset=utf-8", bytes(PRIVACY_PAGE));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", bytes("not found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", bytes("server error"));
        } finally {
            exchange.close();
        }
    }

    private static void api(HttpExchange exchange, String method, String call) throws IOException {
        if (!Backend.CALLS.contains(call)) {
            send(exchange, 404, "text/plain; charset=utf-8", bytes("no such call"));
            return;
        }
        if (!method.equals("POST")) {
            exchange.getResponseHeaders().set("Allow", "POST");
            send(exchange, 405, "text/plain; charset=utf-8", bytes("POST only"));
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params;
        byte[] photo = null;
        if (Multipart.isMultipart(contentType)) {
            Multipart multipart;
            try {
                multipart = Multipart.parse(body, contentType);
            } catch (IOException e) {
                send(exchange, 400, "text/plain; charset=utf-8", bytes(e.getMessage()));
                return;
            }
            params = multipart.fields;
            photo = multipart.files.get("Photo");
        } else {
            params = form(new String(body, StandardCharsets.UTF_8));
        }
        Map<String, Object> answer = backend.call(call, params, photo);
        System.out.println("[stub-server] " + exchange.getRequestHeaders().getFirst("Host") + "/API/" + call + ".php -> "
                + (Boolean.TRUE.equals(answer.get("Success")) ? "ok" : answer.get("ErrorCode") + " " + answer.get("ErrorMsg")));
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        send(exchange, 200, "application/json; charset=utf-8", bytes(GSON.toJson(answer)));
    }

    private static void picture(HttpExchange exchange, String path) throws IOException {
        byte[] data = pictures.get(path);
        if (data == null || !exchange.getRequestMethod().equals("GET")) {
            send(exchange, 404, "text/plain; charset=utf-8", bytes("not found"));
            return;
        }
        send(exchange, 200, Pictures.contentType(data), data);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    /** application/x-www-form-urlencoded, UTF-8 (what Volley's GsonRequest sends). */
    static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return query == null ? new HashMap<>() : form(query);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String resetPage(Map<String, String> query) {
        String email = query.getOrDefault("Email", "").trim();
        String body;
        if (email.isEmpty()) {
            body = "<p>Enter the e-mail address of your account.</p>\n"
                    + "<form method=\"get\" action=\"ResetPasswd.php\">\n"
                    + "<input type=\"email\" name=\"Email\" placeholder=\"E-mail\">\n"
                    + "<button type=\"submit\">Reset password</button>\n</form>\n";
        } else {
            body = "<p>If an account uses " + html(email) + ", a mail with a link to choose a new password would"
                    + " be sent to it now. This test server sends no mail, so the password stays as it is.</p>\n"
                    + "<p><a href=\"ResetPasswd.php\">Back</a></p>\n";
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Reset password</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head>\n<body>\n<h1>Reset password</h1>\n"
                + body + "</body></html>\n";
    }

    private static final String PRIVACY_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            + "<title>Privacy policy</title><meta name=\"viewport\" content=\"width=device-width\"></head>\n<body>\n"
            + "<h1>Privacy policy</h1>\n"
            + "<p>AuTalk keeps your e-mail address, name, profile and photo, your friends and channels, and the"
            + " place you share to find local channels, so that other users can find you and talk with you.</p>\n"
            + "<p>Talks are recorded so they can be played back. You can delete your account in the settings;"
            + " this removes your profile, friends and the channels you own.</p>\n"
            + "</body></html>\n";
}
