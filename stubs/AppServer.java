/*
 * Stand-in for the app's own server at http://203.0.113.21/, which can't be had here. It is
 * reached as an HTTP proxy: point Java's http.proxyHost and http.proxyPort at it, and it answers
 * the app origin's requests from a folder: the video list and the mtv-<n>-<name>.mp4 files in it
 * (with Range support), and the update check and file for the app-<code>-<name>.apk it holds. The
 * check is signed with a key this server makes at start, so the app's embedded key never verifies
 * it. Run: java stubs/AppServer.java <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {
    static final String ORIGIN = "http://203.0.113.21";
    static final Pattern VIDEO = Pattern.compile("mtv-([0-9]+)-([A-Za-z0-9_-]+)[.]mp4");
    static final Pattern UPDATE = Pattern.compile("app-([0-9]+)-([0-9A-Za-z.]+)[.]apk");
    static final Pattern RANGE = Pattern.compile("bytes=([0-9]*)-([0-9]*)");

    final File folder;
    final HttpServer server;
    final KeyPair key;
    final String token = UUID.randomUUID().toString().replace("-", "");

    public AppServer(int port, File folder) throws Exception {
        this.folder = folder;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        key = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) { answer(exchange); }
            catch (Exception e) { e.printStackTrace(); }
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    void answer(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getQuery();
        if (path.equals("/api/list")) { send(x, 200, "application/json", list().getBytes(StandardCharsets.UTF_8)); return; }
        if (path.startsWith("/videos/") && VIDEO.matcher(path.substring(8)).matches()) { video(x, new File(folder, path.substring(8))); return; }
        File update = update();
        if (path.equals("/app-updates/check") && query != null && query.startsWith("nonce=")) {
            send(x, 200, "application/json", check(query.substring(6), update).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (update != null && path.equals("/app-updates/files/" + sha(update) + ".apk")) {
            send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(update.toPath()));
            return;
        }
        send(x, 404, "text/plain", new byte[0]);
    }

    String list() {
        StringBuilder json = new StringBuilder("[");
        long expires = System.currentTimeMillis() / 1000 + 3600;
        for (String name : names()) {
            Matcher m = VIDEO.matcher(name);
            if (!m.matches()) continue;
            if (json.length() > 1) json.append(',');
            long gen = new File(folder, name).lastModified() / 1000;
            json.append("{\"title\":\"").append(m.group(2).replace('_', ' ')).append("\",\"url\":\"").append(ORIGIN)
                    .append("/videos/").append(name).append("?gen=").append(gen).append("&token=").append(token)
                    .append("&expires=").append(expires).append("\"}");
        }
        return json.append(']').toString();
    }

    void video(HttpExchange x, File file) throws IOException {
        if (!file.isFile()) { send(x, 404, "text/plain", new byte[0]); return; }
        long length = file.length(), from = 0, to = length - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) { send(x, 416, "text/plain", new byte[0]); return; }
            if (m.group(1).isEmpty()) from = Math.max(0, length - Long.parseLong(m.group(2)));
            else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= length || from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(x, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        x.getResponseHeaders().set("Content-Type", "video/mp4");
        x.sendResponseHeaders(status, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[16384];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    String check(String nonce, File update) throws Exception {
        Matcher m = update == null ? null : UPDATE.matcher(update.getName());
        boolean enabled = m != null && m.matches();
        String data = "{\"nonce\":\"" + nonce.replaceAll("[^0-9A-Za-z]", "") + "\",\"enabled\":" + enabled
                + ",\"code\":" + (enabled ? m.group(1) : "0") + ",\"name\":\"" + (enabled ? m.group(2) : "")
                + "\",\"size\":" + (enabled ? update.length() : 0) + ",\"sha\":\"" + (enabled ? sha(update) : "")
                + "\",\"notes\":\"" + (enabled ? "Version " + m.group(2) : "") + "\",\"force\":false}";
        byte[] payload = data.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(payload);
        Base64.Encoder b64 = Base64.getEncoder();
        return "{\"data\":\"" + b64.encodeToString(payload) + "\",\"sig\":\"" + b64.encodeToString(signer.sign()) + "\"}";
    }

    File update() {
        for (String name : names()) if (UPDATE.matcher(name).matches()) return new File(folder, name);
        return null;
    }

    String[] names() {
        String[] names = folder.list();
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }

    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("App server stand-in on 127.0.0.1:" + server.port() + " serving " + server.folder);
    }
}
