/*
 * Runs a split of two or three apps on display 0 through hidden Android task-organizer interfaces
 * reached by reflection. command() is the synchronized entry point. "start" launches each
 * component full screen with am and registers a proxy organizer. It then creates one multi-window
 * root task per frame, moves each launched task into its root and waits for surface leashes to
 * arrive on the Callback binder. Later commands use the paired roots/children lists and the
 * leashes/rootFrames maps keyed by root id. Foreground checks decide whether the split keeps
 * running, is hidden (suspended) or is dismantled by stopWindows.
 */
package ru.talritec.ex5test.helper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is guarded by the instance monitor of the synchronized entry points.
 * Callback.onTransact runs on binder threads without that lock and touches only leashes,
 * rootFrames, surfaceError, suspended and cornerRadius, which is why the maps are concurrent and
 * two of those fields are volatile.
 */
final class Ex5Engine {
    /**
     * Windowing-mode values passed to registerTaskOrganizer, createRootTask and setWindowingMode;
     * a literal 0 is passed where a task should inherit its parent's mode.
     */
    private static final int WINDOWING_FULLSCREEN = 1;
    private static final int WINDOWING_MULTI_WINDOW = 6;

    /**
     * User id passed to am start --user and compared against each task's userId when picking
     * tasks.
     */
    private final int user;
    /**
     * Package of the calling app: the host task must belong to it, and it may never be placed
     * inside the split.
     */
    private final String hostPackage;

    /**
     * Each Class/Object pair is a hidden interface and the service object resolved for it in the
     * constructor; methods are looked up by name on every call.
     */
    private final Class<?> atmType;
    private final Object atm;
    private final Class<?> organizerType;
    private final Object organizer;
    private final Class<?> tasksType;
    private final Object tasks;
    private final Class<?> tokenType;
    private final Class<?> transactionType;
    private final Class<?> callbackType;
    /**
     * Dynamic proxy implementing ITaskOrganizer whose asBinder returns callback, so organizer
     * events reach Callback.onTransact.
     */
    private final Object organizerCallback;
    private final Callback callback = new Callback();

    /**
     * roots and children are paired by index: children.get(i) is reparented into roots.get(i), and
     * frame i gives that root's bounds.
     */
    private final List<Root> roots = new ArrayList<>();
    private final List<Child> children = new ArrayList<>();
    /**
     * Surface leashes keyed by root task id; they are stored by Callback code 1 and read by
     * surface() and preview().
     */
    private final ConcurrentHashMap<Integer, Object> leashes = new ConcurrentHashMap<>();
    /**
     * Last committed bounds per root id; preview() uses them as the base for scaling, and
     * surface() uses them for position and crop.
     */
    private final ConcurrentHashMap<Integer, Rect> rootFrames = new ConcurrentHashMap<>();
    /**
     * Last error from surface() or the Callback; start fails if it is non-empty once all leashes
     * have arrived.
     */
    private volatile String surfaceError = "";

    /**
     * keepInBackground hides the roots when another app takes the foreground; rememberOnBackground
     * dismantles the split but records that it was backgrounded; watchStandalone additionally
     * watches whether a split app is then opened alone.
     */
    private boolean keepInBackground;
    private boolean rememberOnBackground;
    private boolean watchStandalone;
    /**
     * True while roots are hidden but kept; volatile because surface() reads it from binder
     * threads to choose hide or show.
     */
    private volatile boolean suspended;
    private float cornerRadius;
    private boolean active;
    private boolean backgrounded;
    /**
     * Resume-state flags reported in every reply; clearResumeState resets all of them together
     * with watchedPackages.
     */
    private boolean standaloneOpened;
    private boolean watchingStandalone;
    private final Set<String> watchedPackages = new HashSet<>();
    /**
     * True from a successful registerTaskOrganizer until unregisterTaskOrganizer succeeds.
     */
    private boolean registered;
    /**
     * Task id of the calling app, set by start; it stays -1 until then, so ownTask and hostExists
     * match nothing.
     */
    private int hostTask = -1;
    private String stage = "Ready; no windows created";
    private final List<String> log = new ArrayList<>();

