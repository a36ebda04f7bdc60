/*
 * Stand-in for android.app.ActivityView, the hidden platform class of Android 9 to 11 that the head
 * unit provides and that embeds another app's activity in a view through a virtual display.
 * Android 12 removed it and Robolectric's SDK 35 has none, so this plain stand-in lets the app's
 * split run here. It holds only what the app reaches: the constructor, startActivity, which creates
 * the host's virtual display the first time and starts the activity on it, release, and the private
 * fields that MainActivity and SplitDragController read or clear by reflection.
 */
package android.app;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.widget.FrameLayout;

public class ActivityView extends FrameLayout {
    private VirtualDisplay mVirtualDisplay;
    private boolean mOpened;
    private TaskStackListener mTaskStackListener;

    public ActivityView(Context context) {
        super(context);
    }

    public void startActivity(Intent intent) {
        if (mVirtualDisplay == null) {
            mVirtualDisplay = getContext().getSystemService(DisplayManager.class).createVirtualDisplay(
                    "ActivityView", Math.max(1, getWidth()), Math.max(1, getHeight()),
                    getResources().getDisplayMetrics().densityDpi, null, 0);
            mOpened = true;
        }
        ActivityOptions options = ActivityOptions.makeBasic()
                .setLaunchDisplayId(mVirtualDisplay.getDisplay().getDisplayId());
        getContext().startActivity(intent, options.toBundle());
    }

    public void release() {
        if (mVirtualDisplay != null) mVirtualDisplay.release();
        mVirtualDisplay = null;
        mOpened = false;
    }
}
