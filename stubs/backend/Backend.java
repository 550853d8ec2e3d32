/*
 * Stands in for: the remote outlet backend that the app reaches at https://<host>.example/outlet/...
 * (chat-server, pos-server, kasir-server, outlet-api, service, kasir, api, app, pos-service,
 * backend, shop-api, media), which can't be had here. A small working replacement: an HTTPS server
 * on 127.0.0.1 only, port 443, whose certificate (backend-key.p12) names all those hosts.
 * The app's host names are pointed at it by a hosts file (-Djdk.net.hosts.file) and its
 * certificate is trusted through -Djavax.net.ssl.trustStore; see README.md.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every endpoint the app posts to (POST /outlet/&lt;group&gt;/&lt;name&gt;/, answered by
 * {@link Store} from what was sent, always HTTP 200 with JSON) and the chat images
 * (GET /images/chat/&lt;name&gt;). The host name is ignored. Start it with {@link #main} beside
 * the program, or with {@link #start()} in a test; the state lives as long as the process.
 */
public final class Backend {

    public static final String DATA = "stubs/backend/backend-data.tsv";
    public static final String KEY_STORE = "stubs/backend/backend-key.p12";
    public static final String KEY_STORE_PASSWORD = "changeit";

    /** One request as received: its path and its fields as sent (files by field name). */
    public static final class Call {
        public final String path;
        public final Map<String, String> params;
        public final List<String> files;

        Call(String path, Map<String, String> params, List<String> files) {
            this.path = path;
            this.params = params;
            this.files = files;
        }

        /** A field as the backend reads it: encrypted fields decrypted, others as sent. */
        public String plain(String key) {
            String v = params.get(key);
            return v == null ? null : Store.dec(v);
        }
    }

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Store store;
    private static File dataFile;
    private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<Call>());

    private Backend() {}

    /** Starts on 127.0.0.1:443 with the data file and key store under stubs/backend/ of the working directory. */
    public static void start() throws Exception {
        start(443, new File(DATA), new File(KEY_STORE));
    }

    public static synchronized void start(int port, File data, File keyStore) throws Exception {
        if (server != null) return;
        dataFile = data;
        store = new Store(data);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStore);
        try {
            ks.load(in, KEY_STORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        // The JDK's own TLS. Under Robolectric the tests run with @ConscryptMode(OFF): the JDK's TLS
        // fails to start while Conscrypt is the first security provider.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, KEY_STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Backend::serve);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** Forgets everything sent so far and reads the data file again. */
    public static synchronized void reset() throws Exception {
        Store fresh = new Store(dataFile);
        synchronized (Backend.class) {
            store = fresh;
        }
        CALLS.clear();
    }

    /** The requests received on a path such as "acc/otl_login" or "images/chat/<name>", oldest first. */
    public static List<Call> calls(String path) {
        List<Call> out = new ArrayList<>();
        synchronized (CALLS) {
            for (Call c : CALLS) if (c.path.equals(path)) out.add(c);
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port, new File(args.length > 1 ? args[1] : DATA), new File(args.length > 2 ? args[2] : KEY_STORE));
        System.out.println("Backend replacement listening on https://127.0.0.1:" + port + "/ (data " + dataFile + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/chat/")) {
                CALLS.add(new Call(path.substring(1), new LinkedHashMap<String, String>(), new ArrayList<String>()));
                byte[] image;
                synchronized (Backend.class) {
                    image = store.images.get(path.substring("/images/chat/".length()));
                }
                if (image == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/jpeg", image);
                }
                return;
            }
            if (!path.startsWith("/outlet/")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = path.substring("/outlet/".length());
            if (name.endsWith("/")) name = name.substring(0, name.length() - 1);

            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), params, files);
            } else {
                urlencoded(new String(body, StandardCharsets.UTF_8), params);
            }
            CALLS.add(new Call(name, params, new ArrayList<>(files.keySet())));

            Store.Req req = new Store.Req(params, files, cookie(ex.getRequestHeaders().getFirst("Cookie")));
            Map<String, Object> answer;
            synchronized (Backend.class) {
                answer = store.handle(name, req);
            }
            if (answer == null) {
                send(ex, 404, "application/json; charset=utf-8", "{\"status\":\"error\",\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (req.setCookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", "OTLSESSID=" + req.setCookie + "; Path=/");
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith("OTLSESSID=")) return p.substring("OTLSESSID=".length());
        }
        return null;
    }

    private static void urlencoded(String body, Map<String, String> params) throws IOException {
        if (body.isEmpty()) return;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body into its text fields and its file parts. */
    private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(dataEnd - dataStart, 0)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) files.put(name, data);
                else params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 4;
        return headers.substring(s, headers.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
