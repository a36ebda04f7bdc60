/*
 * Stand-in for the update server, which can't be had here: serves the published catalog at
 * https://updates.example/catalog.json, the address UpdateTransport fetches, reading the catalog
 * file it was given at each request (404 while the file is missing) and counting the requests, so the app's own code parses
 * whatever the file holds.
 */
package ru.talritec.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateServer extends HttpsStub {
    public static final String ADDRESS = "127.0.0.2";
    private final AtomicInteger requests = new AtomicInteger();

    public UpdateServer(Path catalog) throws IOException {
        super(ADDRESS);
        server.createContext("/catalog.json", exchange -> {
            requests.incrementAndGet();
            byte[] body = Files.exists(catalog) ? Files.readAllBytes(catalog) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        start();
    }

    /** How many catalog requests it has answered. */
    public int requests() {
        return requests.get();
    }
}
