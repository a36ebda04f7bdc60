/*
 * Builds the activity's preset editor screen. showEditor resets the shared editor state and picks
 * the starting apps, window count, layout and ratios, either from an existing preset or from
 * defaults. It then lays out an apps card and a layout card side by side above a row of action
 * buttons. The swap, count, scheme and slider callbacks change the shared selection fields and
 * call renderEditorPreview to redraw the preview. Both sliders store a percentage as progress plus
 * 20, so progress 0..60 maps to 20..80, and the baseline preset is captured only after every
 * control holds its starting value.
 */
package ru.talritec;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends Activity {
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

    private LinearLayout root;
    private final List<AppItem> apps = new ArrayList<>();
    private boolean editorShowing;
    private EditText presetName;
    private AppSelection leftAppButton;
    private AppSelection rightAppButton;
    private AppSelection thirdAppButton;
    private View thirdEditorBlock;
    private View threeLayoutBlock;
    /**
     * An empty string means no app is chosen for the third window; showEditor uses a non-empty
     * third of an existing preset to switch the editor to three windows.
     */
    private String selectedThird = "";
    /**
     * Only 2 or 3 is ever assigned here, because the count choice maps index 0 or 1 to value + 2.
     */
    private int editorCount = 2;
    private Button[] editorRatioChoices;
    private int cardColor;
    private int surfaceColor;
    private int foreground;
    private int muted;
    private int editorLayout;
    private int editorTopOffset;
    private SeekBar editorRatio;
    private SeekBar editorSecondRatio;
    private TextView editorSecondLabel;
    private int secondRatio = 50;
    private LinearLayout editorPreview;
    private Drawable editorDragOverlay;
    private TextView editorRatioLabel;
    private View editorRatioPresets;
    /**
     * The first slider passes 0 to setEditorFeedback while held, the second passes 1, and both
     * pass -1 on release, which matches this starting value.
     */
    private int editorFeedbackBoundary = -1;
    private int editorBaselineCount;
    private Preset editorBaseline;
    private ScrollView settingsScroll;
    private TextView batteryOptimizationStatus;
    private Button batteryOptimizationButton;
    /**
     * showEditor stores its index argument here, so a negative value means a new preset, a copy or
     * a one-shot run rather than editing a saved entry.
     */
    private int editing = -1;
    private String selectedLeft = "";
    private String selectedRight = "";
    private String editorCopySourceId;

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

}
