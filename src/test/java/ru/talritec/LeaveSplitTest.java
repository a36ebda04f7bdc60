/*
 * Robolectric tests for what happens to a running split when the activity is stopped and comes
 * back, for each value of "background_split_mode". Every test saves the two-app preset p1, chooses
 * arrow buttons, starts the split and drains the starts it made. Leaving is simulated with
 * pause/stop and returning with restart/resume on the same controller, so the tests can count
 * which apps start again. Mode 0 keeps the windows and shows a floating return button, mode 1
 * releases them and relaunches them on return, and mode 2 closes them and relaunches them on
 * return.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talritec.SplitLaunchTest.MAPS;
import static ru.talritec.SplitLaunchTest.MUSIC;
import static ru.talritec.SplitLaunchTest.RADIO;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LeaveSplitTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    @Before
    public void apps() {
        SplitLaunchTest.installApps();
        Ui.savePresets(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 50, 50));
        Ui.prefs().edit().putInt("split_resize_control", 0).commit();
    }

    /**
     * Stores the background mode before launch and drains the launch's starts, so later asserts
     * count only starts made after leaving or returning.
     */
    private static ActivityController<MainActivity> launchSplit(int mode) {
        Ui.prefs().edit().putInt("background_split_mode", mode).commit();
        ActivityController<MainActivity> controller = Ui.launch();
        Ui.click("Запустить пресет");
        Ui.wait(500);
        SplitLaunchTest.startedOnVirtualDisplays(controller.get());
        return controller;
    }

    private static void leave(ActivityController<MainActivity> controller) {
        controller.pause().stop();
        Ui.idle();
    }

    private static void comeBack(ActivityController<MainActivity> controller) {
        controller.restart().resume();
        Ui.wait(500);
    }

    private static int savedRatio() throws Exception {
        return new JSONArray(Ui.prefs().getString("presets", "[]")).getJSONObject(0).getInt("ratio");
    }

    @Test
    public void keptSplitShowsTheReturnButtonAndParksItsWindows() throws Exception {
        // Mode 0: the split's windows stay parked while the activity is stopped.
        ActivityController<MainActivity> controller = launchSplit(0);
        leave(controller);
        View button = Ui.find("К сплиту");
        assertNotNull(button);
        button.performClick();
        // The floating return button starts MainActivity again.
        Intent back = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        comeBack(controller);
        assertTrue(Ui.shows("Закрыть пресет"));
        // No app is started again: the parked windows are reattached.
        assertTrue(SplitLaunchTest.startedOnVirtualDisplays(controller.get()).isEmpty());
        assertNull(Ui.find("К сплиту"));

        // Finished in the background: a new instance takes the parked windows back.
        leave(controller);
        // Finishing and destroying the stopped activity leaves the windows parked; the next
        // instance has to pick them up without starting the apps.
        controller.get().finish();
        controller.destroy();
        ActivityController<MainActivity> next = Ui.launch();
        assertEquals("Прежние окна подключены после возврата в TalriTec", Ui.prefs().getString("last_attempt", ""));
        assertTrue(Ui.shows("Закрыть пресет"));
        assertTrue(SplitLaunchTest.startedOnVirtualDisplays(next.get()).isEmpty());
    }

    @Test
    public void parkedSplitWithDeadDisplaysIsRelaunchedAndStillSavesIntoItsPreset() throws Exception {
        ActivityController<MainActivity> controller = launchSplit(0);
        leave(controller);
        controller.get().finish();
        controller.destroy();
        DisplayManager displays = Ui.app().getSystemService(DisplayManager.class);
        // Removes every display but the default one, so the parked windows have nowhere left to
        // live.
        for (Display display : displays.getDisplays())
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) ShadowDisplayManager.removeDisplay(display.getDisplayId());
        ActivityController<MainActivity> next = Ui.launch();
        Ui.wait(500);
        // With dead displays the new instance starts both apps again instead of reattaching them.
        assertEquals(List.of(MAPS, MUSIC), SplitLaunchTest.startedOnVirtualDisplays(next.get()));
        Ui.click("Увеличить ширину окна 1");
        // The relaunched split still writes into preset p1: one step moves the ratio from 50 to
        // 55.
        assertEquals(55, savedRatio());
    }

    @Test
    public void releasedWindowsComeBackWithLaunchRatiosAndReplacements() throws Exception {
        // Mode 1: on leaving, the windows are released and the island goes away.
        ActivityController<MainActivity> controller = launchSplit(1);
        Ui.click("Увеличить ширину окна 1");
        assertEquals(55, savedRatio());
        leave(controller);
        assertNull(Ui.find("Закрыть пресет"));
        comeBack(controller);
        // On return both apps are started again in launch order.
        assertEquals(List.of(MAPS, MUSIC), SplitLaunchTest.startedOnVirtualDisplays(controller.get()));
        // Resetting gives 50 back, the preset's launch ratio, and not the 55 set before leaving.
        Ui.click("Вернуть размеры запуска");
        assertEquals(50, savedRatio());

        Ui.click("Заменить окно 1 · Карты");
        Ui.click("Радио");
        SplitLaunchTest.startedOnVirtualDisplays(controller.get());
        leave(controller);
        comeBack(controller);
        // A replacement made before leaving is kept on return (Radio instead of Maps), while the
        // saved preset still names Maps.
        assertEquals(List.of(RADIO, MUSIC), SplitLaunchTest.startedOnVirtualDisplays(controller.get()));
        assertEquals(MAPS, new JSONArray(Ui.prefs().getString("presets", "[]")).getJSONObject(0).getString("left"));
    }

    @Test
    public void closedWindowsAreRelaunchedOnReturn() {
        // Mode 2: the split is closed on leaving and no return button is shown.
        ActivityController<MainActivity> controller = launchSplit(2);
        leave(controller);
        assertNull(Ui.find("Закрыть пресет"));
        assertNull(Ui.find("К сплиту"));
        comeBack(controller);
        assertEquals(List.of(MAPS, MUSIC), SplitLaunchTest.startedOnVirtualDisplays(controller.get()));
        assertTrue(Ui.shows("Закрыть пресет"));
    }

    @Test
    public void returnButtonSizeAndDrag() {
        // Size 0 gives the smaller return button and size 2 a taller one, compared by measured
        // height.
        Ui.prefs().edit().putInt("floating_split_return_size", 0).commit();
        ActivityController<MainActivity> controller = launchSplit(0);
        leave(controller);
        int small = Ui.find("К сплиту").getMeasuredHeight();
        comeBack(controller);
        Ui.prefs().edit().putInt("floating_split_return_size", 2).commit();
        leave(controller);
        View button = Ui.find("К сплиту");
        assertTrue(small < button.getMeasuredHeight());

        // Holds the button for 400 ms, then moves it 300 px down and releases it; the new place is
        // stored as fractions of the screen.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        Ui.wait(400);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_MOVE, 100, 320, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 450, MotionEvent.ACTION_UP, 100, 320, 0));
        float y = Ui.prefs().getFloat("floating_split_return_y", 0f);
        assertTrue(y > 0f);
        // Only y changed, so x stays at its centred 0.5.
        assertEquals(0.5f, Ui.prefs().getFloat("floating_split_return_x", -1f), 0.01f);
        assertNotEquals(0, ((WindowManager.LayoutParams) button.getLayoutParams()).y);
    }
}
