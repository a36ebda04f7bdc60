/*
 * Places a draggable grip in a popup window over each border between host views laid out inside an
 * anchor, and turns a drag on a grip into new split proportions. Layout changes on the anchor post
 * refresh, which measures the hosts relative to the anchor and shows or moves one grip per border.
 * A touch down on a grip builds a Gesture, and each move then scales and translates the hosts live
 * through SplitDragMath while a marker is drawn in the anchor's overlay. Lifting the finger snaps
 * the result and hands it to commit once. cancel, setSuspended and close undo any live preview and
 * restore the clipping flags changed during the drag.
 */
package ru.talritec;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

final class SplitDragController {
    private final Activity context;
    private final FrameLayout anchor;
    /**
     * Supplies the host views in split order; refresh needs at least two with nonzero width, and
     * the scheme 0 and scheme 1 layouts index three of them.
     */
    private final Supplier<View[]> sources;
    /**
     * Layout scheme, read on every refresh and at touch down. Schemes -1 and 2 lay the hosts out
     * as side-by-side columns; schemes 0 and 1 put host 0 beside a column of stacked hosts 1 and
     * 2, with 1 mirroring 0.
     */
    private final IntSupplier scheme;
    /**
     * Current pair of percentage shares, read at touch down; both the live preview and the
     * committed values start from these.
     */
    private final Supplier<int[]> proportions;
    /**
     * Gate checked before a drag starts, and before refresh whenever Ex5Session.enabled holds.
     */
    private final BooleanSupplier ready;
    /**
     * View whose bounds, when a grip centre lies inside them, widen the drawn grip bar so that it
     * reaches past the view.
     */
    private final Supplier<View> island;
    /**
     * Receives the snapped pair of shares exactly once per completed drag, after the hosts have
     * been restored.
     */
    private final BiConsumer<Integer, Integer> commit;
    private final Consumer<String> report;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds one popup per border, created lazily and reused; popups beyond the current border
     * count are dismissed but kept.
     */
    private final ArrayList<PopupWindow> windows = new ArrayList<>();
    private final View.OnLayoutChangeListener layoutListener = (v, l, t, r, b, ol, ot, or, ob) -> anchorPost();
    /**
     * Original clip flags of every ancestor touched during a drag. Each group is recorded at most
     * once, so a second host sharing a parent cannot overwrite the saved values with ones that
     * were already cleared.
     */
    private final ArrayList<ClipState> clips = new ArrayList<>();
    private final Runnable refreshTask = this::refresh;
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayout = this::anchorPost;
    /**
     * Drag in progress, or null. While it is set, refresh does nothing and the grips skip drawing,
     * so only the overlay marker shows.
     */
    private Gesture gesture;
    private Drawable previewOverlay;
    /**
     * Bumped on every new gesture and on every cancel, and stored as the gesture's token.
     */
    private int epoch;
    /**
     * suspended hides the grips until it is cleared; closed is permanent.
     */
    private boolean suspended, closed;

    /**
     * Registers two listeners on the anchor so that any layout pass reposts refresh, then posts a
     * first refresh; close is the only place the listeners are removed.
     */
    SplitDragController(Activity context, FrameLayout anchor, Supplier<View[]> sources,
                        IntSupplier scheme, Supplier<int[]> proportions, BooleanSupplier ready,
                        Supplier<View> island, BiConsumer<Integer, Integer> commit,
                        Consumer<String> report) {
        this.context = context;
        this.anchor = anchor;
        this.sources = sources;
        this.scheme = scheme;
        this.proportions = proportions;
        this.ready = ready;
        this.island = island;
        this.commit = commit;
        this.report = report;
        anchor.addOnLayoutChangeListener(layoutListener);
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(globalLayout);
        anchorPost();
    }

