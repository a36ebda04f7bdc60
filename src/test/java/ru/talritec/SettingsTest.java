/*
 * Robolectric tests for the settings tabs, each checking that a choice is stored in the
 * preferences and has an effect on the next split or on the current screen. Every test installs
 * the fake apps and saves preset p1, then opens a tab by its title, changes settings, and starts
 * the split again through the presets tab. Effects are checked through preference values, window
 * flags and colours, text colours and sizes, overlay drawables and bitmaps of drawn views.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.talritec.SplitLaunchTest.MAPS;
import static ru.talritec.SplitLaunchTest.MUSIC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SettingsTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    @Before
    public void setUp() {
        Ui.prefs().edit().putLong("seen_beta_release", 1074).commit();
        SplitLaunchTest.installApps();
        Ui.savePresets(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 50, 50));
    }

    /**
     * Launches the activity and opens the settings tab with the given title.
     */
    private static MainActivity tab(String name) {
        MainActivity activity = Ui.launch().get();
        Ui.click(name);
        return activity;
    }

    /**
     * Goes back to the presets tab, starts the saved preset and waits for the hosts to come up.
     */
    private static void launch() {
        Ui.click("Пресеты");
        Ui.click("Запустить пресет");
        Ui.wait(500);
    }

    /** How many drawables lie over this view, such as the corner masks. */
    private static int overlays(View view) {
        // The overlay's drawables list is read by reflection from its inner view group; a null
        // list counts as none.
        List<?> drawables = ReflectionHelpers.getField(
                ReflectionHelpers.getField(view.getOverlay(), "mOverlayViewGroup"), "mDrawables");
        return drawables == null ? 0 : drawables.size();
    }

    @Test
    public void screenTabScalesRoundsAndPicksTheResizeControl() {
        MainActivity activity = tab("Экран");
        float before = ((TextView) Ui.find("Масштаб интерфейса")).getTextSize();
        // Three slider steps take the interface scale to 150, and text drawn afterwards is larger.
        Ui.slide("Масштаб интерфейса", 3);
        assertEquals(150, Ui.prefs().getInt("ui_scale", 0));
        assertTrue(((TextView) Ui.find("Масштаб интерфейса")).getTextSize() > before);

        Ui.click("Кнопками на островке");
        // Each click flips rounded corners: the first split has no corner mask on its host, the
        // split after the second click has one.
        Ui.click("Закруглённые углы");
        launch();
        assertTrue(Ui.shows("Увеличить ширину окна 1"));
        assertEquals(0, overlays(Ui.findView(android.app.ActivityView.class)));
        Ui.click("Закрыть пресет");
        Ui.click("Экран");
        Ui.click("Перетаскиванием границ");
        Ui.click("Закруглённые углы");
        launch();
        // With resizing by dragging borders, the arrow buttons are absent.
        assertNull(Ui.find("Увеличить ширину окна 1"));
        assertEquals(1, overlays(Ui.findView(android.app.ActivityView.class)));
    }

    @Test
    public void topBarDuringASplit() {
        MainActivity activity = tab("Экран");
        Ui.click("Скрывать верхнюю системную панель");
        assertEquals(1, Ui.prefs().getInt("system_bars_mode", 0));
        launch();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // System bars mode 1 hides the status bar, so the decor view carries the fullscreen flag
        // during the split.
        assertTrue((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // The guard finds the bars to correct; this host has no task query, so it reports that once.
        Ui.wait(1100);
        Ui.click("Закрыть пресет");
        Ui.click("Диагностика");
        Ui.click("Показать отчёт");
        String report = Ui.texts().toString();
        // The report has to name the bars guard as unavailable, with NoSuchMethodException as the
        // cause.
        assertTrue(report, report.contains("[System bars guard]\nUnavailable: java.lang.NoSuchMethodException"));
        assertTrue(report.contains("[System bars during last split]\nMode: "));
        Ui.click("Закрыть");

        Ui.click("Экран");
        Ui.click("Прозрачная верхняя панель");
        Ui.slide("Прозрачность фона верхней панели", -5);
        // Five steps down leave the background transparency at 60.
        assertEquals(60, Ui.prefs().getInt("top_bar_transparency", 0));
        launch();
        // Transparency 60 means 40 % opacity, so the status bar alpha is round(40 × 255 / 100) =
        // 102.
        assertEquals(Math.round(40 * 255f / 100f), Color.alpha(activity.getWindow().getStatusBarColor()));
        Ui.click("Закрыть пресет");

        // Per preset: the preset's own choice wins over the global one.
        Ui.click("Экран");
        Ui.click("Настраивать верхнюю панель для каждого пресета");
        assertFalse(Ui.shows("Прозрачная верхняя панель"));
        launch();
        // Once the top bar is set per preset, p1 has no hiding of its own, so the fullscreen flag
        // is clear even though the global mode still hides the bar.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * The preset list title's text colour shows which theme is in effect.
     */
    private static int titleColor() {
        return ((TextView) Ui.find("Мои пресеты")).getCurrentTextColor();
    }

    @Test
    public void themeLightDarkAutoAndSchedule() {
        ActivityController<MainActivity> controller = Ui.launch();
        // Gives the window focus before the theme changes are made.
        controller.windowFocusChanged(true);
        Ui.click("Экран");
        Ui.click("Тёмная");
        Ui.click("Пресеты");
        int dark = titleColor();
        Ui.click("Экран");
        Ui.click("Светлая");
        Ui.click("Пресеты");
        int light = titleColor();
        assertNotEquals(dark, light);

        Ui.click("Экран");
        Ui.click("Авто");
        // Switching the qualifiers to night makes Auto follow the system and use the dark colours.
        RuntimeEnvironment.setQualifiers("+night");
        Ui.idle();
        Ui.click("Пресеты");
        assertEquals(dark, titleColor());

        Ui.click("Экран");
        Ui.click("Следовать системной теме");
        Ui.click("Тёмная с 19:00");
        View hours = Ui.findView(TimeWheel.class);
        // Twelve steps up on the hour wheel make the dark start clash with the light start, which
        // OK refuses with a toast.
        for (int i = 0; i < 12; i++) hours.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        Ui.wait(1000);
        Ui.click("OK");
        assertEquals("Для светлой и тёмной тем укажите разное время", ShadowToast.getTextOfLatestToast());
        Ui.click("Отмена");

        // While the app runs, the colours switch when the schedule says so.
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Minutes since midnight. Light starts two hours ahead and dark 1380 minutes later, that
        // is one hour ago, so dark is in effect now; e.g. at 10:00 (600) light is 720 and dark
        // 540.
        int minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
        Ui.prefs().edit().putInt("light_start_minute", (minute + 120) % 1440)
                .putInt("dark_start_minute", (minute + 1380) % 1440).commit();
        Ui.click("Пресеты");
        assertEquals(dark, titleColor());
        // Swapping the two times makes light the theme that started an hour ago; after waiting
        // just over 15 s the title shows the light colour.
        Ui.prefs().edit().putInt("light_start_minute", (minute + 1380) % 1440)
                .putInt("dark_start_minute", (minute + 120) % 1440).commit();
        Ui.wait(15_100);
        assertEquals(light, titleColor());
    }

    /**
     * Draws the view into an ARGB bitmap so two renderings can be compared pixel by pixel; the
     * test runs in native graphics mode so drawing produces real pixels.
     */
    private static Bitmap picture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void islandSettingsShowInThePreviewAndOnTheNextSplit() {
        Ui.launch();
        launch();
        // Width of the close button with default settings, for the size comparison at the end.
        int size = Ui.find("Закрыть пресет").getWidth();
        Ui.click("Закрыть пресет");
        Ui.click("Островок");
        View preview = Ui.find("Предпросмотр положения островка");
        Bitmap before = picture(preview);
        Ui.click("Поменять приложения местами");

        // Turning off app swapping changes the island preview, so the bitmaps differ.
        assertFalse(before.sameAs(picture(preview)));
        before = picture(preview);
        Ui.click("Плавающий");
        preview = Ui.find("Предпросмотр положения островка");
        assertFalse(before.sameAs(picture(preview)));
        Ui.click("Снизу по центру");
        Ui.slide("Прозрачность фона островка", 2);
        Ui.slide("Размер кнопок", 4);
        Ui.slide("Расстояние между кнопками", 4);
        Ui.click("По умолчанию свёрнут");
        assertFalse(Ui.prefs().getBoolean("compact_island", true));
        // "Снизу по центру" stores controls position 2.
        assertEquals(2, Ui.prefs().getInt("controls_position", 0));
        launch();
        assertTrue(Ui.shows("Показать островок"));
        assertNull(Ui.find("Закрыть пресет"));
        Ui.click("Показать островок");
        // Swapping was turned off above, so the shown island has no swap button, and its buttons
        // are larger than before the size slider moved.
        assertNull(Ui.find("Поменять местами"));
        assertTrue(Ui.find("Закрыть пресет").getWidth() > size);
    }

    @Test
    public void startTabAutostartBackSwipeAndMinimise() {
        tab("Запуск и фоновая работа");
        Ui.click("Запускать разделение при старте");
        Ui.click("Последнее разделение");
        Ui.click("Дорога · Карты / Музыка");
        // Choosing p1 as the startup split stores its id.
        assertEquals("p1", Ui.prefs().getString("auto_start_preset_id", ""));
        Ui.click("Закрывать разделение и выходить из TalriTec");
        assertTrue(Ui.prefs().getBoolean("back_closes_split", false));
        Ui.click("Освободить окна");
        // "Освободить окна" stores background mode 1.
        assertEquals(1, Ui.prefs().getInt("background_split_mode", 0));
        ActivityController<MainActivity> next = Ui.launch();
        Ui.wait(500);
        // A new launch starts p1 by itself, and back then finishes the activity because back
        // closes the split.
        assertEquals(List.of(MAPS, MUSIC), SplitLaunchTest.startedOnVirtualDisplays(next.get()));
        next.get().onBackPressed();
        assertTrue(next.get().isFinishing());
    }
}
