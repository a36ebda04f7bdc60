/*
 * Sends one newline-terminated JSON request per connection and reads one JSON line back. request
 * uses loopback TCP and adds the stored key as the auth field, so setToken must be called first.
 * controlRequest uses the abstract local socket and sends no key, so the receiving side has to
 * judge the caller by its UID. Both read their reply through readLine, which the helper also uses
 * for incoming requests.
 */
package ru.talritec.ex5test;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Клиент каналов служебной Shell-программы: loopback TCP для приложения и локальный сокет для управления. */
public final class HelperClient {
    public static final String SOCKET = "talritec.ex5test.v1";
    public static final int PORT = 43821;
    public static final int MAX_LINE = 16_384;
    /**
     * Empty until setToken is called; an empty or malformed key makes request throw before any
     * connection is made.
     */
    private static String token = "";
    public static void setToken(String value) { token = value; }

    public static JSONObject request(JSONObject value) throws Exception {
        if (!token.matches("[a-f0-9]{64}")) throw new IOException("Нет ключа соединения");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 1500);
            socket.setSoTimeout(40_000);
            // Round-trips through a string so auth is added to a copy, leaving the caller's object
            // unchanged.
            value = new JSONObject(value.toString()).put("auth", token);
            socket.getOutputStream().write((value + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            return new JSONObject(readLine(socket.getInputStream()));
        }
    }

    public static JSONObject controlRequest(JSONObject value) throws Exception {
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(SOCKET, LocalSocketAddress.Namespace.ABSTRACT));
            socket.setSoTimeout(40_000);
            socket.getOutputStream().write((value + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            return new JSONObject(readLine(socket.getInputStream()));
        }
    }

    public static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads byte by byte up to a newline or end of stream and decodes the bytes as UTF-8 only
        // at the end. At most MAX_LINE bytes are kept and the next byte throws. An empty line is
        // treated the same as no reply.
        for (int next; (next = input.read()) != -1 && next != '\n'; ) {
            if (output.size() >= MAX_LINE) throw new IOException("Превышен размер сообщения");
            output.write(next);
        }
        if (output.size() == 0) throw new EOFException("Нет ответа помощника");
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
