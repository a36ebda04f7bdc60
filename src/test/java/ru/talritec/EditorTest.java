/*
 * Drives MainActivity's preset editor under Robolectric on a 1280×720 landscape screen, finding
 * views through Ui by their visible text, hint or description. Each check compares the screen with
 * the JSON array that saving writes under the "presets" preference. Every test starts from the
 * apps installed by SplitLaunchTest.installApps, and all activities are closed after it, so no
 * open windows carry over between tests. The cases cover choosing apps, two- and three-window
 * layouts, ratio limits and border dragging, swapping, card actions, deletion, the unsaved-changes
 * prompt and refused choices.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.talritec.SplitLaunchTest.MAPS;
import static ru.talritec.SplitLaunchTest.MUSIC;
import static ru.talritec.SplitLaunchTest.RADIO;

import android.database.ContentObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class EditorTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    @Before
    public void apps() {
        SplitLaunchTest.installApps();
    }

    /**
     * Parses the preference afresh on each call, so assertions see what was last committed, and
     * falls back to an empty array when nothing has been saved.
     */
    private static JSONArray saved() throws Exception {
        return new JSONArray(Ui.prefs().getString("presets", "[]"));
    }

    private static EditText field(String hint) {
        // Matches on the hint rather than the text, because the text changes as the test types;
        // the first EditText with that hint is returned.
        EditText field = Ui.findView(EditText.class, text -> hint.equals(String.valueOf(text.getHint())));
        if (field == null) throw new AssertionError("no field " + hint);
        return field;
    }

    @Test
    public void createPresetWithThePicker() throws Exception {
        boolean[] notified = {false};
        // The observer is registered before anything is saved so the change notice from saving can
        // be caught; the one-element array lets the anonymous class set the flag.
        Ui.app().getContentResolver().registerContentObserver(PresetProvider.PRESETS, false,
                new ContentObserver(null) {
                    @Override public void onChange(boolean selfChange) { notified[0] = true; }
                });
        Ui.launch();
        Ui.click("+  Создать пресет");
        // With nothing picked yet, the editor starts with Maps in window 1 and the left camera app
        // in window 2, and builds the name from their labels.
        assertEquals("Карты + Левая камера", field("Название, например «Навигация + музыка»").getText().toString());
        Ui.click("Левая камера");
        assertTrue(Ui.texts().contains("Приложение для окна 2"));
        // Typing "муз" filters the picker list, and idle lets that pending work run before Музыка
        // is picked.
        field("Поиск приложения").setText("муз");
        Ui.idle();
        // Picking a new app for window 2 also renames the generated name, from "Карты + Левая
        // камера" to "Карты + Музыка".
        Ui.pick("Музыка");
        assertEquals("Карты + Музыка", field("Название, например «Навигация + музыка»").getText().toString());
        Ui.click("Музыка");
        // Maps is already in window 1, so choosing it for window 2 is refused with a toast and
        // Радио is picked instead.
        Ui.pick("Карты");
        assertEquals("Уже в окне 1", ShadowToast.getTextOfLatestToast());
        Ui.pick("Радио");
        // A typed name replaces the generated one, and this is the name checked in the list and in
        // the saved JSON.
        field("Название, например «Навигация + музыка»").setText("Поездка");
        Ui.click("Сохранить");
        assertTrue(Ui.texts().contains("Поездка"));
        JSONObject preset = saved().getJSONObject(0);
        assertEquals(MAPS, preset.getString("left"));
        assertEquals(RADIO, preset.getString("right"));
        // Saving must also notify observers of PresetProvider.PRESETS.
        assertTrue(notified[0]);
        // A new activity instance reads the same presets back.
        Ui.launch();
        assertTrue(Ui.texts().contains("Поездка"));
    }

    @Test
    public void threeWindowsWithEachScheme() throws Exception {
        Ui.launch();
        Ui.click("+  Создать пресет");
        // Switching to three windows adds the layout section and a third slot with no app in it,
        // which is then filled through "Выбрать приложение".
        Ui.click("3 окна");
        assertTrue(Ui.texts().contains("Расположение трёх окон"));
        Ui.click("Выбрать приложение");
        Ui.pick("Радио");
        // The big window starts at 50 %; choosing three columns replaces that single width with
        // separate left and middle widths of 35 % and 30 %.
        assertTrue(Ui.texts().contains("Ширина большого окна · 50%"));
        Ui.click("Большое справа");
        Ui.click("Три столбца");
        assertTrue(Ui.texts().contains("Ширина левого окна · 35%"));
        assertTrue(Ui.texts().contains("Ширина среднего окна · 30%"));
        Ui.click("Сохранить");
        JSONObject preset = saved().getJSONObject(0);
        assertEquals(RADIO, preset.getString("third"));
        // The layout is stored as a number, 2 for the choices above, with the two widths kept in
        // ratio and secondRatio.
        assertEquals(2, preset.getInt("layout"));
        assertEquals(35, preset.getInt("ratio"));
        assertEquals(30, preset.getInt("secondRatio"));
    }

    private static SeekBar slider(String description) {
        // Looks the bar up by its content description and casts it, so a view of another type
        // fails with ClassCastException.
        return (SeekBar) Ui.find(description);
    }

    @Test
    public void ratiosStayWithinLimitsAndBordersSnap() throws Exception {
        Ui.launch();
        Ui.click("+  Создать пресет");
        // A progress of 90 is shown clamped to 80:20, and −5 goes to the low end, 20:80, so the
        // ratio stays within 20–80.
        slider("Соотношение областей").setProgress(90);
        Ui.idle();
        assertTrue(Ui.texts().contains("Соотношение областей  80:20"));
        slider("Соотношение областей").setProgress(-5);
        assertTrue(Ui.texts().contains("Соотношение областей  20:80"));
        Ui.click("30:70");
        assertTrue(Ui.texts().contains("Соотношение областей  30:70"));
        // Dragging the border on the preview from 30 % to about 63 % gives 65 %.
        View preview = (View) Ui.find("Перетаскивайте голубые ручки на границах окон, чтобы изменить их размер.")
                .getParent();
        // The preview box is taken as the sibling just before the hint text in the same parent, so
        // this depends on that child order. Touches go at mid-height, with x as a fraction of the
        // box width, so a press at 30 % lands on the 30:70 border chosen just before.
        View box = ((ViewGroup) preview).getChildAt(((ViewGroup) preview).indexOfChild(
                Ui.find("Перетаскивайте голубые ручки на границах окон, чтобы изменить их размер.")) - 1);
        float width = box.getWidth(), y = box.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.3f, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, width * 0.63f, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, width * 0.63f, y, 0));
        Ui.idle();
        // The shown texts are passed as the message so a failure prints what the screen held.
        assertTrue(Ui.texts().toString(), Ui.texts().contains("Соотношение областей  65:35"));
        Ui.click("Сохранить");
        // The snapped 65, not the raw 63, is what gets saved.
        assertEquals(65, saved().getJSONObject(0).getInt("ratio"));
    }

    @Test
    public void swapExchangesTwoAndRotatesThree() {
        Ui.launch();
        Ui.click("+  Создать пресет");
        Ui.click("Поменять местами");
        // With two windows the swap exchanges them: "Карты + Левая камера" becomes "Левая камера +
        // Карты".
        assertEquals("Левая камера + Карты", field("Название, например «Навигация + музыка»").getText().toString());
        Ui.click("3 окна");
        Ui.click("Выбрать приложение");
        Ui.pick("Радио");
        Ui.click("Поменять местами");
        // With three windows each app moves one slot left and the first goes last: Левая камера,
        // Карты, Радио becomes Карты, Радио, Левая камера.
        assertEquals("Карты + Радио + Левая камера", field("Название, например «Навигация + музыка»").getText().toString());
    }

    @Test
    public void perPresetTopBarShowsOnlyWhenEnabled() throws Exception {
        Ui.launch();
        Ui.click("+  Создать пресет");
        // The top-bar option stays hidden while per_preset_chrome is unset, so the editor is left
        // and reopened to be rebuilt after the preference changes.
        assertFalse(Ui.shows("Скрывать верхнюю системную панель"));
        Ui.prefs().edit().putBoolean("per_preset_chrome", true).commit();
        Ui.click("Назад");
        Ui.click("+  Создать пресет");
        Ui.click("Скрывать верхнюю системную панель");
        Ui.click("Сохранить");
        // Ticking the option saves systemBarsMode as 1.
        assertEquals(1, saved().getJSONObject(0).getInt("systemBarsMode"));
    }

    @Test
    public void cardActionsEditCopyAndMove() throws Exception {
        // Two presets with ids a and b are seeded in that order, so positions in the saved array
        // show how edits and moves reorder them.
        Ui.savePresets(Ui.preset("a", "Первый", MAPS, MUSIC, "", 0, 50, 50),
                Ui.preset("b", "Второй", RADIO, MAPS, "", 0, 50, 50));
        Ui.launch();
        Ui.click("Действия пресета «Первый»");
        Ui.click("Изменить");
        field("Название, например «Навигация + музыка»").setText("Первый!");
        Ui.click("Сохранить");
        // Editing keeps the preset's id and position and changes only its name.
        assertEquals("a", saved().getJSONObject(0).getString("id"));
        assertEquals("Первый!", saved().getJSONObject(0).getString("name"));
        Ui.click("Действия пресета «Первый!»");
        Ui.click("Создать копию");
        assertTrue(Ui.texts().contains("Копия пресета"));
        Ui.click("Сохранить");
        assertEquals(3, saved().length());
        // The copy goes right after its source, at index 1, with " (копия)" appended and a new id,
        // which pushes b to index 2.
        assertEquals("Первый! (копия)", saved().getJSONObject(1).getString("name"));
        assertFalse("a".equals(saved().getJSONObject(1).getString("id")));
        Ui.click("Действия пресета «Второй»");
        Ui.click("Переместить выше");
        // Moving b up takes it from index 2 to 1, and moving it down returns it to 2.
        assertEquals("b", saved().getJSONObject(1).getString("id"));
        Ui.click("Действия пресета «Второй»");
        Ui.click("Переместить ниже");
        assertEquals("b", saved().getJSONObject(2).getString("id"));
    }

    @Test
    public void deletingTheStartupPresetTurnsAutostartOff() throws Exception {
        Ui.savePresets(Ui.preset("a", "Первый", MAPS, MUSIC, "", 0, 50, 50));
        // The preset about to be deleted is made the startup preset, with launch_last_on_start
        // off.
        Ui.prefs().edit().putBoolean("launch_last_on_start", false).putString("auto_start_preset_id", "a").commit();
        Ui.launch();
        Ui.click("Действия пресета «Первый»");
        Ui.click("Изменить");
        Ui.click("Удалить");
        assertTrue(Ui.texts().contains("Удалить пресет?"));
        // The first "Удалить" is the editor's button; this second one, with the same label,
        // confirms in the dialog.
        Ui.click("Удалить");
        assertEquals(0, saved().length());
        // Deleting the startup preset removes its id from the preferences. launch_last_on_start
        // still reads false, and the default of true passed to getBoolean would show if it were
        // missing.
        assertFalse(Ui.prefs().contains("auto_start_preset_id"));
        assertFalse(Ui.prefs().getBoolean("launch_last_on_start", true));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        Ui.launch();
        Ui.click("+  Создать пресет");
        // A new preset left untouched closes with no prompt; once its name has changed, going back
        // asks first.
        Ui.click("Назад");
        assertTrue(Ui.texts().contains("Мои пресеты"));
        Ui.click("+  Создать пресет");
        field("Название, например «Навигация + музыка»").setText("Другое");
        Ui.click("Назад");
        assertTrue(Ui.texts().contains("Несохранённые изменения"));
        // "Остаться" keeps the editor open, while "Выйти" discards the changes and returns to the
        // list.
        Ui.click("Остаться");
        assertTrue(Ui.texts().contains("Новый пресет"));
        Ui.click("Назад");
        Ui.click("Выйти");
        assertTrue(Ui.texts().contains("Мои пресеты"));
    }

    @Test
    public void invalidChoicesAreRefused() throws Exception {
        // The seeded preset names Maps for both windows, which the editor refuses to save.
        Ui.savePresets(Ui.preset("a", "Дважды", MAPS, MAPS, "", 0, 50, 50));
        Ui.launch();
        Ui.click("Действия пресета «Дважды»");
        Ui.click("Изменить");
        Ui.click("Сохранить");
        assertEquals("Выберите два разных приложения", ShadowToast.getTextOfLatestToast());
        Ui.click("Назад");
        Ui.click("+  Создать пресет");
        Ui.click("3 окна");
        // A new three-window preset has no third app picked and is refused too; neither refused
        // save adds to the one stored preset.
        Ui.click("Сохранить");
        assertEquals("Выберите три разных приложения", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().length());
    }
}
