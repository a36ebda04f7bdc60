/*
 * Stand-in for the EX5 helper (ru.talritec.ex5test.helper.Helper with Ex5Engine), which runs on an
 * Android 11 head unit as the adb shell user and drives the platform's hidden task organizer; none
 * of that exists here. Like the helper's app channel it listens on 127.0.0.1:43821, reads one JSON
 * line a connection and answers one line, refuses a request whose auth is not the key it was given,
 * and answers the commands Ex5Session sends with the reply fields Ex5Engine writes. Its state comes
 * from the requests it got and from what the head unit does, which a test plays through
 * leaveSplit, openAlone and returnToHost and observes at once, as the helper's 500 ms watch does;
 * it starts no window.
 */
package ru.talritec.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talritec.ex5test.HelperClient;

public final class Ex5HelperStandIn implements AutoCloseable {
    private final String key;
    private final ServerSocket server;
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<String> components = new ArrayList<>();
    private final Set<String> watched = new HashSet<>();
    private boolean active, suspended, backgrounded, watchingStandalone, standaloneOpened;
    private boolean keepInBackground, rememberOnBackground, watchStandalone;
    /** The package on top of the head unit's display; null while TalriTec's own task is on top. */
    private String top;
    private String stage = "Помощник подключён";

    public Ex5HelperStandIn(String key) throws IOException {
        this.key = key;
        server = new ServerSocket(HelperClient.PORT, 8, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket channel = server.accept()) {
                    channel.setSoTimeout(3_000);
                    String reply = answer(readLine(channel.getInputStream()));
                    channel.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                    channel.getOutputStream().flush();
                } catch (IOException error) {
                    if (server.isClosed()) return;
                }
            }
        }, "ex5-helper-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next; (next = input.read()) != -1 && next != '\n'; ) line.write(next);
        return line.toString(StandardCharsets.UTF_8);
    }

    private synchronized String answer(String line) {
        try {
            JSONObject request = new JSONObject(line);
            if (!key.equals(request.optString("auth"))) {
                return "{\"ok\":false,\"message\":\"Invalid connection key\"}";
            }
            requests.add(request);
            return command(request).toString();
        } catch (Exception error) {
            try {
                return new JSONObject().put("ok", false).put("active", active)
                        .put("message", error.getClass().getSimpleName() + ": " + error.getMessage()).toString();
            } catch (JSONException ignored) {
                return "{\"ok\":false}";
            }
        }
    }

    private JSONObject command(JSONObject request) throws Exception {
        switch (request.getString("command")) {
            case "start":
                if (active) throw new IllegalStateException("Сначала закройте текущий тест");
                clearResumeState();
                keepInBackground = request.optBoolean("keepInBackground");
                watchStandalone = request.optBoolean("watchStandalone");
                rememberOnBackground = request.optBoolean("rememberOnBackground") || watchStandalone;
                JSONArray names = request.getJSONArray("components");
                JSONArray bounds = checked(request.getJSONArray("frames"));
                if (names.length() != bounds.length()) throw new IllegalArgumentException("Application count mismatch");
                components.clear();
                for (int i = 0; i < names.length(); i++) {
                    String pkg = names.getString(i).split("/")[0];
                    if (components.contains(pkg)) throw new IllegalArgumentException("Choose different applications");
                    components.add(pkg);
                }
                active = true;
                top = null;
                stage = "Сплит работает";
                break;
            case "status":
                retainForeground();
                break;
            case "foreground":
                if (!active) observeResumeState();
                return reply(keepInBackground || rememberOnBackground ? retainForeground() : active && top == null);
            case "resume":
                if (active && suspended) {
                    retainForeground();
                    if (suspended && top == null) {
                        suspended = false;
                        backgrounded = false;
                        stage = "Окна восстановлены";
                    }
                }
                break;
            case "resumeState":
                observeResumeState();
                break;
            case "replace":
                if (retainForeground()) {
                    int index = request.getInt("index");
                    if (index < 0 || index >= components.size()) throw new IllegalArgumentException("Invalid window");
                    String pkg = request.getString("component").split("/")[0];
                    for (int i = 0; i < components.size(); i++)
                        if (i != index && components.get(i).equals(pkg)) throw new IllegalArgumentException("Application already open");
                    components.set(index, pkg);
                }
                break;
            case "preview":
            case "resize":
                if (retainForeground()) checked(request.getJSONArray("frames"));
                break;
            case "stop":
                if (!request.optBoolean("preserveResumeState") || !backgrounded) clearResumeState();
                stopWindows("Остановлено пользователем");
                break;
            default:
                throw new IllegalArgumentException("Unknown command");
        }
        return reply(active && !suspended);
    }

    /** Two or three frames of at least 80 x 100 px inside the screen, none overlapping another. */
    private JSONArray checked(JSONArray bounds) throws JSONException {
        if (bounds.length() < 2 || bounds.length() > 3) throw new IllegalArgumentException("Expected two or three frames");
        if (active && bounds.length() != components.size()) throw new IllegalArgumentException("Window count changed");
        for (int i = 0; i < bounds.length(); i++) {
            JSONArray a = bounds.getJSONArray(i);
            if (a.length() != 4 || a.getInt(0) < 0 || a.getInt(1) < 0
                    || a.getInt(2) - a.getInt(0) < 80 || a.getInt(3) - a.getInt(1) < 100)
                throw new IllegalArgumentException("Frame outside display: " + a);
            for (int j = 0; j < i; j++) {
                JSONArray b = bounds.getJSONArray(j);
                if (a.getInt(0) < b.getInt(2) && b.getInt(0) < a.getInt(2)
                        && a.getInt(1) < b.getInt(3) && b.getInt(1) < a.getInt(3))
                    throw new IllegalArgumentException("Overlapping frames");
            }
        }
        return bounds;
    }

    /**
     * Ex5Engine's rule: with TalriTec on top the split keeps running; left for another app it is
     * suspended (keepInBackground) or released and remembered; a split app opened alone releases it
     * for good. Without a background mode, anything but TalriTec on top stops the split.
     */
    private boolean retainForeground() {
        if (!active) {
            observeResumeState();
            return false;
        }
        boolean home = top == null;
        if (keepInBackground || rememberOnBackground) {
            boolean alone = (watchStandalone || keepInBackground) && (!home || suspended)
                    && top != null && components.contains(top);
            if (!alone) {
                if (home) return !suspended;
                backgrounded = true;
                if (keepInBackground) {
                    suspended = true;
                    stage = "Окна сохранены в фоне";
                } else {
                    if (watchStandalone) {
                        watched.addAll(components);
                        watchingStandalone = true;
                    }
                    stopWindows("Сплит освобождён: переход в другое приложение");
                }
                return false;
            }
            clearResumeState();
            standaloneOpened = true;
            stopWindows("Сплит освобождён: окно закрыто или приложение открыто отдельно");
            return false;
        }
        if (home) return true;
        clearResumeState();
        stopWindows("Сплит освобождён: выход из окон или переход в другое приложение");
        return false;
    }

    private void observeResumeState() {
        if (watchingStandalone && top != null && watched.contains(top)) {
            standaloneOpened = true;
            watchingStandalone = false;
            watched.clear();
        }
    }

    private void clearResumeState() {
        standaloneOpened = false;
        watchingStandalone = false;
        backgrounded = false;
        watched.clear();
    }

    private void stopWindows(String status) {
        active = false;
        suspended = false;
        keepInBackground = false;
        rememberOnBackground = false;
        watchStandalone = false;
        components.clear();
        stage = status;
    }

    private JSONObject reply(boolean running) throws JSONException {
        return new JSONObject().put("ok", true).put("protocol", 3).put("keepInBackgroundSupported", true)
                .put("resumeStateSupported", true).put("active", active).put("running", running)
                .put("suspended", suspended).put("backgrounded", backgrounded)
                .put("watchingStandalone", watchingStandalone).put("standaloneOpened", standaloneOpened)
                .put("message", stage);
    }

    /** The head unit's side: the user leaves the split for another app. */
    public synchronized void leaveSplit() {
        top = "";
        observeResumeState();
    }

    /** The head unit's side: the user opens this app on its own. */
    public synchronized void openAlone(String pkg) {
        top = pkg;
        observeResumeState();
    }

    /** The head unit's side: TalriTec's task is on top again. */
    public synchronized void returnToHost() {
        top = null;
        observeResumeState();
    }

    /** The requests it accepted, oldest first. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
