// Stand-in for the maker's HTTP server (not to be had): serves on 127.0.0.1 the paths the program calls, keeping what it is given under a data folder and answering from it.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start in a test with {@code ServerStandIn.start(ServerStandIn.PORT, dataDir, contentDir)} (returns the base URL
 * and sets the system property {@code kmeditor.server} to it), stop with {@code ServerStandIn.stop()}.
 * By hand: {@code main(port, dataDir, contentDir)}. dataDir holds what the program sends (JSON tables and files);
 * contentDir holds what it only downloads: banners/, fonts/, logos/, templates/, update/, products/, frames/, pages/.
 */
public class ServerStandIn implements Closeable {
    /** The port tests use: KMConfig reads the setting once per JVM, so every test class uses the same one. */
    public static final int PORT = java.net.URI.create(System.getProperty("kmeditor.server", "http://127.0.0.1:18085")).getPort();

    /** One request: the query, form and multipart fields in one map, the uploaded file (part "file"). */
    static final class Req {
        String path;
        String base;
        final Map<String, String> p = new HashMap<>();
        byte[] file;
        String fileName = "";

        String get(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        /** The first non-empty of the given fields. */
        String any(String... keys) {
            for (String k : keys) if (!get(k).isEmpty()) return get(k);
            return "";
        }
    }

    interface Handler {
        /** Returns a JsonElement (sent as JSON), a File (sent as is), or null (404). */
        Object handle(Req r) throws IOException;
    }

    private static final String RUNNING = "standin.server.running";
    private static ServerStandIn running;

