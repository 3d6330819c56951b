// Stand-in for the app's backend (used by the tests and the start command): the TLS part.
// Makes a self-signed certificate for localhost / 127.0.0.1 once per JVM with the JDK's own
// keytool, and builds the server and client SSL contexts from it.
package boxit.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class StubTls {
    private static final char[] PASS = "stubpass".toCharArray();
    private static KeyStore keyStore;

    private StubTls() {}

    /** The key store with the stand-in's key and certificate, made on first use. */
    static synchronized KeyStore keyStore() {
        if (keyStore != null) return keyStore;
        try {
            Path dir = Files.createTempDirectory("boxit-stub-tls");
            Path file = dir.resolve("stub.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "boxit-stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost, O=Boxit stand-in",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", file.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
                throw new IllegalStateException("keytool failed: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file.toFile())) { ks.load(in, PASS); }
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
            keyStore = ks;
            return ks;
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the stand-in certificate", e);
        }
    }

    static X509Certificate certificate() {
        try {
            return (X509Certificate) keyStore().getCertificate("boxit-stub");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static SSLContext serverContext() {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASS);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A client context that trusts the stand-in's certificate and everything the JDK trusts. */
    static SSLContext clientContext() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {new BothTrust()}, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes this JVM's default SSL context and HttpsURLConnection trust the stand-in too. */
    static void trustForThisJvm() {
        SSLContext ctx = clientContext();
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private static X509TrustManager trustManager(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers())
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        throw new IllegalStateException("no X509TrustManager");
    }

    /** Trusts the stand-in's certificate in addition to the JDK's default trust anchors. */
    private static final class BothTrust implements X509TrustManager {
        private final List<X509TrustManager> managers = new ArrayList<>();

        BothTrust() throws Exception {
            KeyStore own = KeyStore.getInstance("PKCS12");
            own.load(null, null);
            own.setCertificateEntry("boxit-stub", certificate());
            managers.add(trustManager(own));
            managers.add(trustManager(null));
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException last = null;
            for (X509TrustManager m : managers) {
                try { m.checkServerTrusted(chain, authType); return; } catch (CertificateException e) { last = e; }
            }
            throw last;
        }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            managers.get(1).checkClientTrusted(chain, authType);
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> all = new ArrayList<>();
            for (X509TrustManager m : managers) all.addAll(List.of(m.getAcceptedIssuers()));
            return all.toArray(new X509Certificate[0]);
        }
    }
}
