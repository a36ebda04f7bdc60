/*
 * Holds the system UI visibility bits this app manages and decides whether the bars need
 * correcting. `visibility` keeps all unrelated bits and sets only fullscreen when the top bar
 * should be hidden.
 */
package ru.talritec;

import android.view.View;

/** System UI visibility bits and the check for whether the bars need correcting. */
final class SplitSystemBarsPolicy {
    /**
     * These are the legacy flags this policy owns; `visibility` clears all of them before setting
     * its own.
     */
    static final int MASK = View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    static int visibility(int current, boolean hideTop) {
        return (current & ~MASK)
                | (hideTop ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
    }

    /**
     * A correction is needed when the flags differ from the wanted ones, or when a stable inset
     * exists but its visible inset is zero. The top bar counts only when it is meant to be shown.
     * Example: current = `HIDE_NAVIGATION` with hideTop false reduces to 0, so the result is true.
     */
    static boolean needsCorrection(int current, boolean hideTop, int stableTop,
                                   int visibleTop, int stableBottom, int visibleBottom) {
        return current != visibility(current, hideTop)
                || !hideTop && stableTop > 0 && visibleTop == 0
                || stableBottom > 0 && visibleBottom == 0;
    }
}
