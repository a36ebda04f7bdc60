/*
 * A long-click listener that holds a MainActivity, an AppItem, a LinearLayout, two ints and a
 * Dialog, and passes them plus the clicked view to that activity's
 * _lambda$addReplacementGroup$101$ru_talritec_MainActivity method.
 */
package ru.talritec;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda90 implements View.OnLongClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.AppItem f$1;
    public final /* synthetic */ LinearLayout f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ Dialog f$4;
    public final /* synthetic */ int f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda90(MainActivity activity, MainActivity.AppItem item, LinearLayout layout, int index, Dialog dialog, int count) {
        this.f$0 = activity;
        this.f$1 = item;
        this.f$2 = layout;
        this.f$3 = index;
        this.f$4 = dialog;
        this.f$5 = count;
    }

    /**
     * The boolean result is returned unchanged and decides whether the long click counts as
     * consumed.
     */
    public final boolean onLongClick(View view) {
        return this.f$0._lambda$addReplacementGroup$101$ru_talritec_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
