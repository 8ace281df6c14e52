// Stand-in host for the outside servers the app talks to over HTTPS: one JDK HTTPS server on
// loopback that serves every stand-in as a handler for its own path prefix (the app's web API in
// WebApiStandIn; more stand-ins add their handler with handle()). Not a rebuild of any real
// server. Its address comes from the app's string resources: start() binds the host and port of
// the URL it is given (443 when the URL names none). Its certificate is the one the build makes
// (pom.xml, keytool: target/host-keystore.p12, trusted by the test JVM through
// target/host-truststore.p12).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HostServer {
    public static final String KEYSTORE = System.getProperty("host.keystore", "target/host-keystore.p12");
    public static final char[] PASSWORD = System.getProperty("host.keystore.password", "changeit").toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SSLContext sslContext;
    private final String host;

    private HostServer(URI address) throws Exception {
        host = address.getHost();
        int port = address.getPort() == -1 ? 443 : address.getPort();
        sslContext = loadSslContext();
        server = bind(new InetSocketAddress(host, port));
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Other test runs on this machine may hold the address for a while: waits up to two minutes.
     */
    private static HttpsServer bind(InetSocketAddress address) throws Exception {
        for (int wait = 0; ; wait++) {
            try {
                return HttpsServer.create(address, 0);
            } catch (java.net.BindException e) {
                if (wait == 1200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Starts the server on the host and port of url, for example the app's
     * R.string.url_accounts_web_api.
     */
    public static HostServer start(String url) throws Exception {
        return new HostServer(URI.create(url));
    }

    private static SSLContext loadSslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Serves every request whose path starts with pathPrefix.
     */
    public void handle(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    /** The TLS context of the server's certificate, for the other sockets a stand-in opens. */
    public SSLContext sslContext() {
        return sslContext;
    }

    public String host() {
        return host;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
