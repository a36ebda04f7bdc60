/*
 * A long-click listener that holds a MainActivity, an AppItem, a LinearLayout, two ints and a
 * Dialog, and passes them plus the clicked view to that activity's toggleFavorite method.
 */
package ru.talritec;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

public final class FavoriteToggle implements View.OnLongClickListener {
    public final MainActivity activity;
    public final MainActivity.AppItem app;
    public final LinearLayout list;
    public final int pane;
    public final Dialog dialog;
    public final int columns;

    public FavoriteToggle(MainActivity activity, MainActivity.AppItem app, LinearLayout list, int pane, Dialog dialog, int columns) {
        this.activity = activity;
        this.app = app;
        this.list = list;
        this.pane = pane;
        this.dialog = dialog;
        this.columns = columns;
    }

    /**
     * The boolean result is returned unchanged and decides whether the long click counts as
     * consumed.
     */
    public final boolean onLongClick(View view) {
        return this.activity.toggleFavorite(this.app, this.list, this.pane, this.dialog, this.columns, view);
    }
}
