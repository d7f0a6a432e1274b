/*
 * Working replacement for the app's backend (api.example, backend.example, feed.example and
 * server.example, all under /massapp/public/), which can't be had here. It listens on
 * 127.0.0.1:80 and, for HTTPS, on 443 with the key pair that the build makes in the store that
 * the JVM trusts (javax.net.ssl.trustStore); stubs/hosts, given to the JVM with
 * -Djdk.net.hosts.file, points the app's host names at it. The contact form is taken over HTTPS
 * only. Its content comes from stubs/data/backend.json and the files beside it; votes,
 * participants, contact messages, GCM registrations and uploaded videos are kept in memory, and
 * the uploaded files under target/backend-uploads. Tests and the start run it in-process, once per
 * JVM, with Backend.start().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    private static final String ROOT = "/massapp/public/";
    private static final String BASE = "http://api.example" + ROOT;
    private static final Path DATA = Paths.get("stubs", "data");
    private static final Path UPLOADS = Paths.get("target", "backend-uploads");

    private static Backend running;
    private HttpServer server;
    private HttpsServer secure;

    private final JSONObject data;
    private final JSONArray videos = new JSONArray();
    /** poll answer id -> votes, the data file's counts to start with */
    private final Map<Integer, Integer> votes = new HashMap<>();
    /** "device/note id" of every device that took part in a note's poll */
    private final Set<String> participants = new HashSet<>();
    public final List<Map<String, String>> messages = new ArrayList<>();
    public final List<String> registrations = new ArrayList<>();

    /** Starts the backend unless it runs already in this JVM, and returns it. */
    public static synchronized Backend start() throws IOException, JSONException {
        if (running == null) {
            running = new Backend();
            running.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            running.server.createContext(ROOT, running::handle);
            running.server.start();
            running.secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            running.secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            running.secure.createContext(ROOT, running::handle);
            running.secure.start();
        }
        return running;
    }

    /** A TLS context with the key pair in the JVM's trust store. */
    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Takes the backend off the network, as an outage would; start() brings it back as the data file has it. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.secure.stop(0);
            running = null;
        }
    }

    private Backend() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(DATA.resolve("backend.json")), StandardCharsets.UTF_8));
        for (JSONObject nota : list("notas")) {
            JSONObject encuesta = nota.optJSONObject("encuesta");
            if (encuesta != null) {
                for (JSONObject respuesta : list(encuesta, "respuestas")) {
                    votes.put(respuesta.getInt("id"), respuesta.getInt("count"));
                }
            }
        }
        for (JSONObject video : list("videos")) {
            addVideo(BASE + "files/" + video.getString("video"), BASE + "files/" + video.getString("imagen"), video.getInt("segundos"));
        }
        Files.createDirectories(UPLOADS);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("files/")) {
                sendFile(exchange, DATA.resolve(path));
            } else if (path.startsWith("uploads/")) {
                sendFile(exchange, UPLOADS.resolve(path.substring("uploads/".length())));
            } else if (path.equals("secciones")) {
                JSONArray secciones = new JSONArray();
                for (JSONObject seccion : list("secciones")) {
                    secciones.put(new JSONObject().put("titulo", seccion.getString("titulo"))
                            .put("url_embebed", BASE + "files/" + seccion.getString("pagina")));
                }
                sendJson(exchange, 200, new JSONObject().put("secciones", secciones));
            } else if (path.equals("feed/asuntos")) {
                sendJson(exchange, 200, new JSONObject().put("feed", data.getJSONArray("asuntos")));
            } else if (path.startsWith("feed/")) {
                sendJson(exchange, 200, new JSONObject().put("feed", feed(path.substring("feed/".length()), query)));
            } else if (path.equals("sender") && !(exchange instanceof HttpsExchange)) {
                sendJson(exchange, 403, new JSONObject().put("result", false).put("message", "el formulario se envía por HTTPS"));
            } else if (path.equals("sender")) {
                sendJson(exchange, 200, sender(decodeForm(new String(body, StandardCharsets.UTF_8))));
            } else if (path.equals("equipo") || path.equals("valores") || path.equals("razones")) {
                JSONArray items = new JSONArray();
                for (JSONObject item : list(path)) {
                    JSONObject copy = new JSONObject(item.toString());
                    if (copy.has("imagen")) {
                        copy.put("imagen", BASE + "files/" + copy.getString("imagen"));
                    }
                    items.put(copy);
                }
                sendJson(exchange, 200, new JSONObject().put(path, items));
            } else if (path.equals("videos")) {
                sendJson(exchange, 200, new JSONObject().put("videos", videos));
            } else if (path.equals("votar")) {
                votar(exchange, query.get("device"), query.get("id_respuesta"));
            } else if (path.equals("register")) {
                String id = multipart(exchange, body).get("id").text();
                boolean stored = !id.isEmpty();
                if (stored) {
                    registrations.add(id);
                }
                sendJson(exchange, stored ? 200 : 400, new JSONObject().put("result", stored));
            } else if (path.equals("uploadvideo")) {
                upload(exchange, multipart(exchange, body));
            } else {
                sendJson(exchange, 404, new JSONObject().put("result", false).put("message", "no existe " + path));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** feed/CATEGORIA?id=DEVICE[&nota=ID] lists that category's notes (or note ID); feed/?id=ID is note ID. */
    private JSONArray feed(String categoria, Map<String, String> query) throws JSONException {
        String device = categoria.isEmpty() ? "" : query.get("id");
        String notaId = categoria.isEmpty() ? query.get("id") : query.get("nota");
        JSONArray feed = new JSONArray();
        for (JSONObject nota : list("notas")) {
            boolean wanted = notaId != null ? notaId.equals(String.valueOf(nota.getInt("id")))
                    : categoria.equals(nota.getString("categoria"));
            if (wanted) {
                feed.put(nota(nota, device));
            }
        }
        return feed;
    }

    private JSONObject nota(JSONObject nota, String device) throws JSONException {
        String file = nota.isNull("file") || nota.getString("file").isEmpty() ? null : BASE + "files/" + nota.getString("file");
        JSONObject encuesta = nota.optJSONObject("encuesta");
        return new JSONObject()
                .put("titulo", nota.getString("titulo"))
                .put("descripcion_principal", nota.getString("descripcion_principal"))
                .put("descripcion_corta", nota.getString("descripcion_corta"))
                .put("fecha", nota.getString("fecha"))
                .put("file", file == null ? nota.opt("file") : file)
                .put("encuestas", encuesta == null ? JSONObject.NULL : encuesta(nota, device));
    }

    private JSONObject encuesta(JSONObject nota, String device) throws JSONException {
        JSONObject encuesta = nota.getJSONObject("encuesta");
        int total = 0;
        for (JSONObject respuesta : list(encuesta, "respuestas")) {
            total += votes.get(respuesta.getInt("id"));
        }
        JSONArray respuestas = new JSONArray();
        for (JSONObject respuesta : list(encuesta, "respuestas")) {
            int count = votes.get(respuesta.getInt("id"));
            respuestas.put(new JSONObject().put("id", respuesta.getInt("id")).put("titulo", respuesta.getString("titulo"))
                    .put("count", count).put("percent", total == 0 ? 0 : count * 100 / total));
        }
        return new JSONObject().put("titulo", encuesta.getString("titulo"))
                .put("participo", participants.contains(device + "/" + nota.getInt("id")) ? 1 : 0)
                .put("total", total).put("respuestas", respuestas);
    }

    /** One vote per device and poll: a second one is refused and counts nothing. */
    private void votar(HttpExchange exchange, String device, String respuestaId) throws IOException, JSONException {
        for (JSONObject nota : list("notas")) {
            JSONObject encuesta = nota.optJSONObject("encuesta");
            if (encuesta == null) {
                continue;
            }
            for (JSONObject respuesta : list(encuesta, "respuestas")) {
                int id = respuesta.getInt("id");
                if (String.valueOf(id).equals(respuestaId)) {
                    boolean first = device != null && !device.isEmpty() && participants.add(device + "/" + nota.getInt("id"));
                    if (first) {
                        votes.put(id, votes.get(id) + 1);
                    }
                    sendJson(exchange, first ? 200 : 409, encuesta(nota, device).put("result", first));
                    return;
                }
            }
        }
        sendJson(exchange, 404, new JSONObject().put("result", false).put("message", "respuesta inexistente"));
    }

    private JSONObject sender(Map<String, String> form) throws JSONException {
        for (String field : new String[]{"nombre", "celular", "email", "ciudad", "asunto", "mensaje"}) {
            String value = form.get(field);
            if (value == null || value.trim().isEmpty()) {
                return new JSONObject().put("result", false).put("message", "falta el campo " + field);
            }
        }
        for (JSONObject asunto : list("asuntos")) {
            if (String.valueOf(asunto.getInt("id")).equals(form.get("asunto"))) {
                messages.add(form);
                return new JSONObject().put("result", true).put("message", "recibimos tu mensaje sobre " + asunto.getString("asunto") + ".");
            }
        }
        return new JSONObject().put("result", false).put("message", "asunto inexistente");
    }

    private void upload(HttpExchange exchange, Map<String, Part> parts) throws IOException, JSONException {
        Part video = parts.get("videoFile");
        Part image = parts.get("videoImage");
        Part size = parts.get("videoSize");
        if (video == null || image == null || size == null || video.bytes.length == 0) {
            sendJson(exchange, 400, new JSONObject().put("result", false).put("message", "faltan videoFile, videoImage o videoSize"));
            return;
        }
        String name = "video" + (videos.length() + 1);
        String extension = video.filename != null && video.filename.contains(".")
                ? video.filename.substring(video.filename.lastIndexOf('.')) : ".mp4";
        Files.write(UPLOADS.resolve(name + extension), video.bytes);
        Files.write(UPLOADS.resolve(name + ".jpg"), image.bytes);
        addVideo(BASE + "uploads/" + name + extension, BASE + "uploads/" + name + ".jpg", Integer.parseInt(size.text().trim()));
        sendJson(exchange, 200, new JSONObject().put("result", true));
    }

    private void addVideo(String url, String imagen, int segundos) throws JSONException {
        String hms = String.format("%02d:%02d:%02d", segundos / 3600, segundos / 60 % 60, segundos % 60);
        videos.put(new JSONObject().put("url", url).put("imagen", imagen).put("hms", hms));
    }

    private List<JSONObject> list(String key) throws JSONException {
        return list(data, key);
    }

    private static List<JSONObject> list(JSONObject owner, String key) throws JSONException {
        JSONArray array = owner.getJSONArray(key);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static class Part {
        String filename;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static Map<String, Part> multipart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            throw new IllegalArgumentException("se esperaba multipart/form-data");
        }
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Part part = new Part();
            part.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            part.filename = attribute(headers, "filename");
            parts.put(attribute(headers, "name"), part);
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no existe".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "video/mp4";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
