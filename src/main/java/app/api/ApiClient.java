/*
 * Sends JSON HTTP requests to one fixed HTTPS backend and manages an AES session key held in the
 * Android keystore. sendRequest opens a connection, writes the optional body, and reads at most 64
 * KiB of the response. It returns the status code and the text in a BitWriter. getSessionKey is
 * independent of the network path: it looks up a keystore alias and can generate the key on first
 * use.
 */
package app.api;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.util.BitWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class ApiClient {

    /**
     * Keystore alias under which the session key is stored and looked up; changing it makes
     * existing keys unreachable.
     */
    private static final String SESSION_ALIAS = "boxit.session.v1";

    /**
     * Every path is appended to the same base URL. Both success and error bodies are returned
     * rather than thrown, so callers must check the status code in the result. The system property
     * boxit.backend replaces the origin (a local stand-in server); HTTPS stays required.
     */
    public static BitWriter sendRequest(String method, String path, String body, HashMap<String, String> headers) throws IOException {
        URL url = new URL(System.getProperty("boxit.backend", "https://backend.example") + "/api/boxit" + path);
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(45000);
            // Redirects are not followed, so a 3xx response comes back with its own code and body.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Language", "ar");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Caller headers are applied after the defaults, so a header with the same name
            // replaces the default value.
            for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // Fixed-length mode sends the exact byte count up front instead of buffering or
                // chunking the body.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream o = conn.getOutputStream()) { o.write(bytes); }
            }
            int code = conn.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null; a null
            // stream yields an empty body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The limit is checked before each write, so the body never exceeds 65536
                        // bytes. For example, 63000 bytes already read plus a 4096-byte chunk
                        // throws.
                        if (out.size() + read > 65536) throw new IOException("Response too large");
                        out.write(buffer, 0, read);
                    }
                }
                return new BitWriter(code, out.toString("UTF-8"));
            } finally { if (in != null) in.close(); }
        } finally { conn.disconnect(); }
    }

    /**
     * Synchronized on the instance, so two calls on the same ApiClient cannot both generate the
     * key. With create false, a missing alias throws instead of creating one.
     */
    public synchronized SecretKey getSessionKey(boolean create) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(SESSION_ALIAS)) {
            if (!create) throw new KeyStoreException("Session key unavailable");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is AES-256 for GCM without padding. Randomized encryption is required, so
            // the keystore supplies the IV when encrypting.
            generator.init(new KeyGenParameterSpec.Builder(SESSION_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            generator.generateKey();
        }
        // Keystore entries take no password, hence the null.
        return (SecretKey) store.getKey(SESSION_ALIAS, null);
    }

}
