/*
 * Fetches the published update catalog over HTTPS for AppUpdates: one catalog for both builds,
 * keyed by package name inside. fetch runs on AppUpdates' worker thread and returns the catalog
 * text, throwing on any status but 200 or on a reply over the size cap; close, called from the main
 * thread, disconnects a fetch that is still in flight.
 */
package ru.talritec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class UpdateTransport {
    private static final String CATALOG = "https://updates.example/catalog.json";
    private static final int MAX_CATALOG_BYTES = 256 * 1024;
    private volatile HttpsURLConnection active;

    String fetch() throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(CATALOG).openConnection();
        active = connection;
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("Catalog status " + status);
            try (InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    if (bytes.size() + read > MAX_CATALOG_BYTES) throw new IOException("Catalog too large");
                    bytes.write(buffer, 0, read);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            active = null;
            connection.disconnect();
        }
    }

    void close() {
        HttpsURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }
}