    final Store store;
    final File content;
    private final Map<String, Handler> routes = new HashMap<>();
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "server-stand-in");
        t.setDaemon(true);
        return t;
    });

    private ServerStandIn(int port, File dataDir, File contentDir) throws IOException {
        store = new Store(dataDir);
        content = contentDir;
        new UserApi(this).routes(routes);
        new FileApi(this).routes(routes);
        new TemplateApi(this).routes(routes);
        new ShopApi(this).routes(routes);
        new ChainApi(this).routes(routes);
        new PkgApi(this).routes(routes);
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    pool.execute(() -> serve(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /**
     * Starts the stand-in (closing one that runs, also one loaded by another class loader, e.g. another
     * Robolectric sandbox) and points the program at it; returns the base URL.
     */
    public static synchronized String start(int port, File dataDir, File contentDir) throws IOException {
        stop();
        running = new ServerStandIn(port, dataDir, contentDir);
        System.getProperties().put(RUNNING, running);
        String base = "http://127.0.0.1:" + running.socket.getLocalPort();
        System.setProperty("kmeditor.server", base);
        return base;
    }

    public static synchronized void stop() throws IOException {
        Object other = System.getProperties().remove(RUNNING);
        if (other instanceof Closeable) ((Closeable) other).close();
        running = null;
    }

    @Override
    public void close() throws IOException {
        socket.close();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File data = new File(args.length > 1 ? args[1] : "target/server-data");
        File content = new File(args.length > 2 ? args[2] : "target/server-content");
        System.out.println("[server] " + start(port, data, content) + " data=" + data + " content=" + content);
        Thread.currentThread().join();
    }

    /**
     * One HTTP/1.1 exchange per connection (answered with Connection: close). A plain socket rather than the
     * JDK's HttpServer, which refuses the raw '|' the program's OkHttp calls put in query strings.
     */
    private void serve(Socket c) {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try (Socket sock = c) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
            }
            try {
                Req r = parse(line[1], headers, readBody(in, headers));
                Handler h = routes.get(r.path);
                Object out;
                synchronized (store) {
                    out = h != null ? h.handle(r) : staticFile(r.path);
                    store.save();
                }
                if (out instanceof JsonElement) {
                    body = out.toString().getBytes(StandardCharsets.UTF_8);
                } else if (out instanceof File) {
                    body = Files.readAllBytes(((File) out).toPath());
                    type = mime(((File) out).getName());
                } else {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                }
                System.out.println("[server] " + line[0] + " " + r.path + " " + r.p.keySet() + " -> " + status);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
            OutputStream os = sock.getOutputStream();
            os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            if (!"HEAD".equals(line[0])) os.write(body);
            os.flush();
        } catch (Exception e) {
            System.out.println("[server] bad request: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) throw new IOException("connection closed");
            if (ch != '\r') b.write(ch);
        }
        return b.toString("UTF-8");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                out.write(readN(in, n));
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            out.write(readN(in, Integer.parseInt(headers.get("content-length"))));
        }
        return out.toByteArray();
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0, k; got < n; got += k) {
            if ((k = in.read(b, got, n - got)) < 0) throw new IOException("body cut short");
        }
        return b;
    }

    private static Req parse(String target, Map<String, String> headers, byte[] in) {
        Req r = new Req();
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.base = "http://" + headers.get("host");
        if (q >= 0) form(r, target.substring(q + 1));
        String ct = String.valueOf(headers.get("content-type"));
        if (ct.startsWith("multipart/")) {
            multipart(r, in, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (in.length > 0) {
            form(r, new String(in, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void form(Req r, String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            if (!k.isEmpty()) r.p.put(decode(k), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static void multipart(Req r, byte[] in, String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(in, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2;
            int next = indexOf(in, sep, start);
            if (next < 0 || start >= in.length) break;
            int headEnd = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(in, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(in, headEnd + 4, next - 2);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName != null) {
                r.file = value;
                r.fileName = fileName;
            } else if (name != null) {
                r.p.put(name, new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 4;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** /files/… are the pictures it keeps (public part of the data folder), /content/… and other paths the content folder. */
    private Object staticFile(String rawPath) {
        String path = decode(rawPath);
        if (path.contains("..")) return null;
        if (path.startsWith("/files/")) return existing(store.pub(path.substring(7)));
        if (path.startsWith("/content/")) return existing(new File(content, path.substring(9)));
        File page = new File(content, "pages" + path);
        return page.isFile() ? page : existing(new File(content, "pages" + path + ".html"));
    }

    // ---- helpers shared by the path families ----

    static File existing(File f) {
        return f.isFile() ? f : null;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** URL of a file under the content folder. */
    static String contentUrl(Req r, String relPath) {
        StringBuilder sb = new StringBuilder(r.base).append("/content");
        for (String seg : relPath.split("/")) {
            try {
                sb.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
            } catch (Exception e) {
                sb.append('/').append(seg);
            }
        }
        return sb.toString();
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v == null ? "" : v.toString()));
        }
        return j;
    }

    /** The user API's envelope {code, msg, data}; code "10000" is success (HttpClient.SUCCESS_CODE). */
    static JsonObject env(boolean ok, String msg, Object data) {
        return o("code", ok ? "10000" : "10001", "msg", msg, "status", ok ? "1" : "0", "data", data == null ? "" : data);
    }

    /** The file/template API's envelope {status, content} with the list as a JSON string. */
    static JsonObject list(JsonArray a, boolean statusZeroWhenEmpty) {
        return o("status", a.size() == 0 && statusZeroWhenEmpty ? "0" : "1", "content", a.toString(), "code", "10000");
    }

    static String str(JsonObject j, String key) {
        JsonElement e = j == null ? null : j.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64(File f) throws IOException {
        return f != null && f.isFile() ? Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())) : "";
    }

    /** Files of a content sub-folder, sorted by name (an absent folder lists nothing). */
    File[] contentFiles(String sub) {
        File[] fs = new File(content, sub).listFiles();
        if (fs == null) return new File[0];
        java.util.Arrays.sort(fs);
        return fs;
    }

    /** Newest modification time under a content sub-folder, 0 when empty. */
    long lastModified(File f) {
        long t = f.isFile() ? f.lastModified() : 0;
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) t = Math.max(t, lastModified(c));
        return t;
    }

    private static String mime(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

}
