/*
 * Builds the settings widgets and dialogs of the main screen: rounded panel dialogs with a title,
 * a content area and a row of action buttons, help bubbles anchored to info buttons, single-choice
 * lists and a wheel picker for the light and dark theme start times. Each choice is written
 * straight into the shared preferences when picked. Readers such as backgroundSplitMode and
 * ex5ReturnMode clamp stored values back into 0..2, so later array lookups stay in bounds. When
 * Ex5Session reports enabled, the background split mode always reads as 0 and a separate
 * return-mode list is offered instead.
 */
package ru.talritec;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public class MainActivity extends Activity {
    private SharedPreferences prefs;
    /**
     * Read by panelDialog: together with Ex5Session.enabled it decides whether dialogs get the
     * overlay window type.
     */
    private boolean splitShowing = false;
    /**
     * Theme colours shared by the helpers. cardColor fills secondary buttons; surfaceColor fills
     * the dark panel background and unselected list rows.
     */
    private int cardColor, foreground, muted, surfaceColor;
    private boolean lightTheme;
    /**
     * Both ex5 fields are reset whenever the ex5 return mode changes to a different value.
     */
    private boolean ex5LauncherEntry;
    private Preset ex5PreviousSplit;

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
        if (Ex5Session.enabled(this)) return 0;
        int mode = prefs.getInt("background_split_mode", 0);
        return mode < 0 || mode > 2 ? 0 : mode;
    }

    /**
     * The default and the fallback for out-of-range values are both 1; the result indexes the
     * three-entry descriptions array.
     */
    private int ex5ReturnMode() {
        int mode = prefs.getInt("ex5_return_mode", 1);
        return mode < 0 || mode > 2 ? 1 : mode;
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
            light ? 420 : 1140);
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
}
