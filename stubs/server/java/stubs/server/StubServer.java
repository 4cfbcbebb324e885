/*
 * Stand-in for the app's web service and content host (a server that cannot be had here). Plain
 * JDK HTTP server on localhost, port 8089 by default (system property "stub.port"). Its state
 * lives in memory, seeded from stubs/server/data/*.json; content files are served from
 * stubs/server/content/ under /content/. Each *Api class registers the endpoints of one part of
 * the app; every answer is computed from the request and the state.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {

    public static final String SESSION_COOKIE = "_session";

    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer httpServer;
    private final File home;
    private final List<String[]> routeKeys = new ArrayList<>();
    private final List<Handler> routeHandlers = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** The seed data, one entry per file of stubs/server/data/ (name without .json); changed in place. */
    public final Map<String, Object> data = new HashMap<>();
    /** Every request received, newest last (method and path with query). */
    public final List<String> log = new ArrayList<>();

    public StubServer(int port, File home) throws IOException {
        this.home = home;
        File[] files = new File(home, "data").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".json"))
                    data.put(file.getName().replace(".json", ""), parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
        }
        LoginApi.register(this);
        FriendsApi.register(this);
        TracksApi.register(this);
        BeaconsApi.register(this);
        CheckInApi.register(this);
        AppApi.register(this);
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::dispatch);
    }

    /** Starts a fresh server on the configured port, with the state seeded anew. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer(Integer.getInteger("stub.port", 8089), findHome());
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
    }

    private static File findHome() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/server/data").isDirectory())
            dir = dir.getParentFile();
        return new File(dir, "stubs/server");
    }

    private static Object parse(String json) {
        try {
            return json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONArray array(String name) {
        return (JSONArray) data.get(name);
    }

    /** Routes requests whose method is equal and whose path starts with the prefix (the first route that matches answers). */
    public void route(String method, String pathPrefix, Handler handler) {
        routeKeys.add(new String[]{method, pathPrefix});
        routeHandlers.add(handler);
    }

    /** A user of the seed data by login: username or e-mail, ignoring case. */
    public JSONObject findUser(String login) {
        JSONArray users = array("users");
        for (int i = 0; login != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (login.equalsIgnoreCase(user.optString("username")) || login.equalsIgnoreCase(user.optString("email")))
                return user;
        }
        return null;
    }

    public JSONObject findUser(int id) {
        JSONArray users = array("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optInt("id") == id)
                return users.optJSONObject(i);
        }
        return null;
    }

    /** Opens a session for the user and returns its token, to be sent as the session cookie. */
    public synchronized String openSession(JSONObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    public synchronized void closeSessions() {
        sessions.clear();
    }

    private synchronized JSONObject sessionUser(String token) {
        return token == null ? null : sessions.get(token);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            synchronized (log) {
                log.add(request.method + " " + exchange.getRequestURI());
            }
            response = null;
            if (request.path.startsWith("/content/"))
                response = content(request.path.substring("/content/".length()));
            for (int i = 0; response == null && i < routeKeys.size(); i++) {
                String[] key = routeKeys.get(i);
                if (key[0].equals(request.method) && request.path.startsWith(key[1])) {
                    request.rest = URLDecoder.decode(request.path.substring(key[1].length()), "UTF-8");
                    synchronized (this) {
                        response = routeHandlers.get(i).handle(request);
                    }
                }
            }
            if (response == null)
                response = Response.error(404, "not found");
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> header : response.headers.entrySet())
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response content(String name) throws IOException {
        File file = new File(new File(home, "content"), name);
        if (name.contains("..") || !file.isFile())
            return Response.error(404, "not found");
        String lower = name.toLowerCase();
        String type = lower.endsWith(".json") ? "application/json" : lower.endsWith(".xml") ? "text/xml"
                : lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") ? "image/jpeg"
                : lower.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        return new Response(200, type, Files.readAllBytes(file.toPath()));
    }

    /** One request, with its form fields (url-encoded or multipart) and files already read. */
    public class Request {
        public final String method;
        public final String path;
        /** The path after the route's prefix, decoded (an id or a search text). */
        public String rest;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        /** Multipart files by field name (a field may repeat). */
        public final Map<String, List<byte[]>> files = new LinkedHashMap<>();
        public final byte[] body;
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parseUrlEncoded(exchange.getRequestURI().getRawQuery(), query);
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                body = out.toByteArray();
            }
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded"))
                parseUrlEncoded(bodyText(), form);
            else if (type.startsWith("multipart/form-data"))
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** A form field, else a query parameter. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        public String cookie(String name) {
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            for (int i = 0; headers != null && i < headers.size(); i++) {
                for (String part : headers.get(i).split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(name))
                        return pair[1];
                }
            }
            return null;
        }

        /** The signed-in user of this request's session cookie, or null. */
        public JSONObject user() {
            return sessionUser(cookie(SESSION_COOKIE));
        }

        private void parseUrlEncoded(String text, Map<String, String> into) throws IOException {
            if (text == null || text.isEmpty())
                return;
            for (String pair : text.split("&")) {
                String[] keyValue = pair.split("=", 2);
                into.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }

        private void parseMultipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0)
                    continue;
                String headers = part.substring(0, headerEnd);
                String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                String name = between(headers, "name=\"", "\"");
                if (name == null)
                    continue;
                if (headers.contains("filename=")) {
                    if (!files.containsKey(name))
                        files.put(name, new ArrayList<byte[]>());
                    files.get(name).add(value.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private String between(String text, String start, String end) {
            int from = text.indexOf(start);
            return from < 0 ? null : text.substring(from + start.length(), text.indexOf(end, from + start.length()));
        }
    }

    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object json) {
            return new Response(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(Object json) {
            return json(200, json);
        }

        public static Response html(String html) {
            return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        /** {"error": message} with the status. */
        public static Response error(int status, String message) {
            try {
                return json(status, new JSONObject().put("error", message));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
