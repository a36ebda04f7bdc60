/*
 * Builds the settings screens for the control island, the divider colour and the interface scale.
 * Every control writes its value straight into SharedPreferences. It then either invalidates an
 * IslandPreview so the preview redraws from the stored values, or calls showSettings to rebuild
 * the whole screen at a kept scroll offset. Reader methods return stored values with defaults and
 * clamp them to the ranges the sliders allow. Integer position codes are mapped to vertical
 * fractions and pixel offsets by the static helpers at the end, and all sliders share one
 * custom-drawn, thumbless SeekBar.
 */
package ru.talritec;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Locale;

public class MainActivity extends Activity {
    private SharedPreferences prefs;
    /**
     * Picks the light or dark track and fill colours when a flymeSlider draws.
     */
    private boolean lightTheme;
    private int surfaceColor;
    private int cardColor;
    private int foreground;
    private int muted;
    /**
     * Its scroll offset is passed to showSettings so a rebuild keeps the user's place.
     */
    private ScrollView settingsScroll;

    private static final int ACCENT = Color.rgb(100, 166, 255);
    private static final int[] DIVIDER_COLORS = {-10180865, -920327, -6707010, -12235430};
    /**
     * Position codes for the non-compact style, paired index by index with the five placement
     * labels in addIslandSettings.
     */
    private static final int[] ISLAND_POSITIONS = {1, 2, 3, 5, 4};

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
                ? new int[]{3, 6, 5}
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
        transparency.setProgress(islandTransparency() / 10);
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
                        progress * 10).apply();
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
        int value = prefs.getInt("island_transparency", 50);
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
        int old = prefs.getInt("controls_position", 1);
        if (compactIsland()) {
            // Старую позицию переносим, только если уже были сохранённые настройки.
            boolean migrated = Ex5Session.enabled(this)
                    || prefs.contains("controls_position")
                    || prefs.contains("center_compact_island");
            int fallback = 6;
            if (migrated && !prefs.getBoolean("center_compact_island", false)) {
                if (old == 1 || old == 3) fallback = 3;
                if (old == 2 || old == 5) fallback = 5;
            }
            int value = prefs.getInt("compact_island_position", fallback);
            // A stored compact code that is not a boundary code is replaced by the fallback, which
            // is always 3, 5 or 6.
            return isBoundaryPosition(value) ? value : fallback;
        }
        return old >= 1 && old <= 5 ? old : 1;
    }

    private boolean isBoundaryPosition(int position) {
        return position == 3 || position == 5 || position == 6;
    }

    /**
     * Codes 1 and 3 are top (0), 2 and 5 bottom (1), 6 middle (0.5), and 4 uses the free fraction.
     */
    private float islandYFraction(int position, float freeY) {
        if (position == 4) return freeY;
        if (position == 6) return 0.5f;
        return position == 2 || position == 5 ? 1 : 0;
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
}
