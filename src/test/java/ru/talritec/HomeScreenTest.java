/*
 * Robolectric test that starts the activity from its launcher entry and checks that the home
 * screen texts are shown: the presets tab, the one-time launch tab, the preset list title and the
 * create button.
 */
package ru.talritec;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    @Test
    public void launcherIntentShowsHomeScreen() {
        MainActivity activity = Ui.launch().get();
        List<String> texts = Ui.texts(Ui.root(activity));
        for (String expected : new String[] {"Пресеты", "Разовый запуск", "Мои пресеты", "+  Создать пресет"})
            assertTrue(expected + " in " + texts, texts.contains(expected));
    }
}
