/*
 * Builds the tabs of the activity's settings screen and manages its light and dark palette.
 * populateSettings appends the sections for the tab in settingsTab. Most controls write straight
 * to prefs and then call showSettings with the current scroll offset, so the page is rebuilt in
 * place. shouldUseLightTheme resolves the theme from a fixed mode, the system night flag or a
 * daily schedule. updatePalette caches the chosen colors in fields that view builders read, so it
 * must run before views are styled. refreshScheduledTheme reapplies the palette when the schedule
 * flips, and the panelDialog overloads fill in default button labels.
 */
package ru.talritec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

public class MainActivity extends Activity {
    private LinearLayout root;
    private ScrollView settingsScroll;
    private View splitScreen;
    /**
     * The startup tile on tab 2 is enabled only while this list is non-empty or a recent split can
     * be read.
     */
    private final List<Preset> presets = new ArrayList<>();
    /**
     * Tab index that populateSettings switches on; values 0 to 5 build content, and any other
     * value leaves the page empty.
     */
    private int settingsTab;
    private SharedPreferences prefs;
    private boolean lightTheme;
    /**
     * Palette colors that are all set together by updatePalette from lightTheme; they hold no
     * meaningful value before its first call.
     */
    private int background, cardColor, surfaceColor, foreground, muted;
    /**
     * While true, refreshScheduledTheme does not rebuild the home or settings screen.
     */
    private boolean editorShowing;
    /**
     * Reapplied through applySplitSystemBars when the theme changes while a split is visible.
     */
    private int activeBarsMode = 0;
    private boolean splitShowing = false;
    private LinearLayout dividerRail;
    private View leftHostView;
    private View rightHostView;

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
                LinearLayout contactsSection = sections;
                TextView compatibility = text(Ex5Session.enabled(this)
                        ? "TalriTec для Geely EX5 EM-i с Android 11. Для работы окон используется помощник из отдельного установщика."
                        : "Приложение разрабатывалось и тестировалось только на Geely Galaxy Starship 7 (дорестайлинг).", 18, false);
                compatibility.setTextColor(muted);
                LinearLayout.LayoutParams compatibilityParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                compatibilityParams.bottomMargin = dp(24);
                contactsSection.addView(compatibility, compatibilityParams);
                addUpdateSettings(contactsSection);
                addTelegramLink(contactsSection, "Автор программы • Telegram • @example_author", "example_author");
                addTelegramLink(contactsSection, "Релизы и обсуждение • Telegram • @example_releases", "example_releases");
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
        int theme = prefs.getInt("theme_mode", 2);
        addSettingChoices(content, new String[] { "Светлая", "Тёмная", "Авто" }, theme, selected -> {
            // Choosing the already selected mode skips both the write and the rebuild.
            if (selected == theme) return;
            prefs.edit().putInt("theme_mode", selected).apply();
            showSettings(scroll.getScrollY());
        });
        // The follow-system toggle appears only in auto mode, and the schedule rows appear only
        // when that toggle is off.
        if (theme == 2) {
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
        int mode = prefs.getInt("theme_mode", 2);
        // Any fixed mode other than 0 counts as dark.
        if (mode != 2) return mode == 0;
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
}
