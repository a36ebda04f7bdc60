/*
 * Draws a small preview of a split-screen arrangement: two side-by-side panes, three columns, or
 * one large pane beside a stack of two smaller ones. The constructor fixes the layout kind and two
 * percentages, and `sizeLabel` turns them into a caption. On each draw, `onDraw` converts the
 * percentages into pane rectangles, paints a rounded tile for each, and centres that pane's icon
 * on it. A null icon is drawn as an exclamation mark instead.
 */
package ru.talritec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Draws the panes of a split layout with their app icons, or a warning mark where an icon is missing. */
final class SplitLayoutPreview extends View {
    /**
     * Layout kind: -1 gives two panes, 2 gives three columns, 0 puts the large pane on the left,
     * and any other value mirrors it to the right.
     */
    private final int layout;
    /**
     * Percentage of the width for the first pane or column, counted after the gaps are removed.
     */
    private final int first;
    /**
     * For three columns, this is the middle column's share of the width; for the large-pane
     * layouts, it is the top small pane's share of the height.
     */
    private final int second;
    private final int foreground;
    private final int tileColor;
    private final int iconSize;
    /**
     * Icons are indexed by pane, so the array must hold at least as many entries as panes are
     * drawn (two or three).
     */
    private final Drawable[] icons;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw, so `onDraw` allocates no rectangles.
     */
    private final RectF[] panes = {new RectF(), new RectF(), new RectF()};

    SplitLayoutPreview(Context context, int layout, int first, int second, int foreground,
                       int tileColor, int iconSize, Drawable... icons) { super(context);
        this.layout = layout; this.first = first; this.second = second;
        this.foreground = foreground; this.tileColor = tileColor; this.iconSize = iconSize;
        this.icons = icons; paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Hidden from accessibility services; the view carries no description of its own.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The last share is always the remainder of 100. For example, layout 2 with 30 and 25 gives
     * the columns 30:25:45.
     */
    String sizeLabel() {
        if (layout == -1) {
            return "Два окна · " + first + ":" + (100 - first);
        }
        if (layout == 2) {
            return "Три столбца · " + first + ":" + second + ":" + (100 - first - second);
        }
        return (layout == 0 ? "Большое слева" : "Большое справа")
                + " · " + first + ":" + (100 - first)
                + " · малые " + second + ":" + (100 - second);
    }

    @Override protected void onDraw(Canvas canvas) {
        float viewWidth = getWidth(); float viewHeight = getHeight();
        // The gap is a sixteenth of the height or a tenth of the width, whichever is smaller. It
        // also serves as the corner radius and the icon margin.
        float gap = Math.min(viewHeight / 16f, viewWidth / 10f);
        // Layout -1 is two windows, 2 is three columns, 0 and 1 are one big pane with a stack of two
        int count = layout == -1 ? 2 : 3;
        if (count == 2) {
            // Example: width 400, height 160 gives gap 10, and 40% of the remaining 390 is 156.
            // The panes then span 0–156 and 166–400.
            float first = Math.max(0f, viewWidth - gap) * this.first / 100f;
            panes[0].set(0f, 0f, first, viewHeight);
            panes[1].set(first + gap, 0f, viewWidth, viewHeight);
        } else if (layout == 2) {
            // Two gaps are removed first. Example: width 420, gap 10, first 30, second 30 gives
            // content 400. The columns span 0–120, 130–250 and 260–420, so the last one gets the
            // remaining 40%.
            float content = Math.max(0f, viewWidth - gap * 2f);
            float firstEnd = content * first / 100f;
            float secondEnd = firstEnd + gap + content * second / 100f;
            panes[0].set(0f, 0f, firstEnd, viewHeight);
            panes[1].set(firstEnd + gap, 0f, secondEnd, viewHeight);
            panes[2].set(secondEnd + gap, 0f, viewWidth, viewHeight);
        } else {
            // One gap separates the large pane from the stack, and the stack takes whatever width
            // the large pane leaves.
            float content = Math.max(0f, viewWidth - gap);
            float horizontal = content * first / 100f;
            float stackStart = layout == 0
                    ? horizontal + gap
                    : 0f;
            float stackEnd = layout == 0
                    ? viewWidth
                    : content - horizontal;
            // The top small pane takes `second` percent of the height minus one gap, and the
            // bottom pane starts one gap below it.
            float topHeight = Math.max(0f, viewHeight - gap) * second / 100f;
            panes[0].set(layout == 0 ? 0f : viewWidth - horizontal,
                    0f, layout == 0 ? horizontal : viewWidth, viewHeight);
            panes[1].set(stackStart, 0f, stackEnd, topHeight);
            panes[2].set(stackStart, topHeight + gap, stackEnd, viewHeight);
        }
        for (int index = 0; index < count; index++) {
            RectF pane = panes[index]; paint.setColor(tileColor);
            canvas.drawRoundRect(pane, gap, gap, paint);
            // The icon is capped by `iconSize` and by the pane's shorter side less a gap on each
            // edge. When that leaves nothing, the tile is drawn without an icon.
            int icon = Math.round(Math.min(iconSize,
                    Math.min(pane.width(), pane.height()) - gap * 2f));
            if (icon <= 0) continue;
            Drawable drawable = icons[index];
            if (drawable == null) {
                paint.setColor(foreground); paint.setTextSize(icon);
                canvas.drawText("!", pane.centerX(),
                        pane.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
            } else {
                // Bounds are rounded to whole pixels, and the icon stays a square of side `icon`.
                int left = Math.round(pane.centerX() - icon / 2f);
                int top = Math.round(pane.centerY() - icon / 2f);
                drawable.setBounds(left, top, left + icon, top + icon);
                drawable.draw(canvas);
            }
        }
    }
}
