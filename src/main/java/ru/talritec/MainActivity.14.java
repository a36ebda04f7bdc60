/*
 * Hosts embedded app windows side by side as a split, keeps the active preset, boundary and launch
 * ratios in fields, and tears all of that down, parks it, or brings it back. Host views are
 * handled through reflection: a public release method, and private fields for the virtual display,
 * the open flag and the task stack listener. The static retainedSplit outlives this activity
 * instance. retainBackgroundSplit detaches the windows and points their contexts at the
 * application context. restoreRetainedSplit points them back at the activity, or relaunches the
 * layout from its preset when the displays are gone. SharedPreferences hold diagnostics, the last
 * split snapshot and the startup preset choice.
 */
package ru.talritec;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.VirtualDisplay;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * A preset paired with the boundary value it was launched with; readRecentSplit only ever
     * stores 0 or 1 here.
     */
    private static final class RecentSplit {
        final Preset preset;
        final int boundary;

        RecentSplit(Preset preset, int boundary) {
            this.preset = preset;
            this.boundary = boundary;
        }
    }

    /**
     * Everything needed to reattach a split whose windows stay alive without an activity: windows
     * has two entries, or three when a third app is present at index 2.
     */
    private static final class RetainedSplit {
        final Preset preset;
        final View[] windows;
        final int boundary;
        final int barsMode;
        final int firstAtLaunch;
        final int secondAtLaunch;
        final boolean temporary;
        final boolean collapsed;

        RetainedSplit(Preset preset, View[] windows, int boundary, int barsMode,
                int firstAtLaunch, int secondAtLaunch, boolean temporary, boolean collapsed) {
            this.preset = preset;
            this.windows = windows;
            this.boundary = boundary;
            this.barsMode = barsMode;
            this.firstAtLaunch = firstAtLaunch;
            this.secondAtLaunch = secondAtLaunch;
            this.temporary = temporary;
            this.collapsed = collapsed;
        }
    }

    private TextView boundaryControl;
    private TextView ratioLabel;

    private final List<Preset> presets = new ArrayList<>();
    private final List<Object> activeHosts = new ArrayList<>();
    /**
     * Keyed by view identity rather than equals, so each host view maps to exactly one runnable
     * that undoes its mask; clearWindowMasks runs and drops them all.
     */
    private final Map<View, Runnable> windowMaskCleanups = new IdentityHashMap<>();

    private String lastThirdPackage = "";
    private String lastLeftPackage = "";
    private String lastRightPackage = "";

    private int secondRatio = 50;

    private int activePresetIndex = -1;
    private int activeBarsMode = 0;

    private Preset activePreset;

    private int currentRatio = 50;
    private int ratioAtLaunch = 50;
    private int secondAtLaunch = 50;
    private int currentLayout;
    private int boundary;

    /**
     * Static so it survives this activity instance; only one split is ever parked, because
     * retainBackgroundSplit discards the previous one first.
     */
    private static RetainedSplit retainedSplit;
    private boolean splitShowing = false;
    private boolean editorShowing;
    private boolean hostsReady;

    private LinearLayout root;
    private LinearLayout splitRow;
    private LinearLayout dividerRail;
    private View splitScreen;

    private LinearLayout activeControls;
    private GradientDrawable islandFrame;
    private ImageButton islandToggle;
    private Runnable placeIsland;
    private boolean islandCollapsed;

    private ImageButton reduceLeft;
    private ImageButton enlargeLeft;

    private PopupWindow controlsPopup;

    private boolean ex5ControlsVisible;
    private boolean ex5LauncherEntry;
    private Preset ex5PreviousSplit;
    private boolean ex5PreviousTemporaryApps;
    private Ex5Session ex5Session;

    private SharedPreferences prefs;

    private SplitSystemBarsGuard splitBarsGuard;

    private SplitDragController splitDrag;

    private View leftHostView;
    private View rightHostView;
    private View thirdHostView;

    private ImageButton replaceLeftControl;
    private ImageButton replaceRightControl;
    private ImageButton replaceThirdControl;

    private Dialog replacementDialog;
    private Preset splitToResume;

    private boolean temporaryApps;

    /**
     * Snapshots system UI flags and insets while a split is shown, as a multi-line diagnostic
     * string; it returns early when the row is detached or the decor has no insets yet.
     */
    private void captureSplitSystemBars(View row) {
        if (!splitShowing || !row.isAttachedToWindow()) return;
        View decor = getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        if (insets == null) return;
        String description = String.format(Locale.ROOT,
                "Mode: %s\nDecor UI flags: 0x%X\nWindow UI flags: 0x%X\nHost window focused: %s\nSystem insets (L/T/R/B): %d/%d/%d/%d px\nStable bottom inset: %d px\nHost height: %d px",
                systemBarsModeName(activeBarsMode),
                decor.getSystemUiVisibility(), decor.getWindowSystemUiVisibility(),
                decor.hasWindowFocus(),
                insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom(),
                insets.getStableInsetBottom(), row.getHeight());
        // The preference is rewritten only when the text differs from the stored one, so repeated
        // layout passes with unchanged bars cause no writes.
        String last = prefs.getString("last_split_system_bars", "");
        if (!description.equals(last)) {
            prefs.edit().putString("last_split_system_bars", description).apply();
        }
    }

    private void showLaunchError(Throwable throwable) {
        setLastAttempt("Ошибка запуска: " + errorChain(throwable));
        dialogBuilder()
                .setTitle("Не удалось открыть приложения")
                .setMessage("Прошивка или приложение запретили встраивание.\n\n"
                        + shortError(throwable))
                .setPositiveButton("К пресетам", (dialog, which) -> showHome())
                .show();
    }

    /**
     * Returns to the home screen, then on the next frame asks the system to bring this task to the
     * front.
     */
    private void closePreset() {
        showHome();
        View expectedHome = root;
        expectedHome.post(() -> {
            // The deferred step is skipped if root was replaced, a split started, or the view
            // detached before the post ran; a refused move is only logged.
            if (root != expectedHome || splitShowing || !expectedHome.isAttachedToWindow()) return;
            try {
                ActivityManager am = getSystemService(ActivityManager.class);
                if (am != null) am.moveTaskToFront(getTaskId(), 0);
            } catch (RuntimeException error) {
                Log.w("TalriTec", "Could not bring TalriTec to the foreground", error);
            }
        });
    }

    /**
     * A blank or missing name gives the bare app title; a preset named "Work" gives "TalriTec ·
     * Work".
     */
    private static String taskLabel(Preset preset) {
        if (preset == null || preset.name.trim().isEmpty()) return "TalriTec";
        return "TalriTec · " + preset.name;
    }

    private void updateSplitTaskLabel(Preset preset) {
        setTaskDescription(new ActivityManager.TaskDescription(
                taskLabel(preset), R.mipmap.ic_galaxy_split_small));
    }

    /**
     * Resets every per-split field and releases the hosts still listed in activeHosts; windows
     * parked by retainBackgroundSplit are no longer listed there, so they survive this call.
     */
    private void clearSplit() {
        // The floating return control is hidden only when no parked split exists, since it still
        // leads back to those windows.
        if (retainedSplit == null) FloatingSplitReturn.hide();
        clearBoundaryFlash();
        clearWindowMasks();
        ex5ControlsVisible = false;
        if (ex5Session != null) { ex5Session.close(); ex5Session = null; }
        if (splitBarsGuard != null) {
            splitBarsGuard.close();
            splitBarsGuard = null;
        }
        if (splitDrag != null) {
            splitDrag.close();
            splitDrag = null;
        }

        // The task label keeps the preset name only while a resumable split with ready hosts is
        // pending.
        if (splitToResume == null || !hostsReady) updateSplitTaskLabel(null);
        CameraHub.sourceChanged = null;
        if (replacementDialog != null) {
            replacementDialog.dismiss();
            replacementDialog = null;
        }
        hostsReady = false;
        temporaryApps = false;
        replaceThirdControl = null;
        replaceRightControl = null;
        replaceLeftControl = null;
        thirdHostView = null;
        lastThirdPackage = "";

        boundaryControl = null;
        splitShowing = false;
        activePresetIndex = -1;
        activePreset = null;
        activeBarsMode = 0;

        placeIsland = null;
        islandCollapsed = false;
        islandToggle = null;
        if (controlsPopup != null) {
            controlsPopup.dismiss();
            controlsPopup = null;
        }

        // Each host is released by reflection; a failure is logged and the loop goes on, so one
        // broken host does not keep the others alive.
        for (Object host : activeHosts) {
            try {
                host.getClass().getMethod("release").invoke(host);
            } catch (Exception releaseError) {
                Log.w("TalriTec", "Could not release the embedded activity", releaseError);
            }
        }

        activeHosts.clear();

        activeControls = null;
        islandFrame = null;

        splitRow = null;
        dividerRail = null;
        leftHostView = null;
        rightHostView = null;

        splitScreen = null;

        ratioLabel = null;

        reduceLeft = null;
        enlargeLeft = null;
    }

    private void clearWindowMasks() {
        for (Runnable clear : windowMaskCleanups.values()) clear.run();
        windowMaskCleanups.clear();
    }

    /**
     * Parks the current windows in the static field instead of destroying them. It requires
     * non-null left and right host views whose contexts are MutableContextWrapper, otherwise the
     * cast throws.
     */
    private void retainBackgroundSplit() {
        // An earlier parked split is released first, so at most one set of windows is ever held.
        discardRetainedSplit();
        View[] windows = thirdHostView == null
                ? new View[]{leftHostView, rightHostView}
                : new View[]{leftHostView, rightHostView, thirdHostView};
        retainedSplit = new RetainedSplit(currentSplitSnapshot(), windows,
                boundary, activeBarsMode,
                ratioAtLaunch, secondAtLaunch, temporaryApps, islandCollapsed);
        // Masks belong to this activity's views and are undone before the windows leave it.
        clearWindowMasks();
        for (View window : windows) {
            if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
            ((MutableContextWrapper) window.getContext()).setBaseContext(getApplicationContext());
        }
        // Cleared without releasing, so a later clearSplit does not destroy the parked windows.
        activeHosts.clear();
        Log.i("TalriTec", "Kept embedded windows after the background task was removed");
    }

    /**
     * Returns true when either the parked windows are reattached or the layout is reopened into a
     * split or the editor. The static field is cleared up front, so a failed attempt never
     * repeats.
     */
    private boolean restoreRetainedSplit() {
        RetainedSplit saved = retainedSplit;
        if (saved == null) return false;
        // Retained windows are only reattached in the plain background mode without Ex5.
        if (Ex5Session.enabled(this) || backgroundSplitMode() != 0) {
            discardRetainedSplit();
            return false;
        }
        retainedSplit = null;
        Preset preset = saved.preset;
        // A dead virtual display cannot be reattached, so its windows are released and the preset
        // is launched fresh.
        if (!retainedDisplaysValid(saved.windows)) {
            releaseRetainedWindows(saved.windows);
            return reopenRetainedLayout(saved);
        }
        for (View window : saved.windows) {
            ((MutableContextWrapper) window.getContext()).setBaseContext(MainActivity.this);
            activeHosts.add(window);
        }
        leftHostView = saved.windows[0];
        rightHostView = saved.windows[1];
        thirdHostView = saved.windows.length == 3 ? saved.windows[2] : null;
        activePreset = preset;
        // The index is -1 when the preset has been deleted since parking, because findPresetById
        // then returns null.
        int index = presets.indexOf(findPresetById(preset.id));
        activePresetIndex = index;
        lastLeftPackage = preset.left;
        lastRightPackage = preset.right;
        lastThirdPackage = preset.third;
        currentLayout = preset.layout;
        currentRatio = preset.ratio;
        secondRatio = preset.secondRatio;
        boundary = saved.boundary;
        activeBarsMode = saved.barsMode;
        ratioAtLaunch = saved.firstAtLaunch;
        secondAtLaunch = saved.secondAtLaunch;
        temporaryApps = saved.temporary;
        splitShowing = true;
        hostsReady = true;
        listenForSplitCameraChanges();
        try {
            // showSplitHosts receives the saved collapsed state so the island comes back as it
            // was.
            showSplitHosts(saved.collapsed);
            updateSplitTaskLabel(activePreset);
            setLastAttempt("Прежние окна подключены после возврата в TalriTec");
            return true;
        } catch (RuntimeException attachError) {
            Log.w("TalriTec", "Could not attach the retained split", attachError);
            // activeHosts is emptied before clearSplit so those windows are not released twice;
            // releaseRetainedWindows then releases them with its manual fallback.
            activeHosts.clear();
            clearSplit();
            releaseRetainedWindows(saved.windows);
            return reopenRetainedLayout(saved);
        }
    }

    /**
     * Launches the saved preset again with its saved boundary. The launch-time ratios and the
     * temporary flag are copied back only if a split actually came up.
     */
    private boolean reopenRetainedLayout(RetainedSplit saved) {
        launchSplit(saved.preset, new RecentSplit(saved.preset, saved.boundary));
        if (splitShowing) {
            ratioAtLaunch = saved.firstAtLaunch;
            secondAtLaunch = saved.secondAtLaunch;
            temporaryApps = saved.temporary;
        }
        return splitShowing || editorShowing;
    }

    /**
     * Any null or invalid virtual display, or any reflection failure, counts as unusable, which
     * sends the caller down the relaunch path.
     */
    private static boolean retainedDisplaysValid(View[] windows) {
        try {
            for (View window : windows) {
                VirtualDisplay display = (VirtualDisplay) embeddedField(window, "mVirtualDisplay").get(window);
                if (display == null || !display.getDisplay().isValid()) return false;
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w("TalriTec", "Could not inspect retained displays", error);
            return false;
        }
    }

    private static Field embeddedField(View window, String name) throws ReflectiveOperationException {
        Field field = window.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void discardRetainedSplit() {
        RetainedSplit saved = retainedSplit;
        retainedSplit = null;
        if (saved != null) releaseRetainedWindows(saved.windows);
    }

    /**
     * Tries the host's own release method first and falls back to manual cleanup per window, so
     * one failure does not stop the rest.
     */
    private static void releaseRetainedWindows(View[] windows) {
        for (View window : windows) {
            try {
                window.getClass().getMethod("release").invoke(window);
            } catch (ReflectiveOperationException | RuntimeException error) {
                releaseDetachedWindow(window, error);
            }
        }
    }

    /**
     * Releases the virtual display, clears it and the open flag, and unregisters the task stack
     * listener through IActivityManager. A window whose display is already null is left untouched.
     * Both the original and the fallback error are logged if this also fails.
     */
    private static void releaseDetachedWindow(View window, Exception failedReleaseError) {
        try {
            Field displayField = embeddedField(window, "mVirtualDisplay");
            VirtualDisplay display = (VirtualDisplay) displayField.get(window);
            if (display == null) return;
            display.release();
            displayField.set(window, null);
            embeddedField(window, "mOpened").setBoolean(window, false);
            Field listenerField = embeddedField(window, "mTaskStackListener");
            Object listener = listenerField.get(window);
            if (listener != null) {
                Object service = ActivityManager.class.getMethod("getService").invoke(null);
                Class.forName("android.app.IActivityManager")
                        .getMethod("unregisterTaskStackListener", Class.forName("android.app.ITaskStackListener"))
                        .invoke(service, listener);
                listenerField.set(window, null);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w("TalriTec", "Could not release detached embedded window", failedReleaseError);
            Log.w("TalriTec", "Detached window cleanup failed", error);
        }
    }

    /**
     * Decides whether to keep a snapshot of the split after the Ex5 session ends. It keeps one
     * only when a preset was active, the session was backgrounded and not opened standalone, the
     * return mode is not 2, and the activity is not finishing.
     */
    private void onEx5Released(JSONObject state) {
        boolean retainSplit = activePreset != null && state.optBoolean("backgrounded")
                && !state.optBoolean("standaloneOpened")
                && ex5ReturnMode() != 2 && !isFinishing();
        // The temporary flag is recorded even when no snapshot is kept.
        ex5PreviousSplit = retainSplit ? currentSplitSnapshot() : null;
        ex5PreviousTemporaryApps = temporaryApps;
        if (retainSplit && ex5Session != null) {
            ex5Session.detachReleased();
        }
        // Without a retained split there is nothing to return to from the launcher, so that entry
        // flag is dropped.
        if (!retainSplit) ex5LauncherEntry = false;
        showHome(); maybeRestoreEx5OnEntry();
    }

    /**
     * Removes every task running on the hosts' virtual displays; call it before releasing those
     * displays.
     */
    private void removeEmbeddedTasks() {
        try {
            // A set removes duplicate display ids while keeping their order.
            Set<Integer> displays = new LinkedHashSet<>();
            for (Object host : activeHosts) {
                Field field = host.getClass().getDeclaredField("mVirtualDisplay");
                field.setAccessible(true);
                VirtualDisplay display = (VirtualDisplay) field.get(host);
                // Display 0 is skipped, so tasks on that display are never removed.
                if (display != null && display.getDisplay().getDisplayId() != 0) {
                    displays.add(display.getDisplay().getDisplayId());
                }
            }
            if (displays.isEmpty()) return;
            Object service = ActivityManager.class.getMethod("getService").invoke(null);
            Class<?> activityManager = Class.forName("android.app.IActivityManager");
            List<?> stacks = (List<?>)
                    activityManager.getMethod("getAllStackInfos").invoke(service);
            Method removeTask =
                    activityManager.getMethod("removeTask", int.class);
            // Any reflection or removal failure aborts the remaining removals and is only logged.
            for (Object stack : stacks) {
                int displayId = stack.getClass().getField("displayId").getInt(stack);
                if (!displays.contains(displayId)) continue;
                int[] taskIds = (int[]) stack.getClass().getField("taskIds").get(stack);
                for (int taskId : taskIds) removeTask.invoke(service, taskId);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w("TalriTec", "Could not remove embedded tasks before releasing displays", error);
        }
    }

    /**
     * Follows getCause to the innermost throwable. A RuntimeException caused by a
     * SecurityException with message "denied" gives "SecurityException: denied".
     */
    private String shortError(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getClass().getSimpleName()
                + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
    }

    /**
     * Lists the whole cause chain, outermost first, with full class names joined by " <- ", for
     * example "java.lang.RuntimeException: x <- java.lang.SecurityException: y".
     */
    private String errorChain(Throwable throwable) {
        StringBuilder answer = new StringBuilder();
        Throwable cause = throwable;
        while (cause != null) {
            if (answer.length() > 0) answer.append(" <- ");
            answer.append(cause.getClass().getName());
            if (cause.getMessage() != null) {
                answer.append(": ").append(cause.getMessage());
            }
            cause = cause.getCause();
        }
        return answer.toString();
    }

    private Preset findLastPreset() {
        return findPresetById(prefs.getString("last_preset_id", ""));
    }

    /**
     * A recent snapshot wins; without one, the preset saved under "last_preset_id" is looked up.
     */
    private Preset lastLaunchPreset(RecentSplit recent) {
        return recent == null ? findLastPreset() : recent.preset;
    }

    /**
     * Rebuilds the last launched split from its JSON snapshot. It returns null for an empty
     * string, malformed JSON, a missing required key, an empty left or right package, or any two
     * packages that are equal.
     */
    private RecentSplit readRecentSplit() {
        String text = prefs.getString("last_split_snapshot", "");
        if (text.isEmpty()) return null;
        try {
            JSONObject value = new JSONObject(text);
            String left = value.getString("left");
            String right = value.getString("right");
            String third = value.optString("third", "");
            if (left.isEmpty() || right.isEmpty() || left.equals(right)
                    || third.equals(left) || third.equals(right)) {
                return null;
            }
            // The empty id means this preset matches no saved preset in findPresetById.
            Preset preset = new Preset("",
                    value.getString("name"), left, right,
                    clampRatio(value.getInt("ratio")),
                    topBarMode(value.getInt("systemBarsMode")),
                    value.optInt("topOffset"), third,
                    value.optInt("layout"),
                    value.optInt("secondRatio", 50));
            // Any stored value other than 1, including a missing key, becomes 0.
            int boundary = value.optInt("boundary") == 1 ? 1 : 0;
            return new RecentSplit(preset, boundary);
        } catch (JSONException error) {
            Log.w("TalriTec", "Could not read the last split", error);
            return null;
        }
    }

    /**
     * Linear scan that returns the first preset with an equal id, or null when none matches.
     */
    private Preset findPresetById(String id) {
        for (Preset preset : presets) if (preset.id.equals(id)) return preset;
        return null;
    }

    /**
     * An empty preference means "launch the last split"; an id with no matching preset shows an
     * unavailable label instead.
     */
    private String startupPresetLabel() {
        String id = prefs.getString("auto_start_preset_id", "");
        if (id.isEmpty()) return "Последнее разделение";
        Preset preset = findPresetById(id);
        return preset == null ? "Пресет недоступен" : preset.name;
    }

    /**
     * Choice 0 is the last split and choice i+1 is presets[i]; three presets give four choices,
     * and picking 2 stores the id of presets.get(1).
     */
    private void chooseStartupPreset(Button button) {
        String selectedId = prefs.getString("auto_start_preset_id", "");
        String[] choices = new String[presets.size() + 1];
        choices[0] = "Последнее разделение";
        // selected stays -1 when the stored id no longer matches any preset, so nothing is
        // preselected.
        int selected = selectedId.isEmpty() ? 0 : -1;
        for (int index = 0; index < presets.size(); index++) {
            Preset preset = presets.get(index);
            choices[index + 1] = preset.name + " · "
                    + appLabel(preset.left) + " / " + appLabel(preset.right);
            if (preset.id.equals(selectedId)) selected = index + 1;
        }
        showChoiceDialog(Ex5Session.enabled(this)
                ? "Пресет для автозапуска" : "Что запускать при старте", choices, selected, chosen -> {
            SharedPreferences.Editor edit = prefs.edit();
            // Removing the key rather than storing an empty id brings back the "last split" label
            // in startupPresetLabel.
            if (chosen == 0) edit.remove("auto_start_preset_id");
            else edit.putString("auto_start_preset_id", presets.get(chosen - 1).id);
            edit.apply();
            button.setText(startupPresetLabel());
        });
    }
}
