package com.bravonor.browser.white;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the files of a folder over HTTP on 127.0.0.1, by path (the query is ignored); a Range
 * request gets the rest of the file.
 */
public class FolderServer {
    public final HttpServer server;
    public final String base;

    public FolderServer(final File folder, int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                int from = 0;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null) {
                    from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                }
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
                OutputStream out = exchange.getResponseBody();
                out.write(data, from, data.length - from);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
