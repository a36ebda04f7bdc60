/*
 * Builds and drives the app's home screen. It lists launchable installed apps and saved
 * split-screen presets, and stores presets as a JSON array in SharedPreferences. loadApps and
 * loadPresets fill the two lists. showHome then throws away the view tree and rebuilds it:
 * addPresetRow and addSplitCard draw one card per preset, and the taps lead to launchSplit,
 * showEditor or the preset action dialog. onStop shuts down background work and split state, and
 * keeps a snapshot of the running split so it can be resumed later. The many fields are shared
 * state between these paths, and prefs must be assigned before presets are loaded or saved.
 */
package ru.talritec;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Holds a preset together with an int boundary. readRecentSplit produces it, and it is passed
     * on to lastLaunchPreset and launchSplit.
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
     * One launchable entry shown in app pickers and previews; icon is null when loading the label
     * or icon failed.
     */
    static class AppItem {
        final String pkg, label;
        final Drawable icon;

        AppItem(String pkg, String label, Drawable icon) {
            this.pkg = pkg;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * loadApps rebuilds apps on every showHome. The order of presets is both the display order and
     * the saved order.
     */
    private final List<AppItem> apps = new ArrayList<>(); private final List<Preset> presets = new ArrayList<>();
    /**
     * Bound to the main looper, so themeCheck and other posted work run on the UI thread.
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
    private SharedPreferences prefs; private LinearLayout root, presetList; private Button batteryOptimizationButton;
    private TextView batteryOptimizationStatus; private boolean editorShowing; private Preset activePreset, ex5PreviousSplit, splitToResume;
    private Preset editorBaseline; private boolean lightTheme, ex5HostStarted, hostsReady, splitShowing, resumeTemporaryApps, temporaryApps, updatesResumed, nativeSplitBackgrounded;
    /**
     * The 50 defaults match the ratio loadPresets uses when a preset stores none.
     */
    private int ratioToResetOnResume, secondAtLaunch = 50, resumeSecondReset = 50, ratioAtLaunch = 50;
    private int surfaceColor, cardColor;
    private int foreground, muted; private ScrollView settingsScroll; private String lastAttempt = "Ещё не запускалось";
    private SplitDragController splitDrag; private SplitSystemBarsGuard splitBarsGuard;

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
        // This is reset before the check below, so inside this method only ex5WindowsKept can
        // trigger the floating return.
        nativeSplitBackgrounded = false;
        // EX5 windows are kept only in return mode 2, when the activity is not finishing, a split
        // is showing and the hosts are ready.
        if (Ex5Session.enabled(this) && ex5ReturnMode() == 2 && !isFinishing() && splitShowing && hostsReady) {
            ex5WindowsKept = true;
        }
        // The floating_split_return preference counts as on when it has never been stored.
        if ((nativeSplitBackgrounded || ex5WindowsKept) && prefs.getBoolean("floating_split_return", true)) {
            FloatingSplitReturn.show(this, prefs, lightTheme);
        }
        if (splitShowing && mode != 0) {
            // A resume snapshot is taken only when not finishing and a preset is active, so
            // closing the activity never leaves a split to resume.
            if (!isFinishing() && activePreset != null) {
                splitToResume = currentSplitSnapshot();
                resumeSecondReset = secondAtLaunch;
                resumeTemporaryApps = temporaryApps;
                ratioToResetOnResume = ratioAtLaunch;
            }
            // In mode 2 the embedded tasks are removed before clearSplit resets the split state.
            if (mode == 2) removeEmbeddedTasks();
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
                        ? (o.optBoolean("hideBar") ? 1 : 0) : globalSystemBarsMode();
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
                .put("hideBar", p.systemBarsMode == 1)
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
        if (ex5PreviousSplit != null && ex5ReturnMode() == 1) {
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

}
