/*
 * Stand-in for the assets host https://assets.updates.example, which can't be reached here: a small
 * HTTP server on this machine's loopback that serves the files of one folder (404 for any other
 * path), and an https URL handler, set once per JVM, that opens that host's paths on it. The
 * product code is unchanged and still sees https, that host and no port. Other https hosts are
 * refused, as this machine has no other network.
 */
package net.zendalor.tv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AssetsHost {
    public static final String HOST = "assets.updates.example";
    private static final String LOOPBACK = "net.zendalor.tv.assets-host";

    private AssetsHost() {
    }

    /** Serves the folder until the server is stopped, and sends the assets host's requests to it. */
    public static HttpServer serve(Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A system property, as Robolectric's class loaders each hold their own copy of this class.
        System.setProperty(LOOPBACK, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // The handler set earlier in this JVM reads the new address.
        }
        return server;
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOST.equalsIgnoreCase(url.getHost())) {
                throw new UnknownHostException(url.getHost());
            }
            return new URL(System.getProperty(LOOPBACK) + url.getFile()).openConnection();
        }
    }
}