    /**
     * Converts density-independent units to pixels; for example, 48 at density 2.75 gives 132.
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Drops any pending refresh before posting a new one, so a burst of layout callbacks results
     * in a single refresh on the main looper.
     */
    private void anchorPost() {
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * Positions one grip per border from the hosts' current bounds relative to the anchor. It
     * returns quietly whenever those bounds can't be used: during a drag, while suspended or
     * closed, before the anchor is laid out, or while any host is missing or unmeasured.
     */
    void refresh() {
        if (closed || suspended || gesture != null || !anchor.isAttachedToWindow()
                || anchor.getWidth() == 0) {
            return;
        }
        if (Ex5Session.enabled(context) && !ready.getAsBoolean()) {
            return;
        }
        View[] hosts = sources.get();
        if (hosts.length < 2) {
            return;
        }
        for (View host : hosts) {
            if (host == null || host.getWidth() == 0) {
                return;
            }
        }
        float[][] bounds = bounds(hosts);
        int style = scheme.getAsInt();
        int count = hosts.length - 1;
        // Popups are only ever added here, so windows grows to the largest border count seen. The
        // index is captured as border for the touch listener.
        while (windows.size() < count) {
            final int border = windows.size();
            Grip grip = new Grip(border);
            PopupWindow popup = new PopupWindow(grip, 1, 1, false);
            popup.setWindowLayoutType(Ex5Session.enabled(context) ? 2038 : 1000);
            if (Ex5Session.enabled(context)) {
                popup.setIsLaidOutInScreen(true);
            }
            popup.setBackgroundDrawable(new ColorDrawable(0));
            popup.setClippingEnabled(true);
            popup.setSplitTouchEnabled(false);
            popup.setAnimationStyle(0);
            grip.setOnTouchListener((v, event) -> touch(border, event));
            windows.add(popup);
        }
        boolean created = false;
        for (int index = 0; index < windows.size(); index++) {
            PopupWindow popup = windows.get(index);
            // Popups left over from a time with more hosts are dismissed rather than removed, so
            // they can be shown again if the count grows back.
            if (index >= count) {
                popup.dismiss();
                continue;
            }
            // In schemes 0 and 1, the second border lies between stacked hosts 1 and 2, so its
            // grip is a horizontal strip as wide as host 1. Every other border gets a vertical
            // strip as tall as host 0. The Grip field is named horizontal but receives this flag.
            boolean vertical = style >= 0 && style != 2 && index == 1;
            ((Grip) popup.getContentView()).horizontal = vertical;
            final int x, y, width, height;
            if (vertical) {
                x = Math.round(bounds[1][0]);
                width = Math.round(SplitDragMath.width(bounds[1]));
                height = dp(48);
                // Centres the 48dp strip on the gap: a host 1 bottom of 495 and a host 2 top of
                // 505 give 500, so y = 500 - height/2.
                y = Math.round((bounds[1][3] + bounds[2][1]) / 2f) - height / 2;
            } else {
                float center;
                // Scheme 1 has host 1 to the left of host 0, so the gap lies between host 1's
                // right edge and host 0's left edge. Scheme 0 is the mirror, and the column
                // schemes use the gap after host index.
                if (style == 1) {
                    center = (bounds[1][2] + bounds[0][0]) / 2f;
                } else if (style == 0) {
                    center = (bounds[0][2] + bounds[1][0]) / 2f;
                } else {
                    center = (bounds[index][2] + bounds[index + 1][0]) / 2f;
                }
                width = dp(48);
                x = Math.round(center) - width / 2;
                y = Math.round(bounds[0][1]);
                height = Math.round(SplitDragMath.height(bounds[0]));
            }
            // Repaints the grip, since its bar length depends on where the island view currently
            // sits.
            popup.getContentView().invalidate();
            if (!popup.isShowing()) {
                popup.setWidth(width);
                popup.setHeight(height);
                // showAsDropDown offsets from the anchor's bottom-left corner, so subtracting the
                // anchor height turns the anchor-relative y into that offset. Later moves pass the
                // same offsets to update.
                popup.showAsDropDown(anchor, x, y - anchor.getHeight(), Gravity.LEFT);
                created = true;
            } else {
                popup.update(anchor, x, y - anchor.getHeight(), width, height);
            }
        }
        // Only when a popup was newly shown, and only in Ex5 mode, is MainActivity asked to raise
        // its island.
        if (created && Ex5Session.enabled(context) && context instanceof MainActivity) {
            ((MainActivity) context).raiseEx5Island();
        }
    }

    /**
     * Returns each host's rectangle as {left, top, right, bottom} in pixels relative to the
     * anchor's screen position, the layout every SplitDragMath method expects.
     */
    private float[][] bounds(View[] hosts) {
        int[] rootLocation = new int[2];
        anchor.getLocationOnScreen(rootLocation);
        float[][] result = new float[hosts.length][];
        for (int index = 0; index < hosts.length; index++) {
            int[] location = new int[2];
            hosts[index].getLocationOnScreen(location);
            result[index] = new float[]{
                    location[0] - rootLocation[0], location[1] - rootLocation[1],
                    location[0] - rootLocation[0] + hosts[index].getWidth(),
                    location[1] - rootLocation[1] + hosts[index].getHeight()
            };
        }
        return result;
    }

    /**
     * Drives a drag on the grip for border index. Every event is consumed, including those
     * arriving while the controller is not ready, so nothing behind the grip receives them.
     */
    private boolean touch(int index, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!ready.getAsBoolean() || closed || suspended) {
                return true;
            }
            // Any leftover gesture is undone before a new one replaces it.
            cancel();
            int[] proportion = proportions.get();
            View[] hosts = sources.get();
            // base holds the host rectangles at touch down; all later scaling is relative to
            // these, not to the hosts' current transformed bounds.
            gesture = new Gesture(++epoch, hosts, bounds(hosts), scheme.getAsInt(), index,
                    proportion[0], proportion[1], event.getRawX(), event.getRawY());
            // Turns off clipping on each ancestor from the host's parent up to and including the
            // anchor, so a host scaled beyond its parent can still be seen. The walk stops at the
            // anchor or at the first parent that is not a ViewGroup.
            for (View host : hosts) {
                ViewParent parent = host.getParent();
                while (parent instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) parent;
                    if (clips.stream().noneMatch(state -> state.view == group)) {
                        clips.add(new ClipState(group));
                    }
                    group.setClipChildren(false);
                    group.setClipToPadding(false);
                    if (group == anchor) {
                        break;
                    }
                    parent = parent.getParent();
                }
            }
            report.accept("Dragging live surface; border=" + index + "; hosts=" + hosts.length
                    + "; displays=" + gesture.displays);
            // Shows the marker in the anchor overlay and invalidates the grips, so their onDraw
            // sees the gesture and draws nothing.
            showLiveMarker(gesture);
            for (PopupWindow popup : windows) {
                popup.getContentView().invalidate();
            }
            return true;
        }
        Gesture current = gesture;
        if (current == null) {
            return true;
        }
        // Lifting the first pointer while another stays down abandons the drag instead of
        // committing it.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                && event.getActionIndex() == 0) {
            cancel();
            anchorPost();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The drag only becomes live once the pointer has travelled the system touch slop from
            // the down position. Until then, moves are ignored and an up counts as a tap.
            if (!current.moved && Math.hypot(event.getRawX() - current.startX,
                    event.getRawY() - current.startY)
                    >= ViewConfiguration.get(context).getScaledTouchSlop()) {
                current.moved = true;
            }
            if (!current.moved) {
                return true;
            }
            // Converts the total pointer offset since touch down into preview shares, then into
            // target rectangles.
            float[] ratios = SplitDragMath.ratios(current.base, current.scheme, current.index,
                    current.first, current.second, event.getRawX() - current.startX,
                    event.getRawY() - current.startY);
            current.previewA = ratios[0];
            current.previewB = ratios[1];
            current.target = SplitDragMath.rectangles(current.base, current.scheme,
                    current.previewA, current.previewB);
            for (int i = 0; i < current.hosts.length; i++) {
                View host = current.hosts[i];
                float[] start = current.base[i];
                float[] end = current.target[i];
                // With the pivot at the top-left corner, scale sets the size and translation sets
                // the offset. A host going from 500 to 400 wide and from left 510 to 410 gets
                // scaleX 0.8 and translationX -100. The original pivots are saved in the gesture
                // and put back by restore.
                host.setPivotX(0f);
                host.setPivotY(0f);
                host.setScaleX(SplitDragMath.width(end) / SplitDragMath.width(start));
                host.setScaleY(SplitDragMath.height(end) / SplitDragMath.height(start));
                host.setTranslationX(end[0] - start[0]);
                host.setTranslationY(end[1] - start[1]);
            }
            // When the first host is an Ex5Session.Host, it also receives the targets and the
            // anchor's screen position for its own preview.
            if (current.hosts[0] instanceof Ex5Session.Host) {
                int[] rootLocation = new int[2];
                anchor.getLocationOnScreen(rootLocation);
                ((Ex5Session.Host) current.hosts[0])
                        .preview(current.hosts, current.target, rootLocation);
            }
            if (previewOverlay != null) {
                previewOverlay.invalidateSelf();
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancel();
            anchorPost();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A touch that never passed the slop is reported as a tap and changes nothing.
            if (!current.moved) {
                cancel();
                report.accept("Border tap; no resize");
                anchorPost();
                return true;
            }
            // Snaps the preview shares to multiples of 5 within their limits, and target is
            // rebuilt from the snapped values.
            int[] committed = SplitDragMath.commit(current.scheme, current.index, current.previewA,
                    current.previewB, current.first, current.second);
            // Display sizes are read before restore and commit, so the report compares the sizes
            // at touch down with those at the end of the drag.
            String displaysBeforeRelease = virtualDisplaySizes(current.hosts);
            current.target = SplitDragMath.rectangles(current.base, current.scheme,
                    committed[0], committed[1]);
            // Cleared before restore and commit so that the grips draw again and the overlay
            // marker, whose draw checks for this exact gesture, paints nothing.
            gesture = null;
            restore(current);
            // commit runs after the hosts are back at scale 1 with no translation, so the new
            // shares apply to untransformed views.
            commit.accept(committed[0], committed[1]);
            if (previewOverlay != null) {
                previewOverlay.invalidateSelf();
            }
            removePreview();
            report.accept("Committed once; first=" + committed[0] + "; second=" + committed[1]
                    + "; preview=live; display sizes during gesture=" + current.displays
                    + " -> " + displaysBeforeRelease);
            anchorPost();
            return true;
        }
        return true;
    }

    /**
     * Puts each host back to unit scale, zero translation and its saved pivot, restores and then
     * forgets every recorded ancestor's clip flags, and ends the first host's own preview.
     */
    private void restore(Gesture state) {
        for (int i = 0; i < state.hosts.length; i++) {
            View host = state.hosts[i];
            host.setScaleX(1f);
            host.setScaleY(1f);
            host.setTranslationX(0f);
            host.setTranslationY(0f);
            host.setPivotX(state.pivots[i][0]);
            host.setPivotY(state.pivots[i][1]);
        }
        for (ClipState clip : clips) {
            clip.view.setClipChildren(clip.children);
            clip.view.setClipToPadding(clip.padding);
        }
        clips.clear();
        if (state.hosts[0] instanceof Ex5Session.Host) {
            ((Ex5Session.Host) state.hosts[0]).endPreview();
        }
    }

    /**
     * Position of view relative to the anchor in screen pixels, the same frame used by bounds and
     * by the popup offsets.
     */
    private float getPopupX(View view) {
        int[] first = new int[2];
        int[] second = new int[2];
        view.getLocationOnScreen(first);
        anchor.getLocationOnScreen(second);
        return first[0] - second[0];
    }

    private float getPopupY(View view) {
        int[] first = new int[2];
        int[] second = new int[2];
        view.getLocationOnScreen(first);
        anchor.getLocationOnScreen(second);
        return first[1] - second[1];
    }

    /**
     * Returns the half-length of a grip bar centred at (x, y), relative to the anchor, across a
     * border of the given length. When the island view is shown and contains that centre, its
     * extent along the bar's axis is passed on so the bar can reach past it. That extent is left
     * to right for a bar across stacked hosts and top to bottom otherwise.
     */
    private float gripHalf(boolean vertical, float x, float y, float size) {
        float start = 0f, end = 0f;
        boolean exclude = false;
        View control = island.get();
        if (control != null && control.isShown()) {
            float left = getPopupX(control), top = getPopupY(control);
            float right = left + control.getWidth(), bottom = top + control.getHeight();
            if (vertical && y >= top && y <= bottom && x >= left && x <= right) {
                start = left;
                end = right;
                exclude = true;
            } else if (!vertical && x >= left && x <= right && y >= top && y <= bottom) {
                start = top;
                end = bottom;
                exclude = true;
            }
        }
        // The collapsed half-length is 120dp and the margin is 48dp.
        return SplitDragMath.markerHalf(dp(120), dp(48), size, vertical ? x : y, start, end, exclude);
    }

    /**
     * Draws the bar where the grip will sit once the target rectangles apply, using the same
     * centre rules as refresh. A bar across stacked hosts is long in x and 8dp thick; any other
     * bar is long in y.
     */
    private void drawMarker(Canvas canvas, Gesture gesture, Paint paint) {
        float[][] r = gesture.target;
        boolean vertical = gesture.scheme >= 0 && gesture.scheme != 2
                && gesture.index == 1;
        float x, y;
        if (vertical) {
            x = r[1][0] + SplitDragMath.width(r[1]) * .5f;
            y = (r[1][3] + r[2][1]) / 2f;
        } else {
            if (gesture.scheme == 1) {
                x = (r[1][2] + r[0][0]) / 2f;
            } else if (gesture.scheme == 0) {
                x = (r[0][2] + r[1][0]) / 2f;
            } else {
                x = (r[gesture.index][2] + r[gesture.index + 1][0]) / 2f;
            }
            y = r[0][1] + SplitDragMath.height(r[0]) * .5f;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF53ACFF);
        float half = gripHalf(vertical, x, y,
                vertical ? SplitDragMath.width(r[1]) : SplitDragMath.height(r[0]));
        float horizontalHalf = vertical ? half : dp(4), verticalHalf = vertical ? dp(4) : half;
        canvas.drawRoundRect(x - horizontalHalf, y - verticalHalf, x + horizontalHalf,
                y + verticalHalf, dp(4), dp(4), paint);
    }

    /**
     * Creates an overlay sized to the anchor at touch down. It draws only while gesture is still
     * this one, so a later cancel or commit leaves it blank even before it is removed.
     */
    private void showLiveMarker(Gesture gesture) {
        previewOverlay = new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                if (SplitDragController.this.gesture == gesture) {
                    drawMarker(canvas, gesture, paint);
                }
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter filter) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        previewOverlay.setBounds(0, 0, anchor.getWidth(), anchor.getHeight());
        anchor.getOverlay().add(previewOverlay);
    }

    private void removePreview() {
        if (previewOverlay != null) {
            anchor.getOverlay().remove(previewOverlay);
            previewOverlay = null;
        }
    }

    /**
     * Abandons any live drag: it restores the hosts and clipping if a gesture was active, removes
     * the overlay marker and repaints the grips. With no gesture active, it only bumps epoch,
     * removes any overlay and repaints.
     */
    void cancel() {
        Gesture current = gesture;
        gesture = null;
        epoch++;
        if (current != null) {
            restore(current);
        }
        removePreview();
        for (PopupWindow popup : windows) {
            popup.getContentView().invalidate();
        }
    }

    /**
     * Suspending ends any drag and hides all grips. Resuming posts a refresh, which shows them
     * again because dismissed popups are not showing.
     */
    void setSuspended(boolean value) {
        suspended = value;
        if (value) {
            cancel();
            for (PopupWindow popup : windows) {
                popup.dismiss();
            }
        } else {
            anchorPost();
        }
    }

    /**
     * A second call returns at once. Otherwise it unregisters the anchor listeners, drops any
     * pending refresh, and dismisses and discards every popup. The global layout listener is only
     * removed through an observer that is still alive.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        cancel();
        handler.removeCallbacks(refreshTask);
        anchor.removeOnLayoutChangeListener(layoutListener);
        if (anchor.getViewTreeObserver().isAlive()) {
            anchor.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayout);
        }
        for (PopupWindow popup : windows) {
            popup.dismiss();
        }
        windows.clear();
    }

    /**
     * Builds a comma-separated list of each host's virtual display size as WIDTHxHEIGHT, read by
     * reflection from a private field named mVirtualDisplay. A host without that field, or any
     * failure, contributes '?'. The result is used only in report text.
     */
    private static String virtualDisplaySizes(View[] hosts) {
        StringBuilder builder = new StringBuilder();
        for (View host : hosts) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            try {
                Field field = host.getClass().getDeclaredField("mVirtualDisplay");
                field.setAccessible(true);
                VirtualDisplay display = (VirtualDisplay) field.get(host);
                DisplayMetrics metrics = new DisplayMetrics();
                display.getDisplay().getRealMetrics(metrics);
                builder.append(metrics.widthPixels).append('x').append(metrics.heightPixels);
            } catch (Exception failed) {
                builder.append('?');
            }
        }
        return builder.toString();
    }

    /**
     * Snapshot of one drag: the starting shares, the host rectangles and pivots at touch down, and
     * the raw start position. The preview shares and target rectangles are updated on each move.
     */
    private static final class Gesture {
        final int token, scheme, index, first, second;
        final float startX, startY;
        float previewA, previewB;
        boolean moved;
        final View[] hosts;
        final float[][] base;
        float[][] target;
        final float[][] pivots;
        final String displays;
        Gesture(int token, View[] hosts, float[][] base, int scheme, int index,
                int first, int second, float x, float y) {
            this.token = token;
            this.hosts = hosts;
            this.base = base;
            this.scheme = scheme;
            this.index = index;
            this.first = first;
            this.second = second;
            startX = x;
            startY = y;
            previewA = first;
            previewB = second;
            // target starts as the same array as base; later moves replace it with fresh arrays
            // from rectangles.
            target = base;
            pivots = new float[hosts.length][2];
            displays = virtualDisplaySizes(hosts);
            for (int i = 0; i < hosts.length; i++) {
                pivots[i][0] = hosts[i].getPivotX();
                pivots[i][1] = hosts[i].getPivotY();
            }
        }
    }

    /**
     * Saved clip flags of one ancestor, restored when the drag ends.
     */
    private static final class ClipState {
        final ViewGroup view;
        final boolean children, padding;
        ClipState(ViewGroup view) {
            this.view = view;
            children = view.getClipChildren();
            padding = view.getClipToPadding();
        }
    }

    /**
     * Content of one border popup. It draws a rounded bar centred in the popup, 8dp thick, whose
     * length comes from gripHalf.
     */
    private final class Grip extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * True for a grip across stacked hosts, as set by refresh; the bar then runs along x.
         */
        boolean horizontal;
        Grip(int index) {
            super(context);
            setContentDescription(index == 0 ? "Перетащите границу первого окна"
                    : "Перетащите вторую границу");
        }
        @Override protected void onDraw(Canvas canvas) {
            // Hidden during a drag, when the overlay marker takes over.
            if (gesture != null) {
                return;
            }
            paint.setColor(0xFF53ACFF);
            float x = horizontal ? getWidth() * .5f : getWidth() / 2f;
            float y = horizontal ? getHeight() / 2f : getHeight() * .5f;
            // Converts the popup's centre into anchor coordinates so that gripHalf can test it
            // against the island.
            float half = gripHalf(horizontal, getPopupX(this) + x, getPopupY(this) + y,
                    horizontal ? getWidth() : getHeight());
            canvas.drawRoundRect(x - (horizontal ? half : dp(4)),
                    y - (horizontal ? dp(4) : half), x + (horizontal ? half : dp(4)),
                    y + (horizontal ? dp(4) : half), dp(4), dp(4), paint);
        }
    }
}
