/*
 * Long-running process started from adb shell that owns one lazily created Ex5Engine and exposes
 * it on two channels: an abstract local socket filtered by peer UID, and a loopback TCP port
 * checked against a 64-hex key. Each request is read as one JSON line on the single commands
 * thread, passed through handle and answered with one line. Handled requests refresh lastContact.
 * A watchdog stops the engine after 20 silent seconds, and a 500 ms poll calls observeResumeState.
 */
package ru.talritec.ex5test.helper;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.talritec.ex5test.HelperClient;

/** Служебный процесс, запускаемый через adb shell (Shell UID или root). */
public final class Helper {
    private static final String PACKAGE = "ru.talritec.ex5test";
    /**
     * Null until the first request reaches handle; volatile because the watchdog, the shutdown
     * hook and the command thread all read it.
     */
    private static volatile Ex5Engine engine;
    /**
     * Heartbeat in nanoTime units, written on the command thread and read by the watchdog; setting
     * it at class load gives a 20-second grace period.
     */
    private static volatile long lastContact = System.nanoTime();

    public static void main(String[] args) throws Exception {
        if (args.length != 3) throw new IllegalArgumentException("Expected app UID, Android user ID and connection key");
        int appUid = Integer.parseInt(args[0]);
        int userId = Integer.parseInt(args[1]);
        String token = args[2];
        if (!token.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid connection key");
        // 10000 — первый UID приложений, 100000 — диапазон UID на одного пользователя
        if (appUid < 10000 || appUid / 100000 != userId || userId < 0) {
            throw new IllegalArgumentException("Invalid app UID/user");
        }
        if (android.os.Process.myUid() != 2000 && android.os.Process.myUid() != 0) {
            throw new SecurityException("Run this helper through adb shell");
        }
        if (Build.VERSION.SDK_INT != 30) {
            throw new IllegalStateException("Only Android 11 / API 30 is supported");
        }
        Looper.prepareMainLooper();
        Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
        Object runtime = vmRuntime.getDeclaredMethod("getRuntime").invoke(null);
        // Reflection reaches VMRuntime, which is not public API, and exempts every android/ and
        // com/android/ member from hidden-API checks in this process.
        vmRuntime.getDeclaredMethod("setHiddenApiExemptions", String[].class)
                .invoke(runtime, (Object) new String[] {"Landroid/", "Lcom/android/"});

        // All socket reads and engine commands pass through this one thread, so requests are
        // served strictly one at a time.
        ExecutorService commands = Executors.newSingleThreadExecutor();
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
        // Checked every 5 seconds. The stop is queued on commands rather than run here, so it
        // never overlaps a request.
        watchdog.scheduleAtFixedRate(() -> {
            if (TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - lastContact) > 20) {
                commands.submit(() -> {
                    if (engine != null && engine.active()) {
                        try { engine.stop("No app heartbeat for 20 seconds"); } catch (Exception error) { error.printStackTrace(); }
                    }
                });
            }
        }, 5, 5, TimeUnit.SECONDS);
        // Runs on the watchdog thread, not the command thread. A fixed delay means a slow call
        // never queues repeats, but it can delay the heartbeat check that shares this thread.
        watchdog.scheduleWithFixedDelay(() -> {
            Ex5Engine current = engine;
            if (current != null) {
                try { current.observeResumeState(); } catch (Exception error) { error.printStackTrace(); }
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
        // Also runs on the delayed System.exit issued by the shutdown command.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { if (engine != null) engine.stop("Helper shutdown"); } catch (Exception ignored) {}
        }));
        LocalServerSocket server = new LocalServerSocket(HelperClient.SOCKET);
        ServerSocket localServer = new ServerSocket(
                HelperClient.PORT, 8, InetAddress.getByName("127.0.0.1"));
        System.out.println("TalriTec EX5 helper; uid="
                + android.os.Process.myUid() + "; owner=" + appUid);
        new Thread(() -> {
            while (true) {
                try {
                    LocalSocket channel = server.accept();
                    // Peer UID comes from the socket credentials. The owning app gets full access,
                    // and shell or root are limited to control commands in handle. Any other
                    // caller is closed without a reply.
                    int caller = channel.getPeerCredentials().getUid();
                    if (caller != appUid && caller != 2000 && caller != 0) {
                        channel.close();
                        continue;
                    }
                    commands.submit(() -> serve(channel, userId, caller == appUid));
                } catch (Exception error) {
                    error.printStackTrace();
                    // An accept failure ends this listener permanently; the other channel keeps
                    // running.
                    return;
                }
            }
        }, "ex5-socket").start();
        new Thread(() -> {
            while (true) {
                try {
                    Socket app = localServer.accept();
                    // The request is read on the command thread, so a client that sends nothing
                    // holds up the queue for up to the 3-second timeout.
                    commands.submit(() -> {
                        try (Socket channel = app) {
                            channel.setSoTimeout(3_000);
                            JSONObject request = new JSONObject(HelperClient.readLine(channel.getInputStream()));
                            // Constant-time comparison; a missing auth field becomes an empty
                            // string and fails. A rejected request never reaches handle, so it
                            // does not refresh the heartbeat.
                            if (!MessageDigest.isEqual(
                                    token.getBytes(StandardCharsets.US_ASCII),
                                    request.optString("auth").getBytes(StandardCharsets.US_ASCII))) {
                                channel.getOutputStream().write("{\"ok\":false,\"message\":\"Invalid connection key\"}\n"
                                        .getBytes(StandardCharsets.UTF_8));
                                return;
                            }
                            JSONObject response = handle(request, userId, true);
                            channel.getOutputStream().write((response + "\n").getBytes(StandardCharsets.UTF_8));
                            channel.getOutputStream().flush();
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    });
                } catch (Exception error) {
                    error.printStackTrace();
                    return;
                }
            }
        }, "ex5-app-channel").start();
        Looper.loop();
    }

    private static void serve(LocalSocket channel, int userId, boolean app) {
        try (LocalSocket ignored = channel) {
            // The 5-second timeout bounds how long a silent caller can block the command thread.
            // app is false for shell or root callers.
            channel.setSoTimeout(5_000);
            JSONObject request = new JSONObject(HelperClient.readLine(channel.getInputStream()));
            JSONObject response = handle(request, userId, app);
            channel.getOutputStream().write((response.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            channel.getOutputStream().flush();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private static JSONObject handle(JSONObject request, int userId, boolean app) throws Exception {
        JSONObject response;
        try {
            String command = request.getString("command");
            // Rejected commands end up as an ok:false reply through the catch below.
            if (!app && !command.equals("shutdown") && !command.equals("stop") && !command.equals("status")) {
                throw new SecurityException("Only the test app can start or resize windows");
            }
            lastContact = System.nanoTime();
            // Created on the first accepted command, status included, for the user ID given on the
            // command line.
            if (engine == null) engine = new Ex5Engine(userId, PACKAGE);
            if (command.equals("shutdown")) {
                engine.stop("Helper stopped through ADB");
                response = new JSONObject().put("ok", true).put("active", false)
                        .put("message", "Helper stopped");
                // Exits after half a second on a separate thread, so this response can still be
                // written and flushed.
                new Thread(() -> {
                    try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                    System.exit(0);
                }).start();
            } else {
                response = engine.command(request);
            }
        } catch (Exception error) {
            error.printStackTrace();
            // A missing command or any engine failure becomes a reply; details are added only once
            // an engine exists.
            response = new JSONObject().put("ok", false)
                    .put("active", engine != null && engine.active())
                    .put("message", error(error));
            if (engine != null) response.put("details", engine.diagnostics());
        }
        // Also runs after a failure, so a rejected or failing request still counts as contact.
        lastContact = System.nanoTime();
        return response;
    }

    /**
     * Joins the cause chain outermost first, e.g. "IOException: read failed <- EOFException: null"
     * when the cause has no message.
     */
    static String error(Throwable error) {
        StringBuilder value = new StringBuilder();
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (value.length() > 0) value.append(" <- ");
            value.append(current.getClass().getSimpleName()).append(": ").append(current.getMessage());
        }
        return value.toString();
    }
}
