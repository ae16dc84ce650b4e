/* The replacement backend (stubs/server): a small working stand-in for the app's three hosts - WWW (v1 XML
 * getters, postapi.php, the MFA and forms JSON, the forms' pages), API (v2 JSON collections) and LOGIN (OAuth2) - on one local
 * port, as the app's clients call them. It keeps its data in memory, seeded at start from stubs/server/seed.json,
 * stores what the app sends and answers from its store. Sign-in is a plain stand-in: a token for a seeded
 * user's right password, an error otherwise. Tests and the start command run it in-process. */
package com.jalvatra.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class StubServer {
    private static StubServer instance;
    private final HttpServer http;
    /** While set, connections are dropped unanswered, as when the device is offline. */
    public volatile boolean offline;
    /** The server's data; tests may read and change it. */
    public final Store store;
    private final ObjectMapper json = new ObjectMapper();
    private final List<String> served = java.util.Collections.synchronizedList(new ArrayList<>());

    private StubServer(Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** The server of this process, started on a free local port on first use. */
    public static synchronized StubServer get() {
        if (instance == null) {
            try {
                instance = new StubServer(Store.load(new File("stubs/server/seed.json")));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the stub server", e);
            }
        }
        return instance;
    }

    /** The address the app's test-server setting points at, e.g. http://127.0.0.1:41234. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** How many requests for a path the server has answered. */
    public int requests(String path) {
        return (int) log().stream().filter(l -> l.equals(path) || l.startsWith(path + "?")).count();
    }

    /** The requests answered so far, in order: path, and the where parameter when there is one. */
    public List<String> log() {
        synchronized (served) {
            return new ArrayList<>(served);
        }
    }

    /** A copy of the requests served since the log had that many entries. */
    public List<String> log(int from) {
        synchronized (served) {
            return new ArrayList<>(served.subList(from, served.size()));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (offline) {
            ex.close();
            return;
        }
        try {
            Request r = new Request(ex);
            Reply reply = route(r);
            if (Boolean.getBoolean("stubserver.log")) System.out.println("stub-server: " + r.method + " " + r.path + " -> " + reply.status);
            served.add(r.query("where") == null ? r.path : r.path + "?where=" + r.query("where"));
            String encodings = r.header("Accept-Encoding");
            send(ex, encodings != null && encodings.contains("gzip") ? reply.gzipped() : reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, Reply.json(500, "{\"result\":\"error\",\"error\":{\"type\":\"server\",\"message\":\"" + e + "\"}}"));
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.gzip) ex.getResponseHeaders().set("Content-Encoding", "gzip");
        byte[] body = reply.body;
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private Reply route(Request r) throws IOException {
        String p = r.path;
        switch (p) {
            case "/oauth2/token": return new Login(store).token(r.form());
            case "/oauth2/revoke": return new Login(store).revoke(r.form());
            case "/postapi.php": return new PostApi(store).handle(r);
            case "/console.php":
                if ("user_avatar".equals(r.query("s"))) return avatar(r.query("user_id"));
                return Reply.html("<html><body><h1>GeoOp</h1><p>" + Xml.escape(r.query("s")) + "</p></body></html>");
            default:
        }
        if (p.startsWith("/files/") && store.files.containsKey(p.substring(7))) {
            return new Reply(200, "application/octet-stream", store.files.get(p.substring(7)), false);
        }
        if (p.endsWith(".xml")) return new V1(store).get(p.substring(1, p.length() - 4), r);
        if (p.startsWith("/xml.php/")) return new V1(store).get(p.substring(9), r);
        if (p.startsWith("/api/mfa/")) return new Mfa(store).handle(p, r.text(), json);
        if (p.startsWith("/api/geoforms/")) return new Forms(store, json).handle(r);
        return new V2(store, json).handle(r);
    }

    /** A user's photo, as stored with the user (its image address under /files/); not found when there is none. */
    private Reply avatar(String userId) {
        Map<String, Object> u = userId == null ? null : store.find("users", userId);
        String image = u == null ? null : (String) u.get("image");
        byte[] photo = image == null || !image.contains("/files/") ? null : store.files.get(image.substring(image.indexOf("/files/") + 7));
        return photo == null ? new Reply(404, "text/plain; charset=utf-8", "No photo.") : new Reply(200, "image/jpeg", photo, false);
    }

    /** One HTTP request: method, path, query parameters and body. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, List<String>> headers;
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            headers = ex.getRequestHeaders();
            parse(ex.getRequestURI().getRawQuery(), query);
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
        }

        String query(String key) {
            return query.get(key);
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                if (h.getKey().equalsIgnoreCase(name) && !h.getValue().isEmpty()) return h.getValue().get(0);
            }
            return null;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** A form-urlencoded body. */
        Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            parse(text(), form);
            return form;
        }

        /** The parts of a multipart body by name, or the whole body as "content" otherwise. */
        Map<String, byte[]> parts() {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            String type = String.valueOf(header("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!type.startsWith("multipart/") || !b.find()) {
                parts.put("content", body);
                return parts;
            }
            byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            List<Integer> starts = new ArrayList<>();
            for (int i = 0; i + delimiter.length <= body.length; i++) {
                if (regionMatches(body, i, delimiter)) starts.add(i);
            }
            for (int k = 0; k + 1 < starts.size(); k++) {
                int from = starts.get(k) + delimiter.length + 2, to = starts.get(k + 1) - 2;
                String head = new String(body, from, Math.max(0, to - from), StandardCharsets.ISO_8859_1);
                int split = head.indexOf("\r\n\r\n");
                if (split < 0) continue;
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head.substring(0, split));
                if (!n.find()) continue;
                int dataFrom = from + split + 4;
                byte[] data = new byte[Math.max(0, to - dataFrom)];
                System.arraycopy(body, dataFrom, data, 0, data.length);
                parts.put(n.group(1), data);
            }
            return parts;
        }

        private static boolean regionMatches(byte[] a, int at, byte[] b) {
            for (int i = 0; i < b.length; i++) if (a[at + i] != b[i]) return false;
            return true;
        }

        static void parse(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(decode(k), decode(v));
            }
        }

        static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** A reply: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final boolean gzip;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8), false);
        }

        private Reply(int status, String type, byte[] body, boolean gzip) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.gzip = gzip;
        }

        /** The same reply, its body gzip-compressed, as the clients that ask for gzip read it. */
        Reply gzipped() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(body);
            }
            return new Reply(status, type, out.toByteArray(), true);
        }

        static Reply xml(String body) {
            return new Reply(200, "text/xml; charset=utf-8", body);
        }

        static Reply json(int status, String body) {
            return new Reply(status, "application/json; charset=utf-8", body);
        }

        static Reply html(String body) {
            return new Reply(200, "text/html; charset=utf-8", body);
        }
    }
}
