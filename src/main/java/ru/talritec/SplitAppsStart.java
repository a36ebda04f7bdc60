/*
 * A Runnable that holds a MainActivity and seven captured values and, when run, passes them in the
 * same order to that activity's startSplitApps method.
 */
package ru.talritec;

import android.content.Intent;

public final class SplitAppsStart implements Runnable {
    public final MainActivity activity;
    public final Object left;
    public final Object right;
    public final Class activityViewClass;
    public final Intent leftIntent;
    public final Intent rightIntent;
    public final Object third;
    public final boolean ex5;

    public SplitAppsStart(MainActivity activity, Object left, Object right, Class activityViewClass, Intent leftIntent, Intent rightIntent, Object third, boolean ex5) {
        this.activity = activity;
        this.left = left;
        this.right = right;
        this.activityViewClass = activityViewClass;
        this.leftIntent = leftIntent;
        this.rightIntent = rightIntent;
        this.third = third;
        this.ex5 = ex5;
    }

    /**
     * Forwarding is its only work; the fields are fixed at construction, so every run passes the
     * same values.
     */
    public final void run() {
        this.activity.startSplitApps(this.left, this.right, this.activityViewClass, this.leftIntent, this.rightIntent, this.third, this.ex5);
    }
}
