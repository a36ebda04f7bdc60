/*
 * Runs MainActivity under Ex5Runner, whose build has the package ru.talritec.ex5test, against the
 * helper object Ex5HelperStandIn, which records the JSON requests it receives. At its first start
 * the app writes a key to helper-token in its files directory. startHelper reads that key and
 * starts the helper with it, and the tests then inspect the recorded commands, such as start,
 * preview, resize, replace, stop, resume and resumeState. Every test starts with the single preset
 * p1 and overlay permission granted. The helper's leaveSplit, openAlone and returnToHost calls act
 * out the user leaving the split and coming back to the host.
 */
package ru.talritec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.talritec.SplitLaunchTest.MAPS;
import static ru.talritec.SplitLaunchTest.MUSIC;
import static ru.talritec.SplitLaunchTest.RADIO;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import ru.talritec.ex5test.HelperClient;
import ru.talritec.ex5test.TwoPaneGeometry;
import ru.talritec.stubs.Ex5HelperStandIn;

@RunWith(Ex5Runner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Ex5Test {
    /**
     * Stays null until a test starts a helper; closeAll closes it only when set.
     */
    private Ex5HelperStandIn helper;

    @After
    public void closeAll() throws Exception {
        Ui.closeAll();
        if (helper != null) helper.close();
    }

    @Before
    public void setUp() {
        SplitLaunchTest.installApps();
        Ui.savePresets(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 50, 50));
        Ui.prefs().edit().putLong("seen_beta_release", 1074).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The helper as the installer starts it: with the key the app wrote at its first start. */
    private void startHelper() throws Exception {
        // Must run after Ui.launch, since the key file is written at the app's first start; trim
        // drops any trailing line break.
        String key = Files.readString(new File(Ui.app().getFilesDir(), "helper-token").toPath()).trim();
        helper = new Ex5HelperStandIn(key);
    }

    private List<String> commands() throws Exception {
        List<String> out = new ArrayList<>();
        // Lists command names in the order the helper received them, repeats included, which count
        // relies on.
        for (JSONObject request : helper.requests()) out.add(request.getString("command"));
        return out;
    }

    private JSONObject last(String command) throws Exception {
        JSONObject found = null;
        // Keeps scanning to the end so the latest matching request wins, and returns null when
        // there is none.
        for (JSONObject request : helper.requests()) if (command.equals(request.getString("command"))) found = request;
        return found;
    }

    private void awaitCommand(String command) {
        UpdatesTest.await(() -> {
            // The supplier cannot throw checked exceptions, so JSON errors surface as
            // RuntimeException.
            try { return last(command) != null; } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private ActivityController<MainActivity> launchThroughHelper() throws Exception {
        ActivityController<MainActivity> controller = Ui.launch();
        // Window focus is given before the helper starts. The fixed wait gives the app time to
        // reach the helper; the method then waits for the start request and for "Закрыть пресет",
        // which appears once the split runs.
        controller.windowFocusChanged(true);
        startHelper();
        Ui.click("Запустить пресет");
        Ui.wait(500);
        awaitCommand("start");
        UpdatesTest.await(() -> Ui.shows("Закрыть пресет"));
        return controller;
    }

    @Test
    public void tokenIsWrittenAndStartupPresetWaitsForFocus() throws Exception {
        Ui.prefs().edit().putBoolean("launch_last_on_start", true).putString("auto_start_preset_id", "p1").commit();
        ActivityController<MainActivity> controller = Ui.launch();
        // Ex5Runner gives the app the ex5test package name.
        assertEquals("ru.talritec.ex5test", controller.get().getPackageName());
        startHelper();
        Ui.wait(1000);
        // Without window focus the startup preset sends nothing for a full second, even with the
        // helper running; start goes out only after focus arrives.
        assertTrue(helper.requests().isEmpty());
        controller.windowFocusChanged(true);
        Ui.wait(500);
        awaitCommand("start");
        JSONArray components = last("start").getJSONArray("components");
        // Components are package/class strings, and Maps comes first as window 1.
        assertEquals(MAPS + "/" + MAPS + ".Main", components.getString(0));
    }

    @Test
    public void presetRunsThroughTheHelper() throws Exception {
        Ui.prefs().edit().putInt("split_resize_control", 1).commit();
        ActivityController<MainActivity> controller = launchThroughHelper();
        JSONObject start = last("start");
        assertEquals(2, start.getJSONArray("frames").length());
        JSONArray left = start.getJSONArray("frames").getJSONArray(0), right = start.getJSONArray("frames").getJSONArray(1);
        // Window 1's right edge (index 2) must not pass window 2's left edge (index 0), and
        // hostTask must carry the activity's own task id.
        assertTrue(left.getInt(2) <= right.getInt(0));
        assertEquals(controller.get().getTaskId(), start.getInt("hostTask"));

        // A drag on the border previews, and on release sends the final frames.
        View grip = Ui.grip();
        assertNotNull(grip);
        long now = SystemClock.uptimeMillis();
        // Moving the grip from x 10 to 200 sends preview requests during the drag. Only ACTION_UP
        // sends resize, whose first frame must then end further right than at start.
        grip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        grip.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, 300, 0));
        grip.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        Ui.idle();
        awaitCommand("preview");
        grip.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 200, 300, 0));
        Ui.wait(500);
        awaitCommand("resize");
        assertTrue(last("resize").getJSONArray("frames").getJSONArray(0).getInt(2) > left.getInt(2));

        Ui.click("Заменить окно 1 · Карты");
        Ui.click("Радио");
        awaitCommand("replace");
        // Replacing window 1 sends its index, 0, together with the new component.
        assertEquals(0, last("replace").getInt("index"));
        assertEquals(RADIO + "/" + RADIO + ".Main", last("replace").getString("component"));

        Ui.click("Закрыть пресет");
        awaitCommand("stop");
    }

    @Test
    public void missingPermissionUnreachableOrRefusingHelper() throws Exception {
        // Without overlay permission the launch stops at a toast that points to start-test.cmd.
        ShadowSettings.setCanDrawOverlays(false);
        Ui.launch();
        Ui.click("Запустить пресет");
        assertTrue(ShadowToast.getTextOfLatestToast().contains(
                "Разрешите отображение поверх приложений через start-test.cmd из нового комплекта EX5"));

        // No helper answers: after about ten seconds of retries the dialog says so.
        ShadowSettings.setCanDrawOverlays(true);
        Ui.click("Запустить пресет");
        Ui.wait(500);
        UpdatesTest.await(() -> Ui.texts().contains("TalriTec EX5"));
        // The socket's failure reason is shown after the helper's label prefix.
        assertTrue(Ui.texts().toString().contains("Помощник EX5: Connection refused"));
        Ui.click("Отмена");

        // A helper started with another key refuses the app's requests.
        helper = new Ex5HelperStandIn("0".repeat(64));
        Ui.click("Запустить пресет");
        Ui.wait(500);
        UpdatesTest.await(() -> Ui.texts().contains("TalriTec EX5"));
        assertTrue(Ui.texts().toString().contains("Помощник EX5: Запущена старая версия помощника."));
        // Nothing is recorded for the refused requests.
        assertTrue(helper.requests().isEmpty());
    }

    @Test
    public void heartbeatHidesTheIslandWhileSuspendedAndKeepsReleasedSplits() throws Exception {
        // The return mode is set before launch; with 2, the start request carries keepInBackground
        // true.
        Ui.prefs().edit().putInt("ex5_return_mode", 2).commit();
        ActivityController<MainActivity> controller = launchThroughHelper();
        assertTrue(last("start").getBoolean("keepInBackground"));
        helper.leaveSplit();
        UpdatesTest.await(() -> !Ui.shows("Закрыть пресет"));
        // Stopped while out of the split, the activity offers "К сплиту". Returning to the host
        // and regaining focus sends resume, and the island comes back.
        controller.pause().stop();
        assertTrue(Ui.shows("К сплиту"));
        helper.returnToHost();
        controller.restart().resume();
        controller.windowFocusChanged(true);
        awaitCommand("resume");
        UpdatesTest.await(() -> Ui.shows("Закрыть пресет"));
        Ui.click("Закрыть пресет");
        // Everything is closed so the second half starts a fresh activity and helper, with the key
        // read again from the file.
        Ui.closeAll();
        helper.close();

        // Manual return: the released split is kept and «Продолжить сплит» relaunches it.
        Ui.prefs().edit().putInt("ex5_return_mode", 1).commit();
        launchThroughHelper();
        helper.leaveSplit();
        UpdatesTest.await(() -> Ui.shows("Продолжить сплит"));
        helper.returnToHost();
        // Start requests are counted before the click to prove the click sent a new one.
        int starts = count("start");
        Ui.click("Продолжить сплит");
        Ui.wait(500);
        UpdatesTest.await(() -> count("start") > starts);
    }

    private int count(String command) {
        // Counts through commands, so repeated requests each count.
        try { return (int) commands().stream().filter(command::equals).count(); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void automaticReturnRestoresOnTheNextLauncherEntry() throws Exception {
        Ui.prefs().edit().putInt("ex5_return_mode", 0).commit();
        ActivityController<MainActivity> controller = launchThroughHelper();
        // Mode 0 asks the helper to watch for split apps opened on their own (watchStandalone).
        assertTrue(last("start").getBoolean("watchStandalone"));
        helper.leaveSplit();
        UpdatesTest.await(() -> Ui.texts().contains("Мои пресеты"));
        helper.returnToHost();
        int starts = count("start");
        // Re-entering from the launcher and taking focus first asks resumeState, and since nothing
        // else happened, it relaunches with a new start.
        controller.newIntent(Ui.launcherIntent());
        controller.windowFocusChanged(true);
        awaitCommand("resumeState");
        Ui.wait(500);
        UpdatesTest.await(() -> count("start") > starts);

        // An app of the split opened on its own: the next entry shows the presets instead.
        UpdatesTest.await(() -> Ui.shows("Закрыть пресет"));
        // Once an app of the split has been opened alone, re-entry sends no new start during 1.5
        // seconds of waiting, and the list stays shown.
        helper.openAlone(MAPS);
        UpdatesTest.await(() -> Ui.texts().contains("Мои пресеты"));
        helper.returnToHost();
        int again = count("start");
        controller.newIntent(Ui.launcherIntent());
        controller.windowFocusChanged(true);
        Ui.wait(1500);
        assertEquals(again, count("start"));

        // Left first, then an app of the split opened on its own: the helper has seen it by the next entry.
        Ui.click("Запустить пресет");
        Ui.wait(500);
        UpdatesTest.await(() -> Ui.shows("Закрыть пресет"));
        helper.leaveSplit();
        UpdatesTest.await(() -> Ui.texts().contains("Мои пресеты"));
        helper.openAlone(MUSIC);
        helper.returnToHost();
        int later = count("start"), checks = count("resumeState");
        controller.newIntent(Ui.launcherIntent());
        controller.windowFocusChanged(true);
        UpdatesTest.await(() -> count("resumeState") > checks);
        // The real sleeps around Ui.wait give any late start time to be recorded before the count
        // is compared.
        Thread.sleep(300);
        Ui.wait(1500);
        Thread.sleep(300);
        assertEquals(later, count("start"));
        assertTrue(Ui.texts().contains("Мои пресеты"));
    }

    @Test
    public void helperClientAndGeometry() throws Exception {
        // The helper gets a key of 64 'a' characters, and the first request must throw
        // IOException. Once the token matches, status answers ok with protocol 3, while a token of
        // 64 'b' characters gets a reply with ok false instead of an exception.
        startHelperWithKey("a".repeat(64));
        try {
            HelperClient.setToken("");
            HelperClient.request(new JSONObject().put("command", "status"));
            fail();
        } catch (java.io.IOException expected) { }
        HelperClient.setToken("a".repeat(64));
        JSONObject status = HelperClient.request(new JSONObject().put("command", "status"));
        assertTrue(status.getBoolean("ok"));
        assertEquals(3, status.getInt("protocol"));
        HelperClient.setToken("b".repeat(64));
        assertFalse(HelperClient.request(new JSONObject().put("command", "status")).getBoolean("ok"));

        // The expected frames give the argument order as left, top, right, bottom, gap and
        // percent. 50 % of width 1000 puts the border at 500, and the gap of 20 is split 10 each
        // side, giving 490 and 510.
        assertArrayEquals(new int[][] {{0, 0, 490, 500}, {510, 0, 1000, 500}},
                TwoPaneGeometry.split(0, 0, 1000, 500, 20, 50));
        // Width 400 starting at x 100: 63 % is 252, so the border lands at 352 with no gap.
        assertArrayEquals(new int[][] {{100, 0, 352, 300}, {352, 0, 500, 300}},
                TwoPaneGeometry.split(100, 0, 500, 300, 0, 63));
        // Each bad tuple changes one value of an accepted call: a negative left, width 239, height
        // 119, gap 41, or percent 19 or 81. Each must throw IllegalArgumentException.
        for (int[] bad : new int[][] {{-1, 0, 1000, 500, 20, 50}, {0, 0, 239, 500, 0, 50},
                {0, 0, 1000, 119, 0, 50}, {0, 0, 1000, 500, 41, 50}, {0, 0, 1000, 500, 0, 19}, {0, 0, 1000, 500, 0, 81}}) {
            try { TwoPaneGeometry.split(bad[0], bad[1], bad[2], bad[3], bad[4], bad[5]); fail(); }
            catch (IllegalArgumentException expected) { }
        }
    }

    private void startHelperWithKey(String key) throws Exception {
        helper = new Ex5HelperStandIn(key);
    }

    @Test
    public void editorNeedsTwoLaunchableApps() {
        // With MUSIC and RADIO removed, too few launchable apps remain, and the editor refuses to
        // save with a toast.
        org.robolectric.Shadows.shadowOf(Ui.app().getPackageManager()).removePackage(MUSIC);
        org.robolectric.Shadows.shadowOf(Ui.app().getPackageManager()).removePackage(RADIO);
        Ui.launch();
        Ui.click("+  Создать пресет");
        Ui.click("Сохранить");
        assertEquals("Нужно установить хотя бы два запускаемых приложения", ShadowToast.getTextOfLatestToast());
    }

}
