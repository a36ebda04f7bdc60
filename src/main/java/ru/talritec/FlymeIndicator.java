/*
 * Draws a stateful check indicator, either a switch with a sliding knob or a checkbox, whose look
 * follows the host's checked state. Shapes are laid out in a fixed design space, 64 by 34 for the
 * switch and 22 by 22 for the checkbox, and scaled to the current bounds. Colours are passed in,
 * and activeColor and trackColor supply light and dark defaults.
 */
package ru.talritec;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class FlymeIndicator extends Drawable {
    static int activeColor(boolean light) {
        return light ? 0xFF086FF1 : 0xFF1466F4;
    }

    static int trackColor(boolean light) {
        return light ? 0xFF8596AA : 0xFF414A54;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean toggle;
    private final int width;
    private final int height;
    private final int accent;
    private final int track;
    private final int outline;

    private boolean checked;

    FlymeIndicator(boolean toggle, int width, int height,
            int accent, int track, int outline) {
        this.toggle = toggle;
        this.width = width;
        this.height = height;
        this.accent = accent;
        this.track = track;
        this.outline = outline;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    /**
     * Returns true only when the checked flag actually changes, which tells the framework to
     * redraw; a state set without state_checked counts as unchecked.
     */
    @Override
    protected boolean onStateChange(int[] states) {
        boolean next = false;
        for (int state : states) next |= state == android.R.attr.state_checked;
        if (checked == next) return false;
        checked = next;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = getBounds();
        canvas.save();
        canvas.translate(box.left, box.top);
        // Each axis is scaled on its own, so bounds of 128 by 68 scale a switch by 2 and put the
        // on-knob centre at 96 px, while unequal ratios would stretch the shapes.
        canvas.scale(
                box.width() / (toggle ? 64F : 22F),
                box.height() / (toggle ? 34F : 22F));
        // The style is reset to FILL on every draw because the unchecked-checkbox branch leaves
        // the shared paint in STROKE mode.
        paint.setStyle(Paint.Style.FILL);
        if (toggle) {
            paint.setColor(checked ? accent : track);
            canvas.drawRoundRect(0, 1, 64, 33, 16, 16, paint);
            paint.setColor(0xFFE6EFFD);
            // The knob sits left at 16 when off and right at 48 when on, inside a track running
            // from 0 to 64 with radius 16.
            canvas.drawCircle(checked ? 48F : 16F, 17F, 11.5F, paint);
        } else if (checked) {
            paint.setColor(accent);
            canvas.drawRoundRect(1, 1, 21, 21, 5, 5, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1.8F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(6F, 11F, 9.4F, 14.4F, paint);
            canvas.drawLine(9.4F, 14.4F, 16.2F, 7.6F, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5F);
            paint.setColor(outline);
            canvas.drawRoundRect(2, 2, 20, 20, 4, 4, paint);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
