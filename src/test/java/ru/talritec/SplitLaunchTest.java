package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplitLaunchTest {
    @Before
    public void apps() {
        Ui.installApp("com.example.maps", "Карты");
        Ui.installApp("com.example.music", "Музыка");
        Ui.installApp("com.example.radio", "Радио");
    }

    /** The packages started since the last call, each on a virtual display, oldest first. */
    static List<String> startedOnVirtualDisplays(MainActivity activity) {
        List<String> packages = new ArrayList<>();
        IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertNotEquals(Display.DEFAULT_DISPLAY,
                    ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
            packages.add(0, started.intent.getComponent() != null
                    ? started.intent.getComponent().getPackageName() : started.intent.getPackage());
        }
        return packages;
    }

    @Test
    public void presetCardStartsBothAppsInTheirHosts() {
        Ui.savePresets(Ui.preset("p1", "Дорога", "com.example.maps", "com.example.music", "", 0, 60, 50));
        MainActivity activity = Ui.launch().get();
        Ui.click("Запустить пресет");
        Ui.wait(500);
        assertEquals(List.of("com.example.maps", "com.example.music"), startedOnVirtualDisplays(activity));
        assertTrue(Ui.shows("Закрыть пресет"));
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals("TalriTec · Дорога", task.getLabel());
        Ui.click("Закрыть пресет");
        assertTrue(Ui.texts().contains("Последний запуск"));
        assertTrue(Ui.shows("▶  Повторить"));
        assertTrue(Ui.shows("Сохранить"));
    }
}
