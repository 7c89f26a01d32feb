/*
 * Stand-in for the vendor's feed server: serves the files of a folder laid out as the server's
 * (apps.xml, pull.xml, <Region>/apk/, <Region>/icon/) over HTTP on 127.0.0.1, on a free port.
 * The query string is ignored; a path outside the folder or not a file answers 404.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

    private final HttpServer server;

    public FeedServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, file.length());
                OutputStream out = exchange.getResponseBody();
                Files.copy(file.toPath(), out);
                out.close();
            }
        });
        server.start();
    }

    /** The server's address, as AppCategory.SERVER_PATH takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
