/*
 * Fetches and checks app updates from a fixed update server. `request` reads a small check
 * response for a caller-supplied nonce, and `verify` accepts that response's payload only if it
 * carries a valid SHA256withECDSA signature under the embedded EC public key. `fetch` then streams
 * the named APK to a file, hashing it and reporting progress as it goes, and rejects any mismatch
 * in size or SHA-256. Both downloads go through `get`, which disables caching and redirects and
 * throws on any status other than 200.
 */
package tv.belrenix.mobile.preview;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

final class ReleaseGuard {
    /**
     * Callback from `fetch` that receives the integer percent; it may throw `IOException` to stop
     * the download loop.
     */
    interface Progress {
        void set(int percent) throws IOException;
    }

    static final String BASE = "http://203.0.113.21/app-updates/";
    /**
     * Upper bound on the announced APK size: 100 MiB, which is 104857600 bytes.
     */
    static final int LIMIT = 100 * 1024 * 1024;
    private static final String PUBLIC = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEa9UImrIbLIh9nBQxjykICuAWzeerjEhP5OET3HLH+w7xF8lRLyzSxn0QH0AB/LvVP65/KcoeQ6NZKj4TTX/6aQ==";

    /**
     * Decodes `data` and `sig` from Base64 and checks the signature over the raw decoded bytes;
     * only then is the payload returned as UTF-8 text, otherwise a `SecurityException` is thrown.
     */
    static String verify(String data, String sig) throws Exception {
        byte[] payload = Base64.getDecoder().decode(data);
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC))));
        v.update(payload);
        if (!v.verify(Base64.getDecoder().decode(sig))) throw new SecurityException("signature");
        return new String(payload, StandardCharsets.UTF_8);
    }

    static HttpURLConnection get(String path, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(6500); c.setReadTimeout(readTimeout); c.setUseCaches(false);
        c.setInstanceFollowRedirects(false); c.setRequestProperty("Accept-Encoding", "identity");
        // Disconnects before throwing; on success the caller owns the connection and must
        // disconnect it.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new IOException("http"); }
        return c;
    }

    static String request(String nonce) throws Exception {
        HttpURLConnection c = get("check?nonce=" + nonce, 7000);
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[2048]; int n;
            while ((n = in.read(buf)) != -1) {
                // The 16 KiB cap is checked before each write. For example, 15000 buffered bytes
                // plus a 2048-byte read is 17048, which exceeds 16384 and throws.
                if (out.size() + n > 16 * 1024) throw new IOException("length");
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so 0xA5 gives "a5"; the masks
     * with 15 remove the sign extension of negative bytes.
     */
    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(Character.forDigit((b >> 4) & 15, 16));
            s.append(Character.forDigit(b & 15, 16));
        }
        return s.toString();
    }

    static void fetch(String sha, int size, File out, Progress progress) throws Exception {
        if (!sha.matches("[0-9a-f]{64}") || size < 1 || size > LIMIT) throw new SecurityException("bad metadata");
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        HttpURLConnection c = get("files/" + sha + ".apk", 18000);
        try (InputStream in = c.getInputStream();
             OutputStream o = new BufferedOutputStream(new FileOutputStream(out))) {
            byte[] b = new byte[65536]; int n, sum = 0, last = -1;
            while ((n = in.read(b)) != -1) {
                // The running total is checked before the write, so the file never holds more than
                // the signed size; `sum` cannot overflow an `int` because `size` is at most
                // `LIMIT`.
                sum += n; if (sum > size) throw new IOException("size");
                d.update(b, 0, n); o.write(b, 0, n);
                // Multiplies as a `long` because 52428800 * 100 overflows an `int`; with a size of
                // 104857600 this gives 50. The `last` guard fires the callback only when the
                // percent changes, so it runs at most 101 times.
                int p = (int) (sum * 100L / size);
                if (last != p) { progress.set(p); last = p; }
            }
            // The file must match both the signed size and the signed SHA-256
            if (sum != size || !sha.equals(hex(d.digest()))) throw new SecurityException("hash");
        } finally { c.disconnect(); }
    }

}
