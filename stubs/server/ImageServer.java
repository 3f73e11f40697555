// Stand-in for the image hosts that the camera plug-in downloads from (servers that can't be had): a small HTTP server
// on 127.0.0.1 that serves the files of a folder by their path, and 404 for anything else.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ImageServer {
    private final File root;
    private HttpServer http;

    public ImageServer(File root) {
        this.root = root;
    }

    /** Starts on a free port and returns http://127.0.0.1:port. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            exchange.getResponseHeaders().add("Content-Type", found ? Files.probeContentType(file.toPath()) + "" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }
}
