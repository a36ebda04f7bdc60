/*
 * Robolectric tests for launching splits from presets, on a 1280×720 landscape screen, plus shared
 * helpers that the other test classes use. Three fake apps are installed before each test and the
 * constants name their packages. Launches are observed by draining the activity's
 * started-for-result queue, and layouts by collecting every ActivityView host with its position
 * and size. The tests cover two-app and three-app layouts, repeat and save of the last split,
 * one-time launches, missing, duplicate and failing apps, back handling and autostart.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SplitLaunchTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    /**
     * Package names for the fake apps; the other test classes import them.
     */
    static final String MAPS = "com.example.maps", MUSIC = "com.example.music", RADIO = "com.example.radio";

    @Before
    public void apps() {
        installApps();
    }

    static void installApps() {
        Ui.installApp(MAPS, "Карты");
        Ui.installApp(MUSIC, "Музыка");
        Ui.installApp(RADIO, "Радио");
    }

    /** The packages started since the last call, each on a virtual display, oldest first. */
    static List<String> startedOnVirtualDisplays(MainActivity activity) {
        // Drains every pending start, so a second call returns only starts made since the first
        // one.
        List<String> packages = new ArrayList<>();
        IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Each start has to target a display other than the default one, that is a host's
            // virtual display.
            assertNotEquals(Display.DEFAULT_DISPLAY,
                    ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
            // The package comes from the component when set and from the intent's package
            // otherwise. Each one goes to the front of the list, so the last one drained ends up
            // first.
            packages.add(0, started.intent.getComponent() != null
                    ? started.intent.getComponent().getPackageName() : started.intent.getPackage());
        }
        return packages;
    }

    /** The host views on screen, each as {left, top, width, height}. */
    static List<int[]> hosts(MainActivity activity) {
        List<int[]> out = new ArrayList<>();
        collectHosts(Ui.root(activity), out);
        return out;
    }

    /**
     * Depth-first walk of the view tree; hosts are listed in child order, and an ActivityView's
     * own children are not visited.
     */
    private static void collectHosts(View view, List<int[]> out) {
        if (view instanceof ActivityView) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // Position is taken within the window, so hosts in the same activity can be compared.
            out.add(new int[] {at[0], at[1], view.getWidth(), view.getHeight()});
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectHosts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Saves the preset as the only one, launches, starts it from its card and waits for the hosts.
     */
    static MainActivity launchPreset(String preset) {
        Ui.savePresets(preset);
        MainActivity activity = Ui.launch().get();
        Ui.click("Запустить пресет");
        Ui.wait(500);
        return activity;
    }

    @Test
    public void presetCardStartsBothAppsInTheirHosts() {
        MainActivity activity = launchPreset(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 60, 50));
        assertEquals(List.of(MAPS, MUSIC), startedOnVirtualDisplays(activity));
        assertTrue(Ui.shows("Закрыть пресет"));
        // The recent-tasks label is read by reflection and has to carry the preset name.
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals("TalriTec · Дорога", task.getLabel());
        Ui.click("Закрыть пресет");
        assertTrue(Ui.texts().contains("Последний запуск"));
        assertTrue(Ui.shows("▶  Повторить"));
        assertTrue(Ui.shows("Сохранить"));
    }

    @Test
    public void threeAppPresetsAreLaidOutByTheirScheme() {
        // Large left: the first app takes 60 %, the other two share the right column.
        MainActivity activity = launchPreset(Ui.preset("p3", "Три", MAPS, MUSIC, RADIO, 0, 60, 50));
        assertEquals(List.of(MAPS, MUSIC, RADIO), startedOnVirtualDisplays(activity));
        List<int[]> hosts = hosts(activity);
        assertEquals(3, hosts.size());
        int[] big = hosts.get(0), top = hosts.get(1), bottom = hosts.get(2);
        // The big host against one of the stacked ones: 60 / (60 + 40) = 0.6.
        assertEquals(0.6, big[2] / (double) (big[2] + top[2]), 0.02);
        // Both stacked hosts share one left edge right of the big one, with the top above the
        // bottom.
        assertTrue(top[0] > big[0] && top[0] == bottom[0] && top[1] < bottom[1]);

        // Large right: the stacked column comes first.
        Ui.click("Закрыть пресет");
        Ui.savePresets(Ui.preset("p3", "Три", MAPS, MUSIC, RADIO, 1, 60, 50));
        activity = launchPreset(Ui.preset("p3", "Три", MAPS, MUSIC, RADIO, 1, 60, 50));
        hosts = hosts(activity);
        // Scheme 1 puts the stacked column on the left: hosts 0 and 1 share an x that lies left of
        // host 2.
        assertTrue(hosts.get(0)[0] < hosts.get(2)[0]);
        assertEquals(hosts.get(0)[0], hosts.get(1)[0]);

        // Three columns at 35 / 30 / 35.
        activity = launchPreset(Ui.preset("p3", "Три", MAPS, MUSIC, RADIO, 2, 35, 30));
        hosts = hosts(activity);
        int total = hosts.get(0)[2] + hosts.get(1)[2] + hosts.get(2)[2];
        // Scheme 2 with 35 and 30 gives three columns of 35, 30 and 35 percent of the total width.
        assertEquals(0.35, hosts.get(0)[2] / (double) total, 0.02);
        assertEquals(0.30, hosts.get(1)[2] / (double) total, 0.02);
        assertTrue(hosts.get(0)[0] < hosts.get(1)[0] && hosts.get(1)[0] < hosts.get(2)[0]);
    }

    @Test
    public void repeatRelaunchesTheLastSplitAndSaveOpensTheEditor() {
        MainActivity activity = launchPreset(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 70, 50));
        Ui.click("Закрыть пресет");
        // Drains the first launch's starts, so the assert after repeat sees only the repeat.
        startedOnVirtualDisplays(activity);
        Ui.click("▶  Повторить");
        Ui.wait(500);
        assertEquals(List.of(MAPS, MUSIC), startedOnVirtualDisplays(activity));
        List<int[]> hosts = hosts(activity);
        assertEquals(0.7, hosts.get(0)[2] / (double) (hosts.get(0)[2] + hosts.get(1)[2]), 0.02);
        Ui.click("Закрыть пресет");
        Ui.click("Сохранить");
        assertTrue(Ui.texts().contains("Новый пресет"));
        // The editor opened by save carries the last split's ratio, 70:30, and both apps.
        assertTrue(Ui.texts().contains("Соотношение областей  70:30"));
        assertTrue(Ui.texts().contains("Карты"));
        assertTrue(Ui.texts().contains("Музыка"));
    }

    @Test
    public void oneTimeLaunchStartsWithoutSavingAPreset() {
        MainActivity activity = Ui.launch().get();
        Ui.click("Разовый запуск");
        Ui.click("Запустить без сохранения");
        Ui.wait(500);
        assertEquals(2, startedOnVirtualDisplays(activity).size());
        // The preset list in the preferences stays empty after a one-time launch.
        assertEquals("[]", Ui.prefs().getString("presets", "[]"));
    }

    @Test
    public void missingSameOrRefusingAppsAreHandled() {
        // An app that is not installed: the card offers the replacement editor on that window.
        Ui.savePresets(Ui.preset("p1", "Старый", MAPS, "com.example.gone", "", 0, 50, 50));
        MainActivity activity = Ui.launch().get();
        Ui.click("Заменить");
        assertTrue(Ui.texts().contains("Изменить пресет"));
        assertTrue(Ui.texts().contains("Приложение для окна 2"));

        // The same app twice is refused.
        Ui.savePresets(Ui.preset("p2", "Дважды", MAPS, MAPS, "", 0, 50, 50));
        activity = Ui.launch().get();
        Ui.click("Запустить пресет");
        // The same package in both windows is refused with a toast.
        assertEquals("В пресете должны быть два разных приложения", ShadowToast.getTextOfLatestToast());

        // An app that can no longer be started when its host starts it.
        Ui.savePresets(Ui.preset("p3", "Дорога", MAPS, MUSIC, "", 0, 50, 50));
        activity = Ui.launch().get();
        // Makes Robolectric refuse to start activities that do not resolve.
        shadowOf(Ui.app()).checkActivities(true);
        Ui.click("Запустить пресет");
        // Music is removed after the click but before the hosts start it, so its start fails and
        // the failure message appears.
        shadowOf(Ui.app().getPackageManager()).removePackage(MUSIC);
        Ui.wait(500);
        assertTrue(Ui.texts().contains("Не удалось открыть приложения"));
    }

    @Test
    public void backClosesTheSplitOrTheApp() {
        MainActivity activity = launchPreset(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 50, 50));
        // By default back only closes the split; the activity stays open.
        activity.onBackPressed();
        Ui.idle();
        assertTrue(Ui.texts().contains("Последний запуск"));
        assertFalse(Ui.shows("Закрыть пресет"));
        assertFalse(activity.isFinishing());

        Ui.prefs().edit().putBoolean("back_closes_split", true).commit();
        Ui.click("▶  Повторить");
        Ui.wait(500);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autostartLaunchesTheStartupPreset() {
        Ui.savePresets(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 50, 50),
                Ui.preset("p2", "Радио", RADIO, MAPS, "", 0, 50, 50));
        // With autostart on, preset p2 is started at launch and not the first one, so Radio opens
        // in window 1 and Maps in window 2.
        Ui.prefs().edit().putBoolean("launch_last_on_start", true).putString("auto_start_preset_id", "p2").commit();
        MainActivity activity = Ui.launch().get();
        Ui.wait(500);
        assertEquals(List.of(RADIO, MAPS), startedOnVirtualDisplays(activity));
    }
}
