/*
 * Helpers for Robolectric tests that launch MainActivity and then act on the screen through what
 * it shows. Views are found by their text, their content description or their class, and tests can
 * click them, pick list entries, move sliders or long-click them. Each lookup searches the windows
 * with the top one first and walks each window depth first, stopping at views that are not
 * visible. The actions idle the main looper afterwards, so the work they post has run before the
 * next assertion. Controllers made by launch stay in a static list until closeAll ends them and
 * resets the static state.
 */
package ru.talritec;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives the screens the way a user does: by the texts and descriptions that show. */
final class Ui {
    private Ui() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcherIntent() {
        // The component is named explicitly, so the intent resolves to MainActivity without any
        // package manager lookup.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app().getPackageName(), "ru.talritec.MainActivity");
    }

    /**
     * Static, so it lives across tests in the same class loader; closeAll is the only place that
     * empties it.
     */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    static ActivityController<MainActivity> launch() {
        return launch(launcherIntent());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // Added to the list before setup, so closeAll can still reach a controller whose setup
        // threw.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        launched.add(controller);
        // setup drives the activity through create, start, resume and visible; the idle after it
        // runs whatever those callbacks posted to the main thread.
        controller.setup();
        idle();
        return controller;
    }

    /**
     * Ends every activity a test started, with what outlives an activity (the floating button and
     * a parked split are static), so that nothing of one test reaches the next.
     */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            // Activities a test already destroyed are skipped, because destroying them again is
            // not guarded.
            if (controller.get().isDestroyed()) continue;
            // Pause and stop swallow any RuntimeException, so that destroy is still reached for an
            // activity that a test left partly through its lifecycle.
            try { controller.pause(); } catch (RuntimeException ignored) { }
            try { controller.stop(); } catch (RuntimeException ignored) { }
            controller.destroy();
        }
        launched.clear();
        FloatingSplitReturn.hide();
        // The field is set by name through reflection, so renaming it in MainActivity breaks this
        // line only when it runs.
        org.robolectric.util.ReflectionHelpers.setStaticField(MainActivity.class, "retainedSplit", null);
    }

    /** Installs a launchable app the way the head unit's package manager lists it. */
    static void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // The activity is named pkg + ".Main" and exported; for example
        // installApp("com.example.store", "SnickPro-Store") registers com.example.store.Main under
        // that label.
        android.content.pm.ActivityInfo activity = new android.content.pm.ActivityInfo();
        activity.name = pkg + ".Main";
        activity.packageName = pkg;
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).addOrUpdateActivity(activity);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The MAIN and LAUNCHER filter is what makes the activity appear in a launcher query, and
        // not merely as an installed package.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("talritec", Context.MODE_PRIVATE);
    }

    /** A saved preset as the editor stores it. */
    static String preset(String id, String name, String left, String right, String third, int layout,
            int ratio, int secondRatio) {
        // Arguments are inserted verbatim, with no JSON escaping, so they must not contain quotes
        // or backslashes; systemBarsMode and topOffset are always 0.
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"left\":\"" + left + "\",\"right\":\""
                + right + "\",\"third\":\"" + third + "\",\"layout\":" + layout + ",\"ratio\":" + ratio
                + ",\"secondRatio\":" + secondRatio + ",\"systemBarsMode\":0,\"topOffset\":0}";
    }

    static void savePresets(String... presets) {
        // With no arguments this stores "[]"; commit writes synchronously, so an activity launched
        // next reads the presets.
        prefs().edit().putString("presets", "[" + String.join(",", presets) + "]").commit();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void wait(int millis) {
        // Advances the main looper's clock by millis and runs every task that falls due within
        // that time, including delayed posts.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Every window on screen, the top one first: the activity, its dialogs and popups. */
    static List<View> windows() {
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // getWindowViews lists windows in the order they were added; reversing it searches a
        // dialog or popup before the activity beneath it.
        Collections.reverse(views);
        return views;
    }

    static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View window : windows()) collect(window, out);
        return out;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE prunes its whole subtree, so texts inside hidden containers
        // are never collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; buttons count here because Button extends TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The view that shows this text, or is described by it (or by text followed by " · ..."). */
    static View find(String text) {
        for (View window : windows()) {
            View found = find(window, text);
            if (found != null) return found;
        }
        return null;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Text must match exactly; "Save" does not match a TextView showing "Save all".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        CharSequence description = view.getContentDescription();
        // A description matches exactly or as a prefix followed by " · ", so "A" matches "A · 3
        // apps" but not "AB".
        if (description != null && (text.equals(description.toString())
                || description.toString().startsWith(text + " · "))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(String text) {
        return find(text) != null;
    }

    static View root(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static void click(String text) {
        View view = find(text);
        // On failure the message lists every text on screen, which shows what was there instead.
        assertNotNull("nothing shows «" + text + "» among " + texts(), view);
        view.performClick();
        idle();
    }

    /** Picks the entry that shows this text in the top window's list, as a tap on it does. */
    static void pick(String text) {
        for (View window : windows()) {
            android.widget.ListView list = findList(window);
            if (list == null) continue;
            // Each entry's view is built fresh from the adapter, so entries scrolled out of sight
            // are found as well.
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                View item = list.getAdapter().getView(position, null, list);
                if (texts(item).contains(text)) {
                    // The item is clicked with its adapter position and id, which reaches the
                    // list's OnItemClickListener the way a tap does.
                    list.performItemClick(item, position, list.getAdapter().getItemId(position));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no list entry shows «" + text + "»");
    }

    private static android.widget.ListView findList(View view) {
        // Only the first shown ListView of each window is searched; a second list in the same
        // window is never reached.
        if (view instanceof android.widget.ListView && view.isShown()) return (android.widget.ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of this class on screen, the top window first. */
    static <T extends View> T findView(Class<T> type) {
        return findView(type, view -> true);
    }

    /** The first view of this class on screen that passes the test, the top window first. */
    static <T extends View> T findView(Class<T> type, java.util.function.Predicate<T> test) {
        for (View window : windows()) {
            T found = findView(window, type, test);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T findView(View view, Class<T> type, java.util.function.Predicate<T> test) {
        // isShown also checks the ancestors and the attachment to a window, so it is stricter than
        // the visibility test in find.
        if (!view.isShown()) return null;
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) return found;
            }
        return null;
    }

    /** The grip SplitDragController puts on the first border. */
    static View grip() {
        try {
            // The nested class is looked up by its binary name at runtime; this returns null when
            // no grip is shown, and throws only if the class is missing.
            return findView(Class.forName("ru.talritec.SplitDragController$Grip").asSubclass(View.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the slider with this description by steps, as the d-pad or a keyboard does. */
    static void slide(String description, int steps) {
        View slider = findView(android.widget.SeekBar.class,
                seekBar -> description.equals(String.valueOf(seekBar.getContentDescription())));
        assertNotNull("no slider «" + description + "»", slider);
        // The sign picks the direction and the size picks the count: -3 sends three DPAD_LEFT
        // presses, and 0 sends none.
        int key = steps > 0 ? android.view.KeyEvent.KEYCODE_DPAD_RIGHT : android.view.KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < Math.abs(steps); i++)
            slider.onKeyDown(key, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
        idle();
    }

    static void longClick(String text) {
        View view = find(text);
        assertNotNull("nothing shows «" + text + "» among " + texts(), view);
        view.performLongClick();
        idle();
    }
}
