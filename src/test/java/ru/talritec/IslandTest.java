/*
 * Robolectric tests for the control island shown during a split, on a 1280×720 landscape screen.
 * Each test installs the three fake apps, starts a preset and then drives the island through its
 * content descriptions. The tests check results in the on-screen host sizes and in the first
 * preset saved in the "presets" preference JSON. Setting "split_resize_control" to 0 before launch
 * is what makes the arrow buttons appear; otherwise the border grip is used. Closing everything
 * after each test keeps windows from one test out of the next.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.talritec.SplitLaunchTest.MAPS;
import static ru.talritec.SplitLaunchTest.MUSIC;
import static ru.talritec.SplitLaunchTest.RADIO;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class IslandTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    @Before
    public void apps() {
        SplitLaunchTest.installApps();
    }

    /**
     * Starts the two-app preset p1 (Maps left, Music right, 50:50). Passing true stores resize
     * control 0 first, so the island shows arrow buttons instead of a drag grip.
     */
    private static MainActivity twoApps(boolean buttons) {
        if (buttons) Ui.prefs().edit().putInt("split_resize_control", 0).commit();
        return SplitLaunchTest.launchPreset(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 50, 50));
    }

    /**
     * Reads back the first stored preset, so asserts see what the island persisted and not only
     * what is on screen.
     */
    private static JSONObject savedPreset() throws Exception {
        return new JSONArray(Ui.prefs().getString("presets", "[]")).getJSONObject(0);
    }

    @Test
    public void replacingAWindowIsForThisRunOnly() throws Exception {
        // Drains the starts made by the launch, so the later assert sees only the replacement's
        // start.
        MainActivity activity = twoApps(false);
        SplitLaunchTest.startedOnVirtualDisplays(activity);
        Ui.click("Заменить окно 1 · Карты");
        List<String> texts = Ui.texts();
        assertTrue(texts.contains("Заменить окно 1 · Карты"));
        assertTrue(texts.toString(), texts.contains("Приложения"));
        // Music already fills window 2, so picking it for window 1 is refused with a toast and
        // nothing starts.
        Ui.click("Музыка, Окно 2");
        assertEquals("Это приложение уже открыто в сплите", ShadowToast.getTextOfLatestToast());
        Ui.longClick("Радио");
        assertEquals("Радио добавлено в избранное", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.texts().contains("Избранное"));
        Ui.click("Радио, в избранном");
        // Only Radio starts, while the saved preset keeps Maps on the left: a replacement lasts
        // for this run only.
        assertEquals(List.of(RADIO), SplitLaunchTest.startedOnVirtualDisplays(activity));
        assertTrue(Ui.shows("Заменить окно 1 · Радио"));
        assertEquals(MAPS, savedPreset().getString("left"));
        Ui.click("Заменить окно 2 · Музыка");
        Ui.longClick("Радио, Окно 1, в избранном");
        // Радио left the favourites above, so it now stands among the recent replacements.
        assertTrue(Ui.texts().contains("Недавние"));
        assertTrue(Ui.texts().contains("Все приложения"));
    }

    @Test
    public void boundaryButtonSwitchesAndFlashesTheBorder() throws Exception {
        // A three-app preset has two borders; arrow buttons are chosen so that the boundary switch
        // is shown.
        Ui.prefs().edit().putInt("split_resize_control", 0).commit();
        MainActivity activity = SplitLaunchTest.launchPreset(
                Ui.preset("p3", "Три", MAPS, MUSIC, RADIO, 0, 50, 50));
        View boundary = findBoundary();
        String first = boundary.getContentDescription().toString();
        // Clicking the boundary control moves the selection to the other border, so its
        // description has to change.
        boundary.performClick();
        Ui.idle();
        assertFalse(first.equals(boundary.getContentDescription().toString()));
        // Climbs from the first host to the row whose parent is a FrameLayout; that row's overlay
        // holds the flash drawn over the switched border.
        ViewGroup row = (ViewGroup) Ui.findView(android.app.ActivityView.class).getParent();
        while (!(row.getParent() instanceof android.widget.FrameLayout)) row = (ViewGroup) row.getParent();
        // Reads the drawables list of the overlay's inner view group by reflection; a non-empty
        // list means the border flash was drawn.
        List<?> flashes = ReflectionHelpers.getField(
                ReflectionHelpers.getField(row.getOverlay(), "mOverlayViewGroup"), "mDrawables");
        assertFalse(flashes.isEmpty());
        // The arrows now move the second border.
        assertEquals("Выбрана горизонтальная граница между окнами 2 и 3. Нажмите, чтобы переключить границу.",
                boundary.getContentDescription().toString());
        Ui.click("Увеличить высоту окна 2");
        // The step lands in secondRatio, 50 → 55, while the first border's ratio stays 50.
        assertEquals(55, savedPreset().getInt("secondRatio"));
        assertEquals(50, savedPreset().getInt("ratio"));
    }

    /**
     * Finds the boundary switch by its content description, which starts with "Выбрана " whichever
     * border is selected.
     */
    private static View findBoundary() {
        return Ui.findView(View.class, view -> view.getContentDescription() != null
                && view.getContentDescription().toString().startsWith("Выбрана "));
    }

    @Test
    public void arrowsStepTheRatioWithinLimitsAndResetReturns() throws Exception {
        MainActivity activity = twoApps(true);
        Ui.click("Увеличить ширину окна 1");
        assertEquals(55, savedPreset().getInt("ratio"));
        // Ten more steps from 55 would reach 105, but the ratio stops at 80, its upper limit.
        for (int i = 0; i < 10; i++) Ui.click("Увеличить ширину окна 1");
        assertEquals(80, savedPreset().getInt("ratio"));
        View enlarge = Ui.find("Увеличить ширину окна 1");
        // At the limit the button is disabled and dimmed to alpha 0.4.
        assertFalse(enlarge.isEnabled());
        assertEquals(0.4f, enlarge.getAlpha(), 0.01);
        Ui.click("Вернуть размеры запуска");
        assertEquals(50, savedPreset().getInt("ratio"));
        // Ten steps down from 50 stop at the lower limit, 20.
        for (int i = 0; i < 10; i++) Ui.click("Уменьшить ширину окна 1");
        assertEquals(20, savedPreset().getInt("ratio"));
        assertFalse(Ui.find("Уменьшить ширину окна 1").isEnabled());
        // With an app replaced for this run, the ratio is no longer saved into the preset.
        Ui.click("Заменить окно 1 · Карты");
        Ui.click("Радио");
        Ui.click("Увеличить ширину окна 1");
        List<int[]> hosts = SplitLaunchTest.hosts(activity);
        // On screen the ratio moves from 20 to 25 (0.25 of the combined width), yet the saved
        // value below stays 20.
        assertEquals(0.25, hosts.get(0)[2] / (double) (hosts.get(0)[2] + hosts.get(1)[2]), 0.02);
        assertEquals(20, savedPreset().getInt("ratio"));
    }

    @Test
    public void swapTradesTwoWindowsAndRotatesThree() throws Exception {
        // With two windows the swap trades them: Music moves to window 1 and this is saved as the
        // preset's left app.
        twoApps(false);
        Ui.click("Поменять местами");
        assertTrue(Ui.shows("Заменить окно 1 · Музыка"));
        assertEquals(MUSIC, savedPreset().getString("left"));
        Ui.click("Закрыть пресет");
        SplitLaunchTest.launchPreset(Ui.preset("p3", "Три", MAPS, MUSIC, RADIO, 0, 50, 50));
        // With three windows the swap rotates them: Maps, Music, Radio become Music, Radio, Maps.
        Ui.click("Поменять местами");
        assertTrue(Ui.shows("Заменить окно 1 · Музыка"));
        assertTrue(Ui.shows("Заменить окно 2 · Радио"));
        assertTrue(Ui.shows("Заменить окно 3 · Карты"));
    }

    @Test
    public void collapseHidesAllButTheToggle() {
        twoApps(true);
        // Once collapsed, only the toggle stays; close and swap are hidden until the island is
        // shown again.
        Ui.click("Свернуть островок");
        assertFalse(Ui.shows("Закрыть пресет"));
        assertFalse(Ui.shows("Поменять местами"));
        assertTrue(Ui.shows("Показать островок"));
        Ui.click("Показать островок");
        assertTrue(Ui.shows("Закрыть пресет"));
        assertTrue(Ui.shows("Свернуть островок"));
    }

    @Test
    public void closeReturnsHome() {
        twoApps(false);
        Ui.click("Закрыть пресет");
        assertTrue(Ui.texts().contains("Мои пресеты"));
        assertNull(Ui.find("Поменять местами"));
    }

    /**
     * Simulates a drag on a grip: a down at x = 10, two moves at half and full dx, and an up at 10
     * + dx. With dx = 0 no move events are sent, so it is a plain tap.
     */
    private static void drag(View grip, float dx) {
        long now = SystemClock.uptimeMillis();
        grip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        if (dx != 0) {
            grip.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10 + dx / 2, 300, 0));
            grip.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10 + dx, 300, 0));
        }
        grip.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 10 + dx, 300, 0));
        Ui.idle();
    }

    @Test
    public void draggingAGripResizesAndSnapsToFivePercent() throws Exception {
        MainActivity activity = twoApps(false);
        View grip = Ui.grip();
        List<int[]> hosts = SplitLaunchTest.hosts(activity);
        // The combined host width is the base for the drag distance, so 0.13 of it stands for 13
        // percentage points.
        int width = hosts.get(0)[2] + hosts.get(1)[2];
        drag(grip, 0);
        assertEquals(50, savedPreset().getInt("ratio"));
        // 50 + 13 = 63, which snaps to the nearest multiple of five, 65, both in the preset and in
        // the host widths.
        drag(grip, width * 0.13f);
        assertEquals(65, savedPreset().getInt("ratio"));
        hosts = SplitLaunchTest.hosts(activity);
        assertEquals(0.65, hosts.get(0)[2] / (double) (hosts.get(0)[2] + hosts.get(1)[2]), 0.02);
    }

    /**
     * Returns the y of the window that holds the close button, taken from its WindowManager layout
     * params; the island lives in its own window.
     */
    private static int islandY() {
        View close = Ui.find("Закрыть пресет");
        assertNotNull(close);
        return ((WindowManager.LayoutParams) close.getRootView().getLayoutParams()).y;
    }

    @Test
    public void islandPlaceFollowsTheSetting() {
        // Position 1 puts the island higher than position 2, which the comparison below relies on.
        Ui.prefs().edit().putInt("controls_position", 1).commit();
        twoApps(false);
        int top = islandY();
        Ui.click("Закрыть пресет");
        Ui.prefs().edit().putInt("controls_position", 2).commit();
        Ui.click("▶  Повторить");
        Ui.wait(500);
        int bottom = islandY();
        assertTrue(top + " < " + bottom, top < bottom);
        Ui.click("Закрыть пресет");
        // Floating instead of on the border, free at island_x / island_y.
        Ui.prefs().edit().putBoolean("compact_island", false).putInt("controls_position", 4)
                .putFloat("island_y", 0.5f).commit();
        Ui.click("▶  Повторить");
        Ui.wait(500);
        int free = islandY();
        assertTrue(top < free && free < bottom);
    }
}
