/*
 * Runs the screen for building split-screen presets of two or three apps, and rebuilds the
 * settings screen. The user picks an app for each window, sets window sizes with seek bars and
 * watches a live preview. The result is kept in an ordered preset list that is saved through
 * SharedPreferences. The editor state lives in shared fields (selected packages, editorCount,
 * editorLayout, the seek bars), and every change re-runs renderEditorPreview. submitEditor checks
 * the choices and builds a Preset through readEditorPreset. hasUnsavedEditorChanges compares that
 * same read against editorBaseline, so leaving the editor or deleting a preset can warn first.
 */
package ru.talritec;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MainActivity extends Activity {
    private SharedPreferences prefs;
    private boolean lightTheme;
    private LinearLayout root;
    /**
     * Launchable apps that loadApps fills before a picker opens. The picker filters a copy of this
     * list, and submitEditor refuses to save while fewer than two entries exist.
     */
    private final List<AppItem> apps = new ArrayList<>();
    private final List<Preset> presets = new ArrayList<>();
    private EditText presetName;
    /**
     * Number of windows in the preset being edited, either 2 or 3. It decides whether the third
     * app, the layout and the second ratio take part in the preview, the name, the checks and the
     * change comparison.
     */
    private int editorCount = 2;
    /**
     * An empty string means no third app is chosen. readEditorPreset stores an empty third
     * whenever editorCount is 2.
     */
    private String selectedThird = "";
    private View threeLayoutBlock;
    private View thirdEditorBlock;
    private int settingsTab;
    private ScrollView settingsScroll;
    private Button batteryOptimizationButton;
    private TextView batteryOptimizationStatus;
    private Button updateButton;
    private Button updateCheckButton;
    private TextView updateStatus;
    private AppSelection thirdAppButton;
    private int editing = -1; // -1 = new preset, otherwise editing this index
    private String selectedLeft = "";
    private String selectedRight = "";
    private AppSelection leftAppButton;
    private AppSelection rightAppButton;
    private int surfaceColor;
    private int foreground;
    private int muted;
    /**
     * Seek bar progress is offset by 20 everywhere it is read, so progress 0..60 stands for 20..80
     * percent.
     */
    private SeekBar editorRatio;
    private Button[] editorRatioChoices;
    private LinearLayout editorPreview;
    private Drawable editorDragOverlay;
    /**
     * While this is set, renderEditorPreview returns at once without redrawing anything.
     */
    private boolean applyingEditorDrag;
    /**
     * Window count when editorBaseline was taken. It is compared on its own because a Preset
     * carries only the third package, not the count.
     */
    private int editorBaselineCount;
    private TextView editorRatioLabel;
    private SeekBar editorSecondRatio;
    private TextView editorSecondLabel;
    private int editorLayout;
    private View editorRatioPresets;
    private int editorSystemBarsMode;
    private int editorTopOffset;
    private boolean editorShowing;
    private Preset editorBaseline;
    /**
     * Holds the discard dialog only while it is shown; the dismiss listener clears it again.
     */
    private Dialog editorDiscardDialog;
    /**
     * A new preset is inserted right after the preset with this id. If no preset has this id, the
     * new one goes to the end of the list.
     */
    private String editorCopySourceId;

    /**
     * Immutable package, label and icon of one launchable app. The picker search matches against
     * both label and pkg.
     */
    static class AppItem {
        final String pkg;
        final String label;
        final Drawable icon;

        AppItem(String p, String l, Drawable i) {
            pkg = p;
            label = l;
            icon = i;
        }
    }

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

}
