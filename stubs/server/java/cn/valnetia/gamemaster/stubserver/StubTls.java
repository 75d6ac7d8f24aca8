/*
 * Part of the stand-in for the maker's backend server (see StubServer). TLS for the account URLs
 * the client forces to https, and the one public port that takes both http and https.
 */
package cn.valnetia.gamemaster.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes a certificate for localhost with keytool (once per JVM, in a temp directory), trusts it in
 * this JVM, and runs the relay that sends each connection of the public port to the plain or the
 * TLS server by its first byte (0x16 starts a TLS handshake).
 */
final class StubTls {

    static final String PROP_KEYSTORE = "gamemaster.server.keystore";
    private static final char[] PASSWORD = "stubserver".toCharArray();

    private StubTls() {
    }

    /** The server's key store, made with keytool on first use. */
    static File keyStore() throws IOException {
        String known = System.getProperty(PROP_KEYSTORE);
        if (known != null && new File(known).isFile()) {
            return new File(known);
        }
        File dir = Files.createTempDirectory("stubserver-tls").toFile();
        File ks = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stubserver",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:::1",
                "-storetype", "PKCS12", "-keystore", ks.getAbsolutePath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD));
        pb.redirectErrorStream(true);
        Process p = pb.start();
        byte[] out = readAll(p.getInputStream());
        try {
            if (p.waitFor() != 0 || !ks.isFile()) {
                throw new IOException("keytool failed: " + new String(out));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        System.setProperty(PROP_KEYSTORE, ks.getAbsolutePath());
        return ks;
    }

    /** Server side context from the key store. */
    static SSLContext serverContext(File ks) throws Exception {
        KeyStore store = load(ks);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * Writes a trust store holding the server certificate (and the ones trusted before) and makes
     * this JVM trust it: the
     * javax.net.ssl.trustStore properties (for clients made later, e.g. a started JVM reading
     * them), the default SSLContext and the default HttpsURLConnection socket factory.
     */
    static void trustInThisJvm(File ks) throws Exception {
        KeyStore store = load(ks);
        Certificate cert = store.getCertificate("stubserver");
        File ts = new File(ks.getParentFile(), "trust.p12");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // the certificates trusted so far stay trusted
        String before = System.getProperty("javax.net.ssl.trustStore");
        File previous = before != null && !before.equals(new File(ks.getParentFile(), "trust.p12").getAbsolutePath())
                ? new File(before)
                : new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (previous.isFile()) {
            try (InputStream in = new FileInputStream(previous)) {
                KeyStore old = KeyStore.getInstance(KeyStore.getDefaultType());
                String pw = System.getProperty("javax.net.ssl.trustStorePassword");
                old.load(in, before != null && pw != null ? pw.toCharArray() : null);
                for (String alias : java.util.Collections.list(old.aliases())) {
                    if (old.isCertificateEntry(alias)) {
                        trust.setCertificateEntry(alias, old.getCertificate(alias));
                    }
                }
            } catch (Exception e) {
                // only the server's own certificate is trusted then
            }
        }
        trust.setCertificateEntry("stubserver", cert);
        try (OutputStream out = new FileOutputStream(ts)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", ts.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private static KeyStore load(File ks) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * The public port: each accepted connection goes to the plain or the TLS server by its first
     * byte, and bytes are copied both ways until either side closes.
     */
    static final class Relay implements Runnable {
        final ServerSocket socket;
        private final int plainPort;
        private final int tlsPort;
        private final InetAddress backend;
        private final ExecutorService pool;
        private volatile boolean closed;

        Relay(InetAddress address, int port, int plainPort, int tlsPort, ExecutorService pool) throws IOException {
            this.socket = new ServerSocket();
            this.socket.setReuseAddress(true);
            this.socket.bind(new InetSocketAddress(address, port));
            this.backend = address;
            this.plainPort = plainPort;
            this.tlsPort = tlsPort;
            this.pool = pool;
        }

        int port() {
            return socket.getLocalPort();
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            while (!closed) {
                final Socket client;
                try {
                    client = socket.accept();
                } catch (IOException e) {
                    if (closed) {
                        return;
                    }
                    continue;
                }
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        route(client);
                    }
                });
            }
        }

        private void route(Socket client) {
            Socket server = null;
            try {
                InputStream in = client.getInputStream();
                int first = in.read();
                if (first < 0) {
                    client.close();
                    return;
                }
                server = new Socket(backend, first == 0x16 ? tlsPort : plainPort);
                server.setTcpNoDelay(true);
                client.setTcpNoDelay(true);
                OutputStream toServer = server.getOutputStream();
                toServer.write(first);
                toServer.flush();
                final Socket s = server;
                final java.util.concurrent.atomic.AtomicInteger ended = new java.util.concurrent.atomic.AtomicInteger();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        pump(s, client, ended);
                    }
                });
                pump(client, server, ended);
            } catch (IOException e) {
                closeQuietly(client);
                closeQuietly(server);
            }
        }

        /** Copies one direction; the second direction to end closes both sockets. */
        private static void pump(Socket from, Socket to, java.util.concurrent.atomic.AtomicInteger ended) {
            byte[] buf = new byte[16384];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
                to.shutdownOutput();
            } catch (IOException e) {
                closeQuietly(from);
                closeQuietly(to);
                return;
            }
            if (ended.incrementAndGet() == 2) {
                closeQuietly(from);
                closeQuietly(to);
            }
        }

        private static void closeQuietly(Socket s) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
