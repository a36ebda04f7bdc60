/*
 * Watches the activity's window insets on the main thread. The constructor hooks a global layout
 * listener, and each layout pass calls `schedule`. While running, `check` also reposts itself
 * every 250 ms, and while the top bar is to stay hidden it puts the decor's flags back when they or
 * the insets are off and the split's task is on top of the physical display. The first time one
 * of those reads throws, the guard marks itself unavailable, reports the error once and stops
 * polling for good. `close` ends polling permanently
 * and detaches the listener.
 */
package ru.talritec;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Polls the decor view's window insets while running, keeps the top bar hidden, and reports. */
final class SplitSystemBarsGuard implements AutoCloseable {
    private final Activity activity;
    private final View decor;
    private final BooleanSupplier hideTop;
    private final Consumer<String> report;
    /**
     * Bound to the main looper, so `check` always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each layout pass reschedules a check.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::schedule;
    private final Runnable check = this::check;
    /**
     * `running` is toggled by the caller. `closed` and `unavailable` are one-way latches that stop
     * every later check.
     */
    private Method setVisibility; private Object service; private boolean running;
    private boolean closed; private boolean unavailable;
    private int corrections; private long lastCorrection;

    SplitSystemBarsGuard(Activity activity, BooleanSupplier hideTop, Consumer<String> report) {
        this.activity = activity; decor = activity.getWindow().getDecorView();
        this.hideTop = hideTop; this.report = report;
        decor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    void setRunning(boolean running) {
        this.running = running && !closed;
        // Pending checks are removed before posting, so at most one check is queued at a time.
        handler.removeCallbacks(check); if (this.running) handler.post(check);
    }

    void schedule() {
        if (!running || closed || unavailable) return;
        // This restarts the check immediately rather than waiting out the remaining polling delay.
        handler.removeCallbacks(check); handler.post(check);
    }

    private void check() {
        if (!running || closed || unavailable) return;
        try {
            WindowInsets insets = decor.getRootWindowInsets();
            int current = decor.getSystemUiVisibility();
            // While the top bar is to stay hidden, flags or insets that are off are put right, but
            // only while the split's task is the one on top of the physical display.
            if (hideTop.getAsBoolean() && insets != null && SplitSystemBarsPolicy.needsCorrection(current, true,
                    insets.getStableInsetTop(), insets.getSystemWindowInsetTop(),
                    insets.getStableInsetBottom(), insets.getSystemWindowInsetBottom())
                    && hostIsOnTopOfPhysicalDisplay()) {
                decor.setSystemUiVisibility(SplitSystemBarsPolicy.visibility(current, true));
                corrections++; lastCorrection = System.currentTimeMillis();
                report.accept("Active; corrections=" + corrections);
            }
        } catch (RuntimeException | ReflectiveOperationException error) {
            // `unavailable` is set before reporting, and `check` returns early once it is set, so
            // the report is delivered at most once.
            unavailable = true; report.accept("Unavailable: " + error);
        }
        // The loop continues only while no flag has stopped it, so closing or failing ends the 250
        // ms chain.
        if (running && !closed && !unavailable) handler.postDelayed(check, 250);
    }

    private boolean hostIsOnTopOfPhysicalDisplay() throws ReflectiveOperationException {
        Object binder = ActivityManager.class.getMethod("getService").invoke(null);
        List<?> stacks = (List<?>) Class.forName("android.app.IActivityManager")
                .getMethod("getAllStackInfos").invoke(binder);
        for (Object stack : stacks) {
            Class<?> type = stack.getClass();
            if (type.getField("displayId").getInt(stack) != Display.DEFAULT_DISPLAY
                    || !type.getField("visible").getBoolean(stack)) continue;
            int[] tasks = (int[]) type.getField("taskIds").get(stack);
            if (tasks.length == 0) continue;
            return tasks[tasks.length - 1] == activity.getTaskId();
        }
        return false;
    }

    @Override public void close() {
        // `closed` is set first so that `setRunning(false)` cannot restart polling.
        closed = true; setRunning(false);
        // The listener is removed only while the observer is still alive, because a dead observer
        // throws on removal.
        if (decor.getViewTreeObserver().isAlive()) decor.getViewTreeObserver()
                .removeOnGlobalLayoutListener(layoutListener);
    }
}
