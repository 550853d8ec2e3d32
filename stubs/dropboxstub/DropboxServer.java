/*
 * Stands in for: the Dropbox API v2 service (https://api.dropboxapi.com and
 * https://content.dropboxapi.com), which can't be had here. A small working replacement: an HTTPS
 * server on 127.0.0.3 only, port 443, whose certificate (dropbox-key.p12) names both hosts, and
 * which keeps the uploaded files in a local folder. It answers the calls the Dropbox SDK 3.1.5
 * makes for the app's backups: users/get_current_account, files/list_folder and files/delete_v2
 * (api host), files/upload and files/download (content host). The host names are
 * pointed at it by a hosts file (-Djdk.net.hosts.file); the SDK trusts only the certificates of its
 * own resource com/dropbox/core/trusted-certs.raw, so the test class path carries one that holds
 * this certificate (see README.md).
 */
package dropboxstub;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One Dropbox account whose files are the files under a local folder (its root is the Dropbox
 * root). Requests must carry one of the access tokens given at the start, or they get 401
 * invalid_access_token. Paths are matched without regard to case, as Dropbox does. An upload
 * replaces a file of the same path (the app uploads with mode overwrite). Start it with
 * {@link #main} beside the program, or with {@link #start(File, String...)} in a test.
 */
public final class DropboxServer {

    public static final String KEY_STORE = "stubs/dropboxstub/dropbox-key.p12";
    public static final String KEY_STORE_PASSWORD = "changeit";
    public static final String API_HOST = "api.dropboxapi.com";
    public static final String CONTENT_HOST = "content.dropboxapi.com";

    /** One request as received: the endpoint (e.g. "files/upload"), the token and the JSON argument. */
    public static final class Call {
        public final String endpoint;
        public final String token;
        public final Map<String, String> arg;

        Call(String endpoint, String token, Map<String, String> arg) {
            this.endpoint = endpoint;
            this.token = token;
            this.arg = arg;
        }
    }

    private static HttpsServer server;
    private static ExecutorService executor;
    private static File root;
    private static Set<String> tokens;
    private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<Call>());

    private DropboxServer() {}

    /** Starts on 127.0.0.3:443 with the key store under stubs/dropboxstub/ of the working directory. */
    public static void start(File root, String... tokens) throws Exception {
        start(443, root, new File(KEY_STORE), tokens);
    }

    public static synchronized void start(int port, File rootDir, File keyStore, String... accessTokens) throws Exception {
        if (server != null) return;
        root = rootDir;
        root.mkdirs();
        tokens = new HashSet<String>(Arrays.asList(accessTokens));
        CALLS.clear();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStore);
        try {
            ks.load(in, KEY_STORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        // The JDK's own TLS, whichever provider comes first in the process.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, KEY_STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 3}), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", DropboxServer::serve);
        executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "dropbox-standin");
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

    /** The requests received so far, oldest first. */
    public static List<Call> calls() {
        synchronized (CALLS) {
            return new ArrayList<Call>(CALLS);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DropboxServer <folder> <access token>...");
            System.exit(2);
        }
        start(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Dropbox replacement listening on https://127.0.0.3:443/ (files in " + root + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String endpoint = path.startsWith("/2/") ? path.substring(3) : path;
            boolean content = endpoint.equals("files/upload") || endpoint.equals("files/download");
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
            if (!(content ? CONTENT_HOST : API_HOST).equals(host)) {
                send(ex, 400, "text/plain; charset=utf-8", ("Error in call to API function \"" + endpoint + "\": wrong host " + host).getBytes(StandardCharsets.UTF_8));
                return;
            }

            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            byte[] body = readAll(ex.getRequestBody());
            String argJson = content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg") : new String(body, StandardCharsets.UTF_8);
            Map<String, String> arg = strings(argJson);
            CALLS.add(new Call(endpoint, token, arg));

            // The call is recorded before the token check, so calls() also shows requests that
            // were turned away with 401.
            if (token == null || !tokens.contains(token)) {
                sendJson(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
                return;
            }

            synchronized (DropboxServer.class) {
                if (endpoint.equals("users/get_current_account")) {
                    sendJson(ex, 200, account());
                } else if (endpoint.equals("files/list_folder")) {
                    listFolder(ex, arg.get("path"));
                } else if (endpoint.equals("files/delete_v2")) {
                    delete(ex, arg.get("path"));
                } else if (endpoint.equals("files/upload")) {
                    upload(ex, arg.get("path"), body);
                } else if (endpoint.equals("files/download")) {
                    download(ex, arg.get("path"), arg.get("rev"));
                } else {
                    send(ex, 400, "text/plain; charset=utf-8", ("Unknown API function: \"" + endpoint + "\"").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String account() {
        return "{\"account_id\":\"dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\","
                + "\"name\":{\"given_name\":\"Kasir\",\"surname\":\"Toko\",\"familiar_name\":\"Kasir\","
                + "\"display_name\":\"Kasir Toko\",\"abbreviated_name\":\"KT\"},"
                + "\"email\":\"kasir@toko.example\",\"email_verified\":true,\"disabled\":false,"
                + "\"country\":\"ID\",\"locale\":\"id\",\"referral_link\":\"https://www.dropbox.com/referrals/standin\","
                + "\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},"
                + "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}";
    }

    private static void listFolder(HttpExchange ex, String path) throws IOException {
        File dir = find(path);
        if (dir == null) {
            sendJson(ex, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
            return;
        }
        if (!dir.isDirectory()) {
            sendJson(ex, 409, "{\"error_summary\":\"path/not_folder/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_folder\"}}}");
            return;
        }
        File[] children = dir.listFiles();
        Arrays.sort(children);
        StringBuilder entries = new StringBuilder();
        for (File child : children) {
            if (entries.length() > 0) entries.append(',');
            entries.append(metadata(child, true));
        }
        // Every entry comes in one answer: has_more is always false and the cursor is a fixed
        // string. Nothing here serves files/list_folder/continue, which the service uses to page
        // through large folders.
        sendJson(ex, 200, "{\"entries\":[" + entries + "],\"cursor\":\"standin-cursor\",\"has_more\":false}");
    }

    private static void delete(HttpExchange ex, String path) throws IOException {
        File file = find(path);
        if (file == null || file.equals(root)) {
            sendJson(ex, 409, "{\"error_summary\":\"path_lookup/not_found/\",\"error\":{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}}");
            return;
        }
        String metadata = metadata(file, true);
        deleteTree(file);
        sendJson(ex, 200, "{\"metadata\":" + metadata + "}");
    }

    private static void upload(HttpExchange ex, String path, byte[] body) throws IOException {
        File file = find(path);
        if (file == null) {
            String[] parts = path.substring(1).split("/");
            File parent = root;
            for (int i = 0; i < parts.length - 1; i++) {
                File existing = child(parent, parts[i]);
                parent = existing != null ? existing : new File(parent, parts[i]);
            }
            parent.mkdirs();
            file = new File(parent, parts[parts.length - 1]);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(body);
        } finally {
            out.close();
        }
        sendJson(ex, 200, metadata(file, false));
    }

    private static void download(HttpExchange ex, String path, String rev) throws IOException {
        File file = find(path);
        // Any rev other than the file's current one gives not_found. Only the latest upload is
        // kept, whereas the service can still download older revisions.
        if (file == null || !file.isFile() || (rev != null && !rev.equals(rev(file)))) {
            sendJson(ex, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
            return;
        }
        byte[] data = readAll(new FileInputStream(file));
        ex.getResponseHeaders().set("Dropbox-API-Result", metadata(file, false));
        send(ex, 200, "application/octet-stream", data);
    }

    /** The file or folder at a Dropbox path ("" is the root), matched without regard to case; null if there is none. */
    private static File find(String path) {
        if (path == null) return null;
        // Both "" and "/" give the root here, while the service accepts only "" and rejects "/" as
        // a malformed path.
        if (path.isEmpty() || path.equals("/")) return root;
        if (!path.startsWith("/")) return null;
        File file = root;
        for (String part : path.substring(1).split("/")) {
            file = file.isDirectory() ? child(file, part) : null;
            if (file == null) return null;
        }
        return file;
    }

    private static File child(File dir, String name) {
        File[] children = dir.listFiles();
        if (children == null) return null;
        for (File c : children) {
            if (c.getName().equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    private static String displayPath(File file) {
        String rel = file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
        return rel.startsWith("/") ? rel : "/" + rel;
    }

    private static String rev(File file) {
        // The rev is the file's modification time in milliseconds, written as 15 hex digits (1000
        // ms gives 0000000000003e8). It therefore changes only when the file's time changes.
        return String.format(Locale.US, "%015x", file.lastModified());
    }

    /** FileMetadata or FolderMetadata as JSON; tagged where the result may be either. */
    private static String metadata(File file, boolean tagged) {
        String display = displayPath(file);
        String lower = display.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder("{");
        if (tagged) sb.append("\".tag\":\"").append(file.isDirectory() ? "folder" : "file").append("\",");
        sb.append("\"name\":").append(quote(file.getName()));
        // The id is a hash of the lower-case path, so it follows the path. A real Dropbox id stays
        // with a file when the file is moved or renamed.
        sb.append(",\"id\":").append(quote("id:" + Integer.toHexString(lower.hashCode())));
        if (file.isFile()) {
            String time = utc(file.lastModified());
            // client_modified is the local file time, the same as server_modified. Any
            // client_modified sent in the upload argument is not read, whereas the service reports
            // the time the client sent.
            sb.append(",\"client_modified\":\"").append(time).append('"');
            sb.append(",\"server_modified\":\"").append(time).append('"');
            sb.append(",\"rev\":\"").append(rev(file)).append('"');
            sb.append(",\"size\":").append(file.length());
        }
        sb.append(",\"path_lower\":").append(quote(lower));
        sb.append(",\"path_display\":").append(quote(display));
        return sb.append('}').toString();
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** The string fields at the top level of a JSON object; other fields are left out. */
    private static Map<String, String> strings(String json) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        if (json == null || json.trim().isEmpty() || json.trim().equals("null")) return out;
        JsonParser p = new JsonFactory().createParser(json);
        try {
            if (p.nextToken() != JsonToken.START_OBJECT) return out;
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                JsonToken value = p.nextToken();
                if (value == JsonToken.VALUE_STRING) out.put(name, p.getText());
                else p.skipChildren();
            }
        } finally {
            p.close();
        }
        return out;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        file.delete();
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
