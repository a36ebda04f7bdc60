/*
 * Stand-in for the developer's diagnostics server, which can't be had here: takes HTTPS POSTs at
 * https://diagnostics.example/v1/reports, reads the text body and its Idempotency-Key, keeps one
 * report for each key, and answers 200 with {"id":"GS-<n>"}, a new number for each new key and the
 * same number again for a key it has seen. More than `limit` requests within a minute are answered
 * 429.
 */
package ru.talritec.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DiagnosticsServer extends HttpsStub {
    public static final String ADDRESS = "127.0.0.3";
    private final Map<String, Integer> receipts = new LinkedHashMap<>();
    private final List<String> reports = new ArrayList<>();
    private final Deque<Long> recent = new ArrayDeque<>();

    public DiagnosticsServer(int limit) throws IOException {
        super(ADDRESS);
        server.createContext("/v1/reports", exchange -> {
            int status;
            String reply = "";
            synchronized (this) {
                long now = System.currentTimeMillis();
                while (!recent.isEmpty() && now - recent.peekFirst() > 60_000) recent.removeFirst();
                String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!"POST".equals(exchange.getRequestMethod()) || key == null || key.isEmpty()) {
                    status = 400;
                } else if (recent.size() >= limit) {
                    status = 429;
                } else {
                    recent.addLast(now);
                    Integer number = receipts.get(key);
                    if (number == null) {
                        reports.add(body);
                        number = reports.size();
                        receipts.put(key, number);
                    }
                    status = 200;
                    reply = "{\"id\":\"GS-" + number + "\"}";
                }
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        start();
    }

    /** The reports received, one for each key, oldest first. */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }
}
