/*
 * Stand-in plumbing for the servers that can't be had here: an HTTPS server (the JDK's own) on one
 * loopback address at port 443, with the key that the build makes in target/tls.p12. The build's
 * hosts file (target/hosts, given to the JVM as jdk.net.hosts.file) points the server's real host
 * name at that address, and the same key is the JVM's trust store, so the app's own HTTPS code
 * reaches it unchanged.
 */
package ru.talritec.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class HttpsStub implements AutoCloseable {
    protected final HttpsServer server;

    protected HttpsStub(String address) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        try (InputStream key = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/tls.p12"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(key, "changeit".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    protected void start() {
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
