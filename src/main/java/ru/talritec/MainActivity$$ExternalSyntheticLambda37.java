/*
 * A Runnable that holds a MainActivity and seven captured values and, when run, passes them in the
 * same order to that activity's _lambda$openActivityViews$80$ru_talritec_MainActivity method.
 */
package ru.talritec;

import android.content.Intent;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda37 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Class f$3;
    public final /* synthetic */ Intent f$4;
    public final /* synthetic */ Intent f$5;
    public final /* synthetic */ Object f$6;
    public final /* synthetic */ boolean f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda37(MainActivity activity, Object first, Object second, Class type, Intent intent, Intent alternate, Object extra, boolean flag) {
        this.f$0 = activity;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = type;
        this.f$4 = intent;
        this.f$5 = alternate;
        this.f$6 = extra;
        this.f$7 = flag;
    }

    /**
     * Forwarding is its only work; the fields are fixed at construction, so every run passes the
     * same values.
     */
    public final void run() {
        this.f$0._lambda$openActivityViews$80$ru_talritec_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
