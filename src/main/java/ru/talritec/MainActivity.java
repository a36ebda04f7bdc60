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
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.display.VirtualDisplay;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
    /**
     * Default divider colour used when the divider_color preference is absent.
     */
    private static final int ACCENT = Color.rgb(100, 166, 255);
    private static final int[] DIVIDER_COLORS = {-10180865, -920327, -6707010, -12235430};
    /**
     * Position codes for the non-compact style, paired index by index with the five placement
     * labels in addIslandSettings.
     */
    private static final int[] ISLAND_POSITIONS = {CONTROLS_TOP, CONTROLS_BOTTOM, CONTROLS_SPLIT_TOP,
            CONTROLS_SPLIT_BOTTOM, CONTROLS_FREE};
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
    /**
     * Indexed in parallel with SETTINGS_TABS in addMainMenu, so this array needs at least as many
     * entries as there are tabs.
     */
    private static final int[] SETTINGS_ICONS={R.drawable.ic_settings_view,R.drawable.ic_settings_bar,
        R.drawable.ic_settings_power,R.drawable.ic_settings_contact,R.drawable.ic_settings_backup,
        R.drawable.ic_settings_view};

    /**
     * Launchable apps that loadApps fills before a picker opens. The picker filters a copy of this
     * list, and submitEditor refuses to save while fewer than two entries exist.
     */
    private final List<AppItem> apps = new ArrayList<>();
    /**
     * The startup tile on tab 2 is enabled only while this list is non-empty or a recent split can
     * be read.
     */
    private final List<Preset> presets = new ArrayList<>();
    /**
     * Host objects for the current split. The delayed start in openActivityViews only starts apps
     * if both the left and right hosts are still in this list.
     */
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
    /**
     * Re-run after weight changes so the island can follow the moved joint; every caller checks it
     * for null first.
     */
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
    /**
   * Source of update results and release history; refreshUpdateSettings does nothing while it is
   * null.
   */
  private AppUpdates appUpdates;
    private SharedPreferences prefs;
    private Button updateCheckButton;
    /**
     * Gate for maybeShowReleaseAfterUpdate: nothing is shown automatically while this is false.
     */
    private boolean updatesResumed;
    /**
   * Set by a manual check's result and cleared only when the update dialog is actually shown, so a
   * result that arrives while the screen cannot show it is not lost.
   */
  private boolean pendingUpdateDialog;
    private TextView updateStatus;
    private Button updateButton;
    /**
     * Code of the release last offered automatically or skipped, so the same release is not
     * offered twice by this activity instance.
     */
    private long offeredUpdateCode;
    /**
     * At most one release or update dialog is tracked; every builder dismisses the previous one
     * before replacing this reference.
     */
    private Dialog releaseDialog;
    private View threeLayoutBlock;
    /**
     * Seek bar progress is offset by 20 everywhere it is read, so progress 0..60 stands for 20..80
     * percent.
     */
    private SeekBar editorRatio;
    private SeekBar editorSecondRatio;
    private TextView editorRatioLabel;
    private TextView editorSecondLabel;
    private View editorRatioPresets;
    private TextView ratioLabel;
    /**
     * While this is set, renderEditorPreview returns at once without redrawing anything.
     */
    private boolean applyingEditorDrag;
    private Button batteryOptimizationButton;
    private TextView batteryOptimizationStatus;
    /**
     * Selects the divider that a boundary-positioned island follows: 1 is the second boundary, and
     * any other value is the first.
     */
    private int boundary;
    private TextView boundaryControl;
    private Drawable boundaryFlash;
    private PopupWindow controlsPopup;
    private DiagnosticDelivery diagnosticDelivery;
    /**
     * Null until addDiagnosticsSettings has built the panel, which is why refreshDiagnosticReceipt
     * checks it first.
     */
    private TextView diagnosticReceipt;
    private Preset editorBaseline;
    /**
     * Window count when editorBaseline was taken. It is compared on its own because a Preset
     * carries only the third package, not the count.
     */
    private int editorBaselineCount;
    /**
     * A new preset is inserted right after the preset with this id. If no preset has this id, the
     * new one goes to the end of the list.
     */
    private String editorCopySourceId;
    /**
     * Holds the discard dialog only while it is shown; the dismiss listener clears it again.
     */
    private Dialog editorDiscardDialog;
    private Drawable editorDragOverlay;
    private LinearLayout editorPreview;
    private Button[] editorRatioChoices;
    /**
     * While true, refreshScheduledTheme does not rebuild the home or settings screen.
     */
    private boolean editorShowing;
    private int editorSystemBarsMode;
    private int editorTopOffset;
    private boolean ex5ControlsVisible;
    private boolean ex5HostStarted;
    /**
     * Both ex5 fields are reset whenever the ex5 return mode changes to a different value.
     */
    private boolean ex5LauncherEntry;
    private Preset ex5PreviousSplit;
    private boolean ex5PreviousTemporaryApps;
    private Ex5Session ex5Session;
    private int foreground;
    /**
     * hostsReady, splitShowing and activePreset are all checked in onDestroy before a backgrounded
     * split is retained.
     */
    private boolean hostsReady;
    private boolean islandCollapsed;
    /**
     * Picks the light or dark track and fill colours when a flymeSlider draws.
     */
    private boolean lightTheme;
    /**
     * Sidebar scroll offset that is kept while the sidebar is rebuilt. addMainMenu restores it and
     * then keeps it updated.
     */
    private int mainMenuScrollY;
    /**
     * Set elsewhere, and read only in onDestroy to decide whether the running split is kept rather
     * than torn down.
     */
    private boolean nativeSplitBackgrounded;
    private Dialog replacementDialog;
    private boolean resumeTemporaryApps;
    /**
     * True from the start of send until its callback runs, so a second tap cannot start a parallel
     * upload.
     */
    private boolean sendingDiagnostics;
    /**
     * Its scroll offset is passed to showSettings so a rebuild keeps the user's place.
     */
    private ScrollView settingsScroll;
    /**
     * Tab index that populateSettings switches on; values 0 to 5 build content, and any other
     * value leaves the page empty.
     */
    private int settingsTab;
    private SplitSystemBarsGuard splitBarsGuard;
    private SplitDragController splitDrag;
    private boolean startupPresetPending;
    private boolean temporaryApps;
    /**
     * Bound to the main looper, so themeCheck and the other posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    // Re-checks the scheduled theme every 15 seconds while running.
    private final Runnable themeCheck = new Runnable() {
        @Override
        public void run() {
            refreshScheduledTheme();
            // The runnable reposts itself, so it repeats until removeCallbacks in onStop clears
            // every pending copy of it.
            uiHandler.postDelayed(this, 15000L);
        }
    };
    /**
     * Number of windows in the preset being edited, either 2 or 3. It decides whether the third
     * app, the layout and the second ratio take part in the preview, the name, the checks and the
     * change comparison.
     */
    private int editorCount = 2;
    /**
     * Share for the second boundary, used only when a third window exists. In layout 2 it lowers
     * the ceiling of the first ratio.
     */
    private int secondRatio = 50;
    /**
     * The first slider passes 0 to setEditorFeedback while held, the second passes 1, and both
     * pass -1 on release, which matches this starting value.
     */
    private int editorFeedbackBoundary = -1;
    private String splitBarsGuardStatus = "Not started";
    private String liveDragStatus = "No attempts";
    /**
     * Most recent first, with no duplicates and at most six entries; only replaceSplitApp changes
     * it.
     */
    private final List<String> recentReplacementApps = new ArrayList<>();
    /**
     * Keyed by view identity rather than equals, so each host view maps to exactly one runnable
     * that undoes its mask; clearWindowMasks runs and drops them all.
     */
    private final Map<View, Runnable> windowMaskCleanups = new IdentityHashMap<>();
    /**
     * Held in a field so that one fixed Runnable instance exists for posting and removal. A method
     * reference written in place would create a new object each time.
     */
    private final Runnable hideBoundaryFlash = this::clearBoundaryFlash;
    /**
     * showEditor stores its index argument here, so a negative value means a new preset, a copy or
     * a one-shot run rather than editing a saved entry.
     */
    private int editing = -1; // -1 = new preset, otherwise editing this index
    /**
     * -1 when no preset index applies. For example, restoreEx5Split stores presets.indexOf(null)
     * here, which is -1 when the preset was deleted.
     */
    private int activePresetIndex = -1;
    /**
     * Chosen once at launch, from the preset or the global setting. The system bars guard only
     * enforces anything while this is 1.
     */
    private int activeBarsMode = BARS_VISIBLE;
    /**
     * Split sizes in percent: currentRatio sets the first boundary, and secondRatio adds to it
     * when currentLayout is 2.
     */
    private int currentRatio = 50;
    /**
     * Ratios captured at launch. onResume writes back the saved reset values after a relaunch.
     */
    private int ratioAtLaunch = 50;
    private int ratioToResetOnResume;
    /**
     * Together with ratioAtLaunch, the values resetRatio restores.
     */
    private int secondAtLaunch = 50;
    private int resumeSecondReset = 50;
    /**
     * Three-pane arrangement: 2 places three columns side by side, 0 puts host 0 left of a stacked
     * column, other values put the stacked column first. Helpers receive -1 instead when only two
     * panes exist.
     */
    private int currentLayout;
    /**
     * Value 2 is three side-by-side columns; 0 keeps the stacked pair on the right of the first
     * boundary, 1 mirrors it to the left.
     */
    private int editorLayout;
    /**
     * Read by panelDialog: together with Ex5Session.enabled it decides whether dialogs get the
     * overlay window type.
     */
    private boolean splitShowing = false;
    private String selectedLeft = "";
    private String selectedRight = "";
    /**
     * An empty string means no app is chosen for the third window; showEditor uses a non-empty
     * third of an existing preset to switch the editor to three windows.
     */
    private String selectedThird = "";
    private String lastThirdPackage = "";
    private String lastAttempt = "Ещё не запускалось";
    /**
     * An empty package means the pane has no known app, and replacementTitle then adds no app
     * label.
     */
    private String lastLeftPackage = "";
    private String lastRightPackage = "";
    /**
     * Report text kept between starting a save and its permission or activity result; an empty
     * string means nothing is waiting to be written.
     */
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

    // Switches the split's camera window to the side GalaxyBar asks for; -1 answers that a camera
    // is shown.
    private final BroadcastReceiver selectCamera = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(CameraHub.select(intent.getBooleanExtra("left", true)) ? -1 : 0);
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
        registerReceiver(selectCamera, new IntentFilter("ru.talritec.action.SELECT_CAMERA"),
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
     * Snapshot of a running split, holding its preset, window views, boundary, bar mode and launch
     * ratios. It lets the split outlive the activity when retained on finish.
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
                      int firstAtLaunch, int secondAtLaunch, boolean temporary,
                      boolean collapsed) {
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
     * Static so it survives this activity instance; only one split is ever parked, because
     * retainBackgroundSplit discards the previous one first.
     */
    private static RetainedSplit retainedSplit;


    /**
     * Pairs a preset with the boundary selected when it was remembered. launchSplit restores that
     * boundary only for three-app presets, and a non-null RecentSplit sends missing apps to the
     * editor instead of the preset list.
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
     * Holds one installed app's package, label and icon; the apps list is the source for the
     * default left and right picks.
     */
    static class AppItem {
        final String pkg;
        final String label;
        final Drawable icon;

        AppItem(String pkgName, String labelText, Drawable iconDrawable) {
            pkg = pkgName;
            label = labelText;
            icon = iconDrawable;
        }
    }

    /*
     * Builds and drives the app's home screen. It lists launchable installed apps and saved
     * split-screen presets, and stores presets as a JSON array in SharedPreferences. loadApps and
     * loadPresets fill the two lists. showHome then throws away the view tree and rebuilds it:
     * addPresetRow and addSplitCard draw one card per preset, and the taps lead to launchSplit,
     * showEditor or the preset action dialog. onStop shuts down background work and split state, and
     * keeps a snapshot of the running split so it can be resumed later. The many fields are shared
     * state between these paths, and prefs must be assigned before presets are loaded or saved.
     */

    /**
     * Snapshots the split first and then clears it, only when a split is showing and the
     * background mode is not 0. Mode 0 leaves the split untouched.
     */
    @Override
    protected void onStop() {
        FloatingSplitReturn.hidePreview();
        clearBoundaryFlash();
        boolean ex5WindowsKept = false;
        ex5HostStarted = false;
        if (Ex5Session.enabled(this)) setEx5ControlsVisible(false);
        CameraHub.setSuspended(true);
        if (splitDrag != null) splitDrag.setSuspended(true);
        if (splitBarsGuard != null) splitBarsGuard.setRunning(false);
        Log.i("TalriTec", "Activity stopped; pid=" + android.os.Process.myPid() + "; split=" + splitShowing
                + "; mode=" + backgroundSplitMode());
        updatesResumed = false;
        uiHandler.removeCallbacks(themeCheck);
        int mode = backgroundSplitMode();
        // Outside EX5, mode 0 keeps a ready split in the background while the activity is not
        // finishing; the floating return then leads back to it, and onDestroy parks its windows.
        nativeSplitBackgrounded = !Ex5Session.enabled(this) && mode == KEEP_SPLIT && !isFinishing()
                && splitShowing && hostsReady;
        // EX5 windows are kept only in return mode 2, when the activity is not finishing, a split
        // is showing and the hosts are ready.
        if (Ex5Session.enabled(this) && ex5ReturnMode() == EX5_KEEP_WINDOWS && !isFinishing() && splitShowing && hostsReady) {
            ex5WindowsKept = true;
        }
        // The floating_split_return preference counts as on when it has never been stored.
        if ((nativeSplitBackgrounded || ex5WindowsKept) && prefs.getBoolean("floating_split_return", true)) {
            FloatingSplitReturn.show(this, prefs, lightTheme);
        }
        if (splitShowing && mode != KEEP_SPLIT) {
            // A resume snapshot is taken only when not finishing and a preset is active, so
            // closing the activity never leaves a split to resume.
            if (!isFinishing() && activePreset != null) {
                splitToResume = currentSplitSnapshot();
                resumeSecondReset = secondAtLaunch;
                resumeTemporaryApps = temporaryApps;
                ratioToResetOnResume = ratioAtLaunch;
            }
            // In mode 2 the embedded tasks are removed before clearSplit resets the split state.
            if (mode == CLOSE_EMBEDDED_TASKS) removeEmbeddedTasks();
            clearSplit();
        }
        super.onStop();
    }

    /**
     * Includes only packages that have a launch intent, and leaves out this app. If the label or
     * icon lookup throws, the package name becomes the label and the icon stays null.
     * Collections.sort is stable, so entries with the same lower-cased label keep the order the
     * package manager gave them.
     */
    private void loadApps() {
        apps.clear(); PackageManager pm = getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (pm.getLaunchIntentForPackage(info.packageName) == null || info.packageName.equals(getPackageName())) continue;
            try { apps.add(new AppItem(info.packageName, pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info))); } catch (Exception ignore) { apps.add(new AppItem(info.packageName, info.packageName, null)); }
        }
        // The two camera pseudo-apps are offered only when the EX5 session is disabled.
        if (!Ex5Session.enabled(this)) {
            apps.add(new AppItem("ru.talritec.camera.left", "Левая камера", getDrawable(R.drawable.ic_camera_left)));
            apps.add(new AppItem("ru.talritec.camera.right", "Правая камера", getDrawable(R.drawable.ic_camera_right)));
        }
        Collections.sort(apps, Comparator.comparing(a -> a.label.toLowerCase(Locale.ROOT)));
    }

    /**
     * Appends to presets without clearing it first. Any parse error ends loading silently and
     * keeps the presets read before that error.
     */
    private void loadPresets() {
        try {
            JSONArray arr = new JSONArray(prefs.getString("presets", "[]"));
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String id = o.optString("id", "");
                // A preset with no id gets a random UUID, and changed makes the list be written
                // back so the id stays fixed.
                if (id.isEmpty()) { id = UUID.randomUUID().toString(); changed = true; }
                // Older entries only have hideBar: true maps to 1 and false to 0. If the key is
                // missing, the global system bars mode is used. systemBarsMode, when present,
                // always wins over this value.
                int legacyTopMode = o.has("hideBar")
                        ? (o.optBoolean("hideBar") ? BARS_HIDE_TOP : BARS_VISIBLE) : globalSystemBarsMode();
                presets.add(new Preset(id, o.optString("name"), o.optString("left"), o.optString("right"),
                        clampRatio(o.optInt("ratio", 50)),
                        topBarMode(o.optInt("systemBarsMode", legacyTopMode)),
                        o.optInt("topOffset", prefs.getInt("top_offset_dp", 0)),
                        o.optString("third", ""), o.optInt("layout", 0), o.optInt("secondRatio", 50)));
            }
            if (changed) savePresets();
        } catch (Exception ignore) { }
    }

    /**
     * Writes the whole list every time. If presetJson throws, only the presets added before the
     * failure are stored. apply() saves in the background.
     */
    private void savePresets() {
        JSONArray arr = new JSONArray();
        try {
            for (Preset p : presets) {
                arr.put(presetJson(p));
            }
        } catch (Exception ignore) {}
        prefs.edit().putString("presets", arr.toString()).apply();
        // Tells PresetProvider observers that presets changed, but only outside the EX5 session.
        if (!Ex5Session.enabled(this)) getContentResolver().notifyChange(PresetProvider.PRESETS, null);
    }

    /**
     * Writes hideBar as systemBarsMode == 1 next to the newer key, so entries still carry the
     * legacy flag that loadPresets falls back to.
     */
    private static JSONObject presetJson(Preset p) throws JSONException {
        return new JSONObject().put("id", p.id).put("name", p.name).put("left", p.left)
                .put("right", p.right).put("third", p.third).put("ratio", p.ratio)
                .put("layout", p.layout).put("secondRatio", p.secondRatio)
                .put("systemBarsMode", p.systemBarsMode)
                .put("hideBar", p.systemBarsMode == BARS_HIDE_TOP)
                .put("topOffset", p.topOffset);
    }

    /**
     * Keeps the in-memory value and the stored last_attempt preference the same.
     */
    private void setLastAttempt(String value) {
        lastAttempt = value;
        prefs.edit().putString("last_attempt", value).apply();
    }

    /**
     * Clears the resume snapshot, the split and the editor state before rebuilding. The battery
     * widgets are nulled because the old view tree is thrown away.
     */
    private void showHome() {
        splitToResume = null;
        clearSplit(); loadApps(); editorShowing = false; editorBaseline = null; settingsScroll = null;
        batteryOptimizationStatus = null; batteryOptimizationButton = null;
        updatePalette();
        applyHomeSystemBars();
        root = base(); LinearLayout cockpit = splitLayout();
        addMainMenu(cockpit, -1);
        ScrollView presetsScroll = new ScrollView(this);
        presetsScroll.setClipToPadding(false);
        // The presets scroll takes weight 2 and the blank spacer takes weight 1, so the list fills
        // two thirds of the cockpit width.
        cockpit.addView(presetsScroll, new LinearLayout.LayoutParams(0, -1, 2f));
        cockpit.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        presetList = vertical();
        presetList.addView(text("Пресеты", 32, true), new LinearLayout.LayoutParams(-1, dp(64)));
        presetsScroll.addView(presetList);

        // The continue tile appears only when an earlier EX5 split exists and the return mode is
        // 1.
        if (ex5PreviousSplit != null && ex5ReturnMode() == EX5_RETURN_MANUAL) {
            addSettingsTile(presetList, "Продолжить сплит",
                    R.drawable.ic_settings_bar).setOnClickListener(v -> restoreEx5Split());
        }
        addSettingsTile(presetList, "Разовый запуск", R.drawable.ic_settings_bar)
                .setOnClickListener(v -> showEditor(-1, true));
        RecentSplit recentSplit = readRecentSplit();
        Preset recent = lastLaunchPreset(recentSplit);
        if (recent != null) addLastLaunchCard(recent, recentSplit);

        TextView presetsHeading = sectionLabel("Мои пресеты");
        presetList.addView(presetsHeading);

        if (presets.isEmpty()) {
            LinearLayout empty = sectionCard(presetList, "Создай первый пресет");
            TextView h = text("Выбери два приложения и задай ширину каждой области.", 16, false);
            h.setTextColor(muted); empty.addView(h);
        }
        // Rows are built in list order, and each keeps its index so its actions address presets by
        // position.
        for (int i = 0; i < presets.size(); i++) addPresetRow(i);
        Button create = button("+  Создать пресет", selectedBlue(), 0xffffffff); create.setPadding(dp(20), 0, dp(20), 0);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, dp(52)); cp.topMargin = dp(8);
        presetList.addView(create, cp); create.setOnClickListener(v -> showEditor(-1));
        TextView shortcutHint = text(Ex5Session.enabled(this)
                ?
                "EX5 EM-i. Если помощник не запустился после перезагрузки, откройте установщик."
                : "Ярлыки пресетов можно добавить в GalaxyBar в разделе «Пресеты TalriTec».",
                14, false);
        shortcutHint.setTextColor(muted); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.topMargin = dp(12);
        presetList.addView(shortcutHint, sp); setCockpitContent(root);
    }

    /**
     * The card and the repeat button share one listener. Save appears only when a recent split
     * record exists, and it opens the editor with edit index -1 using the recent preset as the
     * template.
     */
    private void addLastLaunchCard(Preset recent, RecentSplit recentSplit) {
        View.OnClickListener launchRecent = v -> launchSplit(recent, recentSplit);
        LinearLayout recentLayout = addSplitCard(recent, "Последний запуск", "",
                "Повторить последний запуск", launchRecent);
        addSplitCardButton(recentLayout, "▶  Повторить", "Повторить последнее разделение",
                dp(110), true, launchRecent);
        if (recentSplit != null) {
            addSplitCardButton(recentLayout, "Сохранить",
                    "Сохранить последний запуск как пресет", dp(94), false,
                    v -> showEditor(-1, false, recent));
        }
    }

    /**
     * Builds a bit mask of unusable windows; the third window counts only when the preset has one.
     * Example: left and third missing gives 1|4 = 5, numberOfTrailingZeros(5) = 0, so the action
     * names window 1 and the label lists windows 1 and 3.
     */
    private void addPresetRow(int index) {
        Preset p = presets.get(index);
        int missingWindows = missingWindows(appByPackage(p.left) == null, appByPackage(p.right) == null,
                !p.third.isEmpty() && appByPackage(p.third) == null);
        int firstMissingWindow = Integer.numberOfTrailingZeros(missingWindows);
        boolean missing = missingWindows != 0;
        String action = missing
                ? "Заменить недоступное приложение в окне " + (firstMissingWindow + 1)
                : "Запустить пресет";
        // Captures index and p when the row is built; a reorder goes through showHome, which
        // builds fresh listeners.
        View.OnClickListener primary = v -> {
            if (missing) openAppReplacement(index, firstMissingWindow); else launchSplit(p);
        };
        LinearLayout row = addSplitCard(p, "", missing ? missingAppsLabel(missingWindows) : "", action, primary);
        addSplitCardButton(row, "⋯", "Действия пресета «" + p.name + "»", dp(48),
                false, v -> showPresetActions(index));
        addSplitCardButton(row, missing ? "Заменить" : "▶", action + " · " + p.name,
                missing ? dp(104) : dp(48), true, primary);
    }

    // The full-width card is the primary target; buttons are discrete sibling targets.
    private LinearLayout addSplitCard(Preset p, String heading, String status,
                                      String description, View.OnClickListener open) {
        LinearLayout row = horizontal(); row.setMinimumHeight(dp(70));
        row.setBackground(round(cardColor, dp(10))); row.setPadding(dp(9), dp(9), dp(9), dp(9));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = dp(8); presetList.addView(row, rowParams);

        LinearLayout content = horizontal(); content.setFocusable(true); content.setOnClickListener(open);
        row.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        // Colour of the device frame in the preview, chosen by theme.
        int device = lightTheme ? 0xffe9eff5 : 0xff2c3741;
        SplitLayoutPreview preview = new SplitLayoutPreview(this,
                p.third.isEmpty() ? -1 : p.layout, p.ratio, p.secondRatio, foreground, device, dp(18),
                appIcon(appByPackage(p.left)), appIcon(appByPackage(p.right)),
                appIcon(appByPackage(p.third)));
        content.addView(preview, new LinearLayout.LayoutParams(dp(84), dp(48)));
        LinearLayout labels = vertical(); labels.setPadding(dp(12), 0, dp(2), 0);
        // The labels are hidden from accessibility because the clickable content carries one
        // combined description, set below.
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        content.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        if (!heading.isEmpty()) labels.addView(splitCardLabel(heading, 11, false));
        labels.addView(splitCardLabel(p.name, 15, true));
        String ratio = preview.sizeLabel();
        labels.addView(splitCardLabel(status.isEmpty() ? ratio : status, 12, false));
        String apps = appLabel(p.left) + ", " + appLabel(p.right);
        if (!p.third.isEmpty()) apps += ", " + appLabel(p.third);
        content.setContentDescription(description + " · " + p.name + " · " + apps + " · " + ratio +
                (status.isEmpty() ? "" : " · " + status));
        return row;
    }

    private TextView splitCardLabel(String value, int sp, boolean bold) {
        TextView label = text(value, sp, bold); label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END); label.setIncludeFontPadding(false);
        if (!bold) label.setTextColor(muted); return label;
    }

    private void addSplitCardButton(LinearLayout row, String label, String description, int minWidth,
                                    boolean filled, View.OnClickListener action) {
        // The button is at least 48 in both the dp and the deviceDp scale, whichever is larger.
        // Its width is also never below minWidth.
        int size = Math.max(dp(48), deviceDp(48));
        Button button = button(label, filled ? selectedBlue() : surfaceColor, filled ? -1 : foreground);
        button.setBackground(touchBackground(filled ? selectedBlue() : surfaceColor, dp(8)));
        button.setPadding(dp(4), 0, dp(4), 0); button.setTextSize(scaledSp(14));
        button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END);
        button.setContentDescription(description); button.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.max(minWidth, size), size);
        params.setMarginStart(dp(8)); row.addView(button, params);
    }

    /**
     * Bit 0 is window 1, bit 1 window 2, bit 2 window 3. For example (true, false, true) gives 5.
     */
    private static int missingWindows(boolean first, boolean second, boolean third) {
        return (first ? 1 : 0) | (second ? 2 : 0) | (third ? 4 : 0);
    }

    /**
     * Reads only bits 0 to 2, so the list follows window order.
     */
    private String missingAppsLabel(int windows) {
        List<String> windowLabels = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            if ((windows & (1 << index)) != 0) windowLabels.add("окно " + (index + 1));
        }
        return "Недоступно · " + TextUtils.join(", ", windowLabels);
    }

    private void openAppReplacement(int index, int window) {
        showEditor(index);
        openPickerWhenEditorReady(window);
    }

    private void openPickerWhenEditorReady(int window) {
        // Opens the picker only if the editor root is still the one shown.
        View targetRoot = root;
        // The picker is deferred until the editor's root runs its queued work. If showHome or
        // another screen has replaced root by then, the picker is skipped.
        targetRoot.post(() -> {
            if (root == targetRoot) showAppPicker(window);
        });
    }

    /**
     * labels and actions are parallel lists, and the chosen index selects from both. Move options
     * appear only when a neighbour exists in that direction.
     */
    private void showPresetActions(int index) {
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        labels.add("Изменить"); actions.add(() -> showEditor(index));
        labels.add("Создать копию"); actions.add(() -> duplicatePreset(index));
        if (index > 0) { labels.add("Переместить выше"); actions.add(() -> movePreset(index, -1)); }
        if (index + 1 < presets.size()) {
            labels.add("Переместить ниже"); actions.add(() -> movePreset(index, 1));
        }
        showChoiceDialog(presets.get(index).name, labels.toArray(new String[0]), -1,
                choice -> actions.get(choice).run());
    }

    private void movePreset(int from, int direction) {
        int to = from + direction;
        // Moving past either end does nothing, without saving or rebuilding.
        if (to < 0 || to >= presets.size()) return;
        // The swap is saved before rebuilding, so the new order is what the home screen shows.
        Collections.swap(presets, from, to); savePresets(); showHome();
    }

    private void duplicatePreset(int index) {
        // The copy keeps source.id and every setting, and only the name gets a suffix. The editor
        // receives it with edit index -1.
        Preset source = presets.get(index);
        Preset copy = new Preset(source.id, source.name + " (копия)", source.left, source.right,
                source.ratio, source.systemBarsMode, source.topOffset, source.third,
                source.layout, source.secondRatio);
        showEditor(-1, false, copy);
    }

    private void showEditor(int editIndex) { showEditor(editIndex, false); }

    private void showEditor(int editIndex, boolean temporary) {
        // A non-negative index uses the stored preset at that position as the template; -1 passes
        // null.
        showEditor(editIndex, temporary, editIndex >= 0 ? presets.get(editIndex) : null);
    }

    /*
     * Builds the activity's preset editor screen. showEditor resets the shared editor state and picks
     * the starting apps, window count, layout and ratios, either from an existing preset or from
     * defaults. It then lays out an apps card and a layout card side by side above a row of action
     * buttons. The swap, count, scheme and slider callbacks change the shared selection fields and
     * call renderEditorPreview to redraw the preview. Both sliders store a percentage as progress plus
     * 20, so progress 0..60 maps to 20..80, and the baseline preset is captured only after every
     * control holds its starting value.
     */

    /**
     * An index of 0 or more edits that saved preset and adds a Delete button. A negative index
     * with a non-null existing preset opens a copy of it, and a null existing preset starts from
     * defaults. oneShot hides the name field and turns Save into a launch without saving.
     */
    private void showEditor(int index, boolean oneShot, Preset existing) {
        // The settings-screen views are dropped when this screen replaces them, so later code
        // cannot reach views that are no longer shown.
        settingsScroll = null;
        batteryOptimizationStatus = null;
        batteryOptimizationButton = null;
        editorShowing = true;
        updatePalette();
        applyHomeSystemBars();
        editing = index;
        // The source id is kept only for a copy, that is a negative index together with a given
        // preset.
        editorCopySourceId = index < 0 && existing != null ? existing.id : null;
        editorTopOffset = existing == null ? 0 : existing.topOffset;
        // With no preset, the left window takes a hard-coded preferred package if appByPackage
        // finds it, otherwise the first listed app, otherwise the empty string when no apps are
        // known.
        selectedLeft = existing == null ? (appByPackage("ru.yandex.yandexnavi") != null
                ? "ru.yandex.yandexnavi" : (apps.size() > 0 ? apps.get(0).pkg : "")) : existing.left;
        selectedRight = existing == null ? "" : existing.right;
        if (existing == null) {
            // The right window defaults to the first app whose package differs from the left one.
            // If every app matches, or the list is empty, it stays the empty string.
            for (AppItem app : apps) {
                if (!app.pkg.equals(selectedLeft)) {
                    selectedRight = app.pkg;
                    break;
                }
            }
        }
        // The editor view references are cleared before the new controls exist, so callbacks see
        // null instead of views from an earlier screen; the scheme callback checks editorRatio for
        // exactly this.
        editorRatio = null;
        editorSecondRatio = null;
        editorPreview = null;
        editorSecondLabel = null;
        editorDragOverlay = null;
        editorRatioPresets = null;
        editorFeedbackBoundary = -1;
        editorCount = existing != null && !existing.third.isEmpty() ? 3 : 2;
        editorLayout = existing == null ? 0 : existing.layout;
        selectedThird = existing == null ? "" : existing.third;
        root = base();
        // The header shows one of three titles: editing when index >= 0, copy when a preset with a
        // non-empty id is given, and new otherwise. One-shot mode replaces the title with its own
        // header text.
        final String title = index >= 0 ? "Изменить пресет" : (existing != null && !existing.id.isEmpty() ? "Копия пресета" : "Новый пресет");
        addScreenHeader(oneShot ? "Разовый запуск" : title, oneShot
                ? "Приложения без сохранения пресета" : "Приложения и расположение на экране");

        ScrollView scroll = new ScrollView(this);
        // A height of 0 with weight 1 makes the scroll area fill the leftover height, which keeps
        // the action row added at the end visible below it.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout columns = horizontal();
        columns.setGravity(Gravity.TOP);
        scroll.addView(columns);
        LinearLayout appsColumn = vertical();
        LinearLayout layoutColumn = vertical();
        // Both columns use width 0 with weight 1, so the apps and layout cards split the width
        // equally, and the layout column gets a 14dp gap on its left.
        columns.addView(appsColumn, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        layoutParams.leftMargin = dp(14);
        columns.addView(layoutColumn, layoutParams);
        LinearLayout content = sectionCard(appsColumn, "Приложения");
        final LinearLayout layout = sectionCard(layoutColumn, "Расположение");

        // The name field exists only outside one-shot mode, so the swap and count callbacks check
        // it for null before touching it.
        presetName = null;
        if (!oneShot) {
            presetName = new EditText(this);
            presetName.setSingleLine(true);
            presetName.setTextColor(foreground);
            presetName.setHintTextColor(muted);
            presetName.setTextSize(scaledSp(18));
            presetName.setHint("Название, например «Навигация + музыка»");
            presetName.setPadding(dp(14), dp(4), dp(14), dp(4));
            presetName.setBackground(round(surfaceColor, dp(4)));
            presetName.setText(existing == null ? defaultPresetName() : existing.name);
            LinearLayout nameRow = horizontal();
            LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(-1, dp(54));
            nameParams.topMargin = dp(10);
            content.addView(nameRow, nameParams);
            nameRow.addView(presetName, new LinearLayout.LayoutParams(0, -1, 1));
            ImageButton refreshName = new ImageButton(this);
            refreshName.setImageResource(R.drawable.ic_preset_refresh);
            refreshName.setColorFilter(foreground);
            refreshName.setBackground(buttonBackground(surfaceColor));
            refreshName.setContentDescription("Обновить название пресета");
            refreshName.setOnClickListener(v -> presetName.setText(defaultPresetName()));
            LinearLayout.LayoutParams refreshParams =
                    new LinearLayout.LayoutParams(dp(54), -1);
            refreshParams.setMarginStart(dp(8));
            nameRow.addView(refreshName, refreshParams);
        }

        leftAppButton = new AppSelection();
        rightAppButton = new AppSelection();
        addPickerField(content, "ОКНО 1", leftAppButton, true);
        addPickerField(content, "ОКНО 2", rightAppButton, false);
        LinearLayout thirdBlock = vertical();
        thirdEditorBlock = thirdBlock;
        content.addView(thirdBlock);
        // The third-window label is built in one of two styles depending on Ex5Session.enabled;
        // both styles show the same text.
        if (Ex5Session.enabled(this)) {
            thirdBlock.addView(sectionLabel("ОКНО 3"));
        } else {
            TextView thirdLabel = text("ОКНО 3", 12, true);
            thirdLabel.setTextColor(muted);
            LinearLayout.LayoutParams thirdLabelSize =
                    new LinearLayout.LayoutParams(-1, -2);
            thirdLabelSize.topMargin = dp(12);
            thirdBlock.addView(thirdLabel, thirdLabelSize);
        }
        thirdAppButton = new AppSelection();
        thirdBlock.addView(thirdAppButton, new LinearLayout.LayoutParams(-1, dp(54)));
        thirdAppButton.setPackage(selectedThird);
        thirdAppButton.setOnClickListener(v -> showThirdAppPicker());
        leftAppButton.setPackage(selectedLeft);
        rightAppButton.setPackage(selectedRight);
        Button swapSelection = button("Поменять местами", surfaceColor, foreground);
        // mutate keeps the tint from being applied to other drawables that share the same resource
        // state.
        Drawable swapIcon = getDrawable(R.drawable.ic_island_swap).mutate();
        swapIcon.setTint(foreground);
        swapIcon.setBounds(0, 0, dp(22), dp(22));
        swapSelection.setCompoundDrawables(swapIcon, null, null, null);
        swapSelection.setCompoundDrawablePadding(dp(10));
        LinearLayout.LayoutParams swapParams = new LinearLayout.LayoutParams(-1, dp(48));
        swapParams.topMargin = dp(16);
        content.addView(swapSelection, swapParams);
        swapSelection.setOnClickListener(v -> {
            // With three windows the selections rotate instead of swapping. For example, left A,
            // right B and third C become left B, right C and third A.
            if (editorCount == 3) {
                // Rotate the three windows: right -> left, third -> right, left -> third
                String newLeft = selectedRight;
                String newRight = selectedThird;
                // The default name is computed before the rotation so the code can tell whether
                // the current name is still the automatic one.
                String oldDefault = defaultPresetName();
                selectedThird = selectedLeft;
                selectedLeft = newLeft;
                selectedRight = newRight;
                leftAppButton.setPackage(selectedLeft);
                rightAppButton.setPackage(selectedRight);
                thirdAppButton.setPackage(selectedThird);
                if (presetName != null) {
                    String current = presetName.getText().toString().trim();
                    // The name is regenerated only when it is empty or still equals the old
                    // default, so a name the user typed is kept.
                    if (current.isEmpty() || current.equals(oldDefault)) {
                        presetName.setText(defaultPresetName());
                    }
                }
                renderEditorPreview();
            } else {
                // With two windows the two picks are simply exchanged through updateEditorApps.
                updateEditorApps(selectedRight, selectedLeft);
            }
        });

        // The choice index is editorCount - 2, so 2 windows is index 0 and 3 windows is index 1.
        // Unlike the swap, this refreshes the name only when it equals the old default, not when
        // it is empty.
        addSettingChoices(layout, new String[] {"2 окна", "3 окна"}, editorCount - 2,
                value -> {
            String oldDefault = defaultPresetName();
            editorCount = value + 2;
            if (presetName != null && presetName.getText().toString().trim()
                    .equals(oldDefault)) presetName.setText(defaultPresetName());
            renderEditorPreview();
        });
        LinearLayout schemes = vertical();
        threeLayoutBlock = schemes;
        layout.addView(schemes);
        schemes.addView(sectionLabel("Расположение трёх окон"));
        addSettingChoices(schemes, new String[] {"Большое слева", "Большое справа", "Три столбца"},
                editorLayout,
                value -> {
                    // Selecting the scheme that is already active does nothing, which avoids
                    // resetting the sliders.
                    if (value == editorLayout) return;
                    editorLayout = value;
                    // Switching to three columns sets the first slider to progress 15 (35 percent)
                    // and the second to 10 (30 percent). The null check covers a click made before
                    // the sliders exist, and editorSecondRatio is assumed to exist whenever
                    // editorRatio does.
                    if (value == 2 && editorRatio != null) {
                        editorRatio.setProgress(15);
                        editorSecondRatio.setProgress(10);
                    }
                    renderEditorPreview();
                });

        editorPreview = horizontal();
        // Clipping to the outline trims the preview's child views to the rounded background.
        editorPreview.setClipToOutline(true);
        editorPreview.setBackground(round(surfaceColor, dp(4)));
        layout.addView(editorPreview, new LinearLayout.LayoutParams(-1, dp(132)));
        TextView dragHint = text("Перетаскивайте голубые ручки на границах окон, чтобы изменить их размер.",
                14, false);
        dragHint.setTextColor(muted);
        LinearLayout.LayoutParams hintParams =
                new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = dp(10);
        hintParams.bottomMargin = dp(8);
        layout.addView(dragHint, hintParams);
        editorRatioLabel = text("Соотношение областей: 50 / 50", 17, true);
        LinearLayout.LayoutParams rlp =
                new LinearLayout.LayoutParams(-1, -2);
        rlp.topMargin = dp(14);
        layout.addView(editorRatioLabel, rlp);
        editorRatio = flymeSlider();
        editorRatio.setContentDescription("Соотношение областей");
        editorRatio.setMax(60);
        // A saved ratio is passed through clampRatio and shifted down by 20, so 50 becomes
        // progress 30, the same as the default.
        editorRatio.setProgress(existing == null ? 30 : clampRatio(existing.ratio) - 20);
        layout.addView(editorRatio, new LinearLayout.LayoutParams(-1, dp(48)));
        editorRatio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int value, boolean user) {
                // With three windows the ratio snaps to steps of 5
                if (user && editorCount == 3 && value % 5 != 0) {
                    b.setProgress(Math.round(value / 5f) * 5);
                    return;
                }
                renderEditorPreview();
            }
            @Override public void onStartTrackingTouch(SeekBar b) { setEditorFeedback(0); }
            @Override public void onStopTrackingTouch(SeekBar b) { setEditorFeedback(-1); }
        });
        LinearLayout quickRatios = vertical();
        editorRatioPresets = quickRatios;
        layout.addView(quickRatios);
        editorRatioChoices = addSettingChoices(quickRatios,
                new String[] {"20:80", "30:70", "40:60", "50:50", "60:40", "70:30", "80:20"},
                -1,
                choice -> setEditorRatio(50 + (choice - 3) * 10));
        editorSecondLabel = text("Высота окна 2", 17, true);
        layout.addView(editorSecondLabel);
        editorSecondRatio = flymeSlider();
        editorSecondRatio.setMax(60);
        // This starting value is shifted by 20 like the first slider but is not clamped.
        editorSecondRatio.setProgress(existing == null ? 30 : existing.secondRatio - 20);
        layout.addView(editorSecondRatio, new LinearLayout.LayoutParams(-1, dp(48)));
        editorSecondRatio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int value, boolean user) {
                // Unlike the first slider, the second one snaps to steps of 5 in any window count.
                if (user && value % 5 != 0) {
                    b.setProgress(Math.round(value / 5f) * 5);
                    return;
                }
                renderEditorPreview();
            }
            @Override public void onStartTrackingTouch(SeekBar b) { setEditorFeedback(1); }
            @Override public void onStopTrackingTouch(SeekBar b) { setEditorFeedback(-1); }
        });
        // The first preview is drawn and dragging is enabled only once both sliders exist, since
        // the preview reads from them.
        renderEditorPreview();
        enableEditorDragging();

        if (isPerPresetChrome()) addPresetChromeEditor(layout, existing);

        LinearLayout actions = horizontal();
        Button save = button(oneShot ? "Запустить без сохранения" : "Сохранить",
                selectedBlue(), Color.WHITE);
        actions.addView(save, new LinearLayout.LayoutParams(0, dp(56), 1));
        save.setOnClickListener(v -> submitEditor(oneShot));
        // Delete appears only for a saved preset and receives its index.
        if (index >= 0) {
            Button delete = button("Удалить", cardColor, foreground);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(120), dp(56));
            dlp.leftMargin = dp(8);
            actions.addView(delete, dlp);
            delete.setOnClickListener(v -> confirmDelete(index));
        }
        Button back = button("Назад", cardColor, foreground);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(120), dp(56));
        blp.leftMargin = dp(8);
        actions.addView(back, blp);
        back.setOnClickListener(v -> leaveEditor(this::showHome));
        LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = dp(10);
        root.addView(actions, actionsParams);
        // The baseline is taken last, once every control holds its starting value. One-shot mode
        // keeps no baseline preset, only the count.
        editorBaselineCount = editorCount;
        editorBaseline = oneShot ? null : readEditorPreset("");
        setCockpitContent(root);
    }

    /*
     * Runs the screen for building split-screen presets of two or three apps, and rebuilds the
     * settings screen. The user picks an app for each window, sets window sizes with seek bars and
     * watches a live preview. The result is kept in an ordered preset list that is saved through
     * SharedPreferences. The editor state lives in shared fields (selected packages, editorCount,
     * editorLayout, the seek bars), and every change re-runs renderEditorPreview. submitEditor checks
     * the choices and builds a Preset through readEditorPreset. hasUnsavedEditorChanges compares that
     * same read against editorBaseline, so leaving the editor or deleting a preset can warn first.
     */

    /**
     * Syncs the controls that depend on the window count, then redraws the preview. Three windows
     * go to arrangeThree; two windows become two weighted panes.
     */
    private void renderEditorPreview() {
        // This guard comes before the overlay is invalidated, so nothing is redrawn while the flag
        // is set.
        if (applyingEditorDrag) return;
        if (editorDragOverlay != null) editorDragOverlay.invalidateSelf();
        if (editorRatio == null || editorPreview == null) return;
        boolean three = editorCount == 3;
        editorPreview.getLayoutParams().height = dp(three ? 240 : 180);
        editorPreview.requestLayout();
        if (editorRatioPresets != null) editorRatioPresets.setVisibility(three ? View.GONE : View.VISIBLE);
        // Layout 2 places three windows side by side, so the first window is limited further.
        editorRatio.setMax(three && editorLayout == 2 ? 40 : 60);
        if (thirdEditorBlock != null) {
            thirdEditorBlock.setVisibility(three ? View.VISIBLE : View.GONE);
        }
        if (threeLayoutBlock != null) {
            threeLayoutBlock.setVisibility(three ? View.VISIBLE : View.GONE);
        }
        if (editorSecondRatio != null) {
            editorSecondRatio.setVisibility(three ? View.VISIBLE : View.GONE);
        }
        if (editorSecondLabel != null) {
            editorSecondLabel.setVisibility(three ? View.VISIBLE : View.GONE);
        }
        if (three && editorSecondRatio != null) {
            // First window share in percent. For example, progress 15 gives 35. In layout 2 the
            // second bar's max becomes 60 - 35 = 25, which limits the second window to 20..45.
            int first = editorRatio.getProgress() + 20;
            if (editorLayout == 2) first = Math.min(60, first);
            editorSecondRatio.setMax(editorLayout == 2 ? 60 - first : 60);
            // The second share is passed through clampSecond with the current first share and
            // layout before it is shown or arranged.
            int second = clampSecond(first, editorSecondRatio.getProgress() + 20, editorLayout);
            // Two label styles: only the branch where Ex5Session.enabled(this) is false also sets
            // content descriptions on the seek bars.
            if (Ex5Session.enabled(this)) {
                editorRatioLabel.setText("Ширина окна 1: " + first + "%");
                editorSecondLabel.setText((editorLayout == 2
                        ? "Ширина окна 2: " : "Высота окна 2: ") + second + "%");
            } else {
                String firstTitle = editorLayout == 2
                        ? "Ширина левого окна" : "Ширина большого окна";
                String secondTitle = editorLayout == 2
                        ? "Ширина среднего окна" : "Высота верхнего малого окна";
                editorRatioLabel.setText(firstTitle + " · " + first + "%");
                editorSecondLabel.setText(secondTitle + " · " + second + "%");
                editorRatio.setContentDescription(firstTitle);
                editorSecondRatio.setContentDescription(secondTitle);
            }
            View[] panes = {
                editorPane(selectedLeft, 1), editorPane(selectedRight, 2), editorPane(selectedThird, 3)
            };
            // Returns right after arranging, so the two-window rebuild below never runs for three
            // windows.
            arrangeThree(editorPreview, panes, editorLayout, first, second, false);
            return;
        }
        // Two windows split the full width. For example, progress 25 gives a 45:55 split.
        int left = editorRatio.getProgress() + 20;
        int right = 100 - left;
        editorRatioLabel.setText("Соотношение областей  " + left + ":" + right);
        editorRatio.setContentDescription("Соотношение областей");
        // A ratio button is highlighted only at multiples of ten: 20 maps to 0, 50 to 3 and 80 to
        // 6. A value such as 45 gives -1, so no button is highlighted.
        highlightChoice(editorRatioChoices, left % 10 == 0 ? left / 10 - 2 : -1);
        // The preview is rebuilt from nothing on every call. addEditorPane depends on the child
        // count starting at zero.
        editorPreview.removeAllViews();
        editorPreview.setPadding(deviceDp(6), deviceDp(6), deviceDp(6), deviceDp(6));
        addEditorPane(selectedLeft, left, lightTheme ? 0xffcfe2fa : 0xff263c5d);
        addEditorPane(selectedRight, right, lightTheme ? 0xffcee9e5 : 0xff1e4548);
    }

    /**
     * Builds labels joined by " + ": the right app is included when one is selected, and the third
     * only in three-window mode when it is not empty.
     */
    private String defaultPresetName() {
        return appLabel(selectedLeft) + (selectedRight.isEmpty() ? "" : " + " + appLabel(selectedRight))
                + (editorCount == 3 && !selectedThird.isEmpty() ? " + " + appLabel(selectedThird) : "");
    }

    /**
     * The old default name is captured before the selections change. The name field is replaced
     * only when it is empty or still equals that old default, so a name the user typed survives an
     * app change.
     */
    private void updateEditorApps(String left, String right) {
        String previousDefault = defaultPresetName();
        selectedLeft = left;
        selectedRight = right;
        leftAppButton.setPackage(selectedLeft);
        rightAppButton.setPackage(selectedRight);
        if (presetName != null) {
            String current = presetName.getText().toString().trim();
            if (current.isEmpty() || current.equals(previousDefault)) presetName.setText(defaultPresetName());
        }
        renderEditorPreview();
    }

    private void addEditorPane(String pkg, int percent, int color) {
        LinearLayout pane = vertical();
        pane.setGravity(Gravity.CENTER);
        pane.setBackgroundColor(color);
        pane.addView(iconView(pkg, 34));
        TextView label = text(percent + "%", 17, true);
        label.setGravity(Gravity.CENTER);
        pane.addView(label);
        // Zero width with weight equal to the percent lets the weights split the row. For example,
        // 45 and 55 give a 45:55 split.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, -1, percent);
        // Only panes after the first get a left gap, so the gap appears between panes and never
        // before the first one.
        if (editorPreview.getChildCount() > 0) pp.leftMargin = deviceDp(6);
        editorPreview.addView(pane, pp);
    }

    private void addPresetChromeEditor(LinearLayout content, Preset preset) {
        content.addView(sectionLabel("Системные панели"));
        // A new preset starts from the global system-bar mode, and an existing one from its own.
        // The callback keeps editorSystemBarsMode up to date as the user changes it.
        editorSystemBarsMode = preset == null ? globalSystemBarsMode() : preset.systemBarsMode;
        addTopBarSettings(content, editorSystemBarsMode, mode -> editorSystemBarsMode = mode);
    }

    private void addPickerField(LinearLayout parent, String label, AppSelection pick, boolean leftSide) {
        TextView t = text(label, 12, true); t.setTextColor(muted);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2); tlp.topMargin = dp(12);
        parent.addView(t, tlp);
        parent.addView(pick, new LinearLayout.LayoutParams(-1, dp(54)));
        // leftSide true opens the picker for window 1, and false opens it for window 2.
        pick.setOnClickListener(v -> showAppPicker(leftSide));
    }

    private void showAppPicker(boolean leftSide) { showAppPicker(leftSide ? 0 : 1); }

    /**
     * The index is 0, 1 or 2 for windows 1 to 3. The app list is reloaded each time, and the
     * dialog is rebuilt on every call.
     */
    private void showAppPicker(int index) {
        boolean leftSide = index == 0;
        loadApps();
        LinearLayout box = vertical();
        EditText search = new EditText(this);
        search.setSingleLine(true); search.setHint("Поиск приложения"); search.setTextSize(scaledSp(18));
        search.setTextColor(foreground); search.setHintTextColor(muted);
        if (lightTheme) {
            search.setBackground(round(0xffeaf0f6, dp(6)));
            search.setPadding(dp(14), 0, dp(14), 0);
        }
        LinearLayout searchRow = horizontal();
        box.addView(searchRow, new LinearLayout.LayoutParams(-1, dp(52)));
        searchRow.addView(search, new LinearLayout.LayoutParams(0, -1, 1));
        ImageButton clearSearch = new ImageButton(this);
        clearSearch.setImageResource(R.drawable.ic_island_close);
        clearSearch.setColorFilter(foreground);
        clearSearch.setBackground(buttonBackground(surfaceColor));
        clearSearch.setStateListAnimator(null);
        clearSearch.setContentDescription("Очистить поиск");
        clearSearch.setPadding(dp(14), dp(14), dp(14), dp(14));
        clearSearch.setVisibility(View.GONE);
        searchRow.addView(clearSearch, new LinearLayout.LayoutParams(dp(52), -1));
        clearSearch.setOnClickListener(v -> search.setText(""));
        final ListView list = new ListView(this);
                // The decor view reports height 0 before its first layout, so the display height
                // is used instead. The list takes half the height, capped at dp(520).
                int listWindowHeight = getWindow().getDecorView().getHeight();
        if (listWindowHeight == 0) listWindowHeight = getResources().getDisplayMetrics().heightPixels;
        int listHeight = Math.min(dp(520), listWindowHeight / 2);
        FrameLayout results = new FrameLayout(this);
        box.addView(results, new LinearLayout.LayoutParams(-1, listHeight));
        results.addView(list, new FrameLayout.LayoutParams(-1, -1));
        TextView empty = text("Ничего не найдено\nИзмените запрос или очистите поиск", 17, false);
        empty.setTextColor(muted);
        empty.setGravity(Gravity.CENTER);
        results.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        list.setEmptyView(empty);
        // Filtering works on this copy, which the adapter shares, so apps itself is never changed
        // by a search.
        final ArrayList<AppItem> filtered = new ArrayList<>(apps);
        final AppPickerAdapter adapter = new AppPickerAdapter(filtered, index);
        list.setAdapter(adapter);
                Dialog dialog = panelDialog("Приложение для окна " + (index + 1), box, ViewGroup.LayoutParams.WRAP_CONTENT);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {
                // Matching ignores case through Locale.ROOT. An empty or blank query matches every
                // app, because contains("") is true.
                String q = s.toString().trim().toLowerCase(Locale.ROOT);
                filtered.clear();
                for (AppItem item : apps) {
                    if (item.label.toLowerCase(Locale.ROOT).contains(q) || item.pkg.toLowerCase(Locale.ROOT).contains(q)) filtered.add(item);
                }
                adapter.notifyDataSetChanged();
                clearSearch.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
            public void afterTextChanged(Editable e) {}
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            AppItem item = filtered.get(position);
            // Picking an app that already fills another window is refused with a toast, and the
            // dialog stays open.
            int occupiedWindow = occupiedEditorWindow(item.pkg, index);
            if (occupiedWindow != 0) {
                toast("Уже в окне " + occupiedWindow);
                return;
            }
            // The third window is handled here because updateEditorApps only sets left and right.
            // Unlike that path, an empty name is left empty here.
            if (index == 2) {
                String oldName = defaultPresetName();
                selectedThird = item.pkg;
                thirdAppButton.setPackage(selectedThird);
                if (presetName != null && presetName.getText().toString().trim().equals(oldName)) {
                    presetName.setText(defaultPresetName());
                }
                renderEditorPreview();
            } else {
                // Only the side being picked takes the new package; the other side passes its
                // current value through unchanged.
                updateEditorApps(leftSide ? item.pkg : selectedLeft, leftSide ? selectedRight : item.pkg);
            }
            dialog.dismiss();
        });
        showPanelDialog(dialog);
    }

    /**
     * Returns the 1-based window that already holds pkg, or 0 if none does. Only the first
     * editorCount entries are scanned, so a leftover third package does not block anything in
     * two-window mode.
     */
    private int occupiedEditorWindow(String pkg, int target) {
        String[] selected = {selectedLeft, selectedRight, selectedThird};
        for (int i = 0; i < editorCount; i++) {
            if (i != target && pkg.equals(selected[i])) return i + 1;
        }
        return 0;
    }

    private void setEditorRatio(int value) {
        // Converts a percent to progress and clamps it. For example, 10 becomes progress 0 (20%)
        // and 90 becomes 60 (80%).
        if (editorRatio != null) editorRatio.setProgress(Math.max(0, Math.min(60, value - 20)));
    }

    /**
     * The checks run in order: enough apps, two distinct apps, then a distinct third app in
     * three-window mode. Each failure shows a toast and saves nothing.
     */
    private void submitEditor(boolean oneShot) {
        if (apps.size() < 2) { toast("Нужно установить хотя бы два запускаемых приложения"); return; }
        if (selectedLeft.equals(selectedRight)) { toast("Выберите два разных приложения"); return; }
        if (editorCount == 3 && (selectedThird.isEmpty() || selectedThird.equals(selectedLeft) || selectedThird.equals(selectedRight))) {
            toast("Выберите три разных приложения");
            return;
        }
        // Editing keeps the existing id in place, while a new preset gets a random UUID.
        Preset old = editing >= 0 ? presets.get(editing) : null;
        Preset p = readEditorPreset(old == null ? UUID.randomUUID().toString() : old.id);
        // A one-shot launch runs the preset without adding it to the list or saving it.
        if (oneShot) { launchSplit(p); return; }
        if (editing >= 0) presets.set(editing, p);
        else {
            // When no preset matches editorCopySourceId, indexOf gives -1 and the new preset is
            // appended at the end.
            int index = presets.indexOf(findPresetById(editorCopySourceId));
            presets.add(index < 0 ? presets.size() : index + 1, p);
        }
        savePresets(); showHome();
    }

    private Preset readEditorPreset(String id) {
        String title = presetName == null ? "" : presetName.getText().toString().trim();
        if (title.isEmpty()) title = defaultPresetName();
        int ratio = clampRatio(editorRatio.getProgress() + 20);
        // Caps the first share at 60 in side-by-side three-window mode, the same cap the preview
        // uses.
        if (editorCount == 3 && editorLayout == 2) ratio = Math.min(60, ratio);
        // Without per-preset chrome, the global mode is stored and any editor choice is ignored.
        int barsMode = isPerPresetChrome() ? editorSystemBarsMode : globalSystemBarsMode();
        return new Preset(id, title, selectedLeft, selectedRight, ratio, barsMode, editorTopOffset,
                editorCount == 3 ? selectedThird : "", editorLayout, editorSecondRatio.getProgress() + 20);
    }

    /**
     * The id is not compared, so a blank id is enough here. The third app, layout and second ratio
     * count only in three-window mode, because readEditorPreset still fills the second ratio for
     * two windows.
     */
    private boolean hasUnsavedEditorChanges() {
        if (!editorShowing || editorBaseline == null) return false;
        Preset current = readEditorPreset("");
        return editorCount != editorBaselineCount
                || !current.name.equals(editorBaseline.name)
                || !current.left.equals(editorBaseline.left)
                || !current.right.equals(editorBaseline.right)
                || current.ratio != editorBaseline.ratio
                || current.systemBarsMode != editorBaseline.systemBarsMode
                || (editorCount == 3 && (!current.third.equals(editorBaseline.third)
                || current.layout != editorBaseline.layout
                || current.secondRatio != editorBaseline.secondRatio));
    }

    private void leaveEditor(Runnable leave) {
        if (!hasUnsavedEditorChanges()) { leave.run(); return; }
        // Returns if a discard dialog is already open, so repeated leave requests never stack
        // dialogs.
        if (editorDiscardDialog != null) return;
        TextView message = text("Выйти из редактора без сохранения?", 17, false);
        message.setTextColor(muted);
        editorDiscardDialog = panelDialog("Несохранённые изменения", message,
                ViewGroup.LayoutParams.WRAP_CONTENT, "Остаться", "Выйти", () -> { leave.run(); return true; });
        editorDiscardDialog.setOnDismissListener(dialog -> editorDiscardDialog = null);
        showPanelDialog(editorDiscardDialog);
    }

    /**
     * The preset is captured before the dialog opens, but it is removed by its position. Any saved
     * references to its id are cleared in the same edit.
     */
    private void confirmDelete(int index) {
        Preset p = presets.get(index);
        String message = p.name;
        if (hasUnsavedEditorChanges()) {
            message += "\nНесохранённые изменения будут потеряны.";
        }
        dialogBuilder().setTitle("Удалить пресет?").setMessage(message)
                .setNegativeButton("Отмена", null).setPositiveButton("Удалить", (dialogInterface, which) -> {
                    SharedPreferences.Editor changes = prefs.edit();
                    if (p.id.equals(prefs.getString("last_preset_id", ""))) {
                        changes.remove("last_preset_id");
                    }
                    if (p.id.equals(prefs.getString("auto_start_preset_id", ""))) {
                        // Removing the auto-start target also switches off launching the last
                        // preset on start.
                        changes.remove("auto_start_preset_id").putBoolean("launch_last_on_start", false);
                    }
                    changes.apply();
                    presets.remove(index); savePresets(); showHome();
                }).show();
    }

    /**
     * Rebuilds the whole settings screen and then restores the scroll offset. The status and
     * button fields are cleared first, so nothing keeps pointing at views from the previous
     * screen.
     */
    private void showSettings(int scrollY) {
        clearSplit();
        editorShowing = false;
        batteryOptimizationStatus = null;
        batteryOptimizationButton = null;
        updateButton = null;
        updateCheckButton = null;
        updateStatus = null;
        updatePalette();
        applyHomeSystemBars();
                root = base();
        LinearLayout columns = splitLayout();
        addMainMenu(columns, settingsTab);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        settingsScroll = scroll;
        columns.addView(scroll, new LinearLayout.LayoutParams(0, -1, 2));
        // An empty view with weight 1 sits beside the weight-2 scroll column as a spacer.
        columns.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        LinearLayout sections = vertical(); sections.setPadding(0, 0, 0, dp(24)); scroll.addView(sections);
        sections.addView(text(SETTINGS_TABS[settingsTab], 32, true), new LinearLayout.LayoutParams(-1, dp(64)));
        populateSettings(sections, scroll);
        setCockpitContent(root);
        // The scroll is posted so it runs after the new content has been laid out; before that,
        // there is nothing to scroll.
        scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    /*
     * Builds the tabs of the activity's settings screen and manages its light and dark palette.
     * populateSettings appends the sections for the tab in settingsTab. Most controls write straight
     * to prefs and then call showSettings with the current scroll offset, so the page is rebuilt in
     * place. shouldUseLightTheme resolves the theme from a fixed mode, the system night flag or a
     * daily schedule. updatePalette caches the chosen colors in fields that view builders read, so it
     * must run before views are styled. refreshScheduledTheme reapplies the palette when the schedule
     * flips, and the panelDialog overloads fill in default button labels.
     */

    /**
     * Sections are appended to the given container, and scroll is kept so callbacks can rebuild at
     * the same offset.
     */
    private void populateSettings(LinearLayout sections, ScrollView scroll) {
        switch (settingsTab) {
            case 0: {
                LinearLayout content = settingsBlock(sections, "Масштаб интерфейса");
                addScaleSlider(content, scroll);
                TextView scaleHelp = text("Размер текста и элементов TalriTec", 14, false);
                scaleHelp.setTextColor(muted);
                content.addView(scaleHelp);
                content = settingsBlock(sections, "Окна приложений");
                addSettingsToggle(content, "Закруглённые углы", roundedWindows(), (view, checked) -> {
                    prefs.edit().putBoolean("rounded_windows", checked).apply();
                    // This handler reads the offset from the settingsScroll field, whereas the
                    // other handlers read it from the scroll parameter.
                    showSettings(settingsScroll.getScrollY());
                });
                TextView cornersHelp = text("Скругляет все углы обоих окон и добавляет отступы вокруг каждого окна. Применяется при запуске пресета.",
                        14, false);
                cornersHelp.setTextColor(muted);
                content.addView(cornersHelp);
                LinearLayout resizeSettings = settingsBlock(sections, "Изменение размеров окон");
                // The stored value is the choice index, so 0 means arrow buttons and 1 means
                // dragging. dragResizeEnabled is read to preselect the matching entry.
                addSettingChoices(resizeSettings, new String[] {
                        "Кнопками на островке",
                        "Перетаскиванием границ"
                }, dragResizeEnabled() ? 1 : 0, selected -> {
                    prefs.edit().putInt("split_resize_control", selected).apply();
                    // A full rebuild is needed because other controls depend on the resize mode,
                    // such as the reduce and enlarge switches on tab 1.
                    showSettings(scroll.getScrollY());
                });
                TextView resizeHelp = text("Кнопками — размер меняется стрелками на островке. Перетаскиванием — "
                                + "тяните голубые ручки между окнами; новый размер применяется после отпускания. Шаг изменения — 5%.",
                        14, false);
                resizeHelp.setTextColor(muted);
                resizeSettings.addView(resizeHelp);
                content = settingsBlock(sections, "Системные панели");
                // Holds the global top bar controls, which only apply when per-preset chrome is
                // off.
                LinearLayout globalChrome = vertical();
                addSettingsToggle(content, "Настраивать верхнюю панель для каждого пресета", isPerPresetChrome(),
                        (b, checked) -> {
                            prefs.edit().putBoolean("per_preset_chrome", checked).apply();
                            // The toggle only flips visibility here without a rebuild, so the next
                            // line must set the initial state to match the stored value.
                            globalChrome.setVisibility(checked ? View.GONE : View.VISIBLE);
                        });
                content.addView(globalChrome);
                globalChrome.setVisibility(isPerPresetChrome() ? View.GONE : View.VISIBLE);
                addTopBarSettings(globalChrome, globalSystemBarsMode(),
                        mode -> prefs.edit().putInt("system_bars_mode", mode).apply());
                addTopBarTransparencySlider(content);
                // At this point content is the system bars block, so in an EX5 session the toggle
                // and sliders just added are discarded and replaced by a notice. The theme block
                // below is still added.
                if (Ex5Session.enabled(this)) {
                    content.removeAllViews();
                    content.addView(text("EX5: штатные панели остаются видимыми. Настройки скрытия и прозрачности из версии Android 9 пока недоступны.", 16, false));
                }
                addApplicationThemeSettings(sections, scroll);
                break;
            }
            case 1: {
                // The returned preview is handed to every island switch.
                IslandPreview preview = addIslandSettings(sections);
                LinearLayout content = sectionCard(sections, "Отображать кнопки");
                addIslandSwitch(content, preview, "Быстрая замена приложений", "control_replace", true);
                addIslandSwitch(content, preview, "Прикрепление островка к другой границе (3 окна)", "control_attach", true);
                // The reduce and enlarge buttons are offered only in arrow mode, since dragging
                // the handles replaces them.
                if (!dragResizeEnabled()) {
                    addIslandSwitch(content, preview, "Уменьшить область", "control_reduce", true);
                    addIslandSwitch(content, preview, "Увеличить область", "control_enlarge", true);
                }
                addIslandSwitch(content, preview, "Поменять приложения местами", "control_swap", true);
                addIslandSwitch(content, preview, "Закрыть пресет", "control_home", true);
                addIslandSwitch(content, preview, "Свернуть островок", "control_collapse", true);
                break;
            }
            case 2: {
                LinearLayout content = sectionCard(sections, "Автозапуск");
                boolean ex5 = Ex5Session.enabled(this);
                // Only the label differs in an EX5 session; both variants store the same
                // launch_last_on_start key.
                addSettingSwitch(content, ex5 ? "Запускать пресет при старте" : "Запускать разделение при старте",
                        "launch_last_on_start", false);
                content.addView(sectionLabel(ex5 ? "Пресет для автозапуска" : "Что запускать"));
                Button startupPreset = addSettingsTile(content, startupPresetLabel(), R.drawable.ic_settings_bar);
                // With no presets and no recent split there is nothing to launch, so the tile is
                // disabled.
                startupPreset.setEnabled(!presets.isEmpty() || readRecentSplit() != null);
                startupPreset.setOnClickListener(v -> chooseStartupPreset(startupPreset));
                addBackgroundSplitSettings(sections);
                if (ex5) addFloatingReturnSettings(sections);
                content = sectionCard(sections, "Свайп «Назад»");
                addSettingSwitch(content, "Закрывать разделение и выходить из TalriTec", "back_closes_split",
                        false);
                addBackgroundSettings(sections);
                break;
            }
            // Placing default before case 3 does not change matching; unknown tab values still
            // build nothing.
            default:
                break;
            case 3: {
                TextView compatibility = text(Ex5Session.enabled(this)
                        ? "TalriTec для Geely EX5 EM-i с Android 11. Для работы окон используется помощник из отдельного установщика."
                        : "Приложение разрабатывалось и тестировалось только на Geely Galaxy Starship 7 (дорестайлинг).", 18, false);
                compatibility.setTextColor(muted);
                LinearLayout.LayoutParams compatibilityParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                compatibilityParams.bottomMargin = dp(24);
                sections.addView(compatibility, compatibilityParams);
                addUpdateSettings(sections);
                addTelegramLink(sections, "Автор программы • Telegram • @example_author", "example_author");
                addTelegramLink(sections, "Релизы и обсуждение • Telegram • @example_releases", "example_releases");
                addDonationCard(sections);
                addReleaseHistory(sections);
                break;
            }
            case 4:
                addBackupSettings(sections);
                break;
            case 5:
                addDiagnosticsSettings(sections);
                break;
        }
    }

    private void addApplicationThemeSettings(LinearLayout sections, ScrollView scroll) {
        LinearLayout content = settingsBlock(sections, "Тема приложения");
        // theme_mode is 0 for light, 1 for dark and 2 for auto, which is also the default.
        int theme = prefs.getInt("theme_mode", THEME_AUTO);
        addSettingChoices(content, new String[] { "Светлая", "Тёмная", "Авто" }, theme, selected -> {
            // Choosing the already selected mode skips both the write and the rebuild.
            if (selected == theme) return;
            prefs.edit().putInt("theme_mode", selected).apply();
            showSettings(scroll.getScrollY());
        });
        // The follow-system toggle appears only in auto mode, and the schedule rows appear only
        // when that toggle is off.
        if (theme == THEME_AUTO) {
            boolean followSystem = prefs.getBoolean("follow_system_theme", true);
            addSettingsToggle(content, "Следовать системной теме", followSystem, (CompoundButton view,
                    boolean checked) -> {
                prefs.edit().putBoolean("follow_system_theme", checked).apply();
                showSettings(scroll.getScrollY());
            });
            if (!followSystem) {
                content.addView(sectionLabel("Расписание"));
                addThemeTime(content, scroll, true);
                addThemeTime(content, scroll, false);
            }
        }
    }

    private boolean shouldUseLightTheme() {
        int mode = prefs.getInt("theme_mode", THEME_AUTO);
        // Any fixed mode other than 0 counts as dark.
        if (mode != THEME_AUTO) return mode == THEME_LIGHT;
        // Following the system means the theme is light unless the configuration reports night
        // mode.
        if (prefs.getBoolean("follow_system_theme", true))
            return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    != Configuration.UI_MODE_NIGHT_YES;
        Calendar now = Calendar.getInstance();
        // Minutes since midnight; for example, 14:30 gives 14*60+30 = 870.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // For example, with light 420 and dark 1200, minute 870 falls in the range and is light.
        // With light 1200 and dark 420, the wrap branch runs, so 870 is dark and 1380 is light.
        // When light equals dark, the wrap branch is always true, so the theme stays light.
        int light = themeStart(true), dark = themeStart(false);
        // The light period may wrap past midnight
        return light < dark ? minute >= light && minute < dark : minute >= light || minute < dark;
    }

    private void updatePalette() {
        // All fields below derive from this one flag.
        lightTheme = shouldUseLightTheme();
        background = lightTheme ? 0xffe5eef8 : 0xff1c2329;
        cardColor = lightTheme ? 0xfffafdff : 0xff252f37;
        surfaceColor = lightTheme ? 0xffffffff : 0xff141a1f;
        foreground = lightTheme ? 0xff142334 : 0xffe8eff6;
        muted = lightTheme ? 0xff516478 : 0xffa5b4c1;
    }

    private int themeAccent() {
        return lightTheme ? 0xff0666dd : 0xff5a9dff;
    }

    private int selectedBlue() {
        // The color comes from FlymeIndicator and is picked by the current theme flag.
        return FlymeIndicator.activeColor(lightTheme);
    }

    private void refreshScheduledTheme() {
        // Returns early before setup and whenever the computed theme already matches, so this can
        // be called repeatedly without redrawing.
        if (prefs == null || root == null || lightTheme == shouldUseLightTheme()) return;
        // While a split is visible, the existing views are restyled in place rather than rebuilt.
        // The host views are invalidated so they redraw with the new colors.
        if (splitShowing) {
            updatePalette();
            applySplitSystemBars(activeBarsMode);
            if (dividerRail != null) dividerRail.setBackgroundColor(cardColor);
            styleSplitControls();
            if (splitScreen != null) splitScreen.setBackgroundColor(splitWindowBackground());
            if (leftHostView != null) leftHostView.invalidate();
            if (rightHostView != null) rightHostView.invalidate();
            return;
        }
        // A rebuild is skipped while the editor is open or the window lacks focus.
        if (!editorShowing && hasWindowFocus()) {
            // A null settingsScroll is treated as the home screen being current; otherwise
            // settings are rebuilt at their current scroll offset.
            if (settingsScroll == null) showHome();
            else showSettings(settingsScroll.getScrollY());
        }
    }

    private AlertDialog.Builder dialogBuilder() {
        // The dialog theme is fixed from lightTheme at the time the builder is created.
        return new AlertDialog.Builder(this,
                lightTheme ? android.R.style.Theme_Material_Light_Dialog_Alert
                        : android.R.style.Theme_Material_Dialog_Alert);
    }

    private Dialog panelDialog(String title, View content, int contentHeight) {
        // Passes a null confirm action.
        return panelDialog(title, content, contentHeight, null);
    }

    private Dialog panelDialog(String title, View content, int contentHeight,
                               BooleanSupplier confirmAction) {
        // Supplies the default dismiss and confirm labels.
        return panelDialog(title, content, contentHeight, "Отмена", "OK", confirmAction);
    }

    private Dialog panelDialog(String title, View content, int contentHeight, String dismissLabel,
                               String confirmLabel, BooleanSupplier confirmAction) {
        // Forwards to the full overload with its last two arguments set to null.
        return panelDialog(title, content, contentHeight, dismissLabel, confirmLabel, confirmAction, null, null);
    }

    /*
     * Builds the settings widgets and dialogs of the main screen: rounded panel dialogs with a title,
     * a content area and a row of action buttons, help bubbles anchored to info buttons, single-choice
     * lists and a wheel picker for the light and dark theme start times. Each choice is written
     * straight into the shared preferences when picked. Readers such as backgroundSplitMode and
     * ex5ReturnMode clamp stored values back into 0..2, so later array lookups stay in bounds. When
     * Ex5Session reports enabled, the background split mode always reads as 0 and a separate
     * return-mode list is offered instead.
     */

    /**
     * Builds the dialog without showing it; callers hand it to showPanelDialog, which sets the
     * width after show. onOk returns whether to dismiss. A null onOk means no OK button, and a
     * null onExtra means no extra button.
     */
    private Dialog panelDialog(String title, View content, int contentHeight,
                               String cancelLabel, String ok, BooleanSupplier onOk,
                               String extraLabel, Runnable onExtra) {
        Dialog d = new Dialog(this);
        // The overlay window type only applies under Ex5 while the split is showing; on Android
        // this type needs the overlay permission.
        if (Ex5Session.enabled(this) && splitShowing) d.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = vertical();
        // Light theme uses a fixed near-white fill with 8dp corners; dark theme uses surfaceColor
        // with 4dp corners.
        panel.setBackground(round(lightTheme ? 0xFFF9FBFD : surfaceColor, dp(lightTheme ? 8 : 4)));
        panel.setPadding(dp(20), dp(16), dp(20), dp(16));

        TextView heading = text(title, 22, true);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.bottomMargin = dp(12);
        panel.addView(heading, titleLp);
        // The caller picks the content height: WRAP_CONTENT for messages, an explicit pixel height
        // for lists and wheels.
        panel.addView(content, new LinearLayout.LayoutParams(-1, contentHeight));

        // Без подтверждения кнопка закрытия становится основной, если это не отложенное «Позже».
        boolean steamGuardMode = ok == null && !"Позже".equals(cancelLabel);
        // Example: ok null with "Закрыть" gives a blue cancel button with white text, while
        // "Позже" keeps the card colour.
        Button cancel = button(cancelLabel, steamGuardMode ? selectedBlue() : cardColor, steamGuardMode ? 0xFFFFFFFF : foreground);
        LinearLayout actions = horizontal();
        actions.setGravity(Gravity.END);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(-1, dp(48));
        actionsLp.topMargin = dp(12);
        panel.addView(actions, actionsLp);
        // Buttons are added in the order extra, OK, cancel, so cancel always sits last at the end
        // edge.
        if (onExtra != null) {
            Button extra = button(extraLabel, cardColor, foreground);
            LinearLayout.LayoutParams extraLp = new LinearLayout.LayoutParams(0, -1, 1);
            extraLp.setMarginEnd(dp(12));
            actions.addView(extra, extraLp);
            // The dialog is dismissed before the callback runs, so the callback may open another
            // dialog.
            extra.setOnClickListener(v -> { d.dismiss(); onExtra.run(); });
        }
        if (onOk != null) {
            Button okButton = button(ok, selectedBlue(), 0xFFFFFFFF);
            LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, -1, 1);
            okLp.setMarginEnd(dp(12));
            actions.addView(okButton, okLp);
            // When onOk returns false the dialog stays open; the time picker relies on this to
            // reject equal start times.
            okButton.setOnClickListener(v -> { if (onOk.getAsBoolean()) d.dismiss(); });
        }
        // With an OK button every action shares the width by weight 1; without one, cancel gets a
        // fixed 120dp width.
        LinearLayout.LayoutParams cancelLp = onOk == null
            ? new LinearLayout.LayoutParams(dp(120), -1)
            : new LinearLayout.LayoutParams(0, -1, 1);
        actions.addView(cancel, cancelLp);
        cancel.setOnClickListener(v -> d.dismiss());
        d.setContentView(panel);
        Window window = d.getWindow();
        if (window != null) {
            // Прозрачный фон окна: видна только скруглённая панель.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Клавиатура скрыта при открытии, а при её появлении окно подстраивает размер.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return d;
    }

    /**
     * Under Ex5 the result is always 0. A stored value outside 0..2, such as 3 or -1, falls back
     * to 0.
     */
    private int backgroundSplitMode() {
        if (Ex5Session.enabled(this)) return KEEP_SPLIT;
        int mode = prefs.getInt("background_split_mode", KEEP_SPLIT);
        return mode < 0 || mode > 2 ? KEEP_SPLIT : mode;
    }

    /**
     * The default and the fallback for out-of-range values are both 1; the result indexes the
     * three-entry descriptions array.
     */
    private int ex5ReturnMode() {
        int mode = prefs.getInt("ex5_return_mode", EX5_RETURN_MANUAL);
        return mode < 0 || mode > 2 ? EX5_RETURN_MANUAL : mode;
    }

    private void addBackgroundSplitSettings(LinearLayout sections) {
        boolean ex5 = Ex5Session.enabled(this);
        String title = "При сворачивании сплита";
        if (ex5) {
            String[] labels = {"Вернуться в сплит", "Продолжить вручную", "Оставить окна в фоне"};
            String[] descriptions = {"При открытии TalriTec по ярлыку восстанавливается "
                + "прежняя раскладка. Если приложение из сплита открыли отдельно, появится "
                + "список пресетов.", "При возврате в списке пресетов появится кнопка "
                + "«Продолжить сплит». Она восстановит прежние окна и их размеры.", "Окна сохраняются "
                + "в фоне, а островок и ручки скрываются до возврата в TalriTec."};
            LinearLayout panel = sectionCard(sections, title,
                labels[0] + "\n" + descriptions[0] + "\n\n"
                + labels[1] + "\n" + descriptions[1] + "\n\n"
                + labels[2] + "\n" + descriptions[2] + "\n\n"
                + "«Назад» в сплите и «Закрыть пресет» завершают текущий сеанс.");
            // Starts with the text for the stored mode; the choice callback swaps it when the user
            // picks another mode.
            TextView description = text(descriptions[ex5ReturnMode()], 16, false);
            description.setTextColor(muted);
            // ex5ReturnMode is read again inside the callback, so the comparison uses the current
            // stored value, not the one from when the panel was built.
            addSettingChoices(panel, labels, ex5ReturnMode(), value -> {
                if (value != ex5ReturnMode()) {
                    // The saved previous split and launcher flag are cleared only on a real
                    // change; picking the same mode again keeps them.
                    ex5PreviousSplit = null;
                    ex5LauncherEntry = false;
                    prefs.edit().putInt("ex5_return_mode", value).apply();
                }
                description.setText(descriptions[value]);
            });
            panel.addView(description);
            return;
        }
        LinearLayout panel = sectionCard(sections, title,
            "Оставить в фоне\nСплит остаётся открытым. Запуск приложения отдельно может потребовать нескольких попыток.\n\n"
            + "Освободить окна\nПри выходе прошивка может открыть правое приложение поверх рабочего стола. "
            + "При возврате в TalriTec раскладка открывается снова.\n\n"
            + "Закрыть окна\nОткрывается рабочий стол. При возврате TalriTec заново запускает приложения, "
            + "поэтому возможен холодный запуск.");
        // These choices are stored with no comparison; their indexes match the 0..2 range that
        // backgroundSplitMode accepts.
        addSettingChoices(panel, new String[] {"Оставить в фоне", "Освободить окна",
            "Закрыть окна"}, backgroundSplitMode(),
            value -> prefs.edit().putInt("background_split_mode", value).apply());
    }

    private void addFloatingReturnSettings(LinearLayout sections) {
        LinearLayout panel = sectionCard(sections, "Быстрый возврат в сплит");
        // Defaults to on when the key has never been written.
        boolean enabled = prefs.getBoolean("floating_split_return", true);
        LinearLayout details = vertical();
        addSettingsToggle(panel, "Плавающая кнопка «К сплиту»", enabled, (button, checked) -> {
            prefs.edit().putBoolean("floating_split_return", checked).apply();
            // Turning the feature off hides the size options and any preview that is showing.
            details.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (!checked) FloatingSplitReturn.hidePreview();
        });
        // Initial visibility mirrors the stored flag, so the size row is hidden from the start
        // when the feature is off.
        details.setVisibility(enabled ? View.VISIBLE : View.GONE);
        panel.addView(details, new LinearLayout.LayoutParams(-1, -2));
        details.addView(sectionLabel("Размер кнопки «К сплиту»"));
        addSettingChoices(details, new String[] {"Малый", "Средний", "Большой"},
            FloatingSplitReturn.size(prefs), value -> {
                prefs.edit().putInt("floating_split_return_size", value).apply();
                // The size is saved before showPreview is called, which receives prefs; reversing
                // the order could preview the old size.
                FloatingSplitReturn.showPreview(this, prefs, lightTheme);
            });
    }

    /**
     * A 48dp square touch target; the content description includes the label so each help button
     * is announced distinctly.
     */
    private void addHelpButton(LinearLayout row, String label, String text) {
        ImageButton help = new ImageButton(this);
        help.setImageResource(R.drawable.ic_info);
        help.setColorFilter(muted);
        help.setBackground(touchBackground(0, dp(8)));
        help.setContentDescription("Справка: " + label);
        help.setOnClickListener(view -> showHelpPopup(view, text));
        row.addView(help, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    private void showHelpPopup(View anchor, String text) {
        TextView bubble = text(text, 18, false);
        bubble.setTextColor(lightTheme ? foreground : 0xFFD3DDE7);
        bubble.setPadding(dp(24), dp(18), dp(24), dp(18));
        bubble.setBackground(round(lightTheme ? 0xFFF8FBFF : 0xFF39434C, dp(20)));
        Rect area = new Rect();
        anchor.getWindowVisibleDisplayFrame(area);
        // Width is at most 480dp with a 12dp margin on each side. Example at density 1: a 360px
        // visible area gives 336px.
        int width = Math.min(dp(480), area.width() - dp(24));
        // Gives up with no popup when the visible area leaves no room.
        if (width <= 0 || area.height() <= dp(16)) return;
        // Measuring at the exact width with unspecified height yields the text's natural height,
        // which is then capped to the area height minus 16dp; the ScrollView scrolls any overflow.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.min(bubble.getMeasuredHeight(), area.height() - dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(bubble);
        // A focusable popup with a transparent background and outside-touchable set closes on a
        // tap outside it.
        PopupWindow popup = new PopupWindow(scroll, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(dp(5));
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        // Aligns to the anchor's left edge but clamps into the area with 8dp margins. Example at
        // density 1: area 0..400, width 376, anchor x 300 gives min(300, 16) = 16, then max(8, 16)
        // = 16.
        int left = Math.max(area.left + dp(8), Math.min(anchorLocation[0], area.right - width - dp(8)));
        // Над кнопкой, если помещается, иначе под ней.
        int yOffset;
        // Offsets from showAsDropDown are measured from the anchor's bottom, so placing the bubble
        // above subtracts the popup height, the anchor height and a 6dp gap.
        if (anchorLocation[1] - height - dp(6) >= area.top) yOffset = -height - anchor.getHeight() - dp(6);
        else yOffset = dp(6);
        // The x offset converts the absolute left edge into an offset relative to the anchor.
        popup.showAsDropDown(anchor, left - anchorLocation[0], yOffset, Gravity.LEFT);
    }

    private void showMessagePanel(String title, String message, String cancelLabel,
                                  String okLabel, BooleanSupplier onOk) {
        TextView body = text(message, 17, false);
        body.setTextColor(muted);
        showPanelDialog(panelDialog(title, body, ViewGroup.LayoutParams.WRAP_CONTENT,
            cancelLabel, okLabel, onOk));
    }

    /**
     * The width can only be set once the window exists after show: the activity width minus 32dp,
     * clamped to 180..640dp. At density 1, widths 400, 1000 and 150 give 368, 640 and 180.
     */
    private void showPanelDialog(Dialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            int available = getWindow().getDecorView().getWidth() - dp(32);
            window.setLayout(Math.min(dp(640), Math.max(dp(180), available)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private void showChoiceDialog(String title, String[] choices, int selectedIndex,
                                  IntConsumer onSelected) {
        ScrollView scroll = new ScrollView(this);
        int rowHeight = dp(50), separator = dp(6);
        // The list height is capped at half the activity height. Example at density 1: 10 choices
        // take 560px, so on an 800px screen the list shows 400px and scrolls.
        int maxHeight = getWindow().getDecorView().getHeight() / 2;
        LinearLayout list = vertical();
        scroll.addView(list);
        Dialog dialog = panelDialog(title, scroll,
            Math.min(choices.length * (rowHeight + separator), maxHeight));
        for (int index = 0; index < choices.length; index++) {
            int finalIndex = index;
            // A selectedIndex outside the array, such as -1, leaves every row unhighlighted.
            boolean selected = index == selectedIndex;
            Button option = button(choices[index], selected ? selectedBlue() : surfaceColor,
                selected ? 0xFFFFFFFF : foreground);
            option.setSelected(selected);
            option.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            option.setPadding(dp(14), 0, dp(14), 0);
            option.setSingleLine(true);
            option.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, rowHeight);
            lp.bottomMargin = separator;
            list.addView(option, lp);
            // The dialog is dismissed before the index is reported.
            option.setOnClickListener(view -> { dialog.dismiss(); onSelected.accept(finalIndex); });
        }
        showPanelDialog(dialog);
    }

    /**
     * Values are minutes after midnight; the defaults 420 and 1140 format as 07:00 and 19:00.
     */
    private int themeStart(boolean light) {
        return prefs.getInt(light ? "light_start_minute" : "dark_start_minute",
            light ? DEFAULT_LIGHT_START : DEFAULT_DARK_START);
    }

    private void addThemeTime(LinearLayout panel, ScrollView scroll, boolean light) {
        int minutes = themeStart(light);
        Button button = addSettingsTile(panel, (light ? "Светлая с " : "Тёмная с ")
            + String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60),
            R.drawable.ic_settings_theme);
        button.setOnClickListener(view -> showThemeTimeWheels(scroll, light));
    }

    private void showThemeTimeWheels(ScrollView scroll, boolean light) {
        // Округление до ближайших 15 минут в пределах суток.
        int minutes = (themeStart(light) + 7) / 15 * 15 % 1440;
        // hour ranges 0..23 and minute is a wheel index 0..3 in 15-minute steps, matching the
        // wheel counts below.
        int hour = minutes / 60, minute = minutes % 60 / 15;
        TimeWheel hours = new TimeWheel(this, "Часы", 24, 1, hour,
            foreground, dp(43));
        TimeWheel minutesWheel = new TimeWheel(this, "Минуты", 4, 15, minute,
            foreground, dp(43));
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        row.addView(hours, new LinearLayout.LayoutParams(dp(112), -1));
        row.addView(text("ч", 23, false), new LinearLayout.LayoutParams(dp(48), -1));
        row.addView(minutesWheel, new LinearLayout.LayoutParams(dp(112), -1));
        row.addView(text("мин", 23, false), new LinearLayout.LayoutParams(dp(66), -1));
        Dialog dialog = panelDialog("Время", row, dp(280), () -> {
            int selected = hours.getValue() * 60 + minutesWheel.getValue();
            int other = themeStart(!light);
            // Equal start times for both themes are refused; returning false keeps the picker
            // open.
            if (selected == other) {
                toast("Для светлой и тёмной тем укажите разное время");
                return false;
            }
            prefs.edit().putInt(light ? "light_start_minute" : "dark_start_minute", selected).apply();
            // Settings are rebuilt at the current scroll offset so the tile shows the new time
            // without jumping to the top.
            showSettings(scroll.getScrollY());
            return true;
        });
        showPanelDialog(dialog);
    }

    /*
     * Builds the settings screens for the control island, the divider colour and the interface scale.
     * Every control writes its value straight into SharedPreferences. It then either invalidates an
     * IslandPreview so the preview redraws from the stored values, or calls showSettings to rebuild
     * the whole screen at a kept scroll offset. Reader methods return stored values with defaults and
     * clamp them to the ranges the sliders allow. Integer position codes are mapped to vertical
     * fractions and pixel offsets by the static helpers at the end, and all sliders share one
     * custom-drawn, thumbless SeekBar.
     */

    /**
     * Fills the layout and style, preview and appearance cards, then returns the preview that
     * every listener invalidates so the caller can keep hold of it.
     */
    private IslandPreview addIslandSettings(LinearLayout sections) {
        IslandPreview preview = new IslandPreview();
        LinearLayout card = sectionCard(sections, "Расположение");
        final String[] styles = {"Плавающий", "На разделителе"};
        // Choice index 1 stores compact mode. The screen is rebuilt because the placement list
        // below depends on the style.
        addSettingChoices(card, styles, compactIsland() ? 1 : 0, selected ->
                {
                    prefs.edit().putBoolean("compact_island", selected == 1).apply();
                    showSettings(settingsScroll.getScrollY());
                });
        // Read once because a style change rebuilds the screen, so the lambdas below never outlive
        // the mode they captured.
        final boolean compact = compactIsland();
        final int[] positions = compact
                ? new int[]{CONTROLS_SPLIT_TOP, CONTROLS_SPLIT_CENTER, CONTROLS_SPLIT_BOTTOM}
                : ISLAND_POSITIONS;
        final String[] placements = compact
                ? new String[]{"Сверху", "Посередине", "Снизу"}
                : new String[]{"Сверху по центру", "Снизу по центру",
                        "Сверху на границе", "Снизу на границе", "Свободно"};
        // Stays 0 if the stored code is not in this list; controlsPosition already limits codes to
        // valid ones for the mode.
        int selectedPlacement = 0;
        for (int i = 0; i < positions.length; i++)
            if (positions[i] == controlsPosition()) selectedPlacement = i;
        addSettingChoices(card, placements, selectedPlacement,
                selected ->
                {
                    // Each style keeps its own key, so switching styles back and forth preserves
                    // both placements.
                    prefs.edit().putInt(compact ? "compact_island_position"
                            : "controls_position", positions[selected]).apply();
                    preview.invalidate();
                });
        TextView hint = text(compact
                ? "Островок следует за стыком приложений."
                : "В режиме «Свободно» перемещай островок внутри схемы. Позиции «На границе» следуют за стыком приложений.", 14, false);
        hint.setTextColor(muted);
        card.addView(hint);
        card = sectionCard(sections, "Предпросмотр");
        // Width -2 is WRAP_CONTENT, so the preview sizes its own width and has a fixed 220 dp
        // height.
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-2, dp(220));
        previewParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(preview, previewParams);
        card = sectionCard(sections, "Внешний вид");
        addIslandSwitch(card, preview, "По умолчанию свёрнут",
                "island_start_collapsed", false);
        final TextView transparencyText = text(transparencyLabel(), 16, true);
        LinearLayout.LayoutParams transparencyTextParams =
                new LinearLayout.LayoutParams(-1, -2);
        transparencyTextParams.topMargin = dp(8);
        card.addView(transparencyText, transparencyTextParams);
        final SeekBar transparency = flymeSlider();
        transparency.setContentDescription("Прозрачность фона островка");
        transparency.setMax(10);
        // Stored percent is a multiple of 10, so 50 maps to progress 5 out of 10.
        transparency.setProgress(islandTransparency() / TRANSPARENCY_STEP);
        LinearLayout.LayoutParams transparencyParams =
                new LinearLayout.LayoutParams(-1, dp(48));
        transparencyParams.bottomMargin = dp(12);
        card.addView(transparency, transparencyParams);
        transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar,
                    int progress, boolean fromUser) {
                // Redraws even on programmatic changes, since the custom track paints the fill
                // from the current progress.
                seekBar.invalidate();
                if (!fromUser) return;
                // Progress 0..10 is stored as a 0..100 percent in steps of 10.
                prefs.edit().putInt("island_transparency",
                        progress * TRANSPARENCY_STEP).apply();
                transparencyText.setText(transparencyLabel());
                preview.invalidate();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // The slider bounds match the clamps in islandButtonSize and islandButtonGap, so progress
        // never lands outside the stored range.
        addIslandSlider(card, preview, "Размер кнопок",
                "island_button_size", 36, 56, islandButtonSize());
        addIslandSlider(card, preview, "Расстояние между кнопками",
                "island_button_gap", 0, 16, islandButtonGap());
        return preview;
    }

    /**
     * Unlike addSettingSwitch, also redraws the preview after saving the flag.
     */
    private void addIslandSwitch(LinearLayout container, IslandPreview preview,
            String title, String key, boolean fallback) {
        addSettingsToggle(container, title, prefs.getBoolean(key, fallback),
                (button, checked) ->
                {
                    prefs.edit().putBoolean(key, checked).apply();
                    preview.invalidate();
                });
    }

    /**
     * Creates a labelled slider whose progress is an offset from minimum, because SeekBar progress
     * starts at 0.
     */
    private void addIslandSlider(LinearLayout container, IslandPreview preview,
            String title, String key, int minimum, int maximum, int value) {
        final TextView label = text(title + " · " + value + " dp", 16, true);
        container.addView(label);
        SeekBar seekbar = flymeSlider();
        seekbar.setContentDescription(title);
        // Example: size 36..56 gives max 20, and a stored 48 becomes progress 12.
        seekbar.setMax(maximum - minimum);
        seekbar.setProgress(value - minimum);
        LinearLayout.LayoutParams seekbarParams =
                new LinearLayout.LayoutParams(-1, dp(48));
        seekbarParams.bottomMargin = dp(12);
        container.addView(seekbar, seekbarParams);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar,
                    int progress, boolean fromUser) {
                // Ignores programmatic updates so only the user's own moves are saved.
                if (!fromUser) return;
                int next = minimum + progress;
                prefs.edit().putInt(key, next).apply();
                label.setText(title + " · " + next + " dp");
                preview.invalidate();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Clamped to 36..56 dp with a default of 48, so an out-of-range stored value still fits the
     * slider.
     */
    private int islandButtonSize() {
        return Math.max(36, Math.min(56,
                prefs.getInt("island_button_size", 48)));
    }

    private int islandButtonGap() {
        return Math.max(0, Math.min(16,
                prefs.getInt("island_button_gap", 0)));
    }

    /**
     * Offers scales of 100..150 percent in steps of 10. For example, 120 percent is progress 2.
     */
    private void addScaleSlider(LinearLayout card, final ScrollView scroll) {
        final int activeScale = uiScale();
        final TextView value = text(activeScale + "%", 18, true);
        card.addView(value);
        SeekBar slider = flymeSlider();
        slider.setContentDescription("Масштаб интерфейса");
        slider.setMax(5);
        slider.setProgress((activeScale - 100) / 10);
        card.addView(slider, new LinearLayout.LayoutParams(-1, dp(48)));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean dragging;
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value.setText((progress * 10 + 100) + "%");
                // While dragging, only the label changes. The save and rebuild wait for release so
                // the screen is not rebuilt under the finger, but taps and key moves apply at
                // once.
                if (fromUser && !dragging) applyScale(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false; applyScale(seekBar.getProgress());
            }
            private void applyScale(int progress) {
                int scale = progress * 10 + 100;
                // Skips the rebuild when the value returns to the scale the screen was built with.
                if (scale == activeScale) return;
                prefs.edit().putInt("ui_scale", scale).apply();
                // Scroll offset is scaled with the content: scrollY 600 built at 100 percent
                // becomes 720 at 120 percent.
                showSettings(Math.round((float) (scroll.getScrollY() * scale) / activeScale));
            }
        });
    }

    /**
     * Builds a flat slider: a 32 dp rounded track centred vertically, with the filled part drawn
     * over it.
     */
    private SeekBar flymeSlider() {
        SeekBar seekbar = new SeekBar(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected synchronized void onDraw(Canvas canvas) {
                float width = getWidth();
                float top = (getHeight() - dp(32)) / 2f;
                float bottom = getHeight() - top;
                float radius = dp(3);
                paint.setColor(lightTheme ? 0xFFCFDAE7 : 0xFF141A1F);
                canvas.drawRoundRect(0, top, width, bottom, radius, radius, paint);
                // Example: width 300 and progress 3 of 10 give a 90 px fill.
                float progressWidth = width * getProgress() / getMax();
                if (progressWidth == 0) return;
                boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                int checkpoint = canvas.save();
                // Clips to the filled span from the start edge, mirrored for right-to-left.
                // Drawing the full rounded rect inside the clip keeps the rounded corners only at
                // the track's ends.
                canvas.clipRect(rtl ? width - progressWidth : 0, top,
                        rtl ? width : progressWidth, bottom);
                paint.setColor(lightTheme ? selectedBlue() : 0xFF008CF0);
                canvas.drawRoundRect(0, top, width, bottom, radius, radius, paint);
                // Restores the canvas so the clip does not affect later drawing.
                canvas.restoreToCount(checkpoint);
            }
        };
        // With no thumb, background or padding, the track spans the view's full bounds and
        // getProgress maps linearly onto width.
        seekbar.setThumb(null);
        seekbar.setThumbOffset(0);
        seekbar.setBackground(null);
        seekbar.setPadding(0, 0, 0, 0);
        return seekbar;
    }

    private String transparencyLabel() {
        return "Прозрачность фона островка · " + islandTransparency() + "%";
    }

    /**
     * Adds one tappable swatch per preset colour plus a "+" button that opens the RGB picker.
     */
    private void addDividerColors(LinearLayout card, final IslandPreview preview) {
        TextView title = text("Цвет полоски", 16, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(8);
        titleParams.bottomMargin = dp(14);
        card.addView(title, titleParams);
        LinearLayout colors = horizontal();
        card.addView(colors);
        for (final int color : DIVIDER_COLORS) {
            View swatch = new View(this);
            swatch.setBackground(touchBackground(color, dp(6)));
            // Describes the swatch by its RGB hex with the alpha byte masked off.
            swatch.setContentDescription(String.format(Locale.ROOT,
                    "#%06X", 0xFFFFFF & color));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
            params.setMarginEnd(dp(10));
            colors.addView(swatch, params);
            swatch.setOnClickListener(v ->
            {
                // The preset int is stored unchanged, and the preview reads the new colour on
                // redraw.
                prefs.edit().putInt("divider_color", color).apply();
                preview.invalidate();
            });
        }
        Button custom = button("+", cardColor, foreground);
        custom.setPadding(0, 0, 0, 0);
        custom.setContentDescription("Выбрать свой цвет полоски");
        colors.addView(custom, new LinearLayout.LayoutParams(dp(48), dp(48)));
        custom.setOnClickListener(v -> showDividerColorDialog(preview));
    }

    /**
     * Three 0..255 sliders edit a shared rgb array that starts from the saved colour, or ACCENT if
     * none is saved. The colour is stored only when the dialog's confirm callback runs.
     */
    private void showDividerColorDialog(final IslandPreview preview) {
        final int saved = prefs.getInt("divider_color", ACCENT);
        // The alpha channel is dropped here, and Color.rgb later rebuilds the colour as fully
        // opaque.
        final int[] rgb = {Color.red(saved), Color.green(saved), Color.blue(saved)};
        final String[] names = {"Красный", "Зелёный", "Синий"};
        LinearLayout content = vertical();
        final TextView sample = text("", 18, true);
        sample.setGravity(Gravity.CENTER);
        content.addView(sample, new LinearLayout.LayoutParams(-1, dp(52)));
        final Runnable updateSample = () -> {
            int selected = Color.rgb(rgb[0], rgb[1], rgb[2]);
            sample.setBackground(round(selected, dp(4)));
            sample.setText(String.format(Locale.ROOT, "#%06X", 0xFFFFFF & selected));
            // Uses black text on colours brighter than luminance 0.18 and white otherwise, so the
            // hex stays readable.
            sample.setTextColor(Color.luminance(selected) > 0.18 ? Color.BLACK : Color.WHITE);
        };
        // Run once so the sample shows the starting colour before any slider moves.
        updateSample.run();
        for (int i = 0; i < names.length; i++) {
            final int channel = i;
            final TextView label = text(names[i] + " · " + rgb[i], 16, false);
            content.addView(label);
            SeekBar seekbar = flymeSlider();
            seekbar.setContentDescription(names[i]);
            seekbar.setMax(255);
            seekbar.setProgress(rgb[i]);
            content.addView(seekbar, new LinearLayout.LayoutParams(-1, dp(48)));
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Updates on any change, because this array is what the confirm callback
                    // saves.
                    rgb[channel] = progress;
                    label.setText(names[channel] + " · " + progress);
                    updateSample.run();
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }
        Dialog dialog = panelDialog("Цвет полоски", content,
                ViewGroup.LayoutParams.WRAP_CONTENT, () -> {
                    prefs.edit().putInt("divider_color", Color.rgb(rgb[0], rgb[1], rgb[2])).apply();
                    preview.invalidate();
                    return true;
                });
        showPanelDialog(dialog);
    }

    /**
     * Snaps to the nearest multiple of 10 with a default of 50: a stored 47 reads as 50 and 44 as
     * 40.
     */
    private int islandTransparency() {
        int value = prefs.getInt("island_transparency", DEFAULT_ISLAND_TRANSPARENCY);
        return Math.round(value / 10f) * 10;
    }

    private boolean compactIsland() {
        return prefs.getBoolean("compact_island", true);
    }

    private boolean roundedWindows() {
        return prefs.getBoolean("rounded_windows", !Ex5Session.enabled(this));
    }

    /**
     * Because controlsPosition always returns a boundary code in compact mode, the result there
     * depends on horizontalJoint alone; non-compact mode is never vertical.
     */
    private boolean verticalIsland(int before, int selected) {
        return compactIsland()
                && (!horizontalJoint(before, selected)
                || !isBoundaryPosition(controlsPosition()));
    }

    /**
     * Compact mode uses a fixed dark fill, while the floating style follows the theme surface
     * colour.
     */
    private int islandFill() {
        if (compactIsland()) return 0xFF171A20;
        return surfaceColor;
    }

    /**
     * Converts transparency percent to an opaque alpha: 30 percent gives 70*255/100 = 178.5, which
     * rounds to 179.
     */
    private int islandAlpha() {
        return Math.round((100 - islandTransparency()) * 255 / 100f);
    }

    /**
     * Non-compact mode returns the stored code if it is 1..5, else 1. In compact mode, the
     * fallback is 6 unless an old placement carries over: codes 1 and 3 give 3, and 2 and 5 give
     * 5. For example, old code 2 with no centring flag yields fallback 5.
     */
    private int controlsPosition() {
        int old = prefs.getInt("controls_position", CONTROLS_TOP);
        if (compactIsland()) {
            // Старую позицию переносим, только если уже были сохранённые настройки.
            boolean migrated = Ex5Session.enabled(this)
                    || prefs.contains("controls_position")
                    || prefs.contains("center_compact_island");
            int fallback = CONTROLS_SPLIT_CENTER;
            if (migrated && !prefs.getBoolean("center_compact_island", false)) {
                if (old == CONTROLS_TOP || old == CONTROLS_SPLIT_TOP) fallback = CONTROLS_SPLIT_TOP;
                if (old == CONTROLS_BOTTOM || old == CONTROLS_SPLIT_BOTTOM) fallback = CONTROLS_SPLIT_BOTTOM;
            }
            int value = prefs.getInt("compact_island_position", fallback);
            // A stored compact code that is not a boundary code is replaced by the fallback, which
            // is always 3, 5 or 6.
            return isBoundaryPosition(value) ? value : fallback;
        }
        return old >= CONTROLS_TOP && old <= CONTROLS_SPLIT_BOTTOM ? old : CONTROLS_TOP;
    }

    private boolean isBoundaryPosition(int position) {
        return position == CONTROLS_SPLIT_TOP || position == CONTROLS_SPLIT_BOTTOM
                || position == CONTROLS_SPLIT_CENTER;
    }

    /**
     * Codes 1 and 3 are top (0), 2 and 5 bottom (1), 6 middle (0.5), and 4 uses the free fraction.
     */
    private float islandYFraction(int position, float freeY) {
        if (position == CONTROLS_FREE) return freeY;
        if (position == CONTROLS_SPLIT_CENTER) return 0.5f;
        return position == CONTROLS_BOTTOM || position == CONTROLS_SPLIT_BOTTOM ? 1 : 0;
    }

    /**
     * Margin is capped at half the total so the inset can never cross the centre. Example: total
     * 1000, margin 24 and fraction 0.5 give 24 + round(952*0.5) = 500; total 30 with margin 24
     * gives 15.
     */
    private static int islandOffset(int total, int margin, float fraction) {
        int inset = Math.min(margin, Math.max(0, total / 2));
        int free = Math.max(0, total - inset * 2);
        return inset + Math.round(free * fraction);
    }

    // Смещение островка, центрированного на стыке, в пределах отступов.
    private static int boundaryOffset(int total, int margin, float joint, int width) {
        int minimum = islandOffset(total, margin, 0);
        int maximum = total - minimum;
        return Math.max(minimum, Math.min(maximum, Math.round(joint - width / 2f)));
    }

    /**
     * Limits a fraction to 0..1 for use with islandOffset.
     */
    private static float clampFraction(float value) {
        return Math.max(0, Math.min(1, value));
    }

    /**
     * Saves the flag on each toggle without redrawing anything, for settings that have no preview.
     */
    private void addSettingSwitch(LinearLayout card, String title, final String key, boolean fallback) {
        addSettingsToggle(card, title, prefs.getBoolean(key, fallback),
                (button, checked) -> prefs.edit().putBoolean(key, checked).apply());
    }

    /*
     * Builds the settings screen of an Android activity in code, covering background work, battery
     * optimisation, update checks, release history, donations and contact links. The battery section
     * reads the power manager and resolves settings intents each time it refreshes, so its text and
     * button track the current exemption. The update section reads an AppUpdates result snapshot;
     * onUpdateResult re-renders it and decides whether a pending update dialog may be shown yet. Views
     * are created by the add methods and kept in fields, so the refresh methods check for null and do
     * nothing until those methods have run.
     */

  /**
   * Builds the background-work card: a titled battery row with a help button, a status line, an
   * action button and a toggle for the persistent notification service.
   */
  private void addBackgroundSettings(LinearLayout section) {
    LinearLayout block = sectionCard(section,
        "\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430");
    String title = "\u041e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u044f \u0431\u0430\u0442\u0430\u0440\u0435\u0438";
    LinearLayout heading = horizontal();
    TextView batteryTitle = text(title, 19, true);
    batteryTitle.setTextColor(muted);
    heading.addView(batteryTitle, new LinearLayout.LayoutParams(-2, -2));
    addHelpButton(heading, title,
        "\u0418\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0438\u0437 \u043e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u0438 \u0431\u0430\u0442\u0430\u0440\u0435\u0438 \u043f\u043e\u043c\u043e\u0433\u0430\u0435\u0442 TalriTec \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c \u0432 \u0444\u043e\u043d\u0435.");
    block.addView(heading, new LinearLayout.LayoutParams(-1, dp(48)));
    // Kept in a field so updateBatteryOptimizationStatus can rewrite it; the text starts empty and
    // is filled by the call below.
    batteryOptimizationStatus = text("", 18, false);
    batteryOptimizationStatus.setMinHeight(dp(56));
    block.addView(batteryOptimizationStatus, new LinearLayout.LayoutParams(-1, -2));
    batteryOptimizationButton = button("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 Android",
        surfaceColor, foreground);
    batteryOptimizationButton.setOnClickListener(v -> openBatteryOptimizationSettings());
    LinearLayout.LayoutParams batteryAction = new LinearLayout.LayoutParams(-2, dp(52));
    batteryAction.bottomMargin = dp(14);
    block.addView(batteryOptimizationButton, batteryAction);
    // Must run after both status views exist, because it writes into them.
    updateBatteryOptimizationStatus();
    addSettingsToggle(block,
        "\u041f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u043e\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435",
        prefs.getBoolean("background_notification", false), (view, checked) -> {
          // The preference is saved before the service starts, so a failed start has to write
          // false back and uncheck the switch.
          prefs.edit().putBoolean("background_notification", checked).apply();
          if (!checked) {
            stopService(new Intent(this, BackgroundNotificationService.class));
          } else if (!startBackgroundNotification()) {
            prefs.edit().putBoolean("background_notification", false).apply();
            view.setChecked(false);
            toast("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0444\u043e\u043d\u043e\u0432\u043e\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435");
          }
        });
    TextView notificationHint = text("\u041f\u043e\u043c\u043e\u0433\u0430\u0435\u0442 TalriTec \u043e\u0441\u0442\u0430\u0432\u0430\u0442\u044c\u0441\u044f \u0432 \u043f\u0430\u043c\u044f\u0442\u0438, \u043f\u043e\u043a\u0430 \u0441\u043f\u043b\u0438\u0442 \u0441\u0432\u0451\u0440\u043d\u0443\u0442.",
        16, false);
    notificationHint.setTextColor(muted);
    block.addView(notificationHint);
  }

  /**
   * A missing PowerManager counts as not exempt, so the screen then offers the exemption request.
   */
  private boolean ignoresBatteryOptimization() {
    PowerManager power = getSystemService(PowerManager.class);
    return power != null && power.isIgnoringBatteryOptimizations(getPackageName());
  }

  /**
   * Returns early when the battery section has not been built yet. There are three outcomes:
   * exempt (muted text, general settings button), not exempt with a resolvable intent (highlighted
   * text, coloured request button), and not exempt with no intent (button gone, text saying the
   * screen is unavailable).
   */
  private void updateBatteryOptimizationStatus() {
    if (batteryOptimizationStatus == null) {
      return;
    }
    boolean exempt = ignoresBatteryOptimization();
    Intent action = batterySettingsAction(exempt);
    batteryOptimizationStatus.setTextColor(exempt ? muted : lightTheme ? -4971723 : -30831);
    // A null action means neither settings intent resolves, so the button is hidden (8 is
    // View.GONE) rather than left to fail.
    batteryOptimizationButton.setVisibility(action == null ? 8 : 0);
    batteryOptimizationButton.setText(exempt ? "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 Android"
        : "\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u044e");
    batteryOptimizationButton.setTextColor(exempt ? foreground : -1);
    batteryOptimizationButton.setBackground(buttonBackground(exempt ? surfaceColor : selectedBlue()));
    batteryOptimizationStatus.setText(exempt
        ? "TalriTec \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d \u0432 \u0438\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f Android"
        : action != null
        ? "\u041e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u044f \u0434\u043b\u044f TalriTec \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430"
        : "\u041e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u044f \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430. \u041d\u0430 \u044d\u0442\u043e\u043c \u0413\u0423 \u044d\u043a\u0440\u0430\u043d \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d.");
  }

  // Prefers the direct exemption request, falls back to the general settings list, or null if neither resolves.
  private Intent batterySettingsAction(boolean exempt) {
    // The direct request is only useful while the app is not yet exempt; once exempt, only the
    // general list is offered.
    if (!exempt) {
      Intent request = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
          Uri.fromParts("package", getPackageName(), null));
      if (request.resolveActivity(getPackageManager()) != null) {
        return request;
      }
    }
    Intent settings = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
    return settings.resolveActivity(getPackageManager()) != null ? settings : null;
  }

  /**
   * Re-reads the exemption instead of trusting the button label, since the user may have changed
   * it in system settings since the last refresh.
   */
  private void openBatteryOptimizationSettings() {
    Intent action = batterySettingsAction(ignoresBatteryOptimization());
    // Nothing can be opened, so the status is refreshed, which hides the button and shows the
    // unavailable text.
    if (action == null) {
      updateBatteryOptimizationStatus();
      return;
    }
    try {
      startActivity(action);
    } catch (ActivityNotFoundException | SecurityException e) {
      Log.d("TalriTec", "Cannot open battery settings", e);
      updateBatteryOptimizationStatus();
      if (batteryOptimizationButton.isShown()) {
        toast("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u0438");
      }
    }
  }

  private boolean startBackgroundNotification() {
    return BackgroundNotificationService.start(this);
  }

  private void addDonationCard(LinearLayout sections) {
    LinearLayout block = settingsBlock(sections,
        "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u0430\u0432\u0442\u043e\u0440\u0430");
    ImageView qr = new ImageView(this);
    qr.setImageResource(R.drawable.cloudtips_qr);
    qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
    qr.setContentDescription("QR-\u043a\u043e\u0434 \u0434\u043b\u044f \u0434\u043e\u0431\u0440\u043e\u0432\u043e\u043b\u044c\u043d\u043e\u0433\u043e \u0434\u043e\u043d\u0430\u0442\u0430 \u0447\u0435\u0440\u0435\u0437 CloudTips");
    // The QR image is square, and its side is the smaller of dp(328) and a third of the screen
    // width; on a 1200 px wide screen the cap from the width is 400 px.
    int size = Math.min(dp(328), getResources().getDisplayMetrics().widthPixels / 3);
    block.addView(qr, new LinearLayout.LayoutParams(size, size));
    TextView scan = text("\u041e\u0442\u0441\u043a\u0430\u043d\u0438\u0440\u0443\u0439\u0442\u0435 QR-\u043a\u043e\u0434 \u043a\u0430\u043c\u0435\u0440\u043e\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430",
        18, false);
    scan.setTextColor(muted);
    block.addView(scan, new LinearLayout.LayoutParams(-1, dp(48)));
    TextView note = text("\u0414\u043e\u043d\u0430\u0442\u044b \u043f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e \u0434\u043e\u0431\u0440\u043e\u0432\u043e\u043b\u044c\u043d\u044b\u0435. \u041e\u043d\u0438 \u043f\u043e\u043c\u043e\u0433\u0430\u044e\u0442 \u0440\u0430\u0437\u0432\u0438\u0442\u0438\u044e \u043f\u0440\u043e\u0435\u043a\u0442\u0430 \u0438 \u043d\u0435 \u0432\u043b\u0438\u044f\u044e\u0442 \u043d\u0430 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0443\u043d\u043a\u0446\u0438\u044f\u043c TalriTec.",
        18, false);
    note.setTextColor(muted);
    LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
    noteParams.topMargin = dp(10);
    block.addView(note, noteParams);
  }

  /**
   * Adds a contact tile that opens the handle's t.me page; if no app handles the link, a toast
   * shows the handle instead.
   */
  private void addTelegramLink(LinearLayout content, String label, String handle) {
    Button link = addSettingsTile(content, label, R.drawable.ic_settings_contact);
    link.setOnClickListener(v -> {
      try {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://t.me/" + handle)));
      } catch (ActivityNotFoundException e) {
        toast("\u041e\u0442\u043a\u0440\u043e\u0439 \u0432 Telegram: @" + handle);
      }
    });
  }

  /**
   * Returns 0 if the package info cannot be read, and that 0 is what gets compared against
   * releases.
   */
  private long installedVersionCode() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      return 0L;
    }
  }

  /**
   * Builds the update section: a wide main button with the current state, a recheck button and a
   * store button in one row, and a status text below. refreshUpdateSettings fills them at the end.
   */
  private void addUpdateSettings(LinearLayout parent) {
    TextView heading = text("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f", 20, true);
    parent.addView(heading, new LinearLayout.LayoutParams(-1, dp(48)));
    LinearLayout row = horizontal();
    parent.addView(row, new LinearLayout.LayoutParams(-1, dp(56)));
    updateButton = button("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
        surfaceColor, foreground);
    updateButton.setGravity(8388627);
    updateButton.setSingleLine(true);
    updateButton.setEllipsize(TextUtils.TruncateAt.END);
    row.addView(updateButton, new LinearLayout.LayoutParams(0, -1, 1.0F));
    updateButton.setOnClickListener(v -> {
      AppUpdates.Result result = appUpdates.result();
      // If no check has ever finished and none is running, the main button starts a manual check;
      // otherwise it opens the info for the result it already has.
      if (result.checkedAt == 0L && result.state != AppUpdates.State.CHECKING) {
        appUpdates.check(true);
      } else {
        showUpdateInfo();
      }
    });
    updateCheckButton = button("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u043d\u043e\u0432\u0430",
        surfaceColor, foreground);
    Button store = button("SnickPro Store \u203a", surfaceColor, foreground);
    Button[] buttons = {updateCheckButton, store};
    // The bound matches the two buttons in the array, and each gets a start margin to separate it
    // from the view before it.
    for (int i = 0; i < 2; i++) {
      Button action = buttons[i];
      LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(-2, -1);
      size.setMarginStart(dp(8));
      row.addView(action, size);
    }
    updateCheckButton.setOnClickListener(v -> appUpdates.check(true));
    // Passing null opens the store with no particular release selected.
    store.setOnClickListener(v -> openReleaseStore(null));
    updateStatus = text("", 15, false);
    updateStatus.setTextColor(muted);
    LinearLayout.LayoutParams statusSize = new LinearLayout.LayoutParams(-1, -2);
    statusSize.topMargin = dp(10);
    statusSize.bottomMargin = dp(12);
    parent.addView(updateStatus, statusSize);
    refreshUpdateSettings();
  }

  /**
   * Does nothing until the views and appUpdates exist, so it is safe to call from result callbacks
   * that arrive before the section is built.
   */
  private void refreshUpdateSettings() {
    if (updateButton == null || updateStatus == null || appUpdates == null) {
      return;
    }
    AppUpdates.Result result = appUpdates.result();
    // A release counts as newer only by comparison with the installed version code, so a failed
    // package lookup compares against 0.
    boolean newer = result.release != null && result.release.isNewerThan(installedVersionCode());
    boolean checking = result.state == AppUpdates.State.CHECKING;
    String title;
    // Title priority is checking, then newer release, then failure, then never checked, then
    // unpublished, then up to date. A newer release found earlier therefore keeps its title after
    // a later failed check, and the failure appears only as an extra line in the status.
    if (checking) {
      title = "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f\u2026";
    } else if (newer) {
      title = "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0432\u0435\u0440\u0441\u0438\u044f "
          + result.release.version;
    } else if (result.state == AppUpdates.State.FAILED) {
      title = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f";
    } else if (result.checkedAt == 0L) {
      title = "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f";
    } else if (result.state == AppUpdates.State.UNPUBLISHED) {
      title = "\u041e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442";
    } else {
      title = "\u041d\u043e\u0432\u044b\u0445 \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0445 \u0432\u0435\u0440\u0441\u0438\u0439 \u043d\u0435\u0442";
    }
    updateButton.setText(title);
    // Both check buttons are disabled while a check runs, so repeated taps cannot start
    // overlapping checks.
    updateButton.setEnabled(!checking);
    updateCheckButton.setEnabled(!checking);
    String status = "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430 " + appVersion();
    if (result.release != null) {
      status = status + " \u2022 \u041f\u0443\u0431\u043b\u0438\u0447\u043d\u0430\u044f "
          + result.release.version;
    }
    // The check time is shown only once a check has finished, formatted in the device locale as
    // day.month.year hours:minutes.
    if (result.checkedAt > 0L) {
      status = status + "\n\u041f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u043e "
          + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
          .format(new Date(result.checkedAt));
    }
    if (result.state == AppUpdates.State.FAILED) {
      status = status
          + "\n\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c";
    }
    // Adds a line when the newer release is one that appUpdates says should not be offered, which
    // the status text calls skipped.
    if (newer && !appUpdates.shouldOffer(result.release)) {
      status = status
          + "\n\u042d\u0442\u043e\u0442 \u0440\u0435\u043b\u0438\u0437 \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d";
    }
    status = status
        + "\n\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0440\u0430\u0437 \u0432 \u0434\u0435\u043d\u044c";
    updateStatus.setText(status);
  }

  /**
   * Called with each update result. It always re-renders the section. A manual check marks the
   * dialog as pending, and the dialog is shown only when updates are resumed, the split is not
   * showing and the window has focus; otherwise the flag stays set for a later result.
   */
  private void onUpdateResult(AppUpdates.Result result, boolean manual) {
    refreshUpdateSettings();
    if (manual) {
      pendingUpdateDialog = true;
    }
    if (pendingUpdateDialog && updatesResumed && !splitShowing && getWindow().getDecorView().hasWindowFocus()) {
      pendingUpdateDialog = false;
      showUpdateInfo();
    }
    // Runs for every result, whether or not the update dialog was shown.
    maybeShowReleaseAfterUpdate();
  }

  /**
   * Downloaded history from appUpdates is merged by Ex5ReleaseHistory when the Ex5 session is
   * enabled, and by ReleaseHistory otherwise.
   */
  private List<UpdateRelease> publicReleaseHistory() {
    List<UpdateRelease> downloaded = appUpdates.publishedHistory();
    return Ex5Session.enabled(this) ? Ex5ReleaseHistory.all(downloaded) : ReleaseHistory.all(downloaded);
  }

  private void addReleaseHistory(LinearLayout parent) {
    LinearLayout content = settingsBlock(parent,
        "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0432\u0435\u0440\u0441\u0438\u0439");
    List<UpdateRelease> publicReleases = publicReleaseHistory();
    long installed = installedVersionCode();
    // Beta entries appear only outside the Ex5 session and only when BetaReleaseHistory finds the
    // installed version code among the releases. Public releases then get their own label so the
    // two lists can be told apart.
    if (!Ex5Session.enabled(this) && BetaReleaseHistory.installed(installed, publicReleases) != null) {
      content.addView(sectionLabel("\u0411\u0435\u0442\u0430-\u0432\u0435\u0440\u0441\u0438\u0438"));
      for (UpdateRelease release : BetaReleaseHistory.through(installed, publicReleases)) {
        addSettingsTile(content,
            "\u0411\u0435\u0442\u0430 " + release.version
                + " \u2022 \u0427\u0442\u043e \u043d\u043e\u0432\u043e\u0433\u043e",
            R.drawable.ic_settings_view)
            .setOnClickListener(v -> showReleaseDetails(release, false, false, true));
      }
      content.addView(sectionLabel("\u041f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0435 \u0440\u0435\u043b\u0438\u0437\u044b"));
    }
    for (UpdateRelease release : publicReleases) {
      addSettingsTile(content,
          release.version + " \u2022 \u0427\u0442\u043e \u043d\u043e\u0432\u043e\u0433\u043e",
          R.drawable.ic_settings_view).setOnClickListener(v -> showReleaseDetails(release, false, false));
    }
  }

  /**
   * Convenience overload for non-beta releases that passes false as the fourth argument.
   */
  private void showReleaseDetails(UpdateRelease release, boolean newer, boolean afterUpdate) {
    showReleaseDetails(release, newer, afterUpdate, false);
  }

    /*
     * Builds the activity's release-notes, update-status and top-bar settings UI. showReleaseDetails
     * builds one dialog for either a newer release on offer or the release just installed, and
     * showUpdateInfo reports the state of the update check. maybeShowReleaseAfterUpdate decides which
     * of these, if any, appears, in a fixed order of priority. They share the single tracked
     * releaseDialog, the offeredUpdateCode guard and the SharedPreferences keys seen_public_release,
     * seen_beta_release and top_bar_transparency. The settings helpers write chosen values to prefs or
     * hand them to a caller's IntConsumer.
     */

    /**
     * The newer flag adds the action buttons and a skip button. The afterUpdate flag records the
     * release as seen when the dialog closes. The beta flag changes the heading, drops the urgent
     * notice and selects the beta seen key.
     */
    private void showReleaseDetails(UpdateRelease release, boolean newer, boolean afterUpdate, boolean beta) {
        LinearLayout box=vertical();
        TextView heading=text(beta?"Бета "+release.version:release.version,36,true);
        box.addView(heading);
        if(newer){
            TextView current=text("Сейчас установлена TalriTec "+appVersion(),15,false);
            current.setTextColor(muted);
            box.addView(current);
            // The stale note appears only for an offered release while the latest check has
            // failed, meaning the release came from earlier data.
            if(appUpdates.result().state==AppUpdates.State.FAILED){
                TextView stale=text("Последняя проверка не удалась. Показаны ранее полученные сведения.",14,false);
                stale.setTextColor(muted);
                box.addView(stale);
            }
        }
        String urgent=beta?null:ReleaseHistory.notice(release);
        if(urgent!=null){
            TextView notice=text(urgent,17,false);
            LinearLayout.LayoutParams noticeParams=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            noticeParams.topMargin=dp(16);
            box.addView(notice,noticeParams);
        }

        // The base is the previous public release before this code; when none exists the heading
        // falls back to the generic title.
        UpdateRelease explainedBase=ReleaseHistory.previousPublicRelease(release.code,publicReleaseHistory());
        String changesPrefix=beta
                ?"Изменения после публичного релиза ":"Изменения после ";
        String changesTitle=explainedBase==null?"Что нового":changesPrefix+explainedBase.version;
        TextView changesLabel=text(changesTitle,18,true);
        LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin=dp(18);labelParams.bottomMargin=dp(8);
        box.addView(changesLabel,labelParams);

        LinearLayout columns=horizontal();columns.setGravity(Gravity.TOP);
        LinearLayout first=vertical();LinearLayout second=vertical();
        first.setPadding(0,0,dp(12),0);second.setPadding(dp(12),0,0,0);
        columns.addView(first,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        columns.addView(second,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        // The first column takes the extra item on odd counts: with 5 changes middle is 3, so
        // indices 0 to 2 go left and 3 to 4 go right. With no changes both columns stay empty.
        int middle=(release.changes.size()+1)/2;
        for(int i=0;i<release.changes.size();i++){
            TextView item=text("•  "+release.changes.get(i),17,false);
            item.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams itemParams=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.bottomMargin=dp(14);
            (i<middle?first:second).addView(item,itemParams);
        }
        box.addView(columns);
        if(newer){
            LinearLayout actions=horizontal();
            Button telegram=button("Telegram",selectedBlue(),Color.WHITE);
            // Ex5Session.enabled decides whether the second button opens the online installer page
            // or the release store.
            boolean updaterInstalled=Ex5Session.enabled(this);
            Button store=button(updaterInstalled?"Онлайн-установщик":"SnickPro Store",cardColor,foreground);
            LinearLayout.LayoutParams telegramParams=new LinearLayout.LayoutParams(0,dp(52),1f);
            telegramParams.setMarginEnd(dp(12));
            actions.addView(telegram,telegramParams);
            actions.addView(store,new LinearLayout.LayoutParams(0,dp(52),1f));
            box.addView(actions);
            telegram.setOnClickListener(v->{
                // The dialog is dismissed only if Telegram could be opened; otherwise it stays
                // open and a toast is shown.
                if(ReleaseSources.openTelegram(this,release.telegramUrl))releaseDialog.dismiss();
                else toast("Не удалось открыть Telegram: @ExampleReleases");
            });
            store.setOnClickListener(v->{
                // Without the updater this defers to openReleaseStore with this release's store
                // URL.
                if(!updaterInstalled){openReleaseStore(release.storeUrl);return;}
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(
                            "https://updates.example/talritec-ex5/")));
                    releaseDialog.dismiss();
                }catch(ActivityNotFoundException ignored){
                    toast("Не удалось открыть онлайн-установщик");
                }
            });
        }

        ScrollView scroll=new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(box);
        // Visible height is the decor height minus 190dp, never below 140dp; a 800dp decor gives
        // 610dp.
        int maxHeight=Math.max(dp(140),getWindow().getDecorView().getHeight()-dp(190));
        // Measuring at the dialog's likely width with an unspecified height yields the content's
        // natural height. A 1000dp-wide decor gives min(760, 920) = 760dp. The dialog then takes
        // the smaller of that height and maxHeight, so short notes do not leave empty space.
        box.measure(View.MeasureSpec.makeMeasureSpec(Math.max(dp(200),Math.min(dp(760),
                        getWindow().getDecorView().getWidth()-dp(80))),View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        String title=newer?"Доступна новая версия":"Что нового";
        Dialog dialog=panelDialog(title,scroll,Math.min(maxHeight,box.getMeasuredHeight()),
                newer?"Позже":"Понятно",null,null);
        if(newer){
            // This relies on panelDialog's layout: the content root's first child must be a
            // LinearLayout whose last child is the button row. Changing that layout breaks these
            // casts.
            LinearLayout content=(LinearLayout)((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0);
            LinearLayout actions=(LinearLayout)content.getChildAt(content.getChildCount()-1);
            Button skip=button("Пропустить релиз",cardColor,foreground);
            LinearLayout.LayoutParams skipParams=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
            skipParams.setMarginEnd(dp(12));
            // Index 0 puts the skip button ahead of the dismiss button already in the row.
            actions.addView(skip,0,skipParams);
            skip.setOnClickListener(v->{
                // Recording offeredUpdateCode as well keeps maybeShowReleaseAfterUpdate from
                // offering the skipped release again in this session.
                appUpdates.skip(release);
                offeredUpdateCode=release.code;
                dialog.dismiss();
                refreshUpdateSettings();
            });
        }
        if(releaseDialog!=null)releaseDialog.dismiss();
        releaseDialog=dialog;
        if(afterUpdate){
            String key=beta?"seen_beta_release":"seen_public_release";
            // The key is written on any dismissal, including the buttons.
            // maybeShowReleaseAfterUpdate compares the stored code with the installed code, so
            // these notes appear once per installed version.
            dialog.setOnDismissListener(ignored->prefs.edit().putLong(key,release.code).apply());
        }
        showPanelDialog(dialog);
        Window window=dialog.getWindow();
        // The width is clamped to 820dp or the decor width minus 32dp, whichever is smaller, and
        // is applied after the dialog is shown.
        if(window!=null)window.setLayout(Math.min(dp(820),getWindow().getDecorView().getWidth()-dp(32)),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A known newer release takes over and shows its full details; otherwise a short status dialog
     * is built from the check state.
     */
    private void showUpdateInfo(){
        AppUpdates.Result result=appUpdates.result();
        if(result.release!=null&&result.release.isNewerThan(installedVersionCode())){
            showReleaseDetails(result.release,true,false);
            return;
        }
        String title,message;
        // The state is tested before the release, so a running or failed check is reported even
        // when an older release is cached.
        if(result.state==AppUpdates.State.CHECKING){
            title="Проверяем обновления";
            message="Проверяем наличие новой версии TalriTec…";
        }else if(result.state==AppUpdates.State.FAILED){
            title="Не удалось проверить обновления";
            message="Проверьте подключение к интернету и повторите проверку.";
        }else if(result.release==null){
            title="Опубликованных обновлений пока нет";
            message="Информация появится после публикации нового релиза.";
        }else{
            title="Новых публичных версий нет";
            message="Установлена TalriTec "+appVersion()
                    +". Последний публичный релиз — "+result.release.version+".";
        }
        LinearLayout box=vertical();
        box.addView(text(message,18,false));
        // The retry tile is left out while a check is running. Clicking it closes this dialog and
        // calls check(true).
        if(result.state!=AppUpdates.State.CHECKING){
            Button check=addSettingsTile(box,"Проверить снова",R.drawable.ic_settings_backup);
            check.setOnClickListener(v->{
                if(releaseDialog!=null)releaseDialog.dismiss();
                appUpdates.check(true);
            });
        }
        if(releaseDialog!=null)releaseDialog.dismiss();
        releaseDialog=panelDialog(title,box,LinearLayout.LayoutParams.WRAP_CONTENT,
                "Закрыть",null,null);
        showPanelDialog(releaseDialog);
    }

    private void openReleaseStore(String url){
        // A null URL falls back to the store URL of the latest checked release; if that is missing
        // too, null is passed on.
        String target=url==null&&appUpdates.result().release!=null?appUpdates.result().release.storeUrl:url;
        if(ReleaseSources.openStore(this,target)){
            if(releaseDialog!=null)releaseDialog.dismiss();
        }else{
            // On failure the current dialog is left open.
            toast("SnickPro Store не найден на ГУ. Релизы доступны в Telegram: @ExampleReleases.");
        }
    }

    private void maybeShowReleaseAfterUpdate(){
        // The && binds tighter than ||, so an open releaseDialog blocks only while it is showing.
        // Without window focus nothing is shown either.
        if(!updatesResumed||editorShowing||appUpdates==null||releaseDialog!=null&&releaseDialog.isShowing()
                ||!getWindow().getDecorView().hasWindowFocus()){
            return;
        }
        long installed=installedVersionCode();
        List<UpdateRelease> history=publicReleaseHistory();
        boolean updaterInstalled=Ex5Session.enabled(this);
        // Beta notes are considered only without the updater, and only until seen_beta_release
        // equals the installed code.
        if(!updaterInstalled&&prefs.getLong("seen_beta_release",0L)!=installed){
            UpdateRelease beta=BetaReleaseHistory.installed(installed,history);
            if(beta!=null){
                showReleaseDetails(beta,false,true,true);
                return;
            }
        }
        // While the split is showing and there is no updater, nothing past the beta notes appears.
        if(splitShowing&&!updaterInstalled)return;
        if(pendingUpdateDialog){
            pendingUpdateDialog=false;
            showUpdateInfo();
            return;
        }
        // If explained is true, the loop passes over every entry and falls through to the update
        // offer.
        boolean explained=prefs.getLong("seen_public_release",0L)==installed;
        for(UpdateRelease release:history){
            if(release.code!=installed||explained)continue;
            try{
                PackageInfo info=getPackageManager().getPackageInfo(getPackageName(),0);
                // A fresh install that was never updated is marked as seen without showing the details.
                if(!updaterInstalled&&info.lastUpdateTime<=info.firstInstallTime){
                    prefs.edit().putLong("seen_public_release",installed).apply();
                    break;
                }
            }catch(PackageManager.NameNotFoundException ignored){
                // If the package info cannot be read, neither notes nor an offer are shown on this
                // call.
                return;
            }
            // The four-argument overload is not used here, so the beta flag does not apply to
            // these public notes.
            showReleaseDetails(release,false,true);
            return;
        }
        AppUpdates.Result result=appUpdates.result();
        // An offer needs an AVAILABLE result, approval from shouldOffer, and a code different from
        // the one already offered or skipped.
        if(result.state==AppUpdates.State.AVAILABLE
                &&appUpdates.shouldOffer(result.release)
                &&result.release.code!=offeredUpdateCode){
            offeredUpdateCode=result.release.code;
            showReleaseDetails(result.release,true,false);
        }
    }

    private int topBarTransparency(){
        // The stored value is clamped to 0 to 100 and defaults to 85. Rounding maps 87 to 17.4,
        // then 17, then 85, while 88 maps to 17.6, then 18, then 90.
        int value=Math.max(0,Math.min(100,prefs.getInt("top_bar_transparency",85)));
        // Rounded to the nearest five-percent step.
        return Math.round(value/5f)*5;
    }

    private void addTopBarTransparencySlider(LinearLayout parent){
        String label="Прозрачность фона верхней панели";
        TextView title=sectionLabel(label+" · "+topBarTransparency()+"%");
        parent.addView(title);
        SeekBar slider=flymeSlider();
        slider.setContentDescription(label);
        // Each slider step is five percent.
        slider.setMax(20);
        // A stored 85 puts the slider at step 17.
        slider.setProgress(topBarTransparency()/TOP_BAR_TRANSPARENCY_STEP);
        parent.addView(slider,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));
        TextView hint=text("Действует во всех пресетах с включённой прозрачной панелью.",14,false);
        hint.setTextColor(muted);
        parent.addView(hint);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
                // Programmatic changes, including the initial setProgress, are ignored so they do
                // not rewrite the preference.
                if(!fromUser)return;
                // Progress 0 to 20 maps straight to 0 to 100 percent, and the title is updated to
                // match.
                int value=progress*TOP_BAR_TRANSPARENCY_STEP;
                prefs.edit().putInt("top_bar_transparency",value).apply();
                title.setText(label+" · "+value+"%");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar){}
            @Override public void onStopTrackingTouch(SeekBar seekBar){}
        });
    }

    /**
     * The modes passed to apply are 0 for a normal bar, 1 for a hidden bar and 3 for a transparent
     * bar; the two checkboxes exclude each other.
     */
    private void addTopBarSettings(LinearLayout parent,int currentMode,IntConsumer apply){
        CheckBox hide=addSettingsToggle(parent,"Скрывать верхнюю системную панель",currentMode==1,null);
        String title="Прозрачная верхняя панель";
        LinearLayout line=horizontal();
        parent.addView(line,new LinearLayout.LayoutParams(-1,-2));
        CheckBox clear=addSettingsToggle(line,title,currentMode==3,null);
        clear.setLayoutParams(new LinearLayout.LayoutParams(-2,dp(54)));
        addHelpButton(line,title,"Прозрачная панель может перекрывать кнопки управления "
                +"внутри приложений в сплите.");
        hide.setOnCheckedChangeListener((button,checked)->{
            // Checking hide first unchecks clear. That fires clear's listener with false, but hide
            // is already checked then, so no 0 is applied before the 1.
            if(checked){clear.setChecked(false);apply.accept(1);}
            else if(!clear.isChecked()){apply.accept(0);}
        });
        clear.setOnCheckedChangeListener((button,checked)->{
            if(checked){hide.setChecked(false);apply.accept(3);}
            else if(!hide.isChecked()){apply.accept(0);}
        });
    }

    /**
     * The listener is attached after setChecked, so the initial state never fires it; a null
     * listener is allowed.
     */
    private CheckBox addSettingsToggle(LinearLayout parent,String label,boolean checked,
            CompoundButton.OnCheckedChangeListener listener){
        // The class name is reported as Switch so accessibility services announce this checkbox as
        // a switch.
        CheckBox view=new CheckBox(this){public CharSequence getAccessibilityClassName(){return Switch.class.getName();}};
        view.setText(label);
        view.setTextSize(scaledSp(20));
        view.setTextColor(foreground);
        view.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
        view.setButtonDrawable(new FlymeIndicator(true,dp(58),dp(30),selectedBlue(),
                FlymeIndicator.trackColor(lightTheme),muted));
        view.setButtonTintList(null);view.setPadding(dp(22),0,0,0);view.setBackground(touchBackground(0,dp(12)));
        view.setChecked(checked);parent.addView(view,new LinearLayout.LayoutParams(-1,dp(54)));
        view.setOnCheckedChangeListener(listener);
        return view;
    }

    /**
     * Buttons are laid out in rows of columns with equal weights. With 7 labels and 3 columns the
     * rows hold 3, 3 and 1, and the lone last button stretches across its row.
     */
    private Button[] addSettingChoices(LinearLayout parent,String[] labels,int selected,
            IntConsumer apply){
        Button[] buttons=new Button[labels.length];
        // Three columns once the settings scroll view exists, four otherwise.
        int columns=settingsScroll==null?4:3;
        LinearLayout line=null;
        for(int i=0;i<labels.length;i++){
            // Index 0 always starts a row, so line is set before the first button is added.
            if(i%columns==0){
                line=horizontal();line.setBackground(round(surfaceColor,dp(4)));
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
                params.bottomMargin=dp(8);parent.addView(line,params);
            }
            final int option=i;
            Button choice=button(labels[i],surfaceColor,foreground);
            choice.setPadding(dp(6),0,dp(6),0);buttons[i]=choice;
            choice.setPadding(dp(4),0,dp(4),0);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(64),1);
            line.addView(choice,params);
            // A click highlights the chosen button first, then reports its index.
            choice.setOnClickListener(v->{
                highlightChoice(buttons,option);
                apply.accept(option);
            });
        }
        // The initial selection is only highlighted; apply is not called for it.
        highlightChoice(buttons,selected);
        return buttons;
    }

    /*
     * Opens two or three app windows side by side from a Preset, with a floating control island for
     * ratios, swapping, replacing and closing. launchSplit checks the preset and resolves launch
     * intents, then stores the layout, ratios and packages in shared fields. openActivityViews then
     * creates one host per window: Ex5Session hosts in EX5 mode, otherwise android.app.ActivityView
     * instances built by reflection. It calls showSplitHosts to lay them out and starts the apps 400
     * ms later. The island from buildSplitControls and the SplitDragController both read those shared
     * fields (currentRatio, secondRatio, boundary, currentLayout, thirdHostView, hostsReady), so they
     * must be set before the hosts are shown.
     */

    /**
     * Only the button at index active is highlighted. An out-of-range index such as -1 leaves
     * every button unhighlighted.
     */
    private void highlightChoice(Button[] buttons, int active) {
        for (int i = 0; i < buttons.length; i++) {
            boolean enabled = i == active;
            buttons[i].setBackground(buttonBackground(enabled ? selectedBlue() : surfaceColor));
            buttons[i].setTextColor(enabled ? 0xFFFFFFFF : foreground);
            buttons[i].setSelected(enabled);
        }
    }

    private TextView sectionLabel(String value) {
        TextView label = text(value, 19, true);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the label spans the full width at its
        // natural height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(18);
        params.bottomMargin = dp(4);
        label.setLayoutParams(params);
        return label;
    }

    /**
     * Per-preset system bars apply only outside EX5 mode and only when enabled in settings.
     */
    private boolean isPerPresetChrome() {
        return !Ex5Session.enabled(this)
                && prefs.getBoolean("per_preset_chrome", false);
    }

    private void launchSplit(Preset preset) {
        launchSplit(preset, null);
    }

    private void launchSplit(Preset preset, RecentSplit recent) {
        // An empty third means a two-app preset. The three-app duplicate check runs first, so with
        // left == right == third the three-app message is shown.
        if (!preset.third.isEmpty()
                && (preset.third.equals(preset.left) || preset.third.equals(preset.right))) {
            toast("Выберите три разных приложения");
            return;
        }
        if (preset.left.equals(preset.right)) {
            toast("В пресете должны быть два разных приложения");
            return;
        }
        Intent leftIntent = sourceIntent(preset.left);
        Intent rightIntent = sourceIntent(preset.right);
        Intent thirdIntent = preset.third.isEmpty() ? null : sourceIntent(preset.third);
        // The three flags become a value in which each missing window sets one bit. Zero means
        // every window can be launched.
        int missing = missingWindows(leftIntent == null, rightIntent == null,
                !preset.third.isEmpty() && thirdIntent == null);
        if (missing != 0) {
            // Let the user pick a replacement for the first window whose app cannot be launched.
            int window = Integer.numberOfTrailingZeros(missing);
            // Looks the preset up by id, so a copy with the same id still finds its list position.
            int presetIndex = presets.indexOf(findPresetById(preset.id));
            // A recent split opens the editor on a copy of the preset, so the replacement is not
            // written into a stored preset.
            if (recent != null) {
                showEditor(-1, true, preset);
                openPickerWhenEditorReady(window);
                return;
            }
            if (presetIndex >= 0) {
                openAppReplacement(presetIndex, window);
                return;
            }
            toast(missingAppsLabel(missing));
            return;
        }

        // Clears editor and EX5 launcher state left from a previous screen before the new split
        // takes over.
        editorShowing = false;
        editorBaseline = null;
        ex5PreviousSplit = null;
        ex5LauncherEntry = false;

        activePresetIndex = presets.indexOf(preset);
        temporaryApps = false;
        hostsReady = false;
        listenForSplitCameraChanges();
        activePreset = preset;
        activeBarsMode = isPerPresetChrome() ? preset.systemBarsMode : globalSystemBarsMode();
        currentLayout = preset.layout;
        lastThirdPackage = preset.third;
        secondRatio = preset.secondRatio;
        secondAtLaunch = secondRatio;
        // Falls back to boundary 0 for two-app presets and fresh launches, since only three
        // windows have a second boundary.
        boundary = recent != null && !preset.third.isEmpty() ? recent.boundary : 0;
        // Three-app layout 2 caps the first ratio at 60, so a clamped 75 becomes 60. In that
        // layout buildSplitControls also limits each ratio to 80 minus the other.
        currentRatio = preset.third.isEmpty() || preset.layout != 2
                ? clampRatio(preset.ratio)
                : Math.min(60, clampRatio(preset.ratio));
        ratioAtLaunch = currentRatio;
        lastLeftPackage = preset.left;
        lastRightPackage = preset.right;
        // Last packages and preset id are persisted only in EX5 mode. A preset not in the list
        // saves no id.
        if (Ex5Session.enabled(this)) {
            SharedPreferences.Editor saved = prefs.edit()
                    .putString("last_left", preset.left)
                    .putString("last_right", preset.right);
            if (activePresetIndex >= 0) saved.putString("last_preset_id", preset.id);
            saved.apply();
        }
        setLastAttempt("Запуск: " + appLabel(preset.left) + " + " + appLabel(preset.right)
                + " (" + preset.ratio + ":" + (100 - preset.ratio) + ")");
        // Catches only failures while creating hosts. Failures while starting apps happen later,
        // in the delayed task, and go to showLaunchError.
        try {
            openActivityViews(leftIntent, rightIntent);
            setLastAttempt("Контейнеры созданы; приложения запускаются");
        } catch (Throwable throwable) {
            setLastAttempt("Ошибка создания контейнера: " + errorChain(throwable));
            showHome();
            toast("Не удалось открыть разделение: " + shortError(throwable));
        }
    }

    /**
     * Follows source changes made while the split is open, so the changed window keeps its new app.
     */
    private void listenForSplitCameraChanges() {
        // sourceChanged is a single static field, so assigning it replaces any earlier listener.
        // Only the first window whose package matches oldSource is updated.
        CameraHub.sourceChanged = (oldSource, newSource) -> {
            if (!splitShowing) return;
            if (oldSource.equals(lastLeftPackage)) lastLeftPackage = newSource;
            else if (oldSource.equals(lastRightPackage)) lastRightPackage = newSource;
            else if (oldSource.equals(lastThirdPackage)) lastThirdPackage = newSource;
            else return;
            // Marks the split as differing from its preset, then records it and refreshes the
            // replace buttons so they show the new app.
            temporaryApps = true;
            rememberRecentSplit(false);
            refreshReplacementControls();
        };
    }

    private Intent sourceIntent(String source) {
        // In EX5 mode a camera source yields null, so launchSplit treats that window as missing
        // and offers a replacement.
        if (Ex5Session.enabled(this) && SideCameraActivity.isCamera(source)) return null;
        return SideCameraActivity.isCamera(source)
                ? SideCameraActivity.intent(this, source)
                : getPackageManager().getLaunchIntentForPackage(source);
    }

    private void openActivityViews(Intent leftIntent, Intent rightIntent) throws Exception {
        boolean ex5 = Ex5Session.enabled(this);
        // The exception lands in launchSplit's catch, which returns to home and shows the message.
        if (ex5 && !Settings.canDrawOverlays(this)) {
            throw new IllegalStateException(
                    "Разрешите отображение поверх приложений через start-test.cmd из нового комплекта EX5");
        }
        if (ex5) {
            // In EX5 mode, hostsReady and the recent-split record are set by this ready callback
            // rather than by the delayed start below.
            ex5Session = new Ex5Session(this, roundedWindows() ? deviceDp(20) : 0f,
                    ex5ReturnMode() == EX5_KEEP_WINDOWS, ex5ReturnMode() == EX5_RETURN_AUTOMATIC,
                    () -> {
                hostsReady = true;
                rememberRecentSplit(true);
                setEx5ControlsVisible(true);
                updateSplitTaskLabel(activePreset);
            }, this::onEx5Released,
                visible -> {
                if (visible && hasWindowFocus()) ex5LauncherEntry = false;
                // Only react when the visibility actually changes.
                if (ex5ControlsVisible != visible) setEx5ControlsVisible(visible);
            }, message -> {
                showHome();
                showPanelDialog(panelDialog("TalriTec EX5", text(message, 18, false), -2));
            });
        }
        // ActivityView is looked up by name at runtime. If the class or constructor is absent, the
        // exception reaches launchSplit's catch.
        Class<?> activityViewClass = ex5
                ? Ex5Session.Host.class : Class.forName("android.app.ActivityView");
        Object left = ex5
                ? ex5Session.host() : activityViewClass.getConstructor(Context.class)
                .newInstance(new MutableContextWrapper(this));
        activeHosts.add(left);
        Object right = ex5
                ? ex5Session.host() : activityViewClass.getConstructor(Context.class)
                .newInstance(new MutableContextWrapper(this));
        activeHosts.add(right);
        leftHostView = (View) left;
        rightHostView = (View) right;
        splitShowing = true;

        Object third = null;
        // A third host is created only when the preset named a third app, because lastThirdPackage
        // was set from preset.third in launchSplit.
        if (!lastThirdPackage.isEmpty()) {
            third = ex5
                    ? ex5Session.host() : activityViewClass.getConstructor(Context.class)
                    .newInstance(new MutableContextWrapper(this));
            activeHosts.add(third);
        }
        thirdHostView = (View) third;
        View activeSplitScreen = showSplitHosts(prefs.getBoolean("island_start_collapsed", false));
        // Apps start after a short delay; failures there are reported through showLaunchError.
        activeSplitScreen.postDelayed(new SplitAppsStart(this, left, right,
                activityViewClass, leftIntent, rightIntent, third, ex5), 400);
    }

    void startSplitApps(Object left, Object right,
            Class<?> activityViewClass, Intent leftIntent, Intent rightIntent, Object activeThird, boolean ex5) {
        // Skips starting apps if either host left activeHosts during the 400 ms delay.
        if (!activeHosts.contains(left) || !activeHosts.contains(right)) {
            return;
        }
        try {
            // Both host types are driven through the same reflective startActivity(Intent)
            // call. The third intent is re-resolved from lastThirdPackage when the task runs.
            Method start = activityViewClass.getMethod("startActivity", Intent.class);
            start.invoke(left, leftIntent);
            start.invoke(right, rightIntent);
            if (activeThird != null) {
                start.invoke(activeThird, sourceIntent(lastThirdPackage));
            }
            // Outside EX5 the hosts count as ready once startActivity returns, and the split
            // is recorded as recent.
            if (!ex5) {
                hostsReady = true;
                rememberRecentSplit(true);
            }
            updateSplitTaskLabel(activePreset);
        } catch (Throwable throwable) {
            showLaunchError(throwable);
        }
    }

    private View showSplitHosts(boolean startCollapsed) {
        boolean ex5 = Ex5Session.enabled(this);
        // Corner masks go on each host before the hosts are laid out.
        if (roundedWindows()) {
            addWindowCornerMask(leftHostView);
            addWindowCornerMask(rightHostView);
            if (thirdHostView != null) addWindowCornerMask(thirdHostView);
        }
        // Drops the system bars saved for an earlier split. captureSplitSystemBars stores them
        // again after the screen settles.
        prefs.edit().remove("last_split_system_bars").apply();

        LinearLayout screen = new LinearLayout(MainActivity.this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(splitWindowBackground());

        splitScreen = screen;

        boolean vertical = false;
        LinearLayout edge = null;

        int position = controlsPosition();

        // Built in live mode, so buildSplitControls stores its buttons in reduceLeft, enlargeLeft,
        // ratioLabel and islandToggle. toggleIsland below relies on islandToggle being set here
        // first.
        activeControls = buildSplitControls(false, null, boundary);
        // When the island's size or position changes, the drag controller refreshes so its handles
        // follow the island.
        activeControls.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                  oldLeft, oldTop, oldRight, oldBottom) -> {
            if (splitDrag != null) splitDrag.refresh();
        });
        if (islandToggle != null && startCollapsed) toggleIsland();

        FrameLayout splitArea = new FrameLayout(MainActivity.this);
        // Weight 1 with zero height lets the split area fill whatever the vertical screen leaves.
        screen.addView(splitArea, new LinearLayout.LayoutParams(-1, 0, 1));
        splitRow = new LinearLayout(MainActivity.this);
        // Panes are always laid out left to right.
        splitRow.setOrientation(LinearLayout.HORIZONTAL);
        // Forces left-to-right order, so the left host stays on the left in right-to-left locales.
        splitRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        splitArea.addView(splitRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (ex5) {
            // EX5 hosts need a resize request after every layout pass of the split area.
            splitArea.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (ex5Session != null) ex5Session.scheduleResize();
            });
        }
        dividerRail = vertical ? buildDividerRail() : edge;
        renderSplitRow();
        if (dragResizeEnabled()) {
            // Suppliers read the fields each time they are called, so swaps, ratio changes and
            // replaced hosts show up without rebuilding the controller. The layout supplier
            // returns -1 for two windows.
            splitDrag = new SplitDragController(MainActivity.this, splitArea,
                    () -> thirdHostView == null
                            ? new View[]{leftHostView, rightHostView}
                            : new View[]{leftHostView, rightHostView, thirdHostView},
                    () -> thirdHostView == null ? -1 : currentLayout,
                    () -> new int[]{currentRatio, secondRatio},
                    () -> hostsReady && splitShowing,
                    () -> controlsPopup == null ? null : controlsPopup.getContentView(),
                    MainActivity.this::commitLiveDrag, status -> {
                liveDragStatus = status;
                Log.i("TalriTec", status);
            });
        }
        // The island is attached only when at least one control is enabled in settings.
        if (activeControls.getChildCount() > 0) attachFloatingControls(splitArea, activeControls, position);

        // Bars are applied before setContentView, and the guard is started afterwards.
        applySplitSystemBars(activeBarsMode);
        setContentView(screen);
        splitBarsGuardStatus = "Active; corrections=0";
        // The guard exists only outside EX5. Its condition re-reads activeBarsMode, so it acts
        // only while mode 1 is selected.
        if (!ex5) splitBarsGuard = new SplitSystemBarsGuard(MainActivity.this,
                () -> activeBarsMode == BARS_HIDE_TOP,
                status -> {
            splitBarsGuardStatus = status;
            Log.i("TalriTec", "System bars guard: " + status);
        });
        if (splitBarsGuard != null) splitBarsGuard.setRunning(true);

        // Each change in system UI visibility asks the guard to re-check and posts a capture, so
        // it runs after the change has been handled.
        screen.setOnSystemUiVisibilityChangeListener((visibility) -> {
            if (splitBarsGuard != null) splitBarsGuard.schedule();

            screen.post(() -> captureSplitSystemBars(screen));
        });
        screen.postDelayed(() -> captureSplitSystemBars(screen), 1000L);
        return screen;
    }

    /**
     * Builds the control island either for a preview of a preset or for the live split. Only in
     * live mode are the controls wired to actions and stored in fields.
     */
    private LinearLayout buildSplitControls(boolean preview, Preset preset,
                                                   int selectedBoundary) {
        LinearLayout popup = new LinearLayout(MainActivity.this);

        ImageButton leftMinus = null;
        ImageButton enlargeControl = null;
        TextView ratioText = null;
        ImageButton collapse = null;
        // -1 marks a two-window island. Otherwise it holds the three-window layout, which adds the
        // boundary and third-replace controls.
        int layout = -1;
        if (preview) {
            // Previews in EX5 mode always use two-window controls, even for three-app presets.
            if (preset != null && !preset.third.isEmpty() && !Ex5Session.enabled(this)) {
                layout = preset.layout;
            }
        } else if (thirdHostView != null) {
            layout = currentLayout;
        }

        int currentRatioLocal = preview ? (preset == null ? 50 : preset.ratio) : currentRatio;
        int secondRatioLocal  = preview ? (preset == null ? 50 : preset.secondRatio) : secondRatio;
        popup.setOrientation(verticalIsland(layout, selectedBoundary)
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        setIslandGap(popup, dp(islandButtonGap()));
        popup.setGravity(Gravity.CENTER);
        popup.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Step buttons are hidden when drag resizing is on, since dragging sets the ratio instead.
        boolean reduceControl = !dragResizeEnabled() && prefs.getBoolean("control_reduce", true);
        boolean enlargeVisible = !dragResizeEnabled() && prefs.getBoolean("control_enlarge", true);
        boolean replaceControl = prefs.getBoolean("control_replace", true);
        if (replaceControl) {
            addReplacementControl(popup, 0, preview, preset);
            addReplacementControl(popup, 1, preview, preset);
            if (layout >= 0) addReplacementControl(popup, 2, preview, preset);
        }

        if (layout >= 0 && prefs.getBoolean("control_attach", true)) {
            BoundaryButton attach = new BoundaryButton();
            labelBoundaryControl(attach, layout, selectedBoundary);
            int size = Ex5Session.enabled(this) ? dp(44) : islandTouchSize();
            popup.addView(attach, new LinearLayout.LayoutParams(size, size));
            if (!preview) {
                boundaryControl = attach;
                attach.setFocusable(true);
                attach.setOnClickListener(view -> selectOtherSplitBoundary());
            }
        }
        if (reduceControl) {
            // Steps the first ratio by 5 in each direction through setSplitRatio.
            leftMinus = addSplitIconControl(popup, R.drawable.ic_island_reduce,
                    "Уменьшить левую область", () -> setSplitRatio(currentRatio - RATIO_STEP));
        }
        if (!compactIsland() && (reduceControl || enlargeVisible)) {
            ratioText = text(islandRatioLabel(layout, currentRatioLocal, secondRatioLocal), 14, true);
            ratioText.setGravity(Gravity.CENTER);
            ratioText.setSingleLine(true);
            popup.addView(ratioText, new LinearLayout.LayoutParams(
                    dp(layout >= 0 && !Ex5Session.enabled(this) ? 92 : 52), dp(28)));
        }
        if (enlargeVisible) {
            enlargeControl = addSplitIconControl(popup, R.drawable.ic_island_enlarge,
                    "Увеличить левую область", () -> setSplitRatio(currentRatio + RATIO_STEP));
        }
        if (!preview && (reduceControl || enlargeVisible)) addSplitIconControl(popup, R.drawable.ic_island_reset,
                "Вернуть размеры запуска", MainActivity.this::resetRatio);
        if (prefs.getBoolean("control_swap", true)) addSplitIconControl(popup, R.drawable.ic_island_swap,
                "Поменять местами", MainActivity.this::swapApps);
        if (prefs.getBoolean("control_home", true)) addSplitIconControl(popup, R.drawable.ic_island_close,
                "Закрыть пресет", MainActivity.this::closePreset);
        // && binds tighter than ||: collapse is added when enabled, or when the island starts
        // collapsed and has other controls, so a collapsed island still has a toggle.
        if (prefs.getBoolean("control_collapse", true)
                || popup.getChildCount() > 0
                && prefs.getBoolean("island_start_collapsed", false)) {
            collapse = addSplitIconControl(popup, R.drawable.ic_island_hide, "Свернуть островок",
                    MainActivity.this::toggleIsland);
        }

        // Example: layout 2, boundary 0, secondRatio 30 gives a ceiling of 50. A ratio of 50
        // disables enlarge, while reduce stays enabled down to 21.
        int selectedRatio = selectedBoundary == 0
                ? currentRatioLocal : secondRatioLocal;
        int selectedCeiling = layout == 2
                ? (selectedBoundary == 0
                ? 80 - secondRatioLocal
                : 80 - currentRatioLocal)
                : 80;
        styleRatioDirection(leftMinus, false, layout, selectedBoundary);
        styleRatioDirection(enlargeControl, true, layout, selectedBoundary);
        updateRatioButton(leftMinus, selectedRatio > 20);
        updateRatioButton(enlargeControl, selectedRatio < selectedCeiling);
        // A preview only shows the collapsed state. The live island keeps its buttons in fields so
        // later ratio and visibility updates can reach them.
        if (preview) {
            if (collapse != null && prefs.getBoolean("island_start_collapsed", false)) {
                updateIslandVisibility(popup, collapse, true);
            }
        } else {
            reduceLeft = leftMinus;
            enlargeLeft = enlargeControl;
            ratioLabel = ratioText;
            islandToggle = collapse;
        }
        return popup;
    }

    private void selectOtherSplitBoundary() {
        // Does nothing unless a live three-window split with its boundary control and island
        // exists.
        if (!splitShowing || thirdHostView == null || boundaryControl == null || activeControls == null) return;
        boundary = 1 - boundary;
        labelBoundaryControl(boundaryControl, currentLayout, boundary);
        boundaryControl.announceForAccessibility("Выбрана " + boundaryDescription(
                currentLayout, boundary));
        refreshRatioControls();
        boolean vertical = verticalIsland(currentLayout, boundary);
        // The island's orientation depends on the selected boundary, so it is padded and placed
        // again after the switch.
        activeControls.setOrientation(vertical
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        padIsland(activeControls);
        if (placeIsland != null) placeIsland.run();
        flashSplitBoundary();
        // Records the new boundary so a later relaunch from recent splits restores it.
        rememberRecentSplit(false);
    }

    /**
     * Adds a square icon button, sized to the island's touch target and tinted with the foreground
     * color, that runs action on click.
     */
    private ImageButton addSplitIconControl(LinearLayout popup, int iconRes,
                                                   String description, Runnable action) {
        ImageButton button = new ImageButton(MainActivity.this);
        button.setImageResource(iconRes);
        button.setColorFilter(foreground);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        // Removes the default press elevation animation so the transparent button does not lift on
        // touch.
        button.setStateListAnimator(null);
        button.setContentDescription(description);
        button.setTooltipText(description);

        int touchTarget = islandTouchSize();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(touchTarget, touchTarget);
        popup.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /*
     * Runs per-pane app replacement for a split-screen activity and places its floating control
     * island. Each pane is 0, 1 or any other number for the third; each has a host view and the
     * package last started in it. Replacement buttons read that package through splitApp and open a
     * picker dialog, which sorts the loaded apps into favorites, recent replacements and everything
     * else. Tapping a tile starts the app in that pane's host by reflection, records the package, and
     * refreshes the buttons. The island is a non-focusable PopupWindow; placeIsland recomputes its
     * size and offset after each anchor layout.
     */
    private static final String FAVORITE_APPS = "favorite_apps";
    private static final String ISLAND_X = "island_x";
    private static final String ISLAND_Y = "island_y";
    private static final int BAR_ROUNDED = 0;
    /**
     * In this bars mode placeIsland moves the island below the anchor's stable top inset; in other
     * modes the top offset is 0.
     */
    private static final int BAR_STABLE = 3;

    /**
     * A preview button shows the preset's package and does nothing when tapped; only non-preview
     * buttons are stored, so refreshReplacementControls updates only live controls.
     */
    private void addReplacementControl(LinearLayout parent, int pane, boolean preview, Preset layoutPreset) {
        String pkg = preview
            ? layoutPreset == null ? "" : pane == 0 ? layoutPreset.left : pane == 1 ? layoutPreset.right : layoutPreset.third
            : splitApp(pane);
        Runnable action = preview
            ? () -> { }
            : () -> showSplitAppPicker(pane);
        ImageButton button = addSplitIconControl(parent, R.drawable.ic_settings_view, replacementTitle(pane, pkg), action);
        button.setTag("app-replacement");
        button.setImageDrawable(appIcon(appByPackage(pkg)));
        button.clearColorFilter();
        if (!preview) {
            if (pane == 0) replaceLeftControl = button;
            else if (pane == 1) replaceRightControl = button;
            else replaceThirdControl = button;
        }
    }

    private void refreshReplacementControls() {
        refreshReplacementControl(replaceLeftControl, 0);
        refreshReplacementControl(replaceRightControl, 1);
        refreshReplacementControl(replaceThirdControl, 2);
    }

    /**
     * Buttons that were never created stay null and are skipped, so a refresh can run before or
     * without the controls.
     */
    private void refreshReplacementControl(ImageButton button, int pane) {
        if (button == null) return;
        String pkg = splitApp(pane);
        String title = replacementTitle(pane, pkg);
        button.setImageDrawable(appIcon(appByPackage(pkg)));
        button.setContentDescription(title);
        button.setTooltipText(title);
    }

    /**
     * Copies the stored set, because the set returned by getStringSet must not be modified; the
     * copy can then be edited and written back.
     */
    private Set<String> favoriteApps() {
        return new LinkedHashSet<>(prefs.getStringSet(FAVORITE_APPS, Collections.emptySet()));
    }

    /**
     * Any pane other than 0 or 1 maps to the third host, which may be null in a two-pane split.
     */
    private View splitHost(int pane) {
        return pane == 0 ? leftHostView : pane == 1 ? rightHostView : thirdHostView;
    }

    private String splitApp(int pane) {
        return pane == 0 ? lastLeftPackage : pane == 1 ? lastRightPackage : lastThirdPackage;
    }

    private String replacementTitle(int pane, String pkg) {
        String base = "\u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c \u043e\u043a\u043d\u043e " + (pane + 1);
        // The app label is added after a separator only when a package is known.
        return pkg.isEmpty() ? base : base + " \u00b7 " + appLabel(pkg);
    }

    private void showSplitAppPicker(int pane) {
        // The picker is refused until the split is showing, the hosts are ready and the row
        // exists, because both its size and its target come from them.
        if (!splitShowing || !hostsReady || splitRow == null) {
            toast("Дождитесь запуска приложений");
            return;
        }
        loadApps();
        // Dismissing an earlier picker runs its dismiss listener, which removes that picker's
        // outline from its host.
        if (replacementDialog != null) replacementDialog.dismiss();
        View selectedHost = splitHost(pane);
        // A host that is not laid out yet has no size to fit the dialog or the outline, so nothing
        // opens.
        if (selectedHost == null || selectedHost.getWidth() == 0 || selectedHost.getHeight() == 0) return;

        View root = getWindow().getDecorView();
        int screenW = root.getWidth();
        int margin = deviceDp(12);
        // Example with dp and deviceDp at 1:1: a host 600 wide gives max(320, 576) = 576, which is
        // below 680 and so stays, and 576 ≥ 500 then picks three columns.
        int width = Math.min(dp(680), Math.max(deviceDp(320), selectedHost.getWidth() - deviceDp(24)));
        width = Math.min(width, screenW - deviceDp(32));
        int height = Math.max(dp(240), splitRow.getHeight() - deviceDp(24));
        int columns = width >= dp(500) ? 3 : 2;

        LinearLayout content = vertical();
        TextView hint = text("Замена только для текущего запуска", 14, false);
        hint.setTextColor(muted);
        content.addView(hint);
        TextView gesture = text("Удерживайте приложение, чтобы добавить в избранное или убрать из него", 14, false);
        gesture.setTextColor(muted);
        LinearLayout.LayoutParams tip = new LinearLayout.LayoutParams(-1, -2);
        tip.topMargin = dp(10);
        tip.bottomMargin = dp(12);
        content.addView(gesture, tip);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout list = vertical();
        scroll.addView(list);
        Dialog dialog = panelDialog(replacementTitle(pane, splitApp(pane)), content, 0);
        // This assumes panelDialog has placed content inside a LinearLayout; the weight lets it
        // fill the dialog's fixed height so the scroll view takes the remaining space.
        LinearLayout.LayoutParams contentSize = (LinearLayout.LayoutParams) content.getLayoutParams();
        contentSize.weight = 1f;
        content.setLayoutParams(contentSize);
        // Outline the pane being replaced while the picker is open
        GradientDrawable selectedFrame = round(Color.TRANSPARENT, roundedWindows() ? deviceDp(20) : 0);
        selectedFrame.setStroke(deviceDp(3), selectedBlue());
        // The bounds are set once from the host size at opening, so the outline does not follow a
        // later resize of the pane.
        selectedFrame.setBounds(0, 0, selectedHost.getWidth(), selectedHost.getHeight());
        selectedHost.getOverlay().add(selectedFrame);
        replacementDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            selectedHost.getOverlay().remove(selectedFrame);
            // The identity check keeps a newer picker's reference when an older dialog finishes
            // dismissing after it.
            if (replacementDialog == dialog) replacementDialog = null;
        });
        renderReplacementApps(list, pane, dialog, columns);
        // The window is sized and positioned only after show, once the dialog window exists.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
            // With top-left gravity, params.x and params.y are plain offsets inside the screen.
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams params = window.getAttributes();
            int[] hostLocation = new int[2];
            int[] rootLocation = new int[2];
            selectedHost.getLocationOnScreen(hostLocation);
            root.getLocationOnScreen(rootLocation);
            int hostCenter = hostLocation[0] - rootLocation[0] + selectedHost.getWidth() / 2;
            // Centers the dialog on the host and clamps it to the margins. Example: screen 1000,
            // width 576, margin 12 and host center 750 give 462, which is clamped to 1000 − 576 −
            // 12 = 412.
            params.x = Math.max(margin, Math.min(screenW - width - margin, hostCenter - width / 2));
            params.y = margin;
            params.dimAmount = 0.18f;
            window.setAttributes(params);
        }
    }

    private void renderReplacementApps(
        LinearLayout list,
        int pane,
        Dialog dialog,
        int columns
    ) {
        list.removeAllViews();
        Set<String> favorites = favoriteApps();
        ArrayList<AppItem> favoriteGroup = new ArrayList<>();
        ArrayList<AppItem> recentGroup = new ArrayList<>();
        ArrayList<AppItem> allGroup = new ArrayList<>();
        // Favorites always win. Any app in the recent list is left out of the all-apps group even
        // when it has no entry in apps, so it cannot show twice.
        for (AppItem app : apps) {
            if (favorites.contains(app.pkg)) favoriteGroup.add(app);
            else if (!recentReplacementApps.contains(app.pkg)) allGroup.add(app);
        }
        // The recent group keeps recency order, not the order of apps, and it drops packages that
        // appByPackage cannot resolve.
        for (String packageName : recentReplacementApps) {
            AppItem app = appByPackage(packageName);
            if (app != null && !favorites.contains(packageName)) recentGroup.add(app);
        }
        addReplacementGroup(list, "\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435", favoriteGroup, favorites, pane, dialog, columns);
        addReplacementGroup(list, "\u041d\u0435\u0434\u0430\u0432\u043d\u0438\u0435", recentGroup, favorites, pane, dialog, columns);
        // When the all-apps section is the only one, it gets the shorter heading.
        String allTitle = favoriteGroup.isEmpty() && recentGroup.isEmpty()
            ? "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f" : "\u0412\u0441\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f";
        addReplacementGroup(list, allTitle, allGroup, favorites, pane, dialog, columns);
    }

    private void addReplacementGroup(
        LinearLayout list,
        String title,
        List<AppItem> group,
        Set<String> favorites,
        int pane,
        Dialog dialog,
        int columns
    ) {
        if (group.isEmpty()) return;
        list.addView(sectionLabel(title));
        LinearLayout row = null;
        for (int index = 0; index < group.size(); index++) {
            // A new row starts every columns tiles. Example: seven apps in three columns give rows
            // at indexes 0, 3 and 6.
            if (index % columns == 0) {
                row = horizontal();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(122));
                params.bottomMargin = dp(8);
                list.addView(row, params);
            }
            AppItem app = group.get(index);
            FrameLayout tile = new FrameLayout(this);
            tile.setBackground(touchBackground(cardColor, dp(9)));
            tile.setFocusable(true);
            // Marks apps already shown in a pane; replaceSplitApp refuses those apps anyway.
            String used = app.pkg.equals(lastLeftPackage) ? "Окно 1"
                : app.pkg.equals(lastRightPackage) ? "Окно 2"
                : app.pkg.equals(lastThirdPackage) ? "Окно 3" : "";
            tile.setContentDescription(app.label + (used.isEmpty() ? "" : ", " + used)
                + (favorites.contains(app.pkg) ? ", в избранном" : ""));
            LinearLayout content = vertical();
            content.setGravity(Gravity.CENTER);
            content.setPadding(dp(6), dp(9), dp(6), dp(7));
            tile.addView(content, new FrameLayout.LayoutParams(-1, -1));
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(appIcon(app));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            content.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView label = text(app.label, 15, true);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, 0, 1f);
            labelParams.topMargin = dp(5);
            content.addView(label, labelParams);
            if (!used.isEmpty()) {
                TextView status = text(used, 12, false);
                status.setTextColor(muted);
                status.setGravity(Gravity.CENTER);
                content.addView(status);
            }
            if (favorites.contains(app.pkg)) {
                TextView star = text("\u2605", 17, true);
                star.setTextColor(ACCENT);
                star.setGravity(Gravity.CENTER);
                tile.addView(star, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.TOP | Gravity.END));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
            // Only tiles after the first in a row get a left gap, so the row's edges line up with
            // the section.
            if (index % columns > 0) params.leftMargin = dp(8);
            row.addView(tile, params);
            tile.setOnClickListener(ignored -> replaceSplitApp(pane, app.pkg, dialog));
            // Long press toggles the app in the favorites list
            tile.setOnLongClickListener(new FavoriteToggle(this, app, list, pane, dialog, columns));
        }
        // Pads a partial last row with empty weighted views so its tiles keep the same width.
        // Example: seven apps in three columns leave a remainder of 1, so two spacers are added.
        int remainder = group.size() % columns;
        if (remainder != 0 && row != null) {
            for (int empty = remainder; empty < columns; empty++) {
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -1, 1f);
                gap.leftMargin = dp(8);
                row.addView(new View(this), gap);
            }
        }
    }

    boolean toggleFavorite(AppItem app, LinearLayout list,
            int pane, Dialog dialog, int columns, View ignored) {
        Set<String> updated = favoriteApps();
        // add returns false when the package is already present, which turns the long
        // press into a toggle.
        boolean added = updated.add(app.pkg);
        if (!added) updated.remove(app.pkg);
        prefs.edit().putStringSet(FAVORITE_APPS, updated).apply();
        // Redraws the whole list so the app moves between the favorite and other groups
        // right away.
        renderReplacementApps(list, pane, dialog, columns);
        toast(app.label + (added ? " добавлено в избранное" : " убрано из избранного"));
        return true;
    }

    private void replaceSplitApp(int pane, String pkg, Dialog dialog) {
        // A click that arrives after the dialog closed or the split went away is ignored.
        if (!splitShowing || !hostsReady || !dialog.isShowing()) return;
        // Refuses any package already in any pane, including the target pane, so one app never
        // fills two windows.
        if (pkg.equals(lastLeftPackage) || pkg.equals(lastRightPackage) || pkg.equals(lastThirdPackage)) {
            toast("Это приложение уже открыто в сплите");
            return;
        }
        Intent target = sourceIntent(pkg);
        if (target == null) {
            toast("Приложение недоступно");
            return;
        }
        View replacedHost = splitHost(pane);
        if (replacedHost == null) return;
        // Pane state changes only after invoke returns. On failure the packages stay as they were
        // and the dialog stays open for another choice.
        try {
            // The host view exposes startActivity(Intent), reached reflectively
            Method startActivity = replacedHost.getClass().getMethod("startActivity", Intent.class);
            startActivity.invoke(replacedHost, target);
            if (pane == 0) lastLeftPackage = pkg;
            else if (pane == 1) lastRightPackage = pkg;
            else lastThirdPackage = pkg;
            temporaryApps = true;
            recentReplacementApps.remove(pkg);
            // Moves the package to the front, then trims the list to six entries.
            recentReplacementApps.add(0, pkg);
            while (recentReplacementApps.size() > 6) recentReplacementApps.remove(recentReplacementApps.size() - 1);
            rememberRecentSplit(false);
            refreshReplacementControls();
            setLastAttempt("Временная замена · окно " + (pane + 1) + " · " + appLabel(pkg));
            dialog.dismiss();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            setLastAttempt("Ошибка замены: " + errorChain(failure));
            toast("Не удалось заменить приложение: " + shortError(failure));
        }
    }

    private int splitWindowBackground() {
        // Square windows always get black; rounded windows get a theme-dependent color.
        if (!roundedWindows()) return Color.BLACK;
        return lightTheme ? 0xFFF8FBFF : 0xFF1C2329;
    }

    private void attachFloatingControls(FrameLayout anchor, LinearLayout content, int edge) {
        islandFrame = round(islandFill(), dp(compactIsland() ? 32 : 4));
        content.setBackground(islandFrame);
        styleSplitControls();
        padIsland(content);
        content.setClickable(true);
        boolean ex5 = Ex5Session.enabled(this);
        // In ex5 mode the content goes into the popup directly; otherwise it goes into a clip
        // frame that can limit it to the anchor's size.
        FrameLayout clip = ex5 ? null : new FrameLayout(this);
        if (clip != null) {
            clip.addView(content, new FrameLayout.LayoutParams(-2, -2));
            clip.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Redraws the boundary flash whenever the clip frame is laid out again.
                if (boundaryFlash != null) boundaryFlash.invalidateSelf();
            });
        }
        PopupWindow popup = new PopupWindow(
            ex5 ? content : clip,
            -2,
            -2,
            false
        );
        if (ex5) {
            popup.setWindowLayoutType(2038);
            popup.setIsLaidOutInScreen(true);
        } else if (splitDrag != null) popup.setWindowLayoutType(1002);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setAnimationStyle(0);
        controlsPopup = popup;
        placeIsland = () -> {
            // A runnable from an older popup stops here once controlsPopup has been replaced, and
            // so does one that runs before the anchor has a size.
            if (controlsPopup != popup || !anchor.isAttachedToWindow()
                || anchor.getWidth() == 0 || anchor.getHeight() == 0) return;
            if (ex5 && !ex5ControlsVisible) return;
            WindowInsets insets = anchor.getRootWindowInsets();
            int top = activeBarsMode == BAR_STABLE && insets != null
                ? Math.min(insets.getStableInsetTop(), anchor.getHeight() - 1) : 0;
            int availableHeight = anchor.getHeight() - top;
            if (!ex5) fitIslandControls(content, anchor.getWidth(), availableHeight);
            // The natural size is measured so it can be clipped against the anchor. Without a clip
            // frame, top is instead pulled up so the whole island fits.
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int wrapW = content.getMeasuredWidth();
            int wrapH = content.getMeasuredHeight();
            if (clip != null) {
                boolean vertical = content.getOrientation() == LinearLayout.VERTICAL;
                prepareIslandViewport(clip, content, vertical
                    ? wrapH > availableHeight : wrapW > anchor.getWidth());
                wrapW = Math.min(wrapW, anchor.getWidth());
                wrapH = Math.min(wrapH, availableHeight);
            } else top = Math.min(top, Math.max(0, anchor.getHeight() - wrapH));
            int margin = dp(10);
            int xRange = anchor.getWidth() - wrapW;
            // Only edge 4 uses the saved horizontal position; every other edge centers the island.
            float separatorX = edge == 4 ? prefs.getFloat(ISLAND_X, 0.5f) : 0.5f;
            float separatorY = islandYFraction(edge, prefs.getFloat(ISLAND_Y, 0.5f));
            int x = islandOffset(xRange, margin, separatorX);
            if (isBoundaryPosition(edge)) {
                int railW = dividerRail == null ? 0 : deviceDp(dividerWidthDp());
                int inset = roundedWindows() ? deviceDp(8) : 0;
                int splitW = anchor.getWidth() - railW - inset * 3;
                // Example for a two-pane split: anchor 1000, rail 10 and inset 8 give splitW =
                // 1000 − 10 − 24 = 966, and at ratio 50 the boundary is 483 + 12 + 5 = 500.
                float boundaryX = currentRatio * splitW / 100f + inset * 1.5f + railW / 2f;
                if (thirdHostView != null) {
                    // Three panes use width fractions instead. Layout 2 with ratios 30 and 40
                    // gives 0.3 or 0.7. In other layouts boundary 1 with ratio 40 gives 140/200 =
                    // 0.7 for layout 0, else 60/200 = 0.3. For boundary 0, layout 0 gives 0.4,
                    // else 0.6.
                    float fraction = currentLayout == 2
                        ? (boundary == 0 ? currentRatio : currentRatio + secondRatio) / 100f
                        : boundary == 1
                            ? (currentLayout == 0 ? currentRatio + 100 : 100 - currentRatio) / 200f
                            : (currentLayout == 0 ? currentRatio / 100f : 1f - currentRatio / 100f);
                    boundaryX = anchor.getWidth() * fraction;
                }
                x = boundaryOffset(xRange, margin, boundaryX, wrapW);
            }
            // Drop-down offsets are measured from the anchor's bottom edge
            int y = top + islandOffset(
                anchor.getHeight() - wrapH - top,
                margin,
                separatorY
            ) - anchor.getHeight();
            // In stacked three-pane layouts the second boundary is horizontal, so y tracks
            // secondRatio of the anchor height and x still follows the vertical boundary.
            if (thirdHostView != null && currentLayout != 2 && boundary == 1
                && isBoundaryPosition(edge)) {
                // The ex5 popup is laid out in screen coordinates, so the inset offset is not
                // applied there.
                int effectiveTop = ex5 ? 0 : top;
                int h = anchor.getHeight();
                y = effectiveTop + boundaryOffset(
                    h - wrapH - effectiveTop,
                    margin,
                    secondRatio * h / 100f - effectiveTop,
                    wrapH
                ) - anchor.getHeight();
            }
            // Calling update on a visible popup moves and resizes it without recreating it.
            if (popup.isShowing()) popup.update(anchor, x, y, wrapW, wrapH);
            else {
                popup.setWidth(wrapW);
                popup.setHeight(wrapH);
                popup.showAsDropDown(anchor, x, y, Gravity.LEFT);
            }
        };
        Runnable place = placeIsland;
        // The placement is posted so it runs after the current layout pass has finished and the
        // anchor's new size is final.
        anchor.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> anchor.post(place));
    }

    /*
     * Drives the floating control island over a split screen of two or three apps, and a preview
     * editor where the split boundaries are dragged. The island is sized by fitIslandControls, which
     * picks a gap and a square touch size along its orientation. It is wrapped in a scroller when
     * needed, restyled from theme and transparency settings, and shown only while
     * setEx5ControlsVisible allows it. In the editor, two seek bars hold each ratio as a percent minus
     * 20. A touch listener snaps drags into those bars, and a drawable overlay paints grips and a
     * highlight for the boundary chosen in editorFeedbackBoundary. Static helpers map a layout and
     * boundary index to a seam rectangle and to labels.
     */

    /**
     * The gap is read back from the divider's intrinsic height, so an equal gap returns early and
     * skips a divider swap and relayout.
     */
    private void setIslandGap(LinearLayout island, int gap) {
        Drawable current = island.getDividerDrawable();
        int currentGap = current == null ? 0 : current.getIntrinsicHeight();
        if (currentGap == gap) return;
        // A transparent divider of the gap's size spaces the controls apart.
        GradientDrawable spacer = null;
        // A zero gap leaves spacer null and turns dividers off.
        if (gap > 0) {
            spacer = new GradientDrawable();
            spacer.setColor(Color.TRANSPARENT);
            spacer.setSize(gap, gap);
        }
        island.setDividerDrawable(spacer);
        island.setShowDividers(gap > 0 ? LinearLayout.SHOW_DIVIDER_MIDDLE
                : LinearLayout.SHOW_DIVIDER_NONE);
    }

    /**
     * Solves for one gap and one square touch size so that visible controls fit along the main
     * axis (height when vertical, width when horizontal). Example with main 292, four buttons,
     * preferred 56, desired gap 12: gap = min(12, (292-224)/3) = 12 and touch stays 56. With main
     * 192 the gap becomes 0 and touch = min(56, 192/4) = 48, never below minimumTouch.
     */
    private void fitIslandControls(LinearLayout island, int width, int height) {
        boolean vertical = island.getOrientation() == LinearLayout.VERTICAL;
        int horizontalPadding = island.getPaddingLeft() + island.getPaddingRight();
        int verticalPadding = island.getPaddingTop() + island.getPaddingBottom();
        int main = vertical ? height - verticalPadding : width - horizontalPadding;
        int cross = vertical ? width - horizontalPadding : height - verticalPadding;
        // The preferred size may not exceed the cross-axis room, and is at least 1.
        int preferredTouch = Math.min(islandTouchSize(), Math.max(1, cross));
        int minimumTouch = Math.min(deviceDp(48), preferredTouch);
        int controls = 0;
        int visible = 0;
        int fixedMain = 0;
        for (int i = 0; i < island.getChildCount(); i++) {
            View child = island.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            visible++;
            // Only image buttons and the boundary control are resized; other visible children
            // count as fixed length taken from their layout params.
            if (child instanceof ImageButton || child == boundaryControl) controls++;
            else {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                fixedMain += vertical ? params.height : params.width;
            }
        }
        int intervals = Math.max(0, visible - 1);
        int desiredGap = dp(islandButtonGap());
        int gap = Math.min(desiredGap, Math.max(0,
                (main - fixedMain - controls * preferredTouch) / Math.max(1, intervals)));
        // Buttons shrink toward minimumTouch only when the room after gaps and fixed children is
        // short.
        int touch = controls == 0
                ? preferredTouch
                : Math.max(minimumTouch, Math.min(preferredTouch,
                (main - fixedMain - gap * intervals) / controls));
        setIslandGap(island, gap);
        boolean sizeChanged = false;
        for (int i = 0; i < island.getChildCount(); i++) {
            View child = island.getChildAt(i);
            if (!(child instanceof ImageButton || child == boundaryControl)) continue;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params.width != touch || params.height != touch) {
                params.width = touch;
                params.height = touch;
                child.setLayoutParams(params);
                sizeChanged = true;
            }
        }
        // styleIsland derives insets and padding from each button's width, so it must rerun after
        // any size change.
        if (sizeChanged) styleIsland(island, islandFrame);
    }

    /**
     * Puts the island directly in viewport when it fits, or inside a ScrollView or
     * HorizontalScrollView matching its orientation. It returns early when the island already sits
     * in the right container. The island must already have a parent, since that parent is
     * dereferenced.
     */
    private void prepareIslandViewport(FrameLayout viewport, LinearLayout island,
                                       boolean needsScroll) {
        ViewGroup current = (ViewGroup) island.getParent();
        boolean vertical = island.getOrientation() == LinearLayout.VERTICAL;
        if (!needsScroll && current == viewport) return;
        if (needsScroll && (vertical
                ? current instanceof ScrollView : current instanceof HorizontalScrollView)) return;
        current.removeView(island);
        // Clears any previous scroller so only the new arrangement remains.
        viewport.removeAllViews();
        if (needsScroll) {
            FrameLayout scroller = vertical ? new ScrollView(this)
                    : new HorizontalScrollView(this);
            scroller.addView(island, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            viewport.addView(scroller, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            viewport.addView(island, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void styleSplitControls() {
        if (activeControls == null) return;
        styleIsland(activeControls, islandFrame);
        updateRatioDirections();
    }

    /** Dismisses the shown island popup and places it again on top. */
    void raiseEx5Island() {
        if (controlsPopup == null || !controlsPopup.isShowing() || placeIsland == null) return;
        controlsPopup.dismiss();
        // Placement is posted rather than run inline, so it happens after dismiss has returned.
        uiHandler.post(placeIsland);
    }

    private void setEx5ControlsVisible(boolean visible) {
        // Controls count as visible only if requested, the host has started and a split is
        // showing; dragging is suspended whenever they are not.
        ex5ControlsVisible = visible && ex5HostStarted && splitShowing;
        if (splitDrag != null) splitDrag.setSuspended(!ex5ControlsVisible);
        if (!ex5ControlsVisible) {
            if (controlsPopup != null) controlsPopup.dismiss();
            if (replacementDialog != null) replacementDialog.dismiss();
        }
        else if (placeIsland != null) placeIsland.run();
    }

    private void padIsland(LinearLayout island) {
        // Padding is larger along the main axis: 4 versus 2 across.
        boolean vertical = island.getOrientation() == LinearLayout.VERTICAL;
        int horizontal = dp(vertical ? 2 : 4);
        int vertical2 = dp(vertical ? 4 : 2);
        island.setPadding(horizontal, vertical2, horizontal, vertical2);
    }

    /**
     * The frame takes islandFill's RGB with the island alpha as top byte, and its stroke uses the
     * same alpha. Buttons larger than the default size get an empty margin of half the excess,
     * e.g. touch 60 with default 48 gives 6, so their background and icon keep default
     * proportions. The button tagged app-replacement keeps its own colours and a smaller 1/7
     * padding instead of 1/4.
     */
    private void styleIsland(LinearLayout island, GradientDrawable frame) {
        int alpha = islandAlpha();
        boolean compact = compactIsland();
        // Compact islands draw content with -1, every colour bit set, regardless of theme.
        int contentColor = compact ? -1 : foreground;
        if (frame != null) {
            frame.setColor((islandFill() & 0x00ffffff) | (alpha << 24));
            int stroke = compact ? 0x333842 : (lightTheme ? 0xcfdae7 : 0x2c3944);
            frame.setStroke(deviceDp(1), (alpha << 24) | stroke);
        }
        for (int i = 0; i < island.getChildCount(); i++) {
            View child = island.getChildAt(i);
            if (child instanceof ImageButton) {
                int touch = child.getLayoutParams().width;
                int defaultTouch = dp(islandButtonSize());
                int emptyMargin = Math.max(0, (touch - defaultTouch) / 2);
                int inset = emptyMargin + Math.min(dp(islandButtonSize() / 8), touch / 8);
                // Pressed feedback is drawn only in compact mode, at least 160 alpha; otherwise
                // feedback colour is 0.
                int feedback = compact ? (Math.max(160, alpha) << 24) | 0x333842 : 0;
                Drawable visible = touchBackground(feedback, Math.min(dp(islandButtonSize() / 2),
                        touch / 2));
                child.setBackground(new InsetDrawable(visible, inset));
                boolean logo = "app-replacement".equals(child.getTag());
                int denominator = logo ? 7 : 4;
                int padding = emptyMargin + Math.min(dp(islandButtonSize() / denominator),
                        touch / denominator);
                child.setPadding(padding, padding, padding, padding);
                if (logo) ((ImageButton) child).clearColorFilter();
                else ((ImageButton) child).setColorFilter(contentColor);
            } else if (child instanceof TextView) {
                TextView label = (TextView) child;
                label.setTextColor(contentColor);
                // Above 35 transparency labels get a contrasting shadow so text stays readable
                // over the apps beneath.
                if (frame != null && islandTransparency() > 35) {
                    int shadow = compact || !lightTheme ? Color.BLACK : Color.WHITE;
                    label.setShadowLayer(deviceDp(2), 0, 0, shadow);
                }
            }
        }
    }

    private void toggleIsland() {
        islandCollapsed = !islandCollapsed;
        updateIslandVisibility(activeControls, islandToggle, islandCollapsed);
        if (placeIsland != null) placeIsland.run();
    }

    /**
     * Hides or shows every child except the toggle. The toggle itself is hidden only when expanded
     * and the control_collapse preference is false; while collapsed it always stays visible so the
     * island can be reopened.
     */
    private void updateIslandVisibility(LinearLayout layout, ImageButton toggle,
                                        boolean collapsed) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child != toggle) child.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }
        String state = collapsed ? "Показать островок" : "Свернуть островок";
        boolean allowCollapse = collapsed || prefs.getBoolean("control_collapse", true);
        toggle.setImageResource(collapsed ? R.drawable.ic_island_show : R.drawable.ic_island_hide);
        toggle.setContentDescription(state);
        toggle.setTooltipText(state);
        toggle.setVisibility(allowCollapse ? View.VISIBLE : View.GONE);
    }

    /**
     * The body takes all rail height by weight 1 and centres a 4-wide, 58-tall bar in the divider
     * colour.
     */
    private LinearLayout buildDividerRail() {
        LinearLayout rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setBackgroundColor(cardColor);
        FrameLayout body = new FrameLayout(this);
        rail.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        View divider = new View(this);
        divider.setBackgroundColor(prefs.getInt("divider_color", ACCENT));
        body.addView(divider, new FrameLayout.LayoutParams(
                deviceDp(4), dp(58), Gravity.CENTER));
        return rail;
    }

    /**
     * Keeps every pane at least 20 percent. In layout 2 first is clamped to 20..60 and second to
     * 20..80-first, so the third column keeps at least 20; e.g. first 70, second 30 gives first 60
     * and second 20. Other layouts clamp second alone to 20..80.
     */
    private static int clampSecond(int first, int second, int layout) {
        // In the three-column layout the second pane only gets the width the first leaves.
        if (layout == 2) {
            first = Math.max(20, Math.min(60, first));
            return Math.max(20, Math.min(80 - first, second));
        }
        return Math.max(20, Math.min(80, second));
    }

    private void setEditorFeedback(int boundary) {
        // With Ex5Session enabled no highlight is tracked at all.
        if (Ex5Session.enabled(this)) return;
        editorFeedbackBoundary = boundary;
        if (editorRatioLabel != null) {
            editorRatioLabel.setTextColor(boundary == 0 ? themeAccent() : foreground);
        }
        if (editorSecondLabel != null) {
            editorSecondLabel.setTextColor(boundary == 1 ? themeAccent() : foreground);
        }
        // The overlay repaints to show or clear the band for the new boundary.
        if (editorDragOverlay != null) editorDragOverlay.invalidateSelf();
    }

    private void drawEditorFeedback(Canvas canvas, Paint paint, float width,
                                    float height, float primary, float second) {
        if (editorFeedbackBoundary < 0 || Ex5Session.enabled(this)) return;
        float primaryX = editorCount == 3 && editorLayout == 1
                ? (1f - primary) * width : primary * width;
        float left = 0, right = width;
        boolean bottomBand = editorCount == 3 && editorFeedbackBoundary == 1;
        boolean horizontalBands = editorCount == 3 && editorLayout == 2;
        // Three columns: the second boundary sits at primary+second, and its band covers columns
        // two and three while the first band covers one and two.
        if (horizontalBands) {
            left = bottomBand ? primary * width : 0;
            right = bottomBand ? width : (primary + second) * width;
            primaryX = bottomBand ? (primary + second) * width : primary * width;
        } else if (bottomBand) {
            // Highlight only the stacked column that holds the second boundary.
            left = editorLayout == 0 ? primaryX : 0;
            right = editorLayout == 0 ? width : primaryX;
        }
        paint.setColor((themeAccent() & 0x00ffffff) | 0x22000000);
        canvas.drawRect(left, 0, right, height, paint);
        paint.setColor(themeAccent());
        float stroke = deviceDp(2);
        // Only the stacked-column boundary is horizontal; every other boundary is drawn as a
        // vertical strip.
        if (bottomBand && !horizontalBands) {
            float y = second * height;
            // The second boundary of a stacked column is a horizontal seam.
            canvas.drawRect(left, y - stroke, right, y + stroke, paint);
        } else {
            canvas.drawRect(primaryX - stroke, 0, primaryX + stroke, height, paint);
        }
    }

    /**
     * Installs a drawable overlay sized to the preview by a layout listener and a touch listener
     * that edits the two seek bars. editorPreview must exist before the call, and both seek bars
     * before any touch arrives.
     */
    private void enableEditorDragging() {
        Drawable dragHandle = new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                if (editorRatio == null) return;
                float width = getBounds().width();
                float height = getBounds().height();
                // Progress 0..60 plus 20 over 100 gives a fraction of 0.2..0.8.
                float primary = (editorRatio.getProgress() + 20) / 100f;
                float second = editorSecondRatio == null ? .5f
                        : (editorSecondRatio.getProgress() + 20) / 100f;
                // Layout 1 measures the first pane from the right edge.
                float axis = editorCount == 3 && editorLayout == 1
                        ? (1 - primary) * width : primary * width;
                drawEditorFeedback(canvas, paint, width, height, primary, second);
                paint.setColor(themeAccent());
                drawGrip(canvas, axis, height / 2f, false);
                if (editorCount == 3) {
                    if (editorLayout == 2) {
                        drawGrip(canvas, (primary + second) * width, height / 2f, false);
                    } else {
                        // The third grip sits at the centre of the stacked column: it spans
                        // primary..1 in layout 0, so centre (1+primary)/2, and 0..1-primary in
                        // layout 1.
                        float thirdX = editorLayout == 0
                                ? (1 + primary) * width / 2f : (1 - primary) * width / 2f;
                        drawGrip(canvas, thirdX, second * height, true);
                    }
                }
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            private void drawGrip(Canvas canvas, float axis, float cross,
                                  boolean middleHandle) {
                // The middle handle is wide and flat because it marks a horizontal seam.
                float width = deviceDp(middleHandle ? 15 : 4);
                float height = deviceDp(middleHandle ? 4 : 15);
                canvas.drawRoundRect(axis - width, cross - height, axis + width, cross + height,
                        deviceDp(4), deviceDp(4), paint);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        editorDragOverlay = dragHandle;
        editorPreview.getOverlay().add(dragHandle);
        editorPreview.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                  oldLeft, oldTop, oldRight, oldBottom) ->
                dragHandle.setBounds(0, 0, right - left, bottom - top));

        editorPreview.setOnTouchListener(new View.OnTouchListener() {
            // -1 when no handle is held, otherwise the boundary index being dragged.
            int dragging = -1;
            // Sum of both percents captured on down; in layout 2 it is the second boundary's
            // position, held fixed while the first moves.
            int total;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float width = v.getWidth();
                float height = v.getHeight();
                if (width <= 0 || height <= 0) return false;
                int first = editorRatio.getProgress() + 20;
                int second = editorSecondRatio.getProgress() + 20;
                float x = event.getX();
                float y = event.getY();
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    float primaryX = (editorCount == 3 && editorLayout == 1
                            ? 100 - first : first) * width / 100;
                    float distance = Math.abs(x - primaryX);
                    // A handle is grabbed within 22 units of its boundary.
                    dragging = distance <= deviceDp(22) ? 0 : -1;
                    if (editorCount == 3) {
                        if (editorLayout == 2) {
                            float bottomX = (first + second) * width / 100;
                            float bottomDistance = Math.abs(x - bottomX);
                            // When both boundaries are in reach, the nearer one wins.
                            if (bottomDistance <= deviceDp(22)
                                    && (dragging < 0 || bottomDistance < distance)) dragging = 1;
                        } else {
                            // The second boundary lies in the stacked column beside the first one.
                            boolean rightStack = editorLayout == 0
                                    ? x > primaryX + deviceDp(12)
                                    : x < primaryX - deviceDp(12);
                            if (rightStack && Math.abs(y - second * height / 100) <= deviceDp(22)) {
                                dragging = 1;
                            }
                        }
                    }
                    // Returning false lets touches away from a handle pass to other handlers.
                    if (dragging < 0) return false;
                    total = first + second;
                    setEditorFeedback(dragging);
                    // Stops the parent from intercepting the rest of the drag.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                // Once a handle has been grabbed, it keeps every event of the drag.
                if (dragging < 0) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    dragging = -1;
                    setEditorFeedback(-1);
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return true;
                // Snap finger movement to 5% steps.
                int dragFirst = Math.round(x * 100 / width / 5) * 5;
                int dragSecond = Math.round(y * 100 / height / 5) * 5;
                if (editorCount == 3 && editorLayout == 2) {
                    if (dragging == 0) {
                        // Bounded by total-20 so the second column, total minus first, stays at
                        // least 20.
                        first = Math.max(20, Math.min(total - 20, dragFirst));
                        second = total - first;
                    } else {
                        // The finger marks the second boundary, so second is its distance from the
                        // first; e.g. first 30, finger at 70 gives second 40 and a third of 30.
                        second = Math.max(20,
                                Math.min(80 - first, dragFirst - first));
                    }
                } else if (dragging == 0) {
                    // Mirrored layout: a finger at 35 percent from the left means first 65.
                    dragFirst = editorCount == 3 && editorLayout == 1
                            ? 100 - dragFirst : dragFirst;
                    first = Math.max(20, Math.min(80, dragFirst));
                } else {
                    second = Math.max(20, Math.min(80, dragSecond));
                }
                applyingEditorDrag = true;
                try {
                    // The maximum is raised before setting progress, so a value up to 60 isn't
                    // clamped by a smaller limit.
                    editorSecondRatio.setMax(60);
                    editorRatio.setProgress(first - 20);
                    editorSecondRatio.setProgress(second - 20);
                } finally {
                    applyingEditorDrag = false;
                }
                // Redraws the preview from the new seek bar values.
                renderEditorPreview();
                return true;
            }
        });
    }

    /**
     * activePreset must be set; its id, name, system bar mode and top offset are kept, while
     * packages, ratios and layout come from the live split.
     */
    private Preset currentSplitSnapshot() {
        return new Preset(activePreset.id, activePreset.name, lastLeftPackage,
                lastRightPackage, currentRatio, activePreset.systemBarsMode,
                activePreset.topOffset, lastThirdPackage, currentLayout, secondRatio);
    }

    /**
     * Boundary 1 is a horizontal seam in every non-negative layout except three columns.
     */
    private static boolean horizontalJoint(int layout, int boundary) {
        return layout >= 0 && layout != 2 && boundary == 1;
    }

    /**
     * Returns a zero-thickness rectangle along a seam. A horizontal seam runs between pane 1's
     * bottom and pane 2's top across pane 1's width. A vertical one runs between the leading
     * pane's right and the trailing pane's left across pane 0's height; e.g. right 500 and left
     * 510 give x 505. Layout 1 puts pane 1 before pane 0, and layout 2 uses panes boundary and
     * boundary+1.
     */
    private static RectF splitJoint(RectF[] panes, int layout, int boundary) {
        if (horizontalJoint(layout, boundary)) {
            float center = (panes[1].bottom + panes[2].top) / 2f;

            return new RectF(panes[1].left, center, panes[1].right, center);
        }
        int leading = layout == 1 ? 1
                : layout == 2 ? boundary : 0;
        int trailing = layout == 1 ? 0 : leading + 1;
        float center = (panes[leading].right + panes[trailing].left) / 2f;

        return new RectF(center, panes[0].top, center, panes[0].bottom);
    }

    /**
     * Three columns name the pane pair; otherwise an arrow shows the drag direction, sideways for
     * boundary 0 and up-down for boundary 1.
     */
    private static String boundaryLabel(int layout, int boundary) {
        if (layout == 2) return boundary == 0 ? "1 | 2" : "2 | 3";

        return boundary == 0 ? "↔" : "↕";
    }

    /**
     * Spoken descriptions that follow the same geometry as splitJoint: boundary 0 outside layout 2
     * separates pane 1 from the stacked panes 2 and 3.
     */
    private static String boundaryDescription(int layout, int boundary) {
        if (layout == 2) {
            return boundary == 0 ? "вертикальная граница между окнами 1 и 2"
                    : "вертикальная граница между окнами 2 и 3";
        }
        if (boundary == 0) {
            return "вертикальная граница между окном 1 и окнами 2 и 3";
        }

        return "горизонтальная граница между окнами 2 и 3";
    }

    /*
     * Runs the split-screen activity. Two or three app host views sit in splitRow, sized by
     * LinearLayout weights from currentRatio, plus secondRatio when a third pane is present, and a
     * controls island floats above them in controlsPopup. Ratio changes go through setSplitRatio,
     * commitLiveDrag or resetRatio. Each one rewrites the weights, refreshes the island's label and
     * arrow buttons, and persists the result through saveActiveRatio into the active preset and
     * SharedPreferences. renderSplitRow and arrangeThree rebuild the row from the host fields, so
     * swapping apps only reassigns those fields and re-renders. Boundary flashes and corner masks are
     * Drawables added to view overlays.
     */

    /**
     * Sets the visible label, a tooltip built from a prefix plus boundaryDescription, and a
     * content description that appends a further instruction sentence for screen readers.
     */
    private void labelBoundaryControl(TextView control, int layout, int selectedBoundary) {
        control.setText(boundaryLabel(layout, selectedBoundary));
        String description = "\u0412\u044b\u0431\u0440\u0430\u043d\u0430 " + boundaryDescription(layout, selectedBoundary);
        control.setContentDescription(description
            + ". \u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0433\u0440\u0430\u043d\u0438\u0446\u0443.");
        control.setTooltipText(description);
    }

    /**
     * Draws only while three panes are shown in an attached row, and skipped entirely when
     * Ex5Session.enabled is true. Clearing first cancels any pending hide and removes an earlier
     * flash, so at most one is ever present. The new flash is removed after 720 ms.
     */
    private void flashSplitBoundary() {
        if (Ex5Session.enabled(this) || !splitShowing || splitRow == null || thirdHostView == null || !splitRow.isAttachedToWindow()) return;
        clearBoundaryFlash();
        View anchor = splitRow;
        RectF[] panes = new RectF[3];
        // Pane bounds are taken relative to splitRow because the overlay draws in the anchor's own
        // coordinate space.
        for (int index = 0; index < panes.length; index++) panes[index] = relativeScreenBounds(anchor, splitHost(index));
        RectF joint = splitJoint(panes, currentLayout, boundary);
        boolean horizontal = horizontalJoint(currentLayout, boundary);
        // The joint and its orientation are captured once here, so a layout change during the 720
        // ms is not reflected until the next flash.
        boundaryFlash = new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                drawCoveredJointHalo(canvas, paint, anchor, joint, horizontal);
                // The wide stroke goes first so the 5dp line drawn over it leaves a 3dp rim on
                // each side, since (11 - 5) / 2 = 3.
                paint.setColor(0xE614263B);
                paint.setStrokeWidth(deviceDp(11));
                canvas.drawLine(joint.left, joint.top, joint.right, joint.bottom, paint);
                paint.setColor(0xFF53ACFF);
                paint.setStrokeWidth(deviceDp(5));
                canvas.drawLine(joint.left, joint.top, joint.right, joint.bottom, paint);
            }
            // Alpha and colour filter are ignored, so the overlay always draws the fixed colours.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        // Bounds cover the whole anchor because the joint may lie anywhere inside it.
        boundaryFlash.setBounds(0, 0, anchor.getWidth(), anchor.getHeight());
        anchor.getOverlay().add(boundaryFlash);
        uiHandler.postDelayed(hideBoundaryFlash, 720);
    }

    /**
     * Subtracts the anchor's screen position from the child's. For example, an anchor at (0,100)
     * and a 500x800 child at (540,100) give the rect (540,0,1040,800).
     */
    private RectF relativeScreenBounds(View anchor, View child) {
        int[] anchorPosition = new int[2];
        int[] childPosition = new int[2];
        anchor.getLocationOnScreen(anchorPosition);
        child.getLocationOnScreen(childPosition);
        float left = childPosition[0] - anchorPosition[0];
        float top = childPosition[1] - anchorPosition[1];
        return new RectF(left, top, left + child.getWidth(), top + child.getHeight());
    }

    // Draws a halo where the controls island covers the highlighted joint.
    private void drawCoveredJointHalo(
        Canvas canvas, Paint paint, View anchor, RectF joint, boolean horizontal) {
        // A halo is only needed while the island popup is visible.
        if (controlsPopup == null || !controlsPopup.isShowing()) return;
        RectF island = relativeScreenBounds(anchor, controlsPopup.getContentView());
        int cushion = deviceDp(20);
        int padding = deviceDp(8);
        paint.setColor(0x7053ACFF);
        // For a horizontal joint, the island must straddle the joint's y and span its width to
        // within 20dp at each end. The band then covers the joint's width and the island's height
        // plus 8dp above and below. The vertical branch mirrors this with the axes swapped.
        if (horizontal && island.top <= joint.top && island.bottom >= joint.top
            && island.left <= joint.left + cushion && island.right >= joint.right - cushion) {
            canvas.drawRect(joint.left, island.top - padding, joint.right, island.bottom + padding, paint);
        } else if (!horizontal && island.left <= joint.left && island.right >= joint.left
            && island.top <= joint.top + cushion && island.bottom >= joint.bottom - cushion) {
            canvas.drawRect(island.left - padding, joint.top, island.right + padding, joint.bottom, paint);
        }
    }

    /**
     * Can be called when no flash exists: removing callbacks does nothing then, and the null check
     * skips the overlay.
     */
    private void clearBoundaryFlash() {
        uiHandler.removeCallbacks(hideBoundaryFlash);
        if (boundaryFlash != null && splitRow != null) splitRow.getOverlay().remove(boundaryFlash);
        boundaryFlash = null;
    }

    /**
     * Needs a showing, ready split with an active preset. The snapshot name joins app labels with
     * " + ", adding the third only when its package is non-empty. The snapshot's id is blanked,
     * and last_preset_id is written only for an applied stored preset.
     */
    private void rememberRecentSplit(boolean presetApplied) {
        if (!splitShowing || !hostsReady || activePreset == null) return;
        Preset split = currentSplitSnapshot();
        String name = appLabel(split.left) + " + " + appLabel(split.right);
        if (!split.third.isEmpty()) name += " + " + appLabel(split.third);
        try {
            JSONObject snapshot = presetJson(split)
                .put("id", "")
                .put("name", name)
                .put("systemBarsMode", activeBarsMode)
                .put("boundary", boundary);
            SharedPreferences.Editor editor = prefs.edit()
                .putString("last_split_snapshot", snapshot.toString())
                .putString("last_left", split.left)
                .putString("last_right", split.right);
            if (presetApplied && activePresetIndex >= 0) editor.putString("last_preset_id", split.id);
            editor.apply();
        } catch (JSONException error) {
            Log.w("TalriTec", "Could not remember the last split", error);
        }
    }

    /**
     * Placeholder pane showing a 28-sized icon and a single-line label that ends with the window
     * number n.
     */
    private View editorPane(String pkg, int n) {
        LinearLayout p = horizontal();
        p.setGravity(Gravity.CENTER);
        p.setBackgroundColor(lightTheme ? 0xFFD8E6F5 : 0xFF263C50);
        p.addView(iconView(pkg, 28));
        TextView label = text("\u041e\u043a\u043d\u043e " + n, 14, true);
        label.setPadding(dp(8), 0, 0, 0);
        label.setSingleLine(true);
        label.setGravity(Gravity.CENTER);
        p.addView(label);
        return p;
    }

    private void showThirdAppPicker() {
        // Slot 2 matches the third host's index in the hosts array.
        showAppPicker(2);
    }

    private void arrangeThree(
        LinearLayout target, View[] hosts, int layout, int ratio, int nested, boolean resizable) {
        // A View can have only one parent, so each host is detached before being re-added;
        // otherwise addView would throw IllegalStateException.
        for (View host : hosts) {
            if (host.getParent() instanceof ViewGroup) ((ViewGroup) host.getParent()).removeView(host);
        }
        target.removeAllViews();
        target.setOrientation(LinearLayout.HORIZONTAL);
        // Resizable rows get an 8dp gap only with rounded windows and none otherwise;
        // non-resizable rows always get 6dp.
        int gap = resizable ? (roundedWindows() ? deviceDp(8) : 0) : deviceDp(6);
        boolean inset = resizable && roundedWindows() && !Ex5Session.enabled(this);
        // With inset, horizontal padding is half the gap (4dp for an 8dp gap) and vertical padding
        // is 2 pixels.
        int horizontalPadding = inset ? gap / 2 : gap;
        int verticalPadding = inset ? 2 : gap;
        target.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Three columns weighted ratio, nested and the remainder: ratio 40 and nested 30 give
        // 40:30:30. The gap becomes the left margin of the second and third columns.
        if (layout == 2) {
            int[] weights = {ratio, nested, 100 - ratio - nested};
            for (int index = 0; index < 3; index++) {
                LinearLayout.LayoutParams host = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weights[index]);
                if (index > 0) host.leftMargin = gap;
                target.addView(hosts[index], host);
            }
            return;
        }
        // Otherwise host 1 sits above host 2, split nested : 100 - nested. That column pairs with
        // host 0 at ratio : 100 - ratio.
        LinearLayout nestedRows = vertical();
        nestedRows.addView(hosts[1], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, nested));
        LinearLayout.LayoutParams rowsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100 - nested);
        rowsParams.topMargin = gap;
        nestedRows.addView(hosts[2], rowsParams);
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ratio);
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - ratio);
        if (layout == 0) {
            second.leftMargin = gap;
            target.addView(hosts[0], first);
            target.addView(nestedRows, second);
        } else {
            // Here the column comes first, so the gap is moved onto host 0's left margin.
            first.leftMargin = gap;
            target.addView(nestedRows, second);
            target.addView(hosts[0], first);
        }
    }

    /**
     * Three panes delegate to arrangeThree. Two panes are added as left host, optional divider
     * rail, right host, with weights summing to 100.
     */
    private void renderSplitRow() {
        if (thirdHostView != null) {
            arrangeThree(
                splitRow, new View[] {leftHostView, rightHostView, thirdHostView},
                currentLayout, currentRatio, secondRatio, true);
            return;
        }
        splitRow.removeAllViews();
        splitRow.addView(leftHostView, splitWindowParams(currentRatio, true));
        if (dividerRail != null) {
            splitRow.addView(dividerRail, new LinearLayout.LayoutParams(
                deviceDp(dividerWidthDp()), LinearLayout.LayoutParams.MATCH_PARENT));
        }
        splitRow.addView(rightHostView, splitWindowParams(100 - currentRatio, false));
    }

    private void updateThreeWeights() {
        // Updates weights in place without rebuilding. This requires the tree arrangeThree built
        // for the same currentLayout, because the stacked case reads rightHostView's parent as the
        // column.
        if (currentLayout == 2) {
            ((LinearLayout.LayoutParams) leftHostView.getLayoutParams()).weight = currentRatio;
            ((LinearLayout.LayoutParams) rightHostView.getLayoutParams()).weight = secondRatio;
            ((LinearLayout.LayoutParams) thirdHostView.getLayoutParams()).weight =
                100 - currentRatio - secondRatio;
        } else {
            ((LinearLayout.LayoutParams) leftHostView.getLayoutParams()).weight = currentRatio;
            LinearLayout stacked = (LinearLayout) rightHostView.getParent();
            ((LinearLayout.LayoutParams) stacked.getLayoutParams()).weight = 100 - currentRatio;
            ((LinearLayout.LayoutParams) rightHostView.getLayoutParams()).weight = secondRatio;
            ((LinearLayout.LayoutParams) thirdHostView.getLayoutParams()).weight = 100 - secondRatio;
            // The column is invalidated for its children's weights, and splitRow for the column's
            // own weight.
            stacked.requestLayout();
        }
        splitRow.requestLayout();
    }

    private LinearLayout.LayoutParams splitWindowParams(int weight, boolean leftPane) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
        // Margins apply only with rounded windows. With inset, both panes get 4dp outer, 4dp inner
        // and 2px vertical margins. Without it, each pane gets 8dp outer and vertical margins and
        // 4dp inner. In both cases the two inner 4dp margins give an 8dp joint.
        if (roundedWindows()) {
            int gap = deviceDp(8);
            int middle = gap / 2;
            boolean inset = !Ex5Session.enabled(this);
            int horizontalEdge = inset ? gap / 2 : gap;
            int verticalEdge = inset ? 2 : gap;
            params.setMargins(
                leftPane ? horizontalEdge : middle, verticalEdge,
                leftPane ? gap - middle : horizontalEdge, verticalEdge);
        }
        return params;
    }

    private void addWindowCornerMask(View host) {
        // Paints the host's background colour over everything outside a rounded rect, so the host
        // appears to have rounded corners.
        Drawable mask = new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Path path = new Path();
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // Radius is 20dp, capped at half the shorter side: a host 30px tall gets 15px
                // corners.
                float radius = Math.min(deviceDp(20), Math.min(bounds.width(), bounds.height()) / 2f);
                path.reset();
                // EVEN_ODD with the rect plus the rounded rect fills only the four corner areas
                // between them.
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, Path.Direction.CW);
                path.addRoundRect(
                    bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius,
                    Path.Direction.CW);
                // The colour is read on every draw, so a background change shows at the next
                // redraw.
                paint.setColor(splitWindowBackground());
                canvas.drawPath(path, paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        host.getOverlay().add(mask);
        View.OnLayoutChangeListener listener = (v, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            // Keeps the mask sized to the host after every layout pass.
            mask.setBounds(0, 0, right - left, bottom - top);
            mask.invalidateSelf();
        };
        host.addOnLayoutChangeListener(listener);
        windowMaskCleanups.put(host, () -> {
            host.removeOnLayoutChangeListener(listener);
            host.getOverlay().remove(mask);
        });
    }

    private void updateRatioDirections() {
        // -1 tells horizontalJoint that only two panes exist.
        int layout = thirdHostView == null ? -1 : currentLayout;
        styleRatioDirection(reduceLeft, false, layout, boundary);
        styleRatioDirection(enlargeLeft, true, layout, boundary);
    }

    /**
     * The arrow is rotated 90° for a horizontal joint. The spoken text combines a verb picked by
     * enlarges, a dimension word picked by orientation, and window number boundary + 1.
     */
    private void styleRatioDirection(ImageButton button, boolean enlarges, int layout, int boundary) {
        if (button == null) return;
        boolean horizontal = horizontalJoint(layout, boundary);
        button.setRotation(horizontal ? 90f : 0f);
        String action = (enlarges
            ? "\u0423\u0432\u0435\u043b\u0438\u0447\u0438\u0442\u044c "
            : "\u0423\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c ")
            + (horizontal ? "\u0432\u044b\u0441\u043e\u0442\u0443" : "\u0448\u0438\u0440\u0438\u043d\u0443")
            + " \u043e\u043a\u043d\u0430 " + (boundary + 1);
        button.setContentDescription(action);
        button.setTooltipText(action);
    }

    /**
     * Two panes show "60:40" and layout 2 shows "40:30:30". Stacked layouts show "60% / 40%",
     * where the second figure is the stacked column's top share.
     */
    private String islandRatioLabel(int layout, int firstPercentage, int secondPercentage) {
        if (layout < 0) return firstPercentage + ":" + (100 - firstPercentage);
        if (layout == 2) {
            return firstPercentage + ":" + secondPercentage + ":" +
                (100 - firstPercentage - secondPercentage);
        }
        return firstPercentage + "% / " + secondPercentage + "%";
    }

    private void refreshRatioControls() {
        updateRatioDirections();
        if (thirdHostView != null) {
            // Each ratio stays within 20..limit. In layout 2 the limit is 80 minus the other
            // column: with secondRatio 30, currentRatio may reach 50, keeping the third column at
            // 20 or more.
            int active = (boundary == 0) ? currentRatio : secondRatio;
            int limit = (currentLayout == 2)
                ? 80 - ((boundary == 0) ? secondRatio : currentRatio) : 80;
            if (ratioLabel != null) ratioLabel.setText(islandRatioLabel(currentLayout, currentRatio, secondRatio));
            updateRatioButton(reduceLeft, active > 20);
            updateRatioButton(enlargeLeft, active < limit);
            return;
        }
        if (ratioLabel != null) ratioLabel.setText(currentRatio + ":" + (100 - currentRatio));
        updateRatioButton(reduceLeft, currentRatio > 20);
        updateRatioButton(enlargeLeft, currentRatio < 80);
    }

    private int islandTouchSize() {
        // At least 48dp so the touch target stays usable even when islandButtonSize is smaller.
        return Math.max(deviceDp(48), dp(islandButtonSize()));
    }

    private void updateRatioButton(View button, boolean enabled) {
        if (button == null) return;
        button.setEnabled(enabled);
        // Disabled buttons are dimmed to 40% opacity.
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    private boolean dragResizeEnabled() {
        // Defaults to 1, so drag resizing is on when the key is unset.
        return prefs.getInt("split_resize_control", 1) == 1;
    }

    /**
     * Two panes go through setSplitRatio, which clamps. Three panes take both values as given and
     * then update weights, controls, storage and the island.
     */
    private void commitLiveDrag(int firstRatio, int secondInputRatio) {
        if (!splitShowing) return;
        if (thirdHostView == null) setSplitRatio(firstRatio);
        else {
            currentRatio = firstRatio;
            secondRatio = secondInputRatio;
            updateThreeWeights();
            refreshRatioControls();
            saveActiveRatio();
        }
        if (placeIsland != null) placeIsland.run();
    }

    private void setSplitRatio(int leftRatio) {
        if (!splitShowing) return;
        if (thirdHostView != null) {
            // In three-pane mode leftRatio is treated as a delta applied to the focused joint.
            // Example: boundary 1, currentRatio 40, secondRatio 30, leftRatio 45 gives a change of
            // 5, a limit of 80 - 40 = 40, and secondRatio 35.
            int leftChange = leftRatio - currentRatio;
            int focusedLimit = (currentLayout == 2)
                ? 80 - ((boundary == 0) ? secondRatio : currentRatio) : 80;
            if (boundary == 0) currentRatio = Math.max(20, Math.min(focusedLimit, currentRatio + leftChange));
            else secondRatio = Math.max(20, Math.min(focusedLimit, secondRatio + leftChange));
            updateThreeWeights();
            if (placeIsland != null) placeIsland.run();
            refreshRatioControls();
            saveActiveRatio();
            return;
        }
        int safe = clampRatio(leftRatio);
        // An unchanged clamped ratio returns early, skipping relayout and saving.
        if (safe == currentRatio) return;
        currentRatio = safe;
        LinearLayout.LayoutParams left = (LinearLayout.LayoutParams) leftHostView.getLayoutParams();
        LinearLayout.LayoutParams right = (LinearLayout.LayoutParams) rightHostView.getLayoutParams();
        left.weight = safe;
        right.weight = 100 - safe;
        splitRow.requestLayout();
        // The island moves only when it is placed at a boundary position.
        if (placeIsland != null && isBoundaryPosition(controlsPosition())) placeIsland.run();
        refreshRatioControls();
        saveActiveRatio();
    }

    private void saveActiveRatio() {
        // The recent-split snapshot is written even for temporary apps; only the preset update is
        // skipped.
        rememberRecentSplit(false);
        if (temporaryApps) return;
        if (activePresetIndex >= 0 && activePresetIndex < presets.size()) {
            Preset p = presets.get(activePresetIndex);
            // Rebuilds the preset from the current packages, ratios and layout, keeping its id,
            // name, bars mode and top offset.
            presets.set(activePresetIndex, new Preset(p.id, p.name, lastLeftPackage, lastRightPackage,
                currentRatio, p.systemBarsMode, p.topOffset, lastThirdPackage, currentLayout, secondRatio));
            savePresets();
        }
    }

    private void resetRatio() {
        // Three panes restore both launch values directly. Two panes go through setSplitRatio,
        // which clamps and may return early.
        if (thirdHostView != null) {
            currentRatio = ratioAtLaunch;
            secondRatio = secondAtLaunch;
            updateThreeWeights();
            refreshRatioControls();
            saveActiveRatio();
            if (placeIsland != null) placeIsland.run();
            return;
        }
        setSplitRatio(ratioAtLaunch);
    }

    private void swapApps() {
        if (!splitShowing || !hostsReady || leftHostView == null || rightHostView == null) return;
        if (thirdHostView != null) {
            // Rotates hosts and packages together, so repeated taps cycle A,B,C → B,C,A → C,A,B.
            View shifted = leftHostView;
            leftHostView = rightHostView;
            rightHostView = thirdHostView;
            thirdHostView = shifted;
            String shiftedPackage = lastLeftPackage;
            lastLeftPackage = lastRightPackage;
            lastRightPackage = lastThirdPackage;
            lastThirdPackage = shiftedPackage;
            saveActiveRatio();
            renderSplitRow();
            refreshReplacementControls();
            return;
        }
        View oldLeft = leftHostView;
        leftHostView = rightHostView;
        rightHostView = oldLeft;
        String oldPackage = lastLeftPackage;
        lastLeftPackage = lastRightPackage;
        lastRightPackage = oldPackage;
        rememberRecentSplit(false);
        if (!temporaryApps && activePresetIndex >= 0 && activePresetIndex < presets.size()) {
            Preset current = presets.get(activePresetIndex);
            // Only the apps and the ratio change in the stored preset.
            presets.set(activePresetIndex, current.withAppsAndRatio(lastLeftPackage, lastRightPackage, currentRatio));
            savePresets();
        }
        renderSplitRow();
        refreshReplacementControls();
    }

    private int globalSystemBarsMode() {
        // Falls back to the legacy hide_top_bar flag when system_bars_mode was never stored.
        int legacy = prefs.getBoolean("hide_top_bar", false) ? BARS_HIDE_TOP : BARS_VISIBLE;
        return topBarMode(prefs.getInt("system_bars_mode", legacy));
    }

    // 3 = transparent top, 1 = hide top (mode 2 is folded into it), anything else = visible.
    private static int topBarMode(int value) {
        if (value == BARS_TRANSPARENT_TOP) return BARS_TRANSPARENT_TOP;
        return (value == BARS_HIDE_TOP || value == 2) ? BARS_HIDE_TOP : BARS_VISIBLE;
    }

    /**
     * Takes the values produced by topBarMode.
     */
    private static String systemBarsModeName(int mode) {
        if (mode == BARS_TRANSPARENT_TOP) return "Transparent top";
        return mode == BARS_HIDE_TOP ? "Hide top only" : "Visible";
    }

    private void applyHomeSystemBars() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        // In the dark theme, 0 clears all visibility flags, including the light-bar icon flags.
        getWindow().getDecorView().setSystemUiVisibility(lightTheme
            ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
    }

    private void applySplitSystemBars(int mode) {
        // When Ex5Session.enabled is true, the home bar styling is always used.
        if (Ex5Session.enabled(this)) {
            applyHomeSystemBars();
            return;
        }
        if (mode == BARS_TRANSPARENT_TOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // Transparency 75 gives round(25 × 2.55) = 64, so the status bar is black at alpha 64.
            int alpha = Math.round((100 - topBarTransparency()) * 255f / 100f);
            window.setStatusBarColor(Color.argb(alpha, 0, 0, 0));
            window.setNavigationBarColor(background);
            // Contrast enforcement is turned off so the system does not add its own scrim behind
            // the status bar.
            window.setStatusBarContrastEnforced(false);
            // LAYOUT_FULLSCREEN lets content draw under the translucent status bar.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (lightTheme) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
            return;
        }
        // Any mode other than 1 or 3 shows the visible home bars.
        if (mode != BARS_HIDE_TOP) {
            applyHomeSystemBars();
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky hides the status bar, which only comes back briefly when the user
        // swipes.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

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
        activeBarsMode = BARS_VISIBLE;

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
        if (Ex5Session.enabled(this) || backgroundSplitMode() != KEEP_SPLIT) {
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
            activePresetIndex = presets.indexOf(findPresetById(saved.preset.id));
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
                && ex5ReturnMode() != EX5_KEEP_WINDOWS && !isFinishing();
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

    /*
     * Builds the diagnostics, backup and settings-tile parts of the main screen from code-created
     * views, and routes their actions through DiagnosticDelivery, the system document picker and the
     * public Downloads folder. A diagnostic report is previewed as a Snapshot, and that same snapshot
     * is what gets sent, retried or exported. The sendingDiagnostics flag allows only one send at a
     * time, and pendingReport carries the report text to the Downloads save path. Backups are listed
     * from Downloads as files whose names start with talritec-backup and end in .json, newest
     * first, and can be deleted one by one.
     */

    private void addDiagnosticsSettings(LinearLayout panel) {
        LinearLayout state = settingsBlock(panel, "Состояние разделения");
        // Shows lastAttempt as it was when the panel was built. Later changes to the field do not
        // update this view.
        TextView stateText = text(lastAttempt, 17, false);
        state.addView(stateText);

        LinearLayout device = settingsBlock(panel, "ГУ и приложение");
        TextView deviceText = text(Build.MODEL + " · Android " + Build.VERSION.RELEASE
                + "\nСборка ГУ · " + Build.DISPLAY + "\nTalriTec · " + appVersion(), 16, false);
        deviceText.setTextColor(muted);
        device.addView(deviceText);

        addSettingsTile(panel, "Показать отчёт", R.drawable.ic_settings_view)
                .setOnClickListener(v -> showDiagnosticReport());
        diagnosticReceipt = text("", 15, false);
        diagnosticReceipt.setTextColor(muted);
        diagnosticReceipt.setTextIsSelectable(true);
        panel.addView(diagnosticReceipt);
        // Called at once so the receipt line starts hidden or filled to match what
        // DiagnosticDelivery already stores.
        refreshDiagnosticReceipt();
    }

    private void refreshDiagnosticReceipt() {
        if (diagnosticReceipt == null) return;
        String receipt = diagnosticDelivery.lastReceipt();
        // An empty receipt hides the view with GONE, so no blank row takes up space. The text is
        // set either way.
        diagnosticReceipt.setVisibility(receipt.isEmpty() ? View.GONE : View.VISIBLE);
        diagnosticReceipt.setText("Последний отправленный отчёт: " + receipt);
    }

    private void showDiagnosticReport() {
        showDiagnosticReport(diagnosticDelivery.preview(buildDiagnosticReport()), false);
    }

    /**
     * When retry is true the dialog shows a stored snapshot, gets a different title and send
     * label, and never offers the nested "previous attempt" tile.
     */
    private void showDiagnosticReport(DiagnosticDelivery.Snapshot report, boolean retry) {
        LinearLayout panel = vertical();
        String modeText = "Разработчик получит только текст, который показан ниже.";
        String receipt = diagnosticDelivery.lastReceipt();
        if (!receipt.isEmpty()) {
            modeText += "\nПоследний отправленный отчёт: " + receipt;
        }
        TextView mode = text(modeText, 15, false);
        mode.setTextColor(muted);
        panel.addView(mode);
        // Read before the dialog is built so the comparison below sees the pending attempt as it
        // was when the dialog opened.
        DiagnosticDelivery.Snapshot current = diagnosticDelivery.pending();
        ScrollView scroller = new ScrollView(this);
        scroller.addView(panel);
        // The dialog is built before the panel is filled so the tile listener can capture it and
        // dismiss it. Views added to panel afterwards still appear because the scroller already
        // holds that panel. The height is the smaller of dp(420) and half the display height: if
        // dp(420) is 840 px on a 1000 px tall screen, the scroller gets 500 px.
        Dialog dialog = panelDialog(retry ? "Предыдущая отправка" : "Отчёт диагностики",
                 scroller, Math.min(dp(420), getResources().getDisplayMetrics().heightPixels / 2),
                 "Закрыть",
                 retry ? "Повторить отправку" : "Отправить разработчику",
                 () -> sendDiagnosticReport(report),
                 "Сохранить TXT", () -> exportDiagnostics(report.report));
        // Offer the previously failed attempt when the fresh report would replace it
        if (!retry && current != null && current.key.equals(report.replaces)) {
            addSettingsTile(panel, "Предыдущая отправка", R.drawable.ic_settings_view)
                    .setOnClickListener(v -> {
                        dialog.dismiss();
                        showDiagnosticReport(current, true);
                    });
            TextView warning = text("Свежий отчёт заменит сохранённую попытку, если его отправить.", 15, false);
            warning.setTextColor(muted);
            panel.addView(warning);
        }
        // The report text goes last and is selectable and monospace, so the exact text the
        // developer receives can be copied as shown.
        TextView reportText = text(report.report, 15, false);
        reportText.setTextIsSelectable(true);
        reportText.setTypeface(Typeface.MONOSPACE);
        reportText.setPadding(0, dp(12), 0, 0);
        panel.addView(reportText);
        showPanelDialog(dialog);
    }

    private boolean sendDiagnosticReport(DiagnosticDelivery.Snapshot report) {
        // Rejects the request while an earlier send is still in progress, so the same snapshot is
        // never submitted twice at once.
        if (sendingDiagnostics) {
            toast("Отчёт уже отправляется");
            return false;
        }
        sendingDiagnostics = true;
        toast("Отправка отчёта…");
        diagnosticDelivery.send(report, (ticket, error) -> {
            // Cleared before the lifecycle check so a send that finishes after the activity closes
            // does not leave the flag stuck.
            sendingDiagnostics = false;
            if (isFinishing() || isDestroyed()) return;
            // A non-empty ticket means success. Otherwise error holds the message for the failure
            // dialog.
            if (!ticket.isEmpty()) {
                refreshDiagnosticReceipt();
                TextView number = text(ticket
                        + "\nСообщите этот номер разработчику.", 21, false);
                number.setTextIsSelectable(true);
                showPanelDialog(panelDialog("Отчёт отправлен", number, ViewGroup.LayoutParams.WRAP_CONTENT,
                        "Готово", null, null));
                return;
            }
            TextView failure = text(error
                    + "\n\nПовторная отправка использует тот же отчёт. Можно открыть свежий отчёт отдельно.",
                    17, false);
            // Retry sends the same snapshot again instead of building a new one, and "new report"
            // opens a fresh preview.
            showPanelDialog(panelDialog("Отправка диагностики", failure, ViewGroup.LayoutParams.WRAP_CONTENT,
                    "Закрыть", "Повторить", () -> sendDiagnosticReport(report),
                    "Новый отчёт", this::showDiagnosticReport));
        });
        return true;
    }

    private void exportDiagnostics(String report) {
        // Stored in the field because the document picker returns its result later, through the
        // activity result for request code 5021.
        pendingReport = report;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, diagnosticFilename());
        try {
            startActivityForResult(save, REQUEST_EXPORT_REPORT);
        } catch (ActivityNotFoundException | SecurityException fallback) {
            // When no picker can be started, or starting it is refused, the report is written
            // straight to Downloads instead.
            saveDiagnosticsToDownloads();
        }
    }

    private String diagnosticFilename() {
        // Locale.ROOT keeps the digits in ASCII whatever the device locale is. The milliseconds
        // part keeps two exports made in the same second from getting the same name.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        return "TalriTec-diagnostics-" + stamp + ".txt";
    }

    private void saveDiagnosticsToDownloads() {
        String report = pendingReport;
        // Cleared before the empty check so a failed or repeated call cannot write the same report
        // twice.
        pendingReport = "";
        if (report.isEmpty()) return;
        String filename = diagnosticFilename();
        Uri insertedUri = null;
        try {
            ContentValues pending = new ContentValues();
            pending.put(MediaStore.Downloads.DISPLAY_NAME, filename);
            pending.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            pending.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING=1 keeps the new Downloads entry hidden from other apps until the content
            // is written and the flag is set back to 0 below.
            pending.put(MediaStore.Downloads.IS_PENDING, 1);
            insertedUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, pending);
            if (insertedUri == null) throw new IOException("Downloads unavailable");
            writeDiagnosticReport(insertedUri, report);
            ContentValues published = new ContentValues();
            published.put(MediaStore.Downloads.IS_PENDING, 0);
            // Exactly one updated row means the entry was published. Any other count is treated as
            // a failure, and the catch block deletes the entry.
            if (getContentResolver().update(insertedUri, published, null, null) != 1) {
                throw new IOException("Could not publish report");
            }
            showMessagePanel("Отчёт сохранён",
                    "Файл в папке «Загрузки»\n" + filename, "Готово", null, null);
        } catch (IOException | RuntimeException fallback) {
            // Removes the half-written or unpublished entry so a failed save leaves nothing
            // behind. An error during that cleanup is ignored so the user still sees the toast.
            if (insertedUri != null) {
                try {
                    getContentResolver().delete(insertedUri, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            toast("Не удалось сохранить отчёт в «Загрузки»");
        }
    }

    private void writeDiagnosticReport(Uri uri, String report) throws IOException {
        // ContentResolver.openOutputStream can return null. Try-with-resources closes the stream
        // even when the write throws.
        try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
            if (stream == null) throw new IOException("Could not open report file");
            stream.write(report.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void addBackupSettings(LinearLayout panel) {
        TextView label = text("Сохраняет пресеты и настройки TalriTec в файл JSON.",
                18, false);
        label.setTextColor(muted);
        panel.addView(label, new LinearLayout.LayoutParams(-1, dp(56)));
        addBackupTile(panel, "Сохранить резервную копию", () -> chooseBackupFile(true));
        addBackupTile(panel, "Восстановить из копии", () -> chooseBackupFile(false));
        addBackupTile(panel, "Управление копиями", this::manageBackups);
    }

    private void addBackupTile(LinearLayout panel, String label, Runnable action) {
        addSettingsTile(panel, label, R.drawable.ic_settings_backup)
                .setOnClickListener(v -> action.run());
    }

    /**
     * Returns the button so the caller can attach its own click action. The relative drawables put
     * the icon at the start and a chevron at the end, mirrored in right-to-left layouts.
     */
    private Button addSettingsTile(LinearLayout panel, String label, int iconRes) {
        Button button = button(label, surfaceColor, foreground);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPaddingRelative(dp(16), 0, dp(16), 0);
        button.setCompoundDrawablePadding(dp(12));
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setCompoundDrawablesRelative(
                tileIcon(iconRes, foreground, 24), null,
                tileIcon(R.drawable.ic_settings_chevron, muted, 20), null);
        int surfaceState = lightTheme ? 0xFFE2E8EF : 0xFF2D353E;
        button.setBackground(touchBackground(surfaceState, dp(17)));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, dp(64));
        parameters.topMargin = dp(6);
        parameters.bottomMargin = dp(12);
        panel.addView(button, parameters);
        return button;
    }

    private Drawable tileIcon(int res, int color, int size) {
        // mutate() gives this tile its own drawable state, so the tint does not change other uses
        // of the same resource.
        Drawable drawable = getDrawable(res).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(size), dp(size));
        return drawable;
    }

    private File downloadsFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private File[] downloadsBackups() throws IOException {
        File folder = downloadsFolder();
        // The name check ignores case because the name is lower-cased with Locale.ROOT first, so
        // TalriTec-Backup.JSON matches too.
        File[] backups = folder.listFiles(file -> {
            String name = file.getName().toLowerCase(Locale.ROOT);
            return file.isFile() && name.startsWith("talritec-backup")
                    && name.endsWith(".json");
        });
        // listFiles returns null when the folder cannot be listed. A missing folder counts as "no
        // backups", but an existing folder that cannot be read is reported as an error.
        if (backups == null) {
            if (!folder.exists()) return new File[0];
            throw new IOException("Папка «Загрузки» недоступна");
        }
        // Sorted by modification time in descending order, so the newest backup is listed first.
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified).reversed());
        return backups;
    }

    private void manageBackups() {
        // Any result other than 0 (PERMISSION_GRANTED) asks for storage access with request code
        // 5026 and stops, without listing anything.
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_DOWNLOADS_MANAGE);
            return;
        }
        File[] backups;
        try {
            backups = downloadsBackups();
        } catch (IOException | SecurityException accessError) {
            reportBackupError(false, accessError);
            return;
        }
        if (backups.length == 0) {
            showMessagePanel("В папке «Загрузки» нет копий TalriTec",
                    "Здесь появятся резервные копии TalriTec, сохранённые в «Загрузках».",
                    "Понятно", null, null);
            return;
        }
        LinearLayout panel = vertical();
        ScrollView scroller = new ScrollView(this);
        scroller.addView(panel);
        int rowHeight = dp(56);
        // The dialog grows one row per backup up to six rows. With 9 backups it is 6 × dp(56) tall
        // and the rest scroll.
        Dialog backupDialog = panelDialog("Управление копиями в «Загрузках»",
                scroller, Math.min(backups.length, 6) * rowHeight, "Готово", null, null);
        for (File backup : backups) {
            LinearLayout row = horizontal();
            TextView name = text(backup.getName(), 16, false);
            name.setSingleLine(true);
            // Middle ellipsis keeps both the common prefix and the distinguishing end of long
            // backup names visible.
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            row.addView(name, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            Button delete = button("×", cardColor, foreground);
            delete.setPadding(0, 0, 0, 0);
            delete.setContentDescription("Удалить " + backup.getName());
            row.addView(delete, new LinearLayout.LayoutParams(dp(54),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            panel.addView(row, new LinearLayout.LayoutParams(-1, rowHeight));
            delete.setOnClickListener(v -> showMessagePanel("Удалить резервную копию?",
                    backup.getName(), "Отмена", "Удалить", () -> {
                        try {
                            if (!backup.delete()) {
                                throw new IOException("Не удалось удалить файл");
                            }
                        } catch (IOException | SecurityException deleteError) {
                            Log.w("TalriTec", "Backup deletion failed", deleteError);
                            toast("Не удалось удалить копию");
                            return true;
                        }
                        toast("Резервная копия удалена");
                        // After a successful delete the dialog is closed and rebuilt, so the list
                        // shrinks. Once the last file is gone, the "no backups" message is shown
                        // instead.
                        backupDialog.dismiss();
                        manageBackups();
                        return true;
                    }));
        }
        showPanelDialog(backupDialog);
    }

    private void chooseBackupFile(boolean export) {
        Intent file = new Intent(export
                ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(export ? "application/json" : "*/*");
        if (export) file.putExtra(Intent.EXTRA_TITLE, "TalriTec-backup.json");
        // Separate request codes let the activity result tell a save from a restore.
        int request = export ? REQUEST_EXPORT_BACKUP : REQUEST_IMPORT_BACKUP;
        try {
            startActivityForResult(file, request);
        } catch (ActivityNotFoundException | SecurityException fallback) {
            // Without a usable picker, the same export or import direction falls back to
            // openDownloadsBackup.
            openDownloadsBackup(export);
        }
    }

    /*
     * Saves and restores the app's presets and selected preferences as a versioned JSON backup, either
     * as a timestamped file in the Downloads folder or in a document whose URI comes back through an
     * activity result, and also saves pending diagnostic reports. Export builds one byte array in
     * backupBytes and writes it atomically or through the content resolver. Import reads at most 1
     * MiB, validates every preset and setting, stages all changes in a single SharedPreferences
     * editor, and applies them only after the user confirms. Permission and activity results are
     * routed by request code: 5024/5025 retry the Downloads export/import, 5026 reruns manageBackups,
     * 5027 saves pendingReport, and 5022/5023/5021 carry chosen URIs.
     */

    /**
     * Without the needed storage permission this only requests it and returns;
     * onRequestPermissionsResult later calls back here with export set when the code was 5024.
     */
    private void openDownloadsBackup(boolean export) {
        String permission = export
                ? "android.permission.WRITE_EXTERNAL_STORAGE"
                : "android.permission.READ_EXTERNAL_STORAGE";
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission},
                    export ? REQUEST_DOWNLOADS_EXPORT : REQUEST_DOWNLOADS_IMPORT);
            return;
        }
        try {
            if (export) {
                File downloads = downloadsFolder();
                if (!downloads.isDirectory() && !downloads.mkdirs()) {
                    throw new IOException("Не удалось открыть папку «Загрузки»");
                }
                // Millisecond precision keeps two exports made within the same second from
                // producing the same file name.
                String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT)
                        .format(new Date());
                File file = new File(downloads, "TalriTec-backup-" + time + ".json");
                saveDownloadsBackup(file);
                showMessagePanel("Резервная копия сохранена", "Файл в папке «Загрузки»\n"
                        + file.getName(), "Готово", null, null);
            } else {
                File[] files = downloadsBackups();
                // An empty list shows a hint instead of opening an empty choice dialog.
                if (files.length == 0) {
                    showMessagePanel("В папке «Загрузки» нет копий", "Поместите в «Загрузки» "
                            + "JSON-файл с именем, начинающимся с TalriTec-backup.",
                            "Понятно", null, null);
                    return;
                }
                String[] names = new String[files.length];
                for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
                // The selection callback runs after this try block has finished, so it catches its
                // own errors; readBackup closes the stream itself.
                showChoiceDialog("Резервные копии в «Загрузках»", names, -1, index -> {
                    try {
                        readBackup(new FileInputStream(files[index]));
                    } catch (IOException | JSONException | SecurityException exception) {
                        reportBackupError(false, exception);
                    }
                });
            }
        } catch (IOException | JSONException | SecurityException exception) {
            // The export flag picks the matching toast for the direction that failed.
            reportBackupError(export, exception);
        }
    }

    /**
     * AtomicFile writes into a separate file and replaces the target only in finishWrite, so a
     * failed write leaves any earlier file intact; failWrite discards the partial data before the
     * exception is rethrown.
     */
    private void saveDownloadsBackup(File file) throws IOException, JSONException {
        byte[] bytes = backupBytes();
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            stream.write(bytes);
            atomicFile.finishWrite(stream);
        } catch (IOException | RuntimeException exception) {
            atomicFile.failWrite(stream);
            throw exception;
        }
        // Final check that the renamed file holds exactly the bytes produced.
        if (file.length() != bytes.length) throw new IOException("Не удалось записать файл");
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On denial the held report is cleared, so a later grant cannot save stale text.
        if (requestCode == REQUEST_REPORT_DOWNLOADS) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveDiagnosticsToDownloads();
            } else {
                pendingReport = "";
                toast("Для сохранения TXT в «Загрузки» нужен доступ к файлам");
            }
            return;
        }
        // Any other request code belongs to other callers and is ignored here.
        if (requestCode != REQUEST_DOWNLOADS_EXPORT
                && requestCode != REQUEST_DOWNLOADS_IMPORT
                && requestCode != REQUEST_DOWNLOADS_MANAGE) return;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant repeats the original action: 5026 reruns manageBackups, 5024 exports, 5025
            // imports.
            if (requestCode == REQUEST_DOWNLOADS_MANAGE) manageBackups();
            else openDownloadsBackup(requestCode == REQUEST_DOWNLOADS_EXPORT);
        } else {
            toast("Для резервной копии разрешите TalriTec доступ к файлам в настройках Android");
        }
    }

    /**
     * Only keys that actually exist in prefs are copied, so unset settings are omitted instead of
     * written as defaults. Presets are embedded as a parsed JSON array, so a malformed stored
     * string throws JSONException. The pretty-printed result is capped at 1048576 bytes, the same
     * limit readBackup enforces, so every exported file can be read back.
     */
    private byte[] backupBytes() throws IOException, JSONException {
        JSONObject settings = new JSONObject();
        Map<String, ?> values = prefs.getAll();
        for (String[] group : new String[][]{BACKUP_SWITCHES, BACKUP_NUMBERS,
                BACKUP_POSITIONS, BACKUP_PRESET_REFS}) {
            for (String key : group) if (values.containsKey(key)) settings.put(key, values.get(key));
        }
        settings.put("favorite_apps", new JSONArray(new ArrayList<>(favoriteApps())));
        JSONObject root = new JSONObject()
                .put("format", "TalriTec")
                .put("version", 1)
                .put("presets", new JSONArray(prefs.getString("presets", "[]")))
                .put("settings", settings);
        byte[] bytes = root.toString(2).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BACKUP_BYTES) throw new IOException("Файл слишком большой");
        return bytes;
    }

    private void writeBackup(Uri uri) throws IOException, JSONException {
        byte[] bytes = backupBytes();
        // Mode "wt" truncates the target, so a shorter backup leaves no trailing bytes from an
        // older one.
        try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
            if (stream == null) throw new IOException("Не удалось открыть файл");
            stream.write(bytes);
        }
        toast("Резервная копия сохранена");
    }

    /**
     * Everything is parsed and validated before any preference changes; a thrown exception at any
     * point leaves prefs untouched.
     */
    private void readBackup(InputStream rawInput) throws IOException, JSONException {
        JSONObject root;
        try (InputStream input = rawInput) {
            if (input == null) throw new IOException("Не удалось открыть файл");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each append: with 1048000 bytes held and a read of 8192,
                // 1056192 exceeds 1048576 and the read stops, so memory never grows far past the
                // limit.
                if (output.size() + read > MAX_BACKUP_BYTES) {
                    throw new IOException("Файл слишком большой");
                }
                output.write(buffer, 0, read);
            }
            root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
        // A missing version yields optInt 0 and is rejected like any other version.
        if (!"TalriTec".equals(root.optString("format")) || root.optInt("version") != 1) {
            throw new JSONException("Формат резервной копии не поддерживается");
        }
        JSONArray backupPresets = root.getJSONArray("presets");
        Set<String> presetIds = new LinkedHashSet<>();
        for (int index = 0; index < backupPresets.length(); index++) {
            JSONObject item = backupPresets.getJSONObject(index);
            String id = backupString(item, "id");
            String left = backupString(item, "left");
            String right = backupString(item, "right");
            // The name is read only to require that it is a string.
            backupString(item, "name");
            // An empty third skips the three-window checks. With arrangement 2, ratio 40 and
            // secondRatio 45, the sum 85 exceeds 80 and the preset is rejected; ratio 30 with
            // secondRatio 50 gives 80 and passes.
            if (item.has("third")) {
                String third = backupString(item, "third");
                int arrangement = item.optInt("layout", 0);
                int secondRatio = item.optInt("secondRatio", 50);
                if (!third.isEmpty() && (third.equals(left) || third.equals(right)
                        || arrangement < 0 || arrangement > 2 || secondRatio < 20
                        || secondRatio > 80
                        || (arrangement == 2 && (item.optInt("ratio", 50) > 60
                        || item.optInt("ratio", 50) + secondRatio > 80)))) {
                    throw new JSONException("Некорректные параметры трёх окон");
                }
            }
            // add returns false for a repeated id, so duplicate ids reject the whole backup; the
            // set is later used to filter preset references.
            if (id.isEmpty() || !presetIds.add(id) || left.isEmpty() || right.isEmpty()
                    || left.equals(right)) {
                throw new JSONException("Некорректный пресет");
            }
        }

        // Changes are only staged here; nothing reaches prefs until apply runs in the confirmation
        // callback.
        SharedPreferences.Editor changes = prefs.edit()
                .putString("presets", backupPresets.toString())
                .remove("last_split_snapshot");
        // If a setting is invalid this throws before the panel is shown, and the staged editor is
        // simply dropped.
        restoreBackupSettings(changes, root.getJSONObject("settings"), presetIds);
        showMessagePanel("Восстановить резервную копию?", "Текущие пресеты и настройки "
                + "TalriTec будут заменены.\nПресетов в копии: "
                + backupPresets.length(), "Отмена", "Восстановить", () -> {
            changes.apply();
            // The in-memory list is cleared so loadPresets rebuilds it from the restored prefs,
            // then observers of PresetProvider.PRESETS are notified.
            presets.clear();
            loadPresets();
            getContentResolver().notifyChange(PresetProvider.PRESETS, null);
            // The background notification service is started or stopped to match the restored
            // switch.
            if (prefs.getBoolean("background_notification", false)) {
                startBackgroundNotification();
            } else {
                stopService(new Intent(this, BackgroundNotificationService.class));
            }
            showHome();
            toast("Резервная копия восстановлена");
            return true;
        });
    }

    /**
     * Each key is removed first and written again only when the backup holds a valid value, so
     * settings absent from the backup lose their current values. Types are strict: switches must
     * be JSON booleans, numbers must be Integer.
     */
    private void restoreBackupSettings(SharedPreferences.Editor changes, JSONObject settings,
            Set<String> presetIds) throws JSONException {
        // Older backups stored the resize mode as a boolean.
        if (!settings.has("split_resize_control") && settings.has("live_split_drag")) {
            Object legacy = settings.get("live_split_drag");
            if (!(legacy instanceof Boolean)) {
                throw new JSONException("Некорректный способ изменения размеров");
            }
            // true becomes 1 and false 0, the only values the numeric checks below accept for
            // split_resize_control.
            settings.put("split_resize_control", ((Boolean) legacy) ? 1 : 0);
        }
        Set<String> favoriteApps = new LinkedHashSet<>();
        if (settings.has("favorite_apps")) {
            Object raw = settings.get("favorite_apps");
            // At most 512 entries, each a string of up to 255 characters with two or more
            // dot-separated segments of letters, digits or underscores: "a.b" passes, "ab" fails.
            if (!(raw instanceof JSONArray) || ((JSONArray) raw).length() > 512) {
                throw new JSONException("Некорректный список избранных приложений");
            }
            JSONArray favorites = (JSONArray) raw;
            for (int index = 0; index < favorites.length(); index++) {
                Object value = favorites.get(index);
                if (!(value instanceof String) || ((String) value).length() > 255
                        || !((String) value).matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) {
                    throw new JSONException("Некорректное избранное приложение");
                }
                favoriteApps.add((String) value);
            }
        }
        // Written even when empty, so current favorites are always replaced.
        changes.putStringSet("favorite_apps", favoriteApps);
        for (String key : BACKUP_SWITCHES) {
            changes.remove(key);
            if (settings.has(key)) {
                Object value = settings.get(key);
                if (!(value instanceof Boolean)) {
                    throw new JSONException("Некорректная настройка " + key);
                }
                changes.putBoolean(key, (Boolean) value);
            }
        }
        for (String key : BACKUP_NUMBERS) {
            changes.remove(key);
            if (settings.has(key)) {
                Object rawValue = settings.get(key);
                // A value written as 1.5 parses as a Double and is rejected rather than truncated.
                if (!(rawValue instanceof Integer)) {
                    throw new JSONException("Некорректная настройка " + key);
                }
                int value = (Integer) rawValue;
                // ui_scale must be 100 to 150 in steps of 10 (110 passes, 115 fails); any
                // *_start_minute must be 0 to 1439.
                if (("ui_scale".equals(key)
                        && (value < 100 || value > 150 || value % 10 != 0))
                        || ("split_resize_control".equals(key) && (value < 0 || value > 1))
                        || ("ex5_return_mode".equals(key) && (value < 0 || value > 2))
                        || ("floating_split_return_size".equals(key)
                        && !FloatingSplitReturn.validSize(value))
                        || ("theme_mode".equals(key) && (value < 0 || value > 2))
                        || ("island_transparency".equals(key) && (value < 0 || value > 100))
                        || (key.endsWith("_start_minute") && (value < 0 || value >= 24 * 60))) {
                    throw new JSONException("Некорректное значение " + key);
                }
                changes.putInt(key, value);
            }
        }
        for (String key : BACKUP_POSITIONS) {
            changes.remove(key);
            if (settings.has(key)) {
                double value = settings.getDouble(key);
                // The negated test also rejects NaN, which fails every comparison.
                if (!(value >= 0d && value <= 1d)) {
                    throw new JSONException("Некорректное положение элемента");
                }
                changes.putFloat(key, (float) value);
            }
        }
        for (String key : BACKUP_PRESET_REFS) {
            changes.remove(key);
            if (settings.has(key)) {
                String id = backupString(settings, key);
                // A reference to an id the backup lacks is dropped silently; the key was already
                // removed, so it stays unset.
                if (presetIds.contains(id)) changes.putString(key, id);
            }
        }
    }

    /**
     * Unlike getString, a non-string such as the number 5 is rejected instead of converted; a
     * missing key throws from get.
     */
    private String backupString(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException("Некорректное поле " + key);
        return (String) value;
    }

    /**
     * The full exception goes to the log; the user sees only a generic message for the direction
     * that failed.
     */
    private void reportBackupError(boolean export, Exception exception) {
        Log.w("TalriTec", "Backup operation failed", exception);
        toast(export ? "Не удалось сохранить резервную копию"
                : "Не удалось прочитать резервную копию TalriTec");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data can be null, for example when the picker is cancelled.
        Uri uri = data == null ? null : data.getData();
        if (requestCode == REQUEST_EXPORT_BACKUP || requestCode == REQUEST_IMPORT_BACKUP) {
            if (resultCode != RESULT_OK || uri == null) return;
            try {
                if (requestCode == REQUEST_EXPORT_BACKUP) writeBackup(uri);
                else readBackup(getContentResolver().openInputStream(uri));
            } catch (Exception exception) {
                reportBackupError(requestCode == REQUEST_EXPORT_BACKUP, exception);
            }
            return;
        }
        if (requestCode != REQUEST_EXPORT_REPORT) return;
        // The held text is consumed before the result is checked, so a cancelled or failed save
        // never leaves it behind.
        String report = pendingReport;
        pendingReport = "";
        if (resultCode == RESULT_OK && uri != null) {
            // Empty text means nothing is held to write, so the user is asked to reopen the
            // report.
            if (report.isEmpty()) {
                toast("Откройте отчёт заново и повторите сохранение");
                return;
            }
            try {
                writeDiagnosticReport(uri, report);
                toast("Диагностический отчёт сохранён");
            } catch (IOException | RuntimeException error) {
                toast("Не удалось сохранить отчёт");
            }
        } else {
            toast("Сохранение отчёта отменено");
        }
    }

    /*
     * Builds the whole interface in code and assembles a plain-text diagnostic report. The text,
     * button, card and sidebar helpers all size themselves through dp and scaledSp, which apply the
     * stored ui_scale preference and, when Ex5Session reports enabled, a screen-width factor. They
     * read the theme colour fields (background, foreground, muted, cardColor) and the prefs and root
     * fields, so these must be set before any view is built. The report collects build, display,
     * preference, running-service, reflection and permission data, then adds package details for every
     * app named by the presets or the last split. Labels and icons are looked up in the apps list,
     * with fallbacks when a package is missing.
     */

    /**
     * Sections appear in a fixed order, and lastAttempt is printed twice: once in the summary and
     * once under [TalriTec]. prefs must already be initialised because several lines read from
     * it.
     */
    private String buildDiagnosticReport() {
        StringBuilder d=new StringBuilder();
        d.append("TalriTec ").append(appVersion()).append(" · Диагностика\n");
        // Locale.US keeps the digits ASCII whatever the device locale is. Z prints a numeric
        // offset such as +0300.
        d.append("Дата · ").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.US).format(new Date())).append("\n\n");
        d.append("Работа TalriTec\n").append(lastAttempt).append("\n\n");
        d.append("ГУ и приложение\n");
        d.append("[OS]\n");
        d.append("Android release: ").append(Build.VERSION.RELEASE).append('\n');
        d.append("API level: ").append(Build.VERSION.SDK_INT).append('\n');
        d.append("Security patch: ").append(Build.VERSION.SECURITY_PATCH).append('\n');
        d.append("Build fingerprint: ").append(Build.FINGERPRINT).append('\n');
        d.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
        d.append("Brand: ").append(Build.BRAND).append('\n');
        d.append("Model: ").append(Build.MODEL).append('\n');
        d.append("Device: ").append(Build.DEVICE).append('\n');
        d.append("Product: ").append(Build.PRODUCT).append('\n');
        d.append("Hardware: ").append(Build.HARDWARE).append('\n');
        d.append("Locale: ").append(Locale.getDefault()).append('\n');
        Display display=getWindowManager().getDefaultDisplay();
        // getRealMetrics reports the full physical resolution, including areas taken by system
        // bars.
        DisplayMetrics real=new DisplayMetrics(); display.getRealMetrics(real);
        d.append("\n[Display]\n");
        d.append("Display id: ").append(display.getDisplayId()).append('\n');
        d.append("Real resolution: ").append(real.widthPixels).append('x').append(real.heightPixels).append('\n');
        d.append("Density: ").append(real.densityDpi).append(" dpi (scale ").append(real.density).append(")\n");
        d.append("Rotation: ").append(display.getRotation()).append('\n');
        d.append("\n[GalaxySplit]\n");
        d.append("Version: ").append(appVersion()).append('\n');
        d.append("Target SDK: ").append(getApplicationInfo().targetSdkVersion).append('\n');
        d.append("Process UID: ").append(android.os.Process.myUid()).append('\n');
        d.append("Last split attempt: ").append(lastAttempt).append('\n');
        d.append("Last left package: ").append(lastLeftPackage).append('\n');
        d.append("Last right package: ").append(lastRightPackage).append('\n');
        d.append("Divider width: ").append(prefs.getInt("divider_width",64)).append(" dp\n");
        // %08X prints the ARGB int as eight hex digits. The default ACCENT rgb(100,166,255) with
        // full alpha prints as #FF64A6FF.
        d.append("Divider color: ").append(String.format(Locale.US,"#%08X",prefs.getInt("divider_color",ACCENT))).append('\n');
        d.append("\n[Background work]\n");
        d.append("Process PID: ").append(android.os.Process.myPid()).append('\n');
        d.append("Notification enabled: ").append(prefs.getBoolean("background_notification",false)).append('\n');
        d.append("Last boot action: ").append(prefs.getString("background_last_boot_action","Not received")).append('\n');
        d.append("Last boot time (epoch ms): ").append(prefs.getLong("background_last_boot_time",0)).append('\n');
        d.append("Split showing: ").append(splitShowing).append('\n');
        // The label and the value both come from the same Ex5Session.enabled check, so they always
        // match each other.
        d.append(Ex5Session.enabled(this)?"EX5 return mode: ":"Background split mode: ").append(Ex5Session.enabled(this)?ex5ReturnMode():backgroundSplitMode()).append('\n');
        try{
            ActivityManager movementAm=getSystemService(ActivityManager.class);
            boolean notificationServiceRunning=false;
            // Scans at most 100 running services and compares each class name with
            // BackgroundNotificationService. If nothing matches, the "not running" line is written
            // instead.
            for(ActivityManager.RunningServiceInfo service:movementAm.getRunningServices(100))
                if(BackgroundNotificationService.class.getName().equals(service.service.getClassName())){
                    notificationServiceRunning=true;
                    d.append("Notification service PID: ").append(service.pid)
                        .append("\nNotification service foreground: ").append(service.foreground).append('\n');
                }
            if(!notificationServiceRunning)d.append("Notification service: not running\n");
        }catch(RuntimeException error){d.append("Notification service check: ").append(shortError(error)).append('\n');}
        d.append("\n[System bars guard]\n").append(splitBarsGuardStatus).append('\n');
        d.append("\n[Live resizing]\n").append(liveDragStatus).append('\n');
        d.append("\n[Three windows]\n");
        d.append("Third source: ").append(lastThirdPackage).append('\n');
        d.append("Layout: ").append(currentLayout).append('\n');
        d.append("Second ratio: ").append(secondRatio).append('\n');
        d.append("Host count: ").append(activeHosts.size()).append('\n');

        d.append("\n[System bars during last split]\n")
                .append(prefs.getString("last_split_system_bars","No sample yet")).append('\n');
        d.append("\n[ActivityView]\nClass load: ");
        // Probes the class, its Context constructor and startActivity(Intent) by reflection.
        // Throwable is caught so that linkage errors are also reported instead of crashing.
        try{Class<?> avc=Class.forName("android.app.ActivityView");d.append("available (").append(avc.getName()).append(")");d.append("\nConstructor(Context): ").append(avc.getConstructor(Context.class).toGenericString());d.append("\nstartActivity(Intent): ").append(avc.getMethod("startActivity",Intent.class).toGenericString());}
        catch(Throwable t){d.append("unavailable: ").append(errorChain(t));}
        // Each permission is checked on its own, and permissionState turns any failure into text.
        for(String permission:new String[]{"android.permission.INJECT_EVENTS","android.permission.INTERNAL_SYSTEM_WINDOW","android.permission.ACTIVITY_EMBEDDING","android.permission.MANAGE_ACTIVITY_TASKS","android.permission.START_ANY_ACTIVITY","android.permission.ADD_TRUSTED_DISPLAY"}){
            d.append("\nPermission ").append(permission).append(": ").append(permissionState(permission));
        }
        d.append("\n\n[Preset apps]\n");
        // LinkedHashSet removes duplicates while keeping first-seen order. Presets A+B and A+C
        // followed by last-left A list A, B and C once each.
        Set<String> packages=new LinkedHashSet<>();
        for(Preset p:presets){Collections.addAll(packages,p.left,p.right,p.third);}
        // Removing "" drops empty slots, such as a preset without a third app or a split that has
        // not run yet.
        Collections.addAll(packages,lastLeftPackage,lastRightPackage,lastThirdPackage);packages.remove("");
        // Reached only when no preset or recent split names any package.
        if(packages.isEmpty()){d.append("No apps selected yet\n");}
        for(String pkg:packages)appendPackageInfo(d,pkg);
        d.append("\n[Presets]\n");
        for(Preset p:presets){
            d.append(p.name).append(" | ").append(p.left).append(" + ").append(p.right);
            // Layout and secondRatio only matter for three-app presets, so they are printed only
            // when a third package is set.
            if(!p.third.isEmpty())d.append(" + ").append(p.third).append(" | layout=").append(p.layout).append(" | secondRatio=").append(p.secondRatio);
            d.append(" | ratio=").append(p.ratio).append(" | systemBars=").append(systemBarsModeName(p.systemBarsMode)).append('\n');
        }
        d.append("\nNo serial number or Android ID collected.\n");
        return d.toString();
    }
    /**
     * Reports the result as text and never throws, so one failing check cannot stop the report.
     */
    private String permissionState(String permission){
        try{return checkCallingOrSelfPermission(permission)==PackageManager.PERMISSION_GRANTED?"GRANTED":"not granted";}catch(Throwable t){return "check failed: "+shortError(t);}
    }
    /**
     * Returns "unknown" when the lookup fails. addSettingsBrand tests for that exact string to
     * hide the version.
     */
    private String appVersion(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception e){return "unknown";}}
    /**
     * Writes one line per package. The label comes from the apps list, not from PackageManager. A
     * failed getApplicationInfo ends the line with "unavailable", while a failed version lookup is
     * skipped without a mark.
     */
    private void appendPackageInfo(StringBuilder d,String p){
        PackageManager pm=getPackageManager();d.append("- ").append(p).append(" | ").append(appLabel(p));
        try{ApplicationInfo ai=pm.getApplicationInfo(p,0);d.append(" | targetSdk=").append(ai.targetSdkVersion);try{PackageInfo pi=pm.getPackageInfo(p,0);d.append(" | version=").append(pi.versionName);}catch(Exception ignore){}
            // Each step is null-guarded, so a package without a launch intent or resolvable
            // activity simply gets no activity details.
            Intent launcher=pm.getLaunchIntentForPackage(p);ResolveInfo resolve=launcher==null?null:pm.resolveActivity(launcher,0);ActivityInfo ax=resolve==null?null:resolve.activityInfo;
            if(ax!=null){
                d.append(" | activity=").append(ax.name).append(" | exported=").append(ax.exported);
                // Hidden ActivityInfo members are read by reflection; they may be absent on this build
                try{Field f=ActivityInfo.class.getField("resizeMode");d.append(" | resizeMode=").append(f.getInt(ax));}catch(Throwable t){d.append(" | resizeMode=not exposed");}
                // FLAG_ALLOW_EMBEDDED is a static field, so it is read with get(null) and then
                // tested as a bit against the launcher activity's flags.
                try{Field f=ActivityInfo.class.getField("FLAG_ALLOW_EMBEDDED");int flag=(Integer)f.get(null);d.append(" | allowEmbeddedFlag=").append((ax.flags&flag)!=0);}catch(Throwable t){d.append(" | allowEmbeddedFlag=not exposed");}
            }
        }catch(Exception e){d.append(" | unavailable: ").append(shortError(e));}
        // Ends the line even when the package lookup failed, so every package gets exactly one
        // line.
        d.append('\n');
    }

    /**
     * Linear search that returns the first match, or null when the package is not in apps.
     */
    private AppItem appByPackage(String pkg){
        for(AppItem app:apps) if(app.pkg.equals(pkg)) return app;
        return null;
    }
    /**
     * The two camera pseudo-packages get a bundled drawable tinted with the current foreground
     * colour. mutate keeps that tint off other uses of the same resource.
     */
    private Drawable appIcon(AppItem app){
        if(app!=null&&SideCameraActivity.isCamera(app.pkg)){
            Drawable camera=getDrawable("ru.talritec.camera.left".equals(app.pkg)
                ?R.drawable.ic_camera_left
                :R.drawable.ic_camera_right).mutate();
            camera.setTint(foreground); return camera;
        }
        if(app==null||app.icon==null) return null;
        Drawable.ConstantState state=app.icon.getConstantState();
        // A new drawable from the constant state lets the same cached icon appear in several views
        // at once. Without a constant state, the icon is reloaded from PackageManager.
        if(state!=null) return state.newDrawable(getResources()).mutate();
        try{return getPackageManager().getApplicationIcon(app.pkg);}
        catch(PackageManager.NameNotFoundException ignored){return null;}
    }
    private ImageView iconView(String pkg,int size){
        ImageView icon=new ImageView(this);icon.setImageDrawable(appIcon(appByPackage(pkg)));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(size),dp(size)));return icon;
    }
    /**
     * Falls back to a fixed text when the package is not in apps, for example after it was
     * uninstalled.
     */
    private String appLabel(String p){AppItem a=appByPackage(p);return a==null?"Приложение недоступно":a.label;}
    /**
     * Keeps a ratio within 20..80, so 95 becomes 80 and 5 becomes 20.
     */
    private int clampRatio(int r){return Math.max(20,Math.min(80,r));}
    /**
     * Stored width clamped to 8..96 with a default of 64. The diagnostic report prints the raw
     * unclamped preference instead.
     */
    private int dividerWidthDp(){return Math.max(MIN_DIVIDER_WIDTH,Math.min(MAX_DIVIDER_WIDTH,prefs.getInt("divider_width",64)));}
    private int uiScale(){return prefs.getInt("ui_scale",DEFAULT_UI_SCALE);}
    /**
     * Result is ui_scale percent times value. With ui_scale 120 and value 18 that gives 21.6. When
     * EX5 is enabled, a 2560 px wide screen multiplies by 2560/1920 (about 1.33), giving 28.8.
     * Widths under 1920 never shrink the size.
     */
    private float scaledSp(int value){
        float ex5Scale=Ex5Session.enabled(this)?
            Math.max(1f,getResources().getDisplayMetrics().widthPixels/1920f):1f;
        return uiScale()*value/100f*ex5Scale;
    }
    /**
     * Plain density conversion that ignores ui_scale and the EX5 factor.
     */
    private int deviceDp(int value){
        return Math.round(value*getResources().getDisplayMetrics().density);
    }
    /**
     * Applies the user scale before density. dp(26) with ui_scale 120 and density 2 gives 26*1.2*2
     * = 62.4, rounded to 62 px.
     */
    private int dp(int v){return Math.round(scaledSp(v)*getResources().getDisplayMetrics().density);}

    private LinearLayout base(){
        LinearLayout l=vertical();
        l.setPadding(dp(26),dp(20),dp(26),dp(20));
        return l;
    }
    /**
     * Replaces the whole content view on every call. The background view is added first, so it
     * draws beneath the content.
     */
    private void setCockpitContent(LinearLayout content){
        FrameLayout screen=new FrameLayout(this);
        screen.setBackgroundColor(background);
        screen.addView(new CockpitBackground(this,background,lightTheme),
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        screen.addView(content,new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(screen);
    }

    /**
     * When a version is known, it is appended after the name at 56% size in the muted colour. The
     * span runs from the end of the name to the end of the label.
     */
    private void addSettingsBrand(LinearLayout menu){
        TextView brand=text("TalriTec",28,true); String version=appVersion();
        if(!TextUtils.isEmpty(version)&&!"unknown".equals(version)){
            String name="TalriTec  ";
            SpannableString label=new SpannableString(name+version);
            label.setSpan(new RelativeSizeSpan(.56f),name.length(),label.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setSpan(new ForegroundColorSpan(muted),name.length(),label.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            brand.setText(label);
        }
        brand.setPadding(dp(28),0,dp(4),0);brand.setCompoundDrawablePadding(dp(14));
        // setCompoundDrawablesRelative uses the drawable's bounds as they are, so the icon needs
        // explicit bounds or it would have no size.
        Drawable icon=getDrawable(R.mipmap.ic_galaxy_split);icon.setBounds(0,0,dp(44),dp(44));
        brand.setCompoundDrawablesRelative(icon,null,null,null);menu.addView(brand,new LinearLayout.LayoutParams(-1,dp(84)));
    }

    /**
     * The active entry is marked selected and coloured with the accent. An icon id of 0 means the
     * entry has no icon.
     */
    private TextView settingsEntry(String title,int icon,boolean active){
        TextView entry=text(title,22,false);entry.setSelected(active);entry.setTextColor(active?themeAccent():muted);
        entry.setPadding(dp(32),0,dp(8),0);entry.setCompoundDrawablePadding(dp(18));
        if(icon!=0){Drawable drawable=getDrawable(icon).mutate();drawable.setBounds(0,0,dp(26),dp(26));drawable.setTint(active?themeAccent():muted);
            entry.setCompoundDrawablesRelative(drawable,null,null,null);}
        Drawable entryBackground=touchBackground(Color.TRANSPARENT,0);
        if(active){
            // Fading highlight plus an accent strip along the start edge
            GradientDrawable glow=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{lightTheme?0xFFFAFDFF:0xFF364653,0x00FFFFFF&(lightTheme?0xFFFAFDFF:0xFF364653)});
            LayerDrawable selected=new LayerDrawable(new Drawable[]{glow,entryBackground,round(themeAccent(),0)});
            // Layer 2 is the accent shape narrowed to 5 scaled dp and pinned to the start edge at
            // full height.
            selected.setLayerWidth(2,dp(5));selected.setLayerGravity(2,Gravity.START|Gravity.FILL_VERTICAL);
            entryBackground=selected;
        }
        entry.setBackground(entryBackground);return entry;
    }
    /**
     * Returns the new block so the caller can add rows under its muted caption.
     */
    private LinearLayout settingsBlock(LinearLayout parent,String title){
        LinearLayout block=vertical();TextView caption=text(title,19,true);caption.setTextColor(muted);
        block.addView(caption,new LinearLayout.LayoutParams(-1,dp(44)));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=dp(14);parent.addView(block,params);return block;
    }

    private LinearLayout vertical(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * Adds the header to root, so root must be set first. The zero-width text column with weight 1
     * takes all width left after the icon.
     */
    private void addScreenHeader(String title,String subtitle){
        LinearLayout row=horizontal();ImageView icon=new ImageView(this);icon.setImageResource(R.mipmap.ic_galaxy_split_small);
        row.addView(icon,new LinearLayout.LayoutParams(dp(46),dp(46)));
        LinearLayout text=vertical();TextView head=text(title,29,true);TextView sub=text(subtitle,15,false);sub.setTextColor(muted);
        text.addView(head);text.addView(sub);
        LinearLayout.LayoutParams textLp=new LinearLayout.LayoutParams(0,-2,1);textLp.leftMargin=dp(14);row.addView(text,textLp);
        LinearLayout.LayoutParams headLp=new LinearLayout.LayoutParams(-1,-2);headLp.bottomMargin=dp(16);root.addView(row,headLp);
    }
    /**
     * Zero height with weight 1 lets the row fill the vertical space that earlier root children
     * leave free.
     */
    private LinearLayout splitLayout(){
        LinearLayout row=horizontal();
        row.setGravity(Gravity.TOP);
        root.addView(row,new LinearLayout.LayoutParams(-1,0,1));
        return row;
    }
    private void addMainMenu(LinearLayout body,int activeTab){
        final ScrollView scroll=new ScrollView(this);scroll.setVerticalScrollBarEnabled(false);
        // The sidebar is 22% of the screen width in pixels, so it tracks the display rather than
        // ui_scale.
        int width=getResources().getDisplayMetrics().widthPixels*22/100;
        LinearLayout.LayoutParams left=new LinearLayout.LayoutParams(width,-1);left.rightMargin=dp(14);
        body.addView(scroll,left);LinearLayout menu=vertical();scroll.addView(menu);addSettingsBrand(menu);
        // The Presets entry uses activeTab -1. Clicking the entry that is already active does
        // nothing, both here and for the tabs below.
        addSidebarAction(menu,"Пресеты",R.drawable.ic_settings_bar,activeTab==-1,()->{if(activeTab!=-1)showHome();});
        for(int i=0;i<SETTINGS_TABS.length;i++){
            final int requestedTab=i;
            addSidebarAction(menu,SETTINGS_TABS[i],SETTINGS_ICONS[i],i==activeTab,
                ()->{if(requestedTab==activeTab)return;settingsTab=requestedTab;showSettings(0);});
        }
        // Child 0 is the brand and child 1 is Presets, so tab i sits at i+2 and -1 maps to Presets
        // at 1. The old scroll is copied now because the listener later overwrites
        // mainMenuScrollY.
        final View active=menu.getChildAt(activeTab+2);final int previousScroll=mainMenuScrollY;
        scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
            @Override public void onLayoutChange(View view,int left,int top,int right,int bottom,
                    int oldLeft,int oldTop,int oldRight,int oldBottom){
                // Runs once: it removes itself so later layouts cannot reset the user's scroll.
                scroll.removeOnLayoutChangeListener(this);
                // Restore the previous scroll position, but keep the active entry visible
                int visibleTop=active.getTop(),visibleBottom=active.getBottom();
                int maximum=visibleBottom-scroll.getHeight();
                // The previous offset is capped at the entry's top and raised to at least the
                // offset that shows its bottom. With previous 300, top 100 and height 500, the
                // result is 100. With previous 0, top 900, bottom 984 and height 500, the result
                // is 484.
                scroll.scrollTo(0,Math.max(maximum,Math.min(previousScroll,visibleTop)));
                mainMenuScrollY=scroll.getScrollY();
                // Installed only after the restore, and from then on it keeps the field equal to
                // the live scroll position.
                scroll.setOnScrollChangeListener((v,x,y,oldX,oldY)->mainMenuScrollY=y);
            }
        });
    }
    /**
     * Each entry is 84 scaled dp tall and runs its action on click.
     */
    private void addSidebarAction(LinearLayout menu,String title,int icon,boolean active,Runnable action){
        TextView entry=settingsEntry(title,icon,active);
        menu.addView(entry,new LinearLayout.LayoutParams(-1,dp(84)));
        entry.setOnClickListener(v->action.run());
    }
    private LinearLayout sectionCard(LinearLayout parent,String title){
        return sectionCard(parent,title,null);
    }
    /**
     * With help text, the title and help button share a row. The card is returned so the caller
     * can fill it.
     */
    private LinearLayout sectionCard(LinearLayout parent,String title,String help){
        LinearLayout card=vertical();card.setBackground(round(cardColor,dp(4)));card.setPadding(dp(16),dp(12),dp(16),dp(14));
        TextView head=text(title,19,true);
        LinearLayout.LayoutParams headLp=new LinearLayout.LayoutParams(-1,-2);headLp.bottomMargin=dp(8);
        if(help==null){
            card.addView(head,headLp);
        }else{
            LinearLayout row=horizontal();
            row.addView(head,new LinearLayout.LayoutParams(-2,-2));
            addHelpButton(row,title,help);
            card.addView(row,headLp);
        }
        LinearLayout.LayoutParams cardLp=new LinearLayout.LayoutParams(-1,-2);cardLp.bottomMargin=dp(12);parent.addView(card,cardLp);return card;
    }
    /**
     * Children are centred vertically by default. splitLayout overrides this to TOP.
     */
    private LinearLayout horizontal(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    /**
     * setTextSize treats the value as sp, so text gets both the user scale and the system font
     * scale.
     */
    private TextView text(String s,int size,boolean bold){
        TextView t=new TextView(this);t.setText(s);t.setTextSize(scaledSp(size));t.setTextColor(foreground);
        if(bold) t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        t.setGravity(Gravity.CENTER_VERTICAL);return t;
    }
    /**
     * Removing the state list animator drops the default press elevation, so only the custom
     * background changes on touch.
     */
    private Button button(String s,int color,int textColor){
        Button b=new Button(this);b.setText(s);b.setTextColor(textColor);b.setTextSize(scaledSp(18));b.setAllCaps(false);
        b.setStateListAnimator(null);
        b.setBackground(buttonBackground(color));
        b.setPadding(dp(20),0,dp(20),0);return b;
    }
    /**
     * Same touch background as other controls, with corners of 4 scaled dp.
     */
    private Drawable buttonBackground(int color){
        return touchBackground(color,dp(4));
    }

    /*
     * Hosts a split-screen launcher in one activity that shows two or three apps side by side from
     * saved presets. It handles Back and teardown, and can keep a backgrounded split alive when the
     * activity finishes. Presets are immutable records of package names, ratios, layout and bar
     * settings, and edits produce copies. The editor picks apps through a list adapter that greys out
     * apps already placed in another window. A preview view draws the last or saved layout scaled to
     * 16:9, overlays a scaled copy of the floating controls, and lets the user drag them when free
     * placement is chosen.
     */

    /**
     * Returns a ripple whose content and mask are both rounded rectangles with the same radius, so
     * the touch highlight is clipped to the button's corners.
     */
    private RippleDrawable touchBackground(int color, int radius) {
        // Accent colour with a fixed translucent alpha for the ripple.
        int ripple = themeAccent() & 0xFFFFFF | 0x33000000;
        return new RippleDrawable(ColorStateList.valueOf(ripple), round(color, radius), round(0xFFFFFFFF, radius));
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    /**
     * Back has three meanings here: leave the split, leave the editor, or fall through to the
     * default behaviour that finishes the activity.
     */
    @Override public void onBackPressed() {
        if (splitShowing) {
            Log.i(TAG, "Host received Back while showing split");
            // With the preference off, which is the default, Back returns from the split to the
            // host screen through closePreset. With it on, the split is cleared, home bars are
            // restored and the whole activity finishes.
            if (prefs.getBoolean("back_closes_split", false)) {
                clearSplit();
                applyHomeSystemBars();
                finish();
            } else {
                closePreset();
            }
        } else if (editorShowing) {
            // The home screen is shown only through the callback, so leaveEditor can run any
            // discard handling first.
            leaveEditor(this::showHome);
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onDestroy() {
        unregisterReceiver(closeFromTaskManager);
        unregisterReceiver(selectCamera);
        Log.i(TAG, "Activity destroyed; pid=" + android.os.Process.myPid() + "; split=" + splitShowing
                + "; finishing=" + isFinishing());
        if (appUpdates != null) appUpdates.close();
        // The dismiss listener is removed first so that dismissing during teardown does not run
        // the dialog's normal dismiss handling.
        if (releaseDialog != null) {
            releaseDialog.setOnDismissListener(null);
            releaseDialog.dismiss();
        }
        if (editorDiscardDialog != null) editorDiscardDialog.dismiss();
        // The split is retained only on a real finish, not on a rotation or other configuration
        // change. It also needs the native split to be in the background and a ready split with an
        // active preset on screen. This has to run before splitToResume is dropped and clearSplit
        // runs below.
        if (nativeSplitBackgrounded && isFinishing() && !isChangingConfigurations() && splitShowing
                && hostsReady && activePreset != null) {
            retainBackgroundSplit();
        }
        splitToResume = null;
        clearSplit();
        super.onDestroy();
    }

    // --- Working with presets ---

    private static class Preset {
        final String third;
        final int layout;
        final int secondRatio;
        final String id;
        final String name;
        final String left;
        final String right;
        final int ratio;
        final int systemBarsMode;
        final int topOffset;

        Preset(String id, String name, String left, String right, int ratio, int systemBarsMode, int topOffset) {
            // Two-window form, with no third app, layout 0 and an even second split.
            this(id, name, left, right, ratio, systemBarsMode, topOffset, "", 0, 50);
        }

        Preset(String id, String name, String left, String right, int ratio, int systemBarsMode, int topOffset,
               String third, int layout, int secondRatio) {
            this.third = third;
            // Layout is forced into 0..2, so 5 becomes 2 and -1 becomes 0. The clamped value is
            // then used when validating secondRatio.
            this.layout = Math.max(0, Math.min(2, layout));
            this.secondRatio = MainActivity.clampSecond(ratio, secondRatio, this.layout);
            this.id = id;
            this.name = name;
            this.left = left;
            this.right = right;
            this.ratio = ratio;
            this.systemBarsMode = systemBarsMode;
            this.topOffset = topOffset;
        }

        /**
         * Changes only the apps and the first ratio. Because it goes through the full constructor,
         * secondRatio is clamped again against the new ratio.
         */
        Preset withAppsAndRatio(String left, String right, int ratio) {
            return new Preset(id, name, left, right, ratio, systemBarsMode, topOffset, third, layout, secondRatio);
        }
    }

    /**
     * Tappable row showing the icon and name of the app assigned to one editor window.
     */
    private class AppSelection extends LinearLayout {
        private final ImageView icon;
        private final TextView label;

        AppSelection() {
            super(MainActivity.this);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(12), 0, dp(12), 0);
            setBackground(buttonBackground(surfaceColor));
            setFocusable(true);
            icon = new ImageView(MainActivity.this);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
            label = text("", 16, false);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            params.leftMargin = dp(12);
            addView(label, params);
        }

        /**
         * The label covers three cases: an empty package shows a prompt, a package not found by
         * appByPackage shows a prefix followed by the raw package name, and otherwise the app's
         * label is shown.
         */
        void setPackage(String pkg) {
            AppItem item = appByPackage(pkg);
            icon.setImageDrawable(appIcon(item));
            label.setText(pkg.isEmpty()
                    ? "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435"
                    : item == null ? "\u041d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u00b7 " + pkg
                    : item.label);
            // Screen readers get exactly the visible text, whichever of the three cases applied.
            setContentDescription(label.getText());
        }
    }

    /**
     * Lists installed apps for one target window. Apps already placed in another window stay
     * visible but cannot be chosen.
     */
    private class AppPickerAdapter extends BaseAdapter {
        private final List<AppItem> items;
        private final int targetWindow;

        AppPickerAdapter(List<AppItem> items, int targetWindow) {
            this.items = items;
            this.targetWindow = targetWindow;
        }

        @Override public int getCount() {
            return items.size();
        }

        @Override public Object getItem(int position) {
            return items.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Must be false because isEnabled can reject individual rows; otherwise ListView would
         * treat every row as clickable.
         */
        @Override public boolean areAllItemsEnabled() {
            return false;
        }

        @Override public boolean isEnabled(int position) {
            // occupiedEditorWindow returns 0 when the app is free for targetWindow, and otherwise
            // the window number it already fills.
            return occupiedEditorWindow(items.get(position).pkg, targetWindow) == 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are fully cleared and rebuilt, so no child views or state from another
            // position remain.
            LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : horizontal();
            row.removeAllViews();
            row.setPadding(dp(8), dp(6), dp(8), dp(6));
            AppItem item = items.get(position);
            ImageView icon = new ImageView(MainActivity.this);
            icon.setImageDrawable(appIcon(item));
            row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            int occupiedWindow = occupiedEditorWindow(item.pkg, targetWindow);
            LinearLayout labels = vertical();
            labels.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = text(item.label, 17, false);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(label);
            // Occupied apps get a second muted line naming the window number, and the row is
            // dimmed to 60% below.
            if (occupiedWindow != 0) {
                TextView used = text("Уже в окне " + occupiedWindow, 14, false);
                used.setTextColor(muted);
                labels.addView(used);
            }
            LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(
                    0, dp(46), 1);
            text.leftMargin = dp(12);
            row.addView(labels, text);
            row.setAlpha(occupiedWindow != 0 ? 0.6f : 1f);
            row.setContentDescription(item.label + (occupiedWindow == 0 ? ""
                    : ", уже в окне " + occupiedWindow));
            return row;
        }
    }

    /**
     * Miniature of the split screen with the floating controls drawn over it. In free-placement
     * mode it also lets the user drag those controls.
     */
    private class IslandPreview extends View {
        private boolean moving;
        private LinearLayout previewControls;
        private float previewScale;
        private float previewX;
        private float previewY;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IslandPreview() {
            super(MainActivity.this);
            setContentDescription("\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043e\u0441\u0442\u0440\u043e\u0432\u043a\u0430");
        }

        /**
         * Width is 16/9 of the given height, limited by the width spec. For example, a height of
         * 180 asks for a width of 320.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(resolveSize(height * 16 / 9, widthSpec), height);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // In Ex5 mode the recent split is not read and three-window layouts are never
            // previewed.
            boolean ex5 = Ex5Session.enabled(MainActivity.this);
            RecentSplit recent = ex5 ? null : readRecentSplit();
            Preset preset = lastLaunchPreset(recent);
            // With no recent or last-launch preset, the preview falls back to saved presets,
            // unless Ex5 mode is on.
            if (preset == null && !ex5) {
                // Prefer a saved three-window preset, otherwise fall back to the first one.
                for (Preset saved : presets) {
                    if (!saved.third.isEmpty()) {
                        preset = saved;
                        break;
                    }
                }
                if (preset == null && !presets.isEmpty()) preset = presets.get(0);
            }
            // A layout of -1 means two side-by-side panes. A boundary is only selected when a
            // three-window layout and a recent split are both present.
            int layout = preset != null && !preset.third.isEmpty() && !ex5 ? preset.layout : -1;
            int selectedBoundary = layout >= 0 && recent != null ? recent.boundary : 0;
            int ratio = preset == null ? 50 : preset.ratio;
            int second = preset != null ? preset.secondRatio : 50;
            // The controls are rebuilt and measured on every draw, so the box sizes used below
            // match the current preset and boundary.
            measurePreviewControls(preset, selectedBoundary);
            RectF[] panes = previewPanes(width, height, layout, ratio, second);
            RectF joint = splitJoint(panes, layout, selectedBoundary);
            int[] colors = lightTheme
                    ? new int[] {-4204814, -2693153, -2041362}
                    : new int[] {-14598822, -14465470, -12896681};
            // Each colour array has three entries, one for each possible pane.
            for (int i = 0; i < panes.length; i++) {
                paint.setColor(colors[i]);
                canvas.drawRect(panes[i], paint);
            }
            int mode = controlsPosition();
            int boxWidth = boxWidth();
            int boxHeight = boxHeight();
            int margin = dp(5);
            // Only mode 4 uses a stored or in-progress horizontal position. Other modes centre the
            // box horizontally, and islandYFraction decides the vertical position.
            float xFraction = mode == CONTROLS_FREE
                    ? (moving ? previewX : prefs.getFloat("island_x", 0.5f))
                    : 0.5f;
            float yFraction = islandYFraction(mode, moving ? previewY : prefs.getFloat("island_y", 0.5f));
            int x = islandOffset(width - boxWidth, margin, xFraction);
            int y = islandOffset(height - boxHeight, margin, yFraction);
            // In boundary-following modes, x tracks the centre of the joint between panes. y
            // tracks it only when that joint runs horizontally.
            if (isBoundaryPosition(mode)) {
                x = boundaryOffset(width - boxWidth, margin, joint.centerX(), boxWidth);
                if (horizontalJoint(layout, selectedBoundary)) {
                    y = boundaryOffset(height - boxHeight, margin, joint.centerY(), boxHeight);
                }
            }
            // The panes are already drawn, so with no controls the preview shows just the layout.
            if (previewControls == null) return;
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(previewScale, previewScale);
            previewControls.draw(canvas);
            canvas.restore();
        }

        /**
         * Builds pane rectangles from percentages. For example, width 1000, height 500, first 40
         * and second 30 with layout 2 give columns 0–400, 400–700 and 700–1000.
         */
        private RectF[] previewPanes(int width, int height, int layout, int first, int second) {
            float splitX = width * first / 100f;
            if (layout < 0) {
                return new RectF[] {new RectF(0, 0, splitX, height), new RectF(splitX, 0, width, height)};
            }
            if (layout == 2) {
                float secondX = (first + second) * width / 100f;
                return new RectF[] {new RectF(0, 0, splitX, height), new RectF(splitX, 0, secondX, height),
                        new RectF(secondX, 0, width, height)};
            }
            // Layout 0 stacks two panes on the right, layout 1 on the left.
            float stackLeft = layout == 0 ? splitX : 0f;
            float stackRight = width;
            if (layout != 0) stackRight -= splitX;
            float splitY = height * second / 100f;
            RectF main = layout == 0
                    ? new RectF(0, 0, splitX, height)
                    : new RectF(stackRight, 0, width, height);
            return new RectF[] {main, new RectF(stackLeft, 0, stackRight, splitY),
                    new RectF(stackLeft, splitY, stackRight, height)};
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Dragging only works in free-placement mode 4. In other modes the touch is passed on.
            if (controlsPosition() != CONTROLS_FREE) return false;
            boolean inside = event.getX() >= 0 && event.getX() < getWidth()
                    && event.getY() >= 0 && event.getY() < getHeight();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!inside) return false;
                    // This stops a scrolling parent from taking the gesture once the drag has
                    // started inside the preview.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    moving = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    break;
                // A cancel ends the drag without saving, so the next draw goes back to the stored
                // fractions.
                case MotionEvent.ACTION_CANCEL:
                    moving = false;
                    invalidate();
                    return true;
                default:
                    return true;
            }
            if (inside) {
                // This turns the touch point into the box centre's fraction of the free travel.
                // For example, width 400, box 100 and margin 10 give (x − 60) / 280, so x 200 maps
                // to 0.5. Math.max(1, …) avoids a zero or negative divisor when the box fills the
                // view.
                int margin = dp(5);
                previewX = clampFraction((event.getX() - boxWidth() / 2f - margin)
                        / Math.max(1, getWidth() - boxWidth() - margin * 2));
                previewY = clampFraction((event.getY() - boxHeight() / 2f - margin)
                        / Math.max(1, getHeight() - boxHeight() - margin * 2));
            }
            // The position is stored only when the finger lifts, so the preferences are not
            // written on every move.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                prefs.edit().putFloat("island_x", previewX).putFloat("island_y", previewY).apply();
                moving = false;
                performClick();
            }
            invalidate();
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Builds the real split controls in preview form and measures them at their natural size
         * with unspecified specs. It then scales them to fit the view, never above half size.
         */
        private void measurePreviewControls(Preset preset, int selectedBoundary) {
            previewControls = buildSplitControls(true, preset, selectedBoundary);
            if (previewControls.getChildCount() == 0) {
                previewControls = null;
                return;
            }
            GradientDrawable frame = round(islandFill(), dp(compactIsland() ? 32 : 4));
            previewControls.setBackground(frame);
            padIsland(previewControls);
            styleIsland(previewControls, frame);
            previewControls.measure(0, 0);
            int width = previewControls.getMeasuredWidth();
            int height = previewControls.getMeasuredHeight();
            previewControls.layout(0, 0, width, height);
            // For example, a 320×180 view and 400×100 controls give min(0.8, 1.8) = 0.8, which the
            // 0.5 cap lowers to 0.5.
            previewScale = Math.min(0.5f, Math.min((float) getWidth() / width, (float) getHeight() / height));
        }

        /**
         * Box size is the scaled measured size, and 0 when there are no controls, so placement
         * math still works.
         */
        private int boxWidth() {
            return previewControls == null ? 0 : Math.round(previewControls.getMeasuredWidth() * previewScale);
        }

        private int boxHeight() {
            return previewControls == null ? 0 : Math.round(previewControls.getMeasuredHeight() * previewScale);
        }
    }

    /**
     * Draws its own label instead of using TextView's text rendering. The two arrow characters are
     * drawn as stroked lines and any other text is scaled to fit.
     */
    private final class BoundaryButton extends TextView {
        private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

        BoundaryButton() {
            super(MainActivity.this);
            setTextSize(scaledSp(14));
            marker.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            marker.setTextAlign(Paint.Align.CENTER);
            marker.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override protected void onDraw(Canvas canvas) {
            marker.setColor(getCurrentTextColor());
            String value = getText().toString();
            if (value.equals("↔") || value.equals("↕")) {
                drawArrow(canvas, value.equals("↕"));
                return;
            }
            // Text is at least 34% of the width and is then shrunk to fit 80% of it. For example,
            // at width 100 a label measuring 120 is scaled by 80/120.
            marker.setTextSize(Math.max(getTextSize(), getWidth() * 0.34f));
            float measured = marker.measureText(value);
            float max = getWidth() * 0.8f;
            if (measured > max) marker.setTextSize(marker.getTextSize() * max / measured);
            // The ascent is negative, so this baseline puts the glyphs' vertical middle at the
            // view's centre.
            canvas.drawText(value, getWidth() / 2f,
                    (getHeight() - marker.ascent() - marker.descent()) / 2f, marker);
        }

        /**
         * For a 100px square this draws a shaft from −23 to 23 with 10px heads at both ends and a
         * 5px stroke. The vertical arrow is the same drawing rotated 90°.
         */
        private void drawArrow(Canvas canvas, boolean vertical) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float size = Math.min(getWidth(), getHeight());
            float length = size * 0.23f;
            float head = size * 0.10f;
            marker.setStrokeWidth(size * 0.05f);
            canvas.save();
            canvas.translate(cx, cy);
            if (vertical) canvas.rotate(90f);
            canvas.drawLine(-length, 0, length, 0, marker);
            canvas.drawLine(-length, 0, -length + head, -head, marker);
            canvas.drawLine(-length, 0, -length + head, head, marker);
            canvas.drawLine(length, 0, length - head, -head, marker);
            canvas.drawLine(length, 0, length - head, head, marker);
            canvas.restore();
        }
    }
}
