/*
 * Runs the app's main screen and decides when a saved split of apps is launched, restored or
 * closed. onCreate registers a receiver for close requests, opens the shared preferences, migrates
 * old keys, loads presets and builds the home screen. It then picks one launch path: an external
 * preset intent first, then a retained split, then either a startup launch deferred to window
 * focus when Ex5Session is enabled, or the auto-start preset at once. onNewIntent,
 * onWindowFocusChanged and onResume carry out the deferred launches, using instance fields they
 * share. The static retainedSplit field is the only state that outlives an activity instance.
 */
package ru.talritec;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
    private static final String TAG = "TalriTec";
    static final String PREFS_NAME = "talritec";
    private static final String PREF_AUTO_START = "launch_last_on_start";
    private static final String PREF_AUTO_START_PRESET = "auto_start_preset_id";
    private static final String PREF_LAST_SPLIT = "last_split_snapshot";
    private static final String PREF_SYSTEM_BARS_MODE = "system_bars_mode";
    private static final String PREF_TOP_BAR_TRANSPARENCY = "top_bar_transparency";
    private static final String PREF_EX5_RETURN_MODE = "ex5_return_mode";
    private static final String PREF_BACKGROUND_SPLIT_MODE = "background_split_mode";
    private static final String PREF_ROUNDED_WINDOWS = "rounded_windows";
    private static final String PREF_FOLLOW_SYSTEM_THEME = "follow_system_theme";
    private static final String PREF_COMPACT_ISLAND = "compact_island";
    private static final String PREF_CENTER_COMPACT_ISLAND = "center_compact_island";
    private static final String PREF_ISLAND_START_COLLAPSED = "island_start_collapsed";
    private static final String PREF_COMPACT_POSITION = "compact_island_position";
    private static final String PREF_ISLAND_BUTTON_SIZE = "island_button_size";
    private static final String PREF_ISLAND_BUTTON_GAP = "island_button_gap";
    private static final String PREF_FAVORITE_APPS = "favorite_apps";
    /**
     * System bar modes for a split. activeBarsMode starts at BARS_VISIBLE, and
     * onWindowFocusChanged reapplies the current mode whenever a split is showing.
     */
    private static final int BARS_VISIBLE = 0;
    private static final int BARS_HIDE_TOP = 1;
    private static final int BARS_TRANSPARENT_TOP = 3;
    /**
     * Island control positions. ISLAND_POSITIONS orders them as top, bottom, split top, split
     * bottom, free.
     */
    private static final int CONTROLS_TOP = 1;
    private static final int CONTROLS_BOTTOM = 2;
    private static final int CONTROLS_SPLIT_TOP = 3;
    private static final int CONTROLS_FREE = 4;
    private static final int CONTROLS_SPLIT_BOTTOM = 5;
    private static final int CONTROLS_SPLIT_CENTER = 6;
    /**
     * Request codes, distinct from each other so that each result can be matched to the request
     * that started it.
     */
    private static final int REQUEST_EXPORT_REPORT = 5021;
    private static final int REQUEST_EXPORT_BACKUP = 5022;
    private static final int REQUEST_IMPORT_BACKUP = 5023;
    private static final int REQUEST_DOWNLOADS_EXPORT = 5024;
    private static final int REQUEST_DOWNLOADS_IMPORT = 5025;
    private static final int REQUEST_DOWNLOADS_MANAGE = 5026;
    private static final int REQUEST_REPORT_DOWNLOADS = 5027;
    private static final int THEME_LIGHT = 0;
    private static final int THEME_DARK = 1;
    private static final int THEME_AUTO = 2;
    /**
     * Minutes after midnight: 7 * 60 = 420 is 07:00 and 19 * 60 = 1140 is 19:00.
     */
    private static final int DEFAULT_LIGHT_START = 7 * 60;
    private static final int DEFAULT_DARK_START = 19 * 60;
    private static final int DEFAULT_ISLAND_TRANSPARENCY = 50;
    private static final int DEFAULT_UI_SCALE = 120;
    /**
     * Ex5 return modes. maybeRestoreEx5OnEntry goes on to ask about resuming only under
     * EX5_RETURN_AUTOMATIC.
     */
    private static final int EX5_RETURN_AUTOMATIC = 0;
    private static final int EX5_RETURN_MANUAL = 1;
    private static final int EX5_KEEP_WINDOWS = 2;
    private static final int KEEP_SPLIT = 0;
    private static final int RELEASE_DISPLAYS = 1;
    private static final int CLOSE_EMBEDDED_TASKS = 2;
    private static final int RATIO_STEP = 5;
    private static final int TOP_BAR_TRANSPARENCY_STEP = 5;
    private static final int TRANSPARENCY_STEP = 10;

    /**
     * Byte cap of 1024 * 1024 = 1,048,576.
     */
    private static final int MAX_BACKUP_BYTES = 1024 * 1024;
    private static final int MIN_DIVIDER_WIDTH = 8;
    private static final int MAX_DIVIDER_WIDTH = 96;
    private static final boolean DIVIDER_ENABLED = false;
    private static final boolean DEFAULT_HIDE_DIVIDER = true;
    private static final int ACCENT = Color.rgb(100, 166, 255);
    private static final int[] DIVIDER_COLORS = {-10180865, -920327, -6707010, -12235430};
    private static final int[] ISLAND_POSITIONS = {1, 2, 3, 5, 4};
    /**
     * Boolean preference keys listed for backup. launch_last_on_start is the same key as
     * PREF_AUTO_START, and control_replace is the key that onCreate's migration writes.
     */
    private static final String[] BACKUP_SWITCHES = {
            "per_preset_chrome", "hide_top_bar", "hide_divider",
            "control_reduce", "control_enlarge", "control_swap", "control_home", "control_collapse",
            "launch_last_on_start", "back_closes_split", "background_notification",
            "follow_system_theme", "compact_island", "center_compact_island", "island_start_collapsed", "rounded_windows",
            "control_replace", "control_attach", "floating_split_return"
    };
    /**
     * Integer preference keys listed for backup. These include split_resize_control, which
     * onCreate fills with 1 or 0 from the old live_split_drag flag.
     */
    private static final String[] BACKUP_NUMBERS = {
            "ui_scale", "system_bars_mode", "top_offset_dp", "controls_position",
            "island_transparency", "divider_width", "divider_color", "theme_mode",
            "light_start_minute", "dark_start_minute", "compact_island_position",
            "island_button_size", "island_button_gap", "background_split_mode",
            "top_bar_transparency", "split_resize_control", "ex5_return_mode",
            "floating_split_return_size"
    };
    /**
     * Island and return-button coordinates, kept apart from the other numeric keys.
     */
    private static final String[] BACKUP_POSITIONS = {
            "island_x", "island_y", "floating_split_return_x", "floating_split_return_y"
    };
    /**
     * Keys whose values are preset ids. PREF_AUTO_START_PRESET is read in onCreate and
     * maybeLaunchStartupPreset, where an empty id means the most recent split is used instead.
     */
    private static final String[] BACKUP_PRESET_REFS = {PREF_AUTO_START_PRESET, "last_preset_id"};
    /**
     * Six tab titles that line up by index with SETTINGS_ICONS. The first and the sixth tab share
     * the same view icon.
     */
    private static final String[] SETTINGS_TABS = {
            "Экран", "Островок", "Запуск и фоновая работа", "О программе", "Резервная копия", "Диагностика"
    };
    private static final int[] SETTINGS_ICONS = {
            R.drawable.ic_settings_view, R.drawable.ic_settings_bar, R.drawable.ic_settings_power,
            R.drawable.ic_settings_contact, R.drawable.ic_settings_backup, R.drawable.ic_settings_view
    };

    private final List<AppItem> apps = new ArrayList<>();
    private final List<Preset> presets = new ArrayList<>();
    private final List<Object> activeHosts = new ArrayList<>();
    private LinearLayout root;
    private LinearLayout presetList;
    private LinearLayout activeControls;
    private LinearLayout dividerRail;
    private LinearLayout splitRow;
    private View splitScreen;
    private View leftHostView;
    private View rightHostView;
    private EditText presetName;
    private ImageButton reduceLeft;
    private ImageButton enlargeLeft;
    private ImageButton islandToggle;
    private GradientDrawable islandFrame;
    private Runnable placeIsland;
    private View thirdHostView;
    private View thirdEditorBlock;
    private AppSelection leftAppButton;
    private AppSelection rightAppButton;
    private AppSelection thirdAppButton;
    private ImageButton replaceLeftControl;
    private ImageButton replaceRightControl;
    private ImageButton replaceThirdControl;
    private Preset activePreset;
    private Preset splitToResume;
    private AppUpdates appUpdates;
    private SharedPreferences prefs;
    private Button updateCheckButton;
    private boolean updatesResumed;
    private boolean pendingUpdateDialog;
    private TextView updateStatus;
    private Button updateButton;
    private long offeredUpdateCode;
    private Dialog releaseDialog;
    private View threeLayoutBlock;
    private SeekBar editorRatio;
    private SeekBar editorSecondRatio;
    private TextView editorRatioLabel;
    private TextView editorSecondLabel;
    private View editorRatioPresets;
    private TextView ratioLabel;
    private boolean applyingEditorDrag;
    private Button batteryOptimizationButton;
    private TextView batteryOptimizationStatus;
    private int boundary;
    private TextView boundaryControl;
    private Drawable boundaryFlash;
    private PopupWindow controlsPopup;
    private DiagnosticDelivery diagnosticDelivery;
    private TextView diagnosticReceipt;
    private Preset editorBaseline;
    private int editorBaselineCount;
    private String editorCopySourceId;
    private Dialog editorDiscardDialog;
    private Drawable editorDragOverlay;
    private LinearLayout editorPreview;
    private Button[] editorRatioChoices;
    private boolean editorShowing;
    private int editorSystemBarsMode;
    private int editorTopOffset;
    private boolean ex5ControlsVisible;
    private boolean ex5HostStarted;
    private boolean ex5LauncherEntry;
    private Preset ex5PreviousSplit;
    private boolean ex5PreviousTemporaryApps;
    private Ex5Session ex5Session;
    private int foreground;
    private boolean hostsReady;
    private boolean islandCollapsed;
    private boolean lightTheme;
    private int mainMenuScrollY;
    private boolean nativeSplitBackgrounded;
    private Dialog replacementDialog;
    private boolean resumeTemporaryApps;
    private boolean sendingDiagnostics;
    private ScrollView settingsScroll;
    private int settingsTab;
    private SplitSystemBarsGuard splitBarsGuard;
    private SplitDragController splitDrag;
    private boolean startupPresetPending;
    private boolean temporaryApps;
    /**
     * Bound to the main looper, so themeCheck and the other posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    // Re-evaluates the scheduled theme every 15 seconds while posted.
    private final Runnable themeCheck = new Runnable() {
        @Override
        public void run() {
            refreshScheduledTheme();
            // Reposting from inside run() keeps the check repeating. onStart starts the loop with
            // post().
            uiHandler.postDelayed(this, 15000L);
        }
    };
    private int editorCount = 2;
    private int secondRatio = 50;
    /**
     * -1 marks that no boundary has been given feedback yet.
     */
    private int editorFeedbackBoundary = -1;
    private String splitBarsGuardStatus = "Not started";
    private String liveDragStatus = "No attempts";
    private final List<String> recentReplacementApps = new ArrayList<>();
    /**
     * Keys are compared by reference, so two views that are equal() still keep separate cleanup
     * entries.
     */
    private final Map<View, Runnable> windowMaskCleanups = new IdentityHashMap<>();
    /**
     * Held in a field so that one fixed Runnable instance exists for posting and removal. A method
     * reference written in place would create a new object each time.
     */
    private final Runnable hideBoundaryFlash = this::clearBoundaryFlash;
    private int editing = -1;
    /**
     * -1 when no preset index applies. For example, restoreEx5Split stores presets.indexOf(null)
     * here, which is -1 when the preset was deleted.
     */
    private int activePresetIndex = -1;
    private int activeBarsMode = BARS_VISIBLE;
    private int currentRatio = 50;
    /**
     * Ratios captured at launch. onResume writes back the saved reset values after a relaunch.
     */
    private int ratioAtLaunch = 50;
    private int ratioToResetOnResume;
    private int secondAtLaunch = 50;
    private int resumeSecondReset = 50;
    private int currentLayout;
    private int editorLayout;
    private boolean splitShowing = false;
    private String selectedLeft = "";
    private String selectedRight = "";
    private String selectedThird = "";
    private String lastThirdPackage = "";
    private String lastAttempt = "Ещё не запускалось";
    private String lastLeftPackage = "";
    private String lastRightPackage = "";
    private String pendingReport = "";
    private int background;
    private int surfaceColor;
    private int cardColor;
    private int muted;
    // Closes the split of this task when the task manager asks for it; a preset label limits it to that split.
    private final BroadcastReceiver closeFromTaskManager = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only requests that carry this activity's task id are handled, so other tasks of the
            // app ignore the broadcast.
            if (isFinishing() || intent.getIntExtra("task_id", -1) != getTaskId()) return;
            String expected = intent.getStringExtra("preset_label");
            if (expected != null) {
                // A split waiting in splitToResume still counts as the current one, so a split
                // left in the background can be closed by its label too.
                Preset current = activePreset != null ? activePreset : splitToResume;
                if (current == null || !expected.equals(taskLabel(current))) return;
            }
            removeEmbeddedTasks();
            // A labelled request closes only the split and returns to the home screen. An
            // unlabelled one also clears splitToResume, so onResume cannot relaunch the split, and
            // then removes the whole task.
            if (expected != null) {
                showHome();
            } else {
                splitToResume = null;
                clearSplit();
                finishAndRemoveTask();
            }
            // -1 equals Activity.RESULT_OK and is sent back to the sender of an ordered broadcast.
            setResultCode(-1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        diagnosticDelivery = new DiagnosticDelivery(this);
        // Registered with the USE_PRESETS permission, so only senders that hold it can deliver the
        // close action.
        registerReceiver(closeFromTaskManager,
                new IntentFilter("ru.talritec.action.CLOSE_FROM_TASK_MANAGER"),
                "ru.talritec.permission.USE_PRESETS", null);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (Ex5Session.enabled(this)) Ex5Session.initialize(this);
        // One-time migration. When split_resize_control is absent, the old live_split_drag flag
        // becomes 1 or 0, and a missing old flag counts as true, which gives 1.
        if (!prefs.contains("split_resize_control")) {
            prefs.edit().putInt("split_resize_control",
                    prefs.getBoolean("live_split_drag", true) ? 1 : 0).apply();
        }
        // Runs after the migration read above and on every start, so the old keys are gone from
        // then on.
        prefs.edit().remove("live_split_drag").remove("live_drag_mode").apply();
        if (!prefs.contains("control_replace")) {
            // The single control_replace flag is true if any old per-side flag was true. All of
            // them default to true, so a device with none of them stored gets true.
            prefs.edit().putBoolean("control_replace", prefs.getBoolean("control_replace_left", true)
                    || prefs.getBoolean("control_replace_right", true)
                    || prefs.getBoolean("control_replace_third", true)).apply();
        }
        appUpdates = new AppUpdates(this, installedVersionCode(), this::onUpdateResult);
        updatePalette();
        lastAttempt = prefs.getString("last_attempt", lastAttempt);
        lastLeftPackage = prefs.getString("last_left", "");
        lastRightPackage = prefs.getString("last_right", "");
        loadPresets();
        // The home screen is built before any launch path, so it is already in place if a launch
        // fails or returns early.
        showHome();
        // Only a fresh creation handles the launch intent. launchExternalPreset also replaces the
        // intent, so a later recreation cannot launch the preset again.
        if (savedInstanceState == null && launchExternalPreset(getIntent())) return;
        if (restoreRetainedSplit()) return;
        // With Ex5Session enabled, the auto-start launch is only flagged here.
        // maybeLaunchStartupPreset runs it once the window has focus and onStart has run.
        if (savedInstanceState == null && Ex5Session.enabled(this)) {
            startupPresetPending = true;
        } else if (savedInstanceState == null && prefs.getBoolean(PREF_AUTO_START, false)) {
            String presetId = prefs.getString(PREF_AUTO_START_PRESET, "");
            // A recent split is read only when no auto-start preset id is set. Its preset and
            // boundary then stand in for a saved preset.
            RecentSplit recent = presetId.isEmpty() ? readRecentSplit() : null;
            Preset preset = presetId.isEmpty() ? lastLaunchPreset(recent) : findPresetById(presetId);
            if (preset != null) launchSplit(preset, recent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An external preset takes over and cancels any startup launch that is still pending.
        if (launchExternalPreset(intent)) {
            startupPresetPending = false;
            return;
        }
        if (Ex5Session.enabled(this) && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            // If nothing is showing and there is no Ex5 split to restore, this arms the startup
            // launch. Otherwise it records a launcher entry and tries the restore.
            if (!splitShowing && ex5PreviousSplit == null) {
                startupPresetPending = true;
                // When the window already has focus, the launch runs now. Otherwise
                // onWindowFocusChanged runs it later.
                if (hasWindowFocus()) maybeLaunchStartupPreset();
            } else {
                startupPresetPending = false;
                ex5LauncherEntry = true;
                if (ex5Session != null) ex5Session.refreshForeground();
                maybeRestoreEx5OnEntry();
            }
        }
    }

    private void maybeRestoreEx5OnEntry() {
        // The entry flag is cleared only after every precondition holds, so a later focus gain
        // retries the restore. Failing the mode check below still uses up the entry.
        if (!ex5LauncherEntry || !ex5HostStarted || !hasWindowFocus() || splitShowing) return;
        ex5LauncherEntry = false;
        Preset pending = ex5PreviousSplit;
        if (pending == null || ex5ReturnMode() != EX5_RETURN_AUTOMATIC) return;
        Ex5Session.checkResumeState(this, allowed -> {
            // Ignore an answer that arrives after the pending split or the focus changed.
            if (ex5PreviousSplit != pending || !ex5HostStarted || !hasWindowFocus() || isFinishing()
                    || isDestroyed()) {
                return;
            }
            if (allowed) {
                restoreEx5Split();
            } else {
                // A refused resume drops the pending split, so later entries do not ask again.
                ex5PreviousSplit = null;
            }
        });
    }

    private void restoreEx5Split() {
        Preset pending = ex5PreviousSplit;
        if (pending == null) return;
        // The replacement flag is read before launchSplit and applied afterwards only if the split
        // actually shows.
        boolean replacements = ex5PreviousTemporaryApps;
        launchSplit(pending);
        if (splitShowing) {
            activePresetIndex = presets.indexOf(findPresetById(pending.id));
            temporaryApps = replacements;
        }
    }

    private void maybeLaunchStartupPreset() {
        // The flag is cleared before the auto-start checks that follow, so one arming leads to at
        // most one launch attempt.
        if (!Ex5Session.enabled(this) || !startupPresetPending || !ex5HostStarted) return;
        startupPresetPending = false;
        if (splitShowing || !prefs.getBoolean(PREF_AUTO_START, false)) return;
        String presetId = prefs.getString(PREF_AUTO_START_PRESET, "");
        RecentSplit recent = presetId.isEmpty() ? readRecentSplit() : null;
        Preset preset = presetId.isEmpty() ? lastLaunchPreset(recent) : findPresetById(presetId);
        if (preset != null) launchSplit(preset, recent);
    }

    private boolean launchExternalPreset(Intent intent) {
        // Both the action and the PresetLauncher component must match. The action alone does not
        // start a preset.
        if (intent == null
                || !"ru.talritec.action.LAUNCH_PRESET".equals(intent.getAction())
                || !new ComponentName(this, "ru.talritec.PresetLauncher").equals(intent.getComponent())) {
            return false;
        }
        discardRetainedSplit();
        String presetId = intent.getStringExtra("preset_id");
        // The stored intent becomes a plain ACTION_MAIN, so a later getIntent() does not name the
        // preset again.
        setIntent(new Intent(Intent.ACTION_MAIN).setClass(this, MainActivity.class));
        Preset preset = findPresetById(presetId);
        if (preset == null) {
            ex5LauncherEntry = false;
            ex5PreviousSplit = null;
            toast("Пресет TalriTec не найден");
        } else {
            // The launch runs in leaveEditor's callback. It clears the Ex5 restore state and
            // splitToResume so that onResume cannot relaunch an older split over this one.
            leaveEditor(() -> {
                ex5LauncherEntry = false;
                ex5PreviousSplit = null;
                splitToResume = null;
                showHome();
                launchSplit(preset);
            });
        }
        // Returns true even for an unknown preset, so callers treat the intent as handled and skip
        // their own launch logic.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The order is: refresh the Ex5 foreground state, try a restore, then the deferred
            // startup launch, and only then the system bars, theme and release notes.
            if (ex5Session != null) ex5Session.refreshForeground();
            maybeRestoreEx5OnEntry();
            maybeLaunchStartupPreset();
            if (splitShowing) applySplitSystemBars(activeBarsMode);
            refreshScheduledTheme();
            maybeShowReleaseAfterUpdate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshScheduledTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FloatingSplitReturn.hide();
        nativeSplitBackgrounded = false;
        // Marks the host as started, which both Ex5 launch paths require before they act.
        ex5HostStarted = true;
        if (prefs.getBoolean("background_notification", false)) startBackgroundNotification();
        uiHandler.post(themeCheck);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraHub.setSuspended(false);
        if (splitDrag != null) splitDrag.setSuspended(false);
        // Under Ex5Session with the controls hidden, drag handling is suspended again right after
        // being resumed on the line above.
        if (Ex5Session.enabled(this) && !ex5ControlsVisible && splitDrag != null) splitDrag.setSuspended(true);
        if (splitBarsGuard != null) splitBarsGuard.setRunning(true);
        updatesResumed = true;
        // Relaunch a split that was left for the background, keeping its launch ratios.
        Preset resumed = splitToResume;
        // Cleared before launching, so a resumed split is relaunched at most once.
        splitToResume = null;
        if (resumed != null && !splitShowing) {
            updateSplitTaskLabel(null);
            boolean returnTemporary = resumeTemporaryApps;
            resumeTemporaryApps = false;
            Preset saved = findPresetById(resumed.id);
            // A split with temporary app replacements comes back exactly as it was left. Otherwise
            // the stored preset with the same id is preferred, so edits made since then apply. A
            // deleted preset falls back to the copy that was kept.
            launchSplit(returnTemporary || saved == null ? resumed : saved);
            if (splitShowing) {
                // After a successful relaunch, the launch ratios are reset to the values saved
                // when the split went to the background.
                ratioAtLaunch = ratioToResetOnResume;
                secondAtLaunch = resumeSecondReset;
                temporaryApps = returnTemporary;
            } else if (!editorShowing) {
                showHome();
            }
        }
        updateBatteryOptimizationStatus();
        appUpdates.check(false);
        maybeShowReleaseAfterUpdate();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // The home screen is rebuilt only when no split is pending or showing and neither the
        // editor nor the settings screen is open.
        if (splitToResume == null && !splitShowing && !editorShowing && settingsScroll == null) {
            showHome();
        }
    }

    /**
     * Snapshot of a live split: its preset, window views, boundary, bar mode, launch ratios and
     * flags. onCreate's restoreRetainedSplit can pick it up in a new activity instance.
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

    /**
     * Static, so it outlives the activity instance. External preset launches call
     * discardRetainedSplit before starting.
     */
    private static RetainedSplit retainedSplit;


    /**
     * Pairs a preset with the boundary it was last shown at. onCreate and maybeLaunchStartupPreset
     * read it only when no auto-start preset id is set.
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
     * Package name, label and icon of one app. The class is static, so instances hold no reference
     * to the activity.
     */
    static class AppItem {
        final String pkg;
        final String label;
        final Drawable icon;

        AppItem(String pkg, String label, Drawable icon) {
            this.pkg = pkg;
            this.label = label;
            this.icon = icon;
        }
    }
}