    /**
     * Resolves every interface and service before any state changes, so an incompatible platform
     * fails here with a reflective exception.
     */
    Ex5Engine(int user, String hostPackage) throws Exception {
        this.user = user;
        this.hostPackage = hostPackage;
        atmType = Class.forName("android.app.IActivityTaskManager");
        atm = service("activity_task", "android.app.IActivityTaskManager");
        organizerType = Class.forName("android.window.IWindowOrganizerController");
        organizer = atmType.getMethod("getWindowOrganizerController").invoke(atm);
        tasksType = Class.forName("android.window.ITaskOrganizerController");
        tasks = organizerType.getMethod("getTaskOrganizerController").invoke(organizer);
        tokenType = Class.forName("android.window.WindowContainerToken");
        transactionType = Class.forName("android.window.WindowContainerTransaction");
        callbackType = Class.forName("android.window.ITaskOrganizer");
        // Every interface method other than the Object and asBinder ones answers null; the actual
        // organizer calls arrive through the Callback binder instead.
        organizerCallback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) return callback;
            if (method.getName().equals("toString")) return "TalriTec EX5 test organizer";
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == args[0];
            return null;
        });
        // Attaching the proxy means queryLocalInterface on callback returns the proxy for the
        // ITaskOrganizer descriptor.
        callback.attachInterface((IInterface) organizerCallback, "android.window.ITaskOrganizer");
        // These lookups only probe for the signatures used later and discard the result; a missing
        // method throws NoSuchMethodException from the constructor.
        tasksType.getMethod("createRootTask", int.class, int.class);
        tasksType.getMethod("registerTaskOrganizer", callbackType, int.class);
        transactionType.getMethod("reparent", tokenType, tokenType, boolean.class);
        atmType.getMethod("getTasks", int.class);
        note("TaskOrganizer / WindowContainerTransaction APIs found; helper UID=" + android.os.Process.myUid());
    }

    /**
     * Stays true while anything is left to clean up, for example roots kept after a failed
     * deleteRootTask or an organizer still registered, so start refuses until stop succeeds.
     */
    synchronized boolean active() {
        return active || registered || !roots.isEmpty() || !children.isEmpty();
    }

    /**
     * Most branches fall through to the common reply, where running means active and not
     * suspended, plus diagnostics; "foreground" returns early without details.
     */
    synchronized JSONObject command(JSONObject request) throws Exception {
        String command = request.getString("command");
        boolean running = false;
        switch (command) {
            case "probe":
                // The call only proves access; a permission failure propagates as the command's
                // exception.
                tasksType.getMethod("getRootTasks", int.class, int[].class).invoke(tasks, 0, null);
                stage = active ? "Сплит работает" : "Помощник подключён; доступ к задачам разрешён";
                break;
            case "start":
                start(request);
                break;
            case "status":
                retainForeground();
                break;
            case "foreground":
                if (!active) observeResumeState();
                // In the background modes retainForeground may suspend or dismantle the split as a
                // side effect; otherwise this only checks ownership of the top task.
                running = keepInBackground || rememberOnBackground ? retainForeground() : active && ownsForeground();
                return reply(running);
            case "resume":
                resume();
                break;
            case "resumeState":
                observeResumeState();
                break;
            case "clearResumeState":
                clearResumeState();
                break;
            case "replace":
                // These three act only when retainForeground confirms the split still owns the
                // foreground; if it returns false, possibly after just dismantling the split, the
                // command does nothing and the reply shows running false.
                if (retainForeground()) replace(request);
                break;
            case "preview":
                if (retainForeground()) preview(frames(request));
                break;
            case "resize":
                if (retainForeground()) resize(frames(request));
                break;
            case "stop":
                // Resume flags survive only when the caller asks to preserve them and the split
                // was actually backgrounded.
                if (!request.optBoolean("preserveResumeState") || !backgrounded) clearResumeState();
                stopWindows("Остановлено пользователем",
                        request.optBoolean("returnToHost", true), -1);
                break;
            default:
                throw new IllegalArgumentException("Unknown command");
        }
        return reply(active && !suspended).put("details", diagnostics());
    }

    /**
     * active reports whether cleanup is still pending, while running is supplied by the caller.
     */
    private JSONObject reply(boolean running) throws JSONException {
        return new JSONObject()
                .put("ok", true)
                .put("protocol", 3)
                .put("keepInBackgroundSupported", true)
                .put("resumeStateSupported", true)
                .put("active", active())
                .put("running", running)
                .put("suspended", suspended)
                .put("backgrounded", backgrounded)
                .put("watchingStandalone", watchingStandalone)
                .put("standaloneOpened", standaloneOpened)
                .put("message", stage);
    }

    /**
     * Validates everything before launching anything, launches the apps, then builds the split in
     * one transaction. Any later failure calls stop with host refocus and rethrows the original
     * error.
     */
    private void start(JSONObject request) throws Exception {
        if (active()) throw new IllegalStateException("Сначала закройте текущий тест");
        clearResumeState();
        keepInBackground = request.optBoolean("keepInBackground");
        watchStandalone = request.optBoolean("watchStandalone");
        // watchStandalone forces rememberOnBackground so that retainForeground takes its
        // background branch.
        rememberOnBackground = request.optBoolean("rememberOnBackground") || watchStandalone;
        surfaceError = "";
        // frames() checks count, range and overlap first, so a bad layout is rejected before any
        // app is started.
        Rect[] bounds = frames(request);
        JSONArray names = request.optJSONArray("components");
        // Without a components array, the two-app form with left and right keys is used.
        if (names == null) names = new JSONArray().put(request.getString("left")).put(request.getString("right"));
        if (names.length() != bounds.length) throw new IllegalArgumentException("Application count mismatch");
        ArrayList<ComponentName> components = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (int i = 0; i < names.length(); i++) {
            ComponentName component = component(names.getString(i));
            // Each package may appear once and never as the host; two activities of the same
            // package are rejected.
            if (!packages.add(component.getPackageName()) || component.getPackageName().equals(hostPackage))
                throw new IllegalArgumentException("Choose different applications");
            components.add(component);
        }
        // Radius is clamped to 0..60: 90 becomes 60, -5 becomes 0, and a missing value gives 0.
        cornerRadius = (float) Math.max(0, Math.min(60, request.optDouble("radius", 0)));
        hostTask = request.getInt("hostTask");
        var host = findTask(hostTask);
        // The host task must exist and carry hostPackage before anything is launched, since it is
        // focused again on teardown.
        if (host == null || !matchesPackage(host, hostPackage)) throw new SecurityException("Host task does not belong to test app");
        try {
            stage = "Starting apps";
            note(stage);
            // children is filled before any root exists; if a later step throws, stop still
            // restores these tasks because children is non-empty.
            for (ComponentName component : components) children.add(launch(component));
            // Refuses when any existing root task is already multi-window. Apps launched above are
            // handed back by the catch block.
            var existing = (List<?>) tasksType.getMethod("getRootTasks", int.class, int[].class).invoke(tasks, 0, null);
            for (var task : existing)
                if (mode(task) == WINDOWING_MULTI_WINDOW)
                    throw new IllegalStateException("Уже работает другой сплит. Закройте его и повторите тест");
            // Registering for multi-window mode makes the system deliver leashes for the roots
            // created next to Callback.
            tasksType.getMethod("registerTaskOrganizer", callbackType, int.class).invoke(tasks, organizerCallback, WINDOWING_MULTI_WINDOW);
            registered = true;
            // One root per frame; its frame is recorded now so the leash can be positioned as soon
            // as Callback receives it.
            for (int i = 0; i < bounds.length; i++) {
                var raw = tasksType.getMethod("createRootTask", int.class, int.class).invoke(tasks, 0, WINDOWING_MULTI_WINDOW);
                Root root = new Root(raw);
                roots.add(root);
                rootFrames.put(root.id, bounds[i]);
            }
            // A single transaction per start: for each slot it bounds the root, clears the child's
            // mode and bounds so it fills the root, reparents it on top, then unhides and raises
            // the root; the system applies all of it together.
            var tx = transactionType.getConstructor().newInstance();
            for (int i = 0; i < bounds.length; i++) {
                Root root = roots.get(i);
                Child child = children.get(i);
                change(tx, "setBounds", root.token, bounds[i]);
                // Undefined mode: the child inherits the windowing mode of its new root
                transactionType.getMethod("setWindowingMode", tokenType, int.class).invoke(tx, child.token, 0);
                transactionType.getMethod("reparent", tokenType, tokenType, boolean.class).invoke(tx, child.token, root.token, true);
                change(tx, "setBounds", child.token, null);
                transactionType.getMethod("setHidden", tokenType, boolean.class).invoke(tx, root.token, false);
                transactionType.getMethod("reorder", tokenType, boolean.class).invoke(tx, root.token, true);
            }
            apply(tx);
            // For roots whose leash has not arrived yet this is a no-op; Callback code 1 applies
            // the frame later.
            for (Root root : roots) surface(root.id);
            // Polls every 50 ms for up to 4 s until every root has a leash.
            long deadline = SystemClock.uptimeMillis() + 4000;
            while (SystemClock.uptimeMillis() < deadline && !allSurfaces()) Thread.sleep(50);
            if (!allSurfaces()) throw new IllegalStateException("Не получены поверхности обоих окон");
            if (!surfaceError.isEmpty()) throw new IllegalStateException("Surface: " + surfaceError);
            verifyChildren();
            active = true;
            stage = "Окна запущены: " + roots.size() + ". Проверьте изображение и касания";
            note(stage);
        } catch (Exception error) {
            note("Start failed: " + Helper.error(error));
            try {
                stop("Ошибка запуска: " + Helper.error(error), true);
            } catch (Exception cleanup) {
                error.addSuppressed(cleanup);
            }
            throw error;
        }
    }

    /**
     * True only when every root has a leash; with no roots it is trivially true.
     */
    private boolean allSurfaces() {
        for (Root root : roots) if (!leashes.containsKey(root.id)) return false;
        return true;
    }

    /**
     * Launches the new app full screen, then in one transaction moves the old child out to full
     * screen and the new one into the same root, raising every root so the split stays above the
     * relaunched task.
     */
    private void replace(JSONObject request) throws Exception {
        if (!active) throw new IllegalStateException("Split is not running");
        int index = request.getInt("index");
        if (index < 0 || index >= roots.size()) throw new IllegalArgumentException("Invalid window");
        ComponentName component = component(request.getString("component"));
        if (component.getPackageName().equals(hostPackage)) throw new IllegalArgumentException("Cannot embed host");
        // Only the other slots are checked, so the slot being replaced may be reopened with its
        // own package.
        for (int i = 0; i < children.size(); i++) {
            if (i == index) continue;
            var task = findTask(children.get(i).id);
            if (task != null && matchesPackage(task, component.getPackageName()))
                throw new IllegalArgumentException("Application already open");
        }
        Child replacement = launch(component);
        Child old = children.get(index);
        Root root = roots.get(index);
        var tx = transactionType.getConstructor().newInstance();
        // The old task is detached from the root without being raised, so it ends up behind the
        // split.
        transactionType.getMethod("reparent", tokenType, tokenType, boolean.class).invoke(tx, old.token, null, false);
        transactionType.getMethod("setWindowingMode", tokenType, int.class).invoke(tx, old.token, WINDOWING_FULLSCREEN);
        change(tx, "setBounds", old.token, null);
        transactionType.getMethod("setWindowingMode", tokenType, int.class).invoke(tx, replacement.token, 0);
        transactionType.getMethod("reparent", tokenType, tokenType, boolean.class).invoke(tx, replacement.token, root.token, true);
        change(tx, "setBounds", replacement.token, null);
        for (Root item : roots) transactionType.getMethod("reorder", tokenType, boolean.class).invoke(tx, item.token, true);
        apply(tx);
        // The slot is updated only after apply succeeds, so on failure it still records the old
        // child.
        children.set(index, replacement);
        verifyChildren();
        stage = "Application replaced";
        note(stage);
    }

    /**
     * Moves and scales the existing leashes without changing task bounds, which avoids a relayout
     * on every step. Example: base 540x1200 and frame 270x1200 at x=540 give position (540, top)
     * and scale 0.5 horizontally, 1 vertically. Roots without a leash or frame are skipped; resize
     * or surface() later resets the matrix.
     */
    private void preview(Rect[] bounds) throws Exception {
        if (!active) throw new IllegalStateException("Split is not running");
        Class<?> surface = Class.forName("android.view.SurfaceControl");
        Class<?> type = Class.forName("android.view.SurfaceControl$Transaction");
        Object tx = type.getConstructor().newInstance();
        try {
            for (int i = 0; i < roots.size(); i++) {
                Object leash = leashes.get(roots.get(i).id);
                Rect base = rootFrames.get(roots.get(i).id);
                Rect frame = bounds[i];
                if (leash == null || base == null) continue;
                type.getMethod("setPosition", surface, float.class, float.class).invoke(tx, leash, (float) frame.left, (float) frame.top);
                type.getMethod("setMatrix", surface, float.class, float.class, float.class, float.class)
                        .invoke(tx, leash, (float) frame.width() / base.width(), 0f, 0f, (float) frame.height() / base.height());
            }
            type.getMethod("apply").invoke(tx);
        } finally {
            // The SurfaceControl transaction is closed even when a reflective call throws.
            type.getMethod("close").invoke(tx);
        }
    }

    /**
     * Starts the launcher activity through am on display 0 for the given user. It then polls
     * getTasks every 100 ms for up to 5 s and returns the first full-screen task of that package
     * on display 0 for that user.
     */
    private Child launch(ComponentName component) throws Exception {
        note("Launch " + component.flattenToShortString());
        Process process = new ProcessBuilder("am", "start", "--user", Integer.toString(user), "--display", "0",
                "-a", "android.intent.action.MAIN", "-c", "android.intent.category.LAUNCHER",
                "-n", component.flattenToString()).redirectErrorStream(true).start();
        // After 10 s the am process is killed and the launch counts as failed.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("am start timeout");
        }
        String output = readLimited(process.getInputStream());
        note(output);
        // am can print an error yet exit 0, so its output is also scanned for error text.
        if (process.exitValue() != 0 || output.contains("Error:") || output.contains("Exception"))
            throw new IOException("am start: " + output);
        long deadline = SystemClock.uptimeMillis() + 5000;
        do {
            for (var task : allTasks())
                if (matchesPackage(task, component.getPackageName())) {
                    // A matching task on another display or user is skipped rather than treated as
                    // a failure.
                    if (intField(task, "displayId") != 0 || intField(task, "userId") != user) continue;
                    // A matching task already in a windowed mode aborts the launch instead of
                    // being pulled into this split.
                    if (mode(task) != WINDOWING_FULLSCREEN)
                        throw new IllegalStateException("Приложение уже в оконном режиме. Закройте другие сплиты");
                    return new Child(task, component.getPackageName());
                }
            Thread.sleep(100);
        } while (SystemClock.uptimeMillis() < deadline);
        throw new IllegalStateException("Не найдена запущенная задача " + component.getPackageName());
    }

    /**
     * Commits new bounds and raises every root in one transaction, then records the frames and
     * reapplies surface(). That also resets any preview scaling to identity.
     */
    private void resize(Rect[] bounds) throws Exception {
        var tx = transactionType.getConstructor().newInstance();
        for (int i = 0; i < bounds.length; i++) {
            change(tx, "setBounds", roots.get(i).token, bounds[i]);
            transactionType.getMethod("reorder", tokenType, boolean.class).invoke(tx, roots.get(i).token, true);
        }
        apply(tx);
        for (int i = 0; i < bounds.length; i++) {
            rootFrames.put(roots.get(i).id, bounds[i]);
            surface(roots.get(i).id);
        }
        stage = "Размеры обновлены";
        note(stage + " " + Arrays.toString(bounds));
    }

    /**
     * Synchronized entry point; it never refocuses the host task.
     */
    synchronized void stop(String status) throws Exception {
        stop(status, false);
    }

    /**
     * Unlike a plain stopWindows, this also forgets any resume state.
     */
    private void stop(String status, boolean host) throws Exception {
        clearResumeState();
        stopWindows(status, host, -1);
    }

    /**
     * The mode flags are reset first, so later foreground checks treat the session as ended even
     * if cleanup throws. Children are dropped only once restored, roots are deleted only when no
     * child remains, and the organizer is unregistered only when no root remains. Errors are
     * collected and thrown together after the status is set, so a later stop can retry what is
     * left.
     */
    private void stopWindows(String status, boolean host, int primaryChild) throws Exception {
        active = false; watchStandalone = false; rememberOnBackground = false; keepInBackground = false;
        List<String> errors = new ArrayList<>();
        Iterator<Child> iterator = children.iterator();
        while (iterator.hasNext()) {
            Child child = iterator.next();
            try {
                // A child is restored if getTasks still lists it or, while suspended, a root still
                // contains it; otherwise it is simply forgotten.
                if (findTask(child.id) != null || suspended && containsChild(child.id)) {
                    var tx = transactionType.getConstructor().newInstance();
                    transactionType.getMethod("reparent", tokenType, tokenType, boolean.class)
                            .invoke(tx, child.token, null, child.id == primaryChild);
                    transactionType.getMethod("setWindowingMode", tokenType, int.class).invoke(tx, child.token, WINDOWING_FULLSCREEN);
                    change(tx, "setBounds", child.token, null);
                    apply(tx);
                }
                iterator.remove();
            } catch (Exception error) {
                errors.add("restore " + child.id + ": " + Helper.error(error));
            }
        }
        if (children.isEmpty()) {
            Iterator<Root> rootIterator = roots.iterator();
            while (rootIterator.hasNext()) {
                Root root = rootIterator.next();
                try {
                    Object deleted = tasksType.getMethod("deleteRootTask", tokenType).invoke(tasks, root.token);
                    // A false result is treated as failure, so the root stays recorded for another
                    // attempt.
                    if (Boolean.FALSE.equals(deleted)) throw new IllegalStateException("deleteRootTask returned false");
                    rootFrames.remove(root.id);
                    releaseLeash(root.id);
                    rootIterator.remove();
                } catch (Exception error) {
                    errors.add("delete root " + root.id + ": " + Helper.error(error));
                }
            }
            if (registered && roots.isEmpty()) {
                try {
                    tasksType.getMethod("unregisterTaskOrganizer", callbackType).invoke(tasks, organizerCallback);
                    registered = false;
                } catch (Exception error) {
                    errors.add("unregister: " + Helper.error(error));
                }
            }
        }
        if (host && hostTask >= 0) {
            try {
                atmType.getMethod("setFocusedTask", int.class).invoke(atm, hostTask);
            } catch (Exception error) {
                errors.add("focus host: " + Helper.error(error));
            }
        }
        // suspended is cleared only once no root is left to hide.
        if (roots.isEmpty()) suspended = false;
        stage = status;
        note(status);
        if (!errors.isEmpty()) {
            note(errors.toString());
            throw new IllegalStateException("Cleanup: " + errors);
        }
    }

    /**
     * Reads the base size of display 0 and expects 2 or 3 frames of [left, top, right, bottom].
     * Each frame must lie inside the display and be at least 80 wide and 100 tall. Frames may not
     * overlap; Rect.intersects uses strict comparisons, so on a 1080x2400 display [0,0,540,2400]
     * and [540,0,1080,2400] share an edge and pass.
     */
    private Rect[] frames(JSONObject request) throws Exception {
        android.graphics.Point display = new android.graphics.Point();
        Object windowManager = service("window", "android.view.IWindowManager");
        Class.forName("android.view.IWindowManager").getMethod("getBaseDisplaySize", int.class, android.graphics.Point.class)
                .invoke(windowManager, 0, display);
        JSONArray array = request.getJSONArray("frames");
        if (array.length() < 2 || array.length() > 3) throw new IllegalArgumentException("Expected two or three frames");
        // While running, the frame count must equal the number of roots, because callers index
        // roots by frame.
        if (active && array.length() != roots.size()) throw new IllegalArgumentException("Window count changed");
        Rect[] result = new Rect[array.length()];
        for (int i = 0; i < result.length; i++) {
            JSONArray item = array.getJSONArray(i);
            if (item.length() != 4) throw new IllegalArgumentException("Invalid frame");
            Rect frame = new Rect(item.getInt(0), item.getInt(1), item.getInt(2), item.getInt(3));
            if (frame.left < 0 || frame.top < 0 || frame.right > display.x || frame.bottom > display.y
                    || frame.width() < 80 || frame.height() < 100)
                throw new IllegalArgumentException("Frame outside display: " + frame);
            result[i] = frame;
        }
        for (int i = 0; i < result.length; i++)
            for (int j = i + 1; j < result.length; j++)
                if (Rect.intersects(result[i], result[j]))
                    throw new IllegalArgumentException("Overlapping frames");
        return result;
    }

    /**
     * Each child must sit in its own root, not merely in some root.
     */
    private void verifyChildren() throws Exception {
        for (int i = 0; i < roots.size(); i++)
            if (!containsChild(roots.get(i), children.get(i).id))
                throw new IllegalStateException("Child missing from root " + roots.get(i).id);
    }

    private boolean containsChild(int childId) throws Exception {
        for (Root root : roots) if (containsChild(root, childId)) return true;
        return false;
    }

    /**
     * Lists the root's child tasks; a deleted root makes the call throw IllegalArgumentException,
     * which counts as not found.
     */
    private boolean containsChild(Root root, int childId) throws Exception {
        try {
            var children = (List<?>) tasksType.getMethod("getChildTasks", tokenType, int[].class)
                    .invoke(tasks, root.token, null);
            if (children != null)
                for (var child : children) if (taskId(child) == childId) return true;
        } catch (InvocationTargetException error) {
            // A root that no longer exists is reported as IllegalArgumentException
            if (!(error.getCause() instanceof IllegalArgumentException)) throw error;
        }
        return false;
    }

    /**
     * When not running, it only advances the resume-state watch and reports false.
     */
    private boolean retainForeground() throws Exception {
        if (!active) {
            observeResumeState();
            return false;
        }
        return retainForeground(inspectForeground());
    }

    /**
     * In the background modes, an intact split with our task on top keeps running. An intact split
     * left for another app is suspended under keepInBackground, or otherwise dismantled with
     * backgrounded set. A broken layout, or a split app opened alone, dismantles it and raises the
     * matching child. Example: under keepInBackground the user switches to an unrelated app;
     * standaloneTask gives -1, so the roots are hidden. Without background modes, anything but an
     * intact split with our task on top stops it.
     */
    private boolean retainForeground(Foreground foreground) throws Exception {
        if (keepInBackground || rememberOnBackground) {
            boolean returnedHome = ownTask(foreground.topId);
            // A suspended split, or a broken layout with a full-screen task on top, counts as
            // full-screen use even if our own task is on top.
            boolean fullscreenApplication = !returnedHome || suspended
                    || (!foreground.valid() && foreground.top != null && mode(foreground.top) == WINDOWING_FULLSCREEN);
            int directTask = (watchStandalone || keepInBackground) && fullscreenApplication
                    ? standaloneTask(foreground) : -1;
            if (foreground.valid() && directTask < 0) {
                // Our task is on top and the layout is intact; a suspended split reports not
                // running until resume unhides it.
                if (returnedHome) return !suspended;
                backgrounded = true;
                if (keepInBackground) {
                    if (!suspended) setSuspended(true);
                } else {
                    if (watchStandalone) {
                        // Record every split package so observeResumeState can notice one of them
                        // being opened alone later.
                        for (Child child : children) watchedPackages.add(child.packageName);
                        watchingStandalone = true;
                    }
                    stopWindows("Сплит освобождён: переход в другое приложение", false, -1);
                }
                return false;
            }
            clearResumeState();
            standaloneOpened = directTask >= 0;
            stopWindows("Сплит освобождён: окно закрыто или приложение открыто отдельно",
                    false, directTask);
            return false;
        }
        if (foreground.valid() && ownTask(foreground.topId)) return true;
        stop("Сплит освобождён: выход из окон или переход в другое приложение", false);
        return false;
    }

    /**
     * Re-evaluates first, which may dismantle the split. The roots are shown again only if they
     * are still suspended and the host task is on top.
     */
    private void resume() throws Exception {
        if (!active || !suspended) return;
        Foreground foreground = inspectForeground();
        retainForeground(foreground);
        if (suspended && foreground.topId == hostTask) {
            setSuspended(false);
            backgrounded = false;
        }
    }

    /**
     * Hides or shows every root, raising them when shown. suspended is set before apply so that
     * surface() calls from callbacks during apply already choose the matching visibility. It is
     * rolled back if apply throws.
     */
    private void setSuspended(boolean value) throws Exception {
        var tx = transactionType.getConstructor().newInstance();
        var hide = transactionType.getMethod("setHidden", tokenType, boolean.class);
        var raise = transactionType.getMethod("reorder", tokenType, boolean.class);
        for (Root root : roots) {
            hide.invoke(tx, root.token, value);
            if (!value) raise.invoke(tx, root.token, true);
        }
        suspended = value;
        try {
            apply(tx);
        } catch (Exception error) {
            suspended = !value;
            throw error;
        }
        for (Root root : roots) surface(root.id);
        stage = value ? "Окна сохранены в фоне" : "Окна восстановлены";
        note(stage);
    }

    /**
     * Used while watching after a teardown: a watched package on top marks standaloneOpened and
     * ends the watch, and a missing host task clears all resume state.
     */
    synchronized void observeResumeState() throws Exception {
        if (!watchingStandalone) return;
        var tasks = allTasks();
        Object top = topTask(tasks);
        if (top != null && watchedPackages.contains(taskPackage(top))) {
            standaloneOpened = true;
            watchingStandalone = false;
            watchedPackages.clear();
            return;
        }
        if (!hostExists(tasks)) clearResumeState();
    }

    private void clearResumeState() {
        standaloneOpened = false; watchingStandalone = false; backgrounded = false;
        watchedPackages.clear();
    }

    /**
     * Maps the top task to the task to treat as opened alone. A child or its root on top gives the
     * child id, and a different task of a child's package gives the top id. No top task, or the
     * host on top, gives -1.
     */
    private int standaloneTask(Foreground foreground) {
        if (foreground.topId < 0 || foreground.topId == hostTask) return -1;
        for (int i = 0; i < children.size(); i++) {
            Child child = children.get(i);
            if (foreground.topId == child.id || foreground.topId == roots.get(i).id) return child.id;
            if (child.packageName.equals(foreground.topPackage)) return foreground.topId;
        }
        return -1;
    }

    private boolean ownsForeground() throws Exception {
        Foreground foreground = inspectForeground();
        return foreground.valid() && ownTask(foreground.topId);
    }

    /**
     * Snapshot of the current top task plus whether the layout is intact: the host task exists and
     * every child is still inside its own root.
     */
    private Foreground inspectForeground() throws Exception {
        var tasks = allTasks();
        Object top = topTask(tasks);
        boolean intact = hostExists(tasks);
        for (int i = 0; intact && i < roots.size(); i++)
            intact = containsChild(roots.get(i), children.get(i).id);
        return new Foreground(top, top == null ? -1 : taskId(top),
                top == null ? null : taskPackage(top), intact);
    }

    /**
     * Negative ids never match, so an empty foreground is never ours.
     */
    private boolean ownTask(int taskId) {
        if (taskId < 0) return false;
        if (taskId == hostTask) return true;
        for (Root root : roots) if (taskId == root.id) return true;
        for (Child child : children) if (taskId == child.id) return true;
        return false;
    }

    /**
     * Requires both the id and the package, so a task id reused by another app does not count as
     * the host.
     */
    private boolean hostExists(List<?> tasks) throws Exception {
        for (var task : tasks)
            if (taskId(task) == hostTask && matchesPackage(task, hostPackage)) return true;
        return false;
    }

    /**
     * Takes the first task on display 0 for this user in the order getTasks returns.
     */
    private Object topTask(List<?> tasks) throws Exception {
        for (var task : tasks)
            if (intField(task, "displayId") == 0 && intField(task, "userId") == user) return task;
        return null;
    }

    /**
     * Positions the leash at the frame origin, crops it to the frame size, resets scaling, applies
     * the corner radius and hides or shows it according to suspended. It also runs on binder
     * threads, so failures are stored in surfaceError instead of thrown.
     */
    private void surface(int rootId) {
        Object leash = leashes.get(rootId);
        Rect frame = rootFrames.get(rootId);
        if (leash == null || frame == null) return;
        try {
            Class<?> surface = Class.forName("android.view.SurfaceControl");
            Class<?> type = Class.forName("android.view.SurfaceControl$Transaction");
            Object tx = type.getConstructor().newInstance();
            try {
                type.getMethod("setPosition", surface, float.class, float.class)
                        .invoke(tx, leash, (float) frame.left, (float) frame.top);
                type.getMethod("setWindowCrop", surface, int.class, int.class).invoke(tx, leash, frame.width(), frame.height());
                type.getMethod("setMatrix", surface, float.class, float.class, float.class, float.class)
                        .invoke(tx, leash, 1f, 0f, 0f, 1f);
                type.getMethod("setCornerRadius", surface, float.class).invoke(tx, leash, cornerRadius);
                type.getMethod(suspended ? "hide" : "show", surface).invoke(tx, leash);
                type.getMethod("apply").invoke(tx);
            } finally {
                type.getMethod("close").invoke(tx);
            }
        } catch (Exception error) {
            surfaceError = Helper.error(error);
        }
    }

    private void releaseLeash(int rootId) {
        // Removing before release makes a concurrent surface() find no leash instead of a released
        // one.
        Object leash = leashes.remove(rootId);
        if (leash == null) return;
        try {
            leash.getClass().getMethod("release").invoke(leash);
        } catch (Exception ignored) {}
    }

    /**
     * Parses "package/class" and allows only letters, digits, underscore and dot, plus $ in the
     * class, before the name is handed to am.
     */
    private static ComponentName component(String value) {
        ComponentName component = ComponentName.unflattenFromString(value);
        if (component == null || !component.getPackageName().matches("[A-Za-z0-9_.]+")
                || !component.getClassName().matches("[A-Za-z0-9_.$]+"))
            throw new IllegalArgumentException("Выберите приложение");
        return component;
    }

    /**
     * Fetches the binder from ServiceManager and wraps it through the interface's
     * Stub.asInterface.
     */
    private static Object service(String name, String iface) throws Exception {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, name);
        if (binder == null) throw new IllegalStateException("Missing service " + name);
        return Class.forName(iface + "$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
    }

    /**
     * Invokes a token-and-Rect transaction method; a null Rect is passed for children so they stop
     * keeping bounds of their own.
     */
    private void change(Object transaction, String method, Object token, Rect bounds) throws Exception {
        transactionType.getMethod(method, tokenType, Rect.class).invoke(transaction, token, bounds);
    }

    /**
     * Sends the batched WindowContainerTransaction through the organizer controller in one call.
     */
    private void apply(Object transaction) throws Exception {
        organizerType.getMethod("applyTransaction", transactionType).invoke(organizer, transaction);
    }

    /**
     * Asks for at most 100 tasks; a task beyond that count is treated as missing by findTask and
     * hostExists.
     */
    private List<?> allTasks() throws Exception {
        return (List<?>) atmType.getMethod("getTasks", int.class).invoke(atm, 100);
    }

    private Object findTask(int id) throws Exception {
        for (var task : allTasks()) if (taskId(task) == id) return task;
        return null;
    }

    /**
     * Reads a public int field of the task info by name, so a renamed field surfaces as
     * NoSuchFieldException.
     */
    private static int intField(Object value, String name) throws Exception {
        return value.getClass().getField(name).getInt(value);
    }

    private static int taskId(Object value) throws Exception {
        return intField(value, "taskId");
    }

    /**
     * Reads configuration.windowConfiguration and returns its windowing mode.
     */
    private static int mode(Object value) throws Exception {
        Object configuration = value.getClass().getField("configuration").get(value);
        Object windowConfiguration = configuration.getClass().getField("windowConfiguration").get(configuration);
        return (int) windowConfiguration.getClass().getMethod("getWindowingMode").invoke(windowConfiguration);
    }

    private static boolean matchesPackage(Object value, String packageName) throws Exception {
        return packageName.equals(taskPackage(value));
    }

    /**
     * Returns null when the task has no base activity, so matchesPackage is then false.
     */
    private static String taskPackage(Object value) throws Exception {
        ComponentName base = (ComponentName) value.getClass().getField("baseActivity").get(value);
        return base == null ? null : base.getPackageName();
    }

    /**
     * Keeps only the 24 most recent messages for diagnostics.
     */
    private void note(String message) {
        System.out.println(message);
        log.add(message);
        if (log.size() > 24) log.remove(0);
    }

    synchronized JSONObject diagnostics() throws JSONException {
        return new JSONObject().put("helperUid", android.os.Process.myUid()).put("user", user)
                .put("registered", registered).put("rootCount", roots.size())
                .put("childCount", children.size()).put("surfaceError", surfaceError)
                .put("stage", stage).put("log", new JSONArray(log));
    }

    /**
     * A single read of at most 4096 bytes, so only the first chunk of am output is checked; end of
     * stream gives "".
     */
    private static String readLimited(InputStream input) throws IOException {
        byte[] value = new byte[4096];
        int count = input.read(value);
        return count < 0 ? "" : new String(value, 0, count, StandardCharsets.UTF_8);
    }

    /**
     * Holds a task id and its window container token, read from the task info's public fields.
     */
    private static class Root {
        final int id; final Object token;
        Root(Object info) throws Exception {
            id = taskId(info); token = info.getClass().getField("token").get(info);
        }
    }

    /**
     * The package is kept so that a reopened standalone task and the watched packages can be
     * matched by name.
     */
    private static final class Child extends Root {
        final String packageName;
        Child(Object info, String packageName) throws Exception {
            super(info); this.packageName = packageName;
        }
    }

    /**
     * valid() requires an intact layout and some top task.
     */
    private static final class Foreground {
        final Object top; final int topId; final String topPackage; final boolean intact;
        Foreground(Object top, int topId, String topPackage, boolean intact) {
            this.top = top; this.topId = topId; this.topPackage = topPackage; this.intact = intact;
        }
        boolean valid() { return intact && topId >= 0; }
    }

    /**
     * Receives the organizer calls sent to the proxy's binder. It answers the interface query
     * itself, decodes codes 1 to 4, and leaves any other code to Binder.
     */
    private final class Callback extends Binder {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                if (reply != null) reply.writeString("android.window.ITaskOrganizer");
                return true;
            }
            // Codes outside 1..4 fall back to Binder's default handling.
            if (code < 1 || code > 4) return super.onTransact(code, data, reply, flags);
            data.enforceInterface("android.window.ITaskOrganizer");
            try {
                // Each handled call starts with the task info; call 1 also carries the task's surface leash
                ActivityManager.RunningTaskInfo info = data.readInt() == 0 ? null
                        : ActivityManager.RunningTaskInfo.CREATOR.createFromParcel(data);
                // A call without task info is acknowledged and ignored.
                if (info == null) return true;
                int id = taskId(info);
                // Code 1 stores a new leash and positions it, code 2 releases it and code 3
                // reapplies the frame; code 4 is read but changes nothing.
                if (code == 1) {
                    Parcelable.Creator<?> creator = (Parcelable.Creator<?>) Class.forName("android.view.SurfaceControl")
                            .getField("CREATOR").get(null);
                    Object leash = data.readInt() == 0 ? null : creator.createFromParcel(data);
                    if (leash != null) {
                        // Any earlier leash for the same id is released before being replaced.
                        releaseLeash(id);
                        leashes.put(id, leash);
                        surface(id);
                    }
                } else if (code == 2) {
                    releaseLeash(id);
                } else if (code == 3) {
                    surface(id);
                }
            } catch (Exception error) {
                surfaceError = "Callback: " + Helper.error(error);
            }
            return true;
        }
    }
}
