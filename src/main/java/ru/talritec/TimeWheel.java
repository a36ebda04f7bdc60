/*
 * Provides a looping number picker that scrolls vertically. `selected` is an unbounded row index,
 * and the shown value is that index modulo `count`, times `step`. A float `position` trails
 * `selected` and drives the drawing. Touch, D-pad keys and accessibility scroll actions all end in
 * `snap`. `snap` moves `selected` at once and animates `position` toward it. `count` must be
 * nonzero, because every value passes through `floorMod`.
 */
package ru.talritec;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;

/** A circular, accessible vertical number wheel. */
final class TimeWheel extends View {
    private final String label;
    private final int count;
    private final int step;
    private final int color;
    private final float textSize;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This index can be negative or exceed `count`; only the modulo matters for the value.
     */
    private int selected;
    /**
     * Fractional row index at the centre of the view, updated while dragging and animating.
     */
    private float position;
    private ValueAnimator animation;
    private float downY;
    private float downPosition;
    private boolean dragging;

    TimeWheel(Context context, String label, int count, int step, int selected,
              int color, float textSize) {
        super(context);
        this.label = label;
        this.count = count;
        this.step = step;
        this.selected = selected;
        position = selected;
        this.color = color;
        this.textSize = textSize;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        setClickable(true);
        setFocusable(true);
    }

    int getValue() {
        // Example: count 12, step 5, selected -1 gives `floorMod` 11, which is value 55.
        return Math.floorMod(selected, count) * step;
    }

    @Override protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float rowHeight = rowHeight();
        // Only rows within 1.5 of the centre are drawn, so checking two on each side of the
        // nearest row is enough.
        int nearest = Math.round(position);
        for (int row = nearest - 2; row <= nearest + 2; row++) {
            float distance = Math.abs(row - position);
            if (distance >= 1.5f) continue;
            // `selection` is 1 at the centre and falls to 0 one row away. `fade` then takes rows
            // from 1 to 1.5 away down to zero. Example: at distance 1.25, alpha is 88 × 0.5 = 44
            // and the size is 72%.
            float selection = Math.max(0f, 1f - distance);
            float fade = Math.min(1f, (1.5f - distance) * 2f);
            paint.setColor(color);
            paint.setAlpha(Math.round((88f + 167f * selection) * fade));
            paint.setTextSize(textSize * (0.72f + 0.28f * selection));
            // Each row sits one `rowHeight` apart, so lower indices appear above the centre.
            float y = centerY + (row - position) * rowHeight
                    - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(valueText(Math.floorMod(row, count) * step),
                    getWidth() / 2f, y, paint);
        }
    }

    private float rowHeight() {
        // The wheel shows three rows, and the floor of 1 keeps touch maths from dividing by zero
        // before layout.
        return Math.max(1f, getHeight() / 3f);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running snap so the drag starts from where the wheel
                // currently is.
                if (animation != null) animation.cancel();
                downY = event.getY();
                downPosition = position;
                dragging = false;
                // This stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float delta = downY - event.getY();
                // Once movement passes the touch slop, the drag stays on for the rest of the
                // gesture.
                dragging |= Math.abs(delta) > touchSlop;
                if (dragging) { position = downPosition + delta / rowHeight(); invalidate(); }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // A drag settles on the row nearest to where the finger ended.
                    snap(Math.round(downPosition + (downY - event.getY()) / rowHeight()));
                } else {
                    // A tap selects the row under the finger. Example: a tap one row-height below
                    // the centre moves to `position + 1`.
                    snap(Math.round(position + (event.getY() - getHeight() / 2f) / rowHeight()));
                    performClick();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture returns to the last committed row.
                snap(selected);
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        // D-pad up moves to the previous index, which is the row drawn above.
        snap(selected + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1));
        return true;
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The description reads the label and the current zero-padded value.
        info.setContentDescription(label + ": " + valueText(getValue()));
        info.setScrollable(true);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action != AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.getId()
                && action != AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.getId()) {
            return super.performAccessibilityAction(action, arguments);
        }
        // Scroll forward advances to the next index and scroll backward goes to the previous one.
        snap(selected + (action == AccessibilityNodeInfo.AccessibilityAction
                .ACTION_SCROLL_FORWARD.getId() ? 1 : -1));
        return true;
    }

    private void snap(int target) {
        if (animation != null) animation.cancel();
        // `selected` changes before the 170 ms animation starts, so `getValue` reports the target
        // immediately.
        selected = target;
        // The animation starts from the current `position`, which may be mid-drag or
        // mid-animation, so motion stays continuous.
        animation = ValueAnimator.ofFloat(position, target);
        animation.setDuration(170);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(value -> {
            position = (Float) value.getAnimatedValue();
            invalidate();
        });
        animation.start();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }

    private static String valueText(int value) {
        // Single-digit values get a leading zero, so 5 shows as "05".
        return value < 10 ? "0" + value : Integer.toString(value);
    }
}
