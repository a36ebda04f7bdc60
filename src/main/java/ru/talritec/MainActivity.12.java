/*
 * Drives the floating control island over a split screen of two or three apps, and a preview
 * editor where the split boundaries are dragged. The island is sized by fitIslandControls, which
 * picks a gap and a square touch size along its orientation. It is wrapped in a scroller when
 * needed, restyled from theme and transparency settings, and shown only while
 * setEx5ControlsVisible allows it. In the editor, two seek bars hold each ratio as a percent minus
 * 20. A touch listener snaps drags into those bars, and a drawable overlay paints grips and a
 * highlight for the boundary chosen in editorFeedbackBoundary. Static helpers map a layout and
 * boundary index to a seam rectangle and to labels.
 */
package ru.talritec;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * Default divider colour used when the divider_color preference is absent.
     */
    private static final int ACCENT = Color.rgb(100, 166, 255);
    /**
     * Bound to the main looper, so posted island placements run on the UI thread on a later pass.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private int cardColor;
    private String lastThirdPackage = "";
    /**
     * Compared with 3 throughout to switch between two-pane and three-pane editor geometry.
     */
    private int editorCount = 2;
    private LinearLayout activeControls;
    private ImageButton islandToggle;
    private boolean islandCollapsed;
    private GradientDrawable islandFrame;
    private TextView boundaryControl;
    private Runnable placeIsland;
    private PopupWindow controlsPopup;
    private int secondRatio = 50;
    private SplitDragController splitDrag;
    /**
     * Live first-boundary percent and layout copied into currentSplitSnapshot.
     */
    private int currentRatio = 50;
    private int currentLayout;
    private Dialog replacementDialog;
    private boolean ex5HostStarted;
    private boolean ex5ControlsVisible;
    private boolean lightTheme;
    private int foreground;
    private LinearLayout editorPreview;
    /**
     * Value 2 is three side-by-side columns; 0 keeps the stacked pair on the right of the first
     * boundary, 1 mirrors it to the left.
     */
    private int editorLayout;
    /**
     * Progress is percent minus 20, so progress 0..60 stands for 20..80 percent.
     */
    private SeekBar editorRatio;
    private SeekBar editorSecondRatio;
    private TextView editorRatioLabel;
    private TextView editorSecondLabel;
    private Drawable editorDragOverlay;
    /**
     * True only while the drag handler is writing progress into the two seek bars.
     */
    private boolean applyingEditorDrag;
    /**
     * -1 means no highlight, 0 the first boundary, 1 the second.
     */
    private int editorFeedbackBoundary = -1;
    private SharedPreferences prefs;
    private boolean splitShowing = false;
    private String lastLeftPackage = "";
    private String lastRightPackage = "";
    private Preset activePreset;

    /**
     * The gap is read back from the divider's intrinsic height, so an equal gap returns early and
     * skips a divider swap and relayout.
     */
    private void setIslandGap(LinearLayout island, int gap) {
        Drawable current = island.getDividerDrawable();
        int currentGap = current == null ? 0 : current.getIntrinsicHeight();
        if (currentGap == gap) return;
        // A transparent divider of the gap's size spaces the controls apart.
        GradientDrawable spacer = null;
        // A zero gap leaves spacer null and turns dividers off.
        if (gap > 0) {
            spacer = new GradientDrawable();
            spacer.setColor(Color.TRANSPARENT);
            spacer.setSize(gap, gap);
        }
        island.setDividerDrawable(spacer);
        island.setShowDividers(gap > 0 ? LinearLayout.SHOW_DIVIDER_MIDDLE
                : LinearLayout.SHOW_DIVIDER_NONE);
    }

    /**
     * Solves for one gap and one square touch size so that visible controls fit along the main
     * axis (height when vertical, width when horizontal). Example with main 292, four buttons,
     * preferred 56, desired gap 12: gap = min(12, (292-224)/3) = 12 and touch stays 56. With main
     * 192 the gap becomes 0 and touch = min(56, 192/4) = 48, never below minimumTouch.
     */
    private void fitIslandControls(LinearLayout island, int width, int height) {
        boolean vertical = island.getOrientation() == LinearLayout.VERTICAL;
        int horizontalPadding = island.getPaddingLeft() + island.getPaddingRight();
        int verticalPadding = island.getPaddingTop() + island.getPaddingBottom();
        int main = vertical ? height - verticalPadding : width - horizontalPadding;
        int cross = vertical ? width - horizontalPadding : height - verticalPadding;
        // The preferred size may not exceed the cross-axis room, and is at least 1.
        int preferredTouch = Math.min(islandTouchSize(), Math.max(1, cross));
        int minimumTouch = Math.min(deviceDp(48), preferredTouch);
        int controls = 0;
        int visible = 0;
        int fixedMain = 0;
        for (int i = 0; i < island.getChildCount(); i++) {
            View child = island.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            visible++;
            // Only image buttons and the boundary control are resized; other visible children
            // count as fixed length taken from their layout params.
            if (child instanceof ImageButton || child == boundaryControl) controls++;
            else {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                fixedMain += vertical ? params.height : params.width;
            }
        }
        int intervals = Math.max(0, visible - 1);
        int desiredGap = dp(islandButtonGap());
        int gap = Math.min(desiredGap, Math.max(0,
                (main - fixedMain - controls * preferredTouch) / Math.max(1, intervals)));
        // Buttons shrink toward minimumTouch only when the room after gaps and fixed children is
        // short.
        int touch = controls == 0
                ? preferredTouch
                : Math.max(minimumTouch, Math.min(preferredTouch,
                (main - fixedMain - gap * intervals) / controls));
        setIslandGap(island, gap);
        boolean sizeChanged = false;
        for (int i = 0; i < island.getChildCount(); i++) {
            View child = island.getChildAt(i);
            if (!(child instanceof ImageButton || child == boundaryControl)) continue;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params.width != touch || params.height != touch) {
                params.width = touch;
                params.height = touch;
                child.setLayoutParams(params);
                sizeChanged = true;
            }
        }
        // styleIsland derives insets and padding from each button's width, so it must rerun after
        // any size change.
        if (sizeChanged) styleIsland(island, islandFrame);
    }

    /**
     * Puts the island directly in viewport when it fits, or inside a ScrollView or
     * HorizontalScrollView matching its orientation. It returns early when the island already sits
     * in the right container. The island must already have a parent, since that parent is
     * dereferenced.
     */
    private void prepareIslandViewport(FrameLayout viewport, LinearLayout island,
                                       boolean needsScroll) {
        ViewGroup current = (ViewGroup) island.getParent();
        boolean vertical = island.getOrientation() == LinearLayout.VERTICAL;
        if (!needsScroll && current == viewport) return;
        if (needsScroll && (vertical
                ? current instanceof ScrollView : current instanceof HorizontalScrollView)) return;
        current.removeView(island);
        // Clears any previous scroller so only the new arrangement remains.
        viewport.removeAllViews();
        if (needsScroll) {
            FrameLayout scroller = vertical ? new ScrollView(this)
                    : new HorizontalScrollView(this);
            scroller.addView(island, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            viewport.addView(scroller, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            viewport.addView(island, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void styleSplitControls() {
        if (activeControls == null) return;
        styleIsland(activeControls, islandFrame);
        updateRatioDirections();
    }

    /** Dismisses the shown island popup and places it again on top. */
    void raiseEx5Island() {
        if (controlsPopup == null || !controlsPopup.isShowing() || placeIsland == null) return;
        controlsPopup.dismiss();
        // Placement is posted rather than run inline, so it happens after dismiss has returned.
        uiHandler.post(placeIsland);
    }

    private void setEx5ControlsVisible(boolean visible) {
        // Controls count as visible only if requested, the host has started and a split is
        // showing; dragging is suspended whenever they are not.
        ex5ControlsVisible = visible && ex5HostStarted && splitShowing;
        if (splitDrag != null) splitDrag.setSuspended(!ex5ControlsVisible);
        if (!ex5ControlsVisible) {
            if (controlsPopup != null) controlsPopup.dismiss();
            if (replacementDialog != null) replacementDialog.dismiss();
        }
        else if (placeIsland != null) placeIsland.run();
    }

    private void padIsland(LinearLayout island) {
        // Padding is larger along the main axis: 4 versus 2 across.
        boolean vertical = island.getOrientation() == LinearLayout.VERTICAL;
        int horizontal = dp(vertical ? 2 : 4);
        int vertical2 = dp(vertical ? 4 : 2);
        island.setPadding(horizontal, vertical2, horizontal, vertical2);
    }

    /**
     * The frame takes islandFill's RGB with the island alpha as top byte, and its stroke uses the
     * same alpha. Buttons larger than the default size get an empty margin of half the excess,
     * e.g. touch 60 with default 48 gives 6, so their background and icon keep default
     * proportions. The button tagged app-replacement keeps its own colours and a smaller 1/7
     * padding instead of 1/4.
     */
    private void styleIsland(LinearLayout island, GradientDrawable frame) {
        int alpha = islandAlpha();
        boolean compact = compactIsland();
        // Compact islands draw content with -1, every colour bit set, regardless of theme.
        int contentColor = compact ? -1 : foreground;
        if (frame != null) {
            frame.setColor((islandFill() & 0x00ffffff) | (alpha << 24));
            int stroke = compact ? 0x333842 : (lightTheme ? 0xcfdae7 : 0x2c3944);
            frame.setStroke(deviceDp(1), (alpha << 24) | stroke);
        }
        for (int i = 0; i < island.getChildCount(); i++) {
            View child = island.getChildAt(i);
            if (child instanceof ImageButton) {
                int touch = child.getLayoutParams().width;
                int defaultTouch = dp(islandButtonSize());
                int emptyMargin = Math.max(0, (touch - defaultTouch) / 2);
                int inset = emptyMargin + Math.min(dp(islandButtonSize() / 8), touch / 8);
                // Pressed feedback is drawn only in compact mode, at least 160 alpha; otherwise
                // feedback colour is 0.
                int feedback = compact ? (Math.max(160, alpha) << 24) | 0x333842 : 0;
                Drawable visible = touchBackground(feedback, Math.min(dp(islandButtonSize() / 2),
                        touch / 2));
                child.setBackground(new InsetDrawable(visible, inset));
                boolean logo = "app-replacement".equals(child.getTag());
                int denominator = logo ? 7 : 4;
                int padding = emptyMargin + Math.min(dp(islandButtonSize() / denominator),
                        touch / denominator);
                child.setPadding(padding, padding, padding, padding);
                if (logo) ((ImageButton) child).clearColorFilter();
                else ((ImageButton) child).setColorFilter(contentColor);
            } else if (child instanceof TextView) {
                TextView label = (TextView) child;
                label.setTextColor(contentColor);
                // Above 35 transparency labels get a contrasting shadow so text stays readable
                // over the apps beneath.
                if (frame != null && islandTransparency() > 35) {
                    int shadow = compact || !lightTheme ? Color.BLACK : Color.WHITE;
                    label.setShadowLayer(deviceDp(2), 0, 0, shadow);
                }
            }
        }
    }

    private void toggleIsland() {
        islandCollapsed = !islandCollapsed;
        updateIslandVisibility(activeControls, islandToggle, islandCollapsed);
        if (placeIsland != null) placeIsland.run();
    }

    /**
     * Hides or shows every child except the toggle. The toggle itself is hidden only when expanded
     * and the control_collapse preference is false; while collapsed it always stays visible so the
     * island can be reopened.
     */
    private void updateIslandVisibility(LinearLayout layout, ImageButton toggle,
                                        boolean collapsed) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child != toggle) child.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }
        String state = collapsed ? "Показать островок" : "Свернуть островок";
        boolean allowCollapse = collapsed || prefs.getBoolean("control_collapse", true);
        toggle.setImageResource(collapsed ? R.drawable.ic_island_show : R.drawable.ic_island_hide);
        toggle.setContentDescription(state);
        toggle.setTooltipText(state);
        toggle.setVisibility(allowCollapse ? View.VISIBLE : View.GONE);
    }

    /**
     * The body takes all rail height by weight 1 and centres a 4-wide, 58-tall bar in the divider
     * colour.
     */
    private LinearLayout buildDividerRail() {
        LinearLayout rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setBackgroundColor(cardColor);
        FrameLayout body = new FrameLayout(this);
        rail.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        View divider = new View(this);
        divider.setBackgroundColor(prefs.getInt("divider_color", ACCENT));
        body.addView(divider, new FrameLayout.LayoutParams(
                deviceDp(4), dp(58), Gravity.CENTER));
        return rail;
    }

    /**
     * Keeps every pane at least 20 percent. In layout 2 first is clamped to 20..60 and second to
     * 20..80-first, so the third column keeps at least 20; e.g. first 70, second 30 gives first 60
     * and second 20. Other layouts clamp second alone to 20..80.
     */
    private static int clampSecond(int first, int second, int layout) {
        // In the three-column layout the second pane only gets the width the first leaves.
        if (layout == 2) {
            first = Math.max(20, Math.min(60, first));
            return Math.max(20, Math.min(80 - first, second));
        }
        return Math.max(20, Math.min(80, second));
    }

    private void setEditorFeedback(int boundary) {
        // With Ex5Session enabled no highlight is tracked at all.
        if (Ex5Session.enabled(this)) return;
        editorFeedbackBoundary = boundary;
        if (editorRatioLabel != null) {
            editorRatioLabel.setTextColor(boundary == 0 ? themeAccent() : foreground);
        }
        if (editorSecondLabel != null) {
            editorSecondLabel.setTextColor(boundary == 1 ? themeAccent() : foreground);
        }
        // The overlay repaints to show or clear the band for the new boundary.
        if (editorDragOverlay != null) editorDragOverlay.invalidateSelf();
    }

    private void drawEditorFeedback(android.graphics.Canvas canvas, Paint paint, float width,
                                    float height, float primary, float second) {
        if (editorFeedbackBoundary < 0 || Ex5Session.enabled(this)) return;
        float primaryX = editorCount == 3 && editorLayout == 1
                ? (1f - primary) * width : primary * width;
        float left = 0, right = width;
        boolean bottomBand = editorCount == 3 && editorFeedbackBoundary == 1;
        boolean horizontalBands = editorCount == 3 && editorLayout == 2;
        // Three columns: the second boundary sits at primary+second, and its band covers columns
        // two and three while the first band covers one and two.
        if (horizontalBands) {
            left = bottomBand ? primary * width : 0;
            right = bottomBand ? width : (primary + second) * width;
            primaryX = bottomBand ? (primary + second) * width : primary * width;
        } else if (bottomBand) {
            // Highlight only the stacked column that holds the second boundary.
            left = editorLayout == 0 ? primaryX : 0;
            right = editorLayout == 0 ? width : primaryX;
        }
        paint.setColor((themeAccent() & 0x00ffffff) | 0x22000000);
        canvas.drawRect(left, 0, right, height, paint);
        paint.setColor(themeAccent());
        float stroke = deviceDp(2);
        // Only the stacked-column boundary is horizontal; every other boundary is drawn as a
        // vertical strip.
        if (bottomBand && !horizontalBands) {
            float y = second * height;
            // The second boundary of a stacked column is a horizontal seam.
            canvas.drawRect(left, y - stroke, right, y + stroke, paint);
        } else {
            canvas.drawRect(primaryX - stroke, 0, primaryX + stroke, height, paint);
        }
    }

    /**
     * Installs a drawable overlay sized to the preview by a layout listener and a touch listener
     * that edits the two seek bars. editorPreview must exist before the call, and both seek bars
     * before any touch arrives.
     */
    private void enableEditorDragging() {
        Drawable dragHandle = new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(android.graphics.Canvas canvas) {
                if (editorRatio == null) return;
                float width = getBounds().width();
                float height = getBounds().height();
                // Progress 0..60 plus 20 over 100 gives a fraction of 0.2..0.8.
                float primary = (editorRatio.getProgress() + 20) / 100f;
                float second = editorSecondRatio == null ? .5f
                        : (editorSecondRatio.getProgress() + 20) / 100f;
                // Layout 1 measures the first pane from the right edge.
                float axis = editorCount == 3 && editorLayout == 1
                        ? (1 - primary) * width : primary * width;
                drawEditorFeedback(canvas, paint, width, height, primary, second);
                paint.setColor(themeAccent());
                drawGrip(canvas, axis, height / 2f, false);
                if (editorCount == 3) {
                    if (editorLayout == 2) {
                        drawGrip(canvas, (primary + second) * width, height / 2f, false);
                    } else {
                        // The third grip sits at the centre of the stacked column: it spans
                        // primary..1 in layout 0, so centre (1+primary)/2, and 0..1-primary in
                        // layout 1.
                        float thirdX = editorLayout == 0
                                ? (1 + primary) * width / 2f : (1 - primary) * width / 2f;
                        drawGrip(canvas, thirdX, second * height, true);
                    }
                }
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            private void drawGrip(android.graphics.Canvas canvas, float axis, float cross,
                                  boolean middleHandle) {
                // The middle handle is wide and flat because it marks a horizontal seam.
                float width = deviceDp(middleHandle ? 15 : 4);
                float height = deviceDp(middleHandle ? 4 : 15);
                canvas.drawRoundRect(axis - width, cross - height, axis + width, cross + height,
                        deviceDp(4), deviceDp(4), paint);
            }

            @Override
            public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
        editorDragOverlay = dragHandle;
        editorPreview.getOverlay().add(dragHandle);
        editorPreview.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                  oldLeft, oldTop, oldRight, oldBottom) ->
                dragHandle.setBounds(0, 0, right - left, bottom - top));

        editorPreview.setOnTouchListener(new View.OnTouchListener() {
            // -1 when no handle is held, otherwise the boundary index being dragged.
            int dragging = -1;
            // Sum of both percents captured on down; in layout 2 it is the second boundary's
            // position, held fixed while the first moves.
            int total;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float width = v.getWidth();
                float height = v.getHeight();
                if (width <= 0 || height <= 0) return false;
                int first = editorRatio.getProgress() + 20;
                int second = editorSecondRatio.getProgress() + 20;
                float x = event.getX();
                float y = event.getY();
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    float primaryX = (editorCount == 3 && editorLayout == 1
                            ? 100 - first : first) * width / 100;
                    float distance = Math.abs(x - primaryX);
                    // A handle is grabbed within 22 units of its boundary.
                    dragging = distance <= deviceDp(22) ? 0 : -1;
                    if (editorCount == 3) {
                        if (editorLayout == 2) {
                            float bottomX = (first + second) * width / 100;
                            float bottomDistance = Math.abs(x - bottomX);
                            // When both boundaries are in reach, the nearer one wins.
                            if (bottomDistance <= deviceDp(22)
                                    && (dragging < 0 || bottomDistance < distance)) dragging = 1;
                        } else {
                            // The second boundary lies in the stacked column beside the first one.
                            boolean rightStack = editorLayout == 0
                                    ? x > primaryX + deviceDp(12)
                                    : x < primaryX - deviceDp(12);
                            if (rightStack && Math.abs(y - second * height / 100) <= deviceDp(22)) {
                                dragging = 1;
                            }
                        }
                    }
                    // Returning false lets touches away from a handle pass to other handlers.
                    if (dragging < 0) return false;
                    total = first + second;
                    setEditorFeedback(dragging);
                    // Stops the parent from intercepting the rest of the drag.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                // Once a handle has been grabbed, it keeps every event of the drag.
                if (dragging < 0) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    dragging = -1;
                    setEditorFeedback(-1);
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return true;
                // Snap finger movement to 5% steps.
                int dragFirst = Math.round(x * 100 / width / 5) * 5;
                int dragSecond = Math.round(y * 100 / height / 5) * 5;
                if (editorCount == 3 && editorLayout == 2) {
                    if (dragging == 0) {
                        // Bounded by total-20 so the second column, total minus first, stays at
                        // least 20.
                        first = Math.max(20, Math.min(total - 20, dragFirst));
                        second = total - first;
                    } else {
                        // The finger marks the second boundary, so second is its distance from the
                        // first; e.g. first 30, finger at 70 gives second 40 and a third of 30.
                        second = Math.max(20,
                                Math.min(80 - first, dragFirst - first));
                    }
                } else if (dragging == 0) {
                    // Mirrored layout: a finger at 35 percent from the left means first 65.
                    dragFirst = editorCount == 3 && editorLayout == 1
                            ? 100 - dragFirst : dragFirst;
                    first = Math.max(20, Math.min(80, dragFirst));
                } else {
                    second = Math.max(20, Math.min(80, dragSecond));
                }
                applyingEditorDrag = true;
                try {
                    // The maximum is raised before setting progress, so a value up to 60 isn't
                    // clamped by a smaller limit.
                    editorSecondRatio.setMax(60);
                    editorRatio.setProgress(first - 20);
                    editorSecondRatio.setProgress(second - 20);
                } finally {
                    applyingEditorDrag = false;
                }
                // Redraws the preview from the new seek bar values.
                renderEditorPreview();
                return true;
            }
        });
    }

    /**
     * activePreset must be set; its id, name, system bar mode and top offset are kept, while
     * packages, ratios and layout come from the live split.
     */
    private Preset currentSplitSnapshot() {
        return new Preset(activePreset.id, activePreset.name, lastLeftPackage,
                lastRightPackage, currentRatio, activePreset.systemBarsMode,
                activePreset.topOffset, lastThirdPackage, currentLayout, secondRatio);
    }

    /**
     * Boundary 1 is a horizontal seam in every non-negative layout except three columns.
     */
    private static boolean horizontalJoint(int layout, int boundary) {
        return layout >= 0 && layout != 2 && boundary == 1;
    }

    /**
     * Returns a zero-thickness rectangle along a seam. A horizontal seam runs between pane 1's
     * bottom and pane 2's top across pane 1's width. A vertical one runs between the leading
     * pane's right and the trailing pane's left across pane 0's height; e.g. right 500 and left
     * 510 give x 505. Layout 1 puts pane 1 before pane 0, and layout 2 uses panes boundary and
     * boundary+1.
     */
    private static RectF splitJoint(RectF[] panes, int layout, int boundary) {
        if (horizontalJoint(layout, boundary)) {
            float center = (panes[1].bottom + panes[2].top) / 2f;

            return new RectF(panes[1].left, center, panes[1].right, center);
        }
        int leading = layout == 1 ? 1
                : layout == 2 ? boundary : 0;
        int trailing = layout == 1 ? 0 : leading + 1;
        float center = (panes[leading].right + panes[trailing].left) / 2f;

        return new RectF(center, panes[0].top, center, panes[0].bottom);
    }

    /**
     * Three columns name the pane pair; otherwise an arrow shows the drag direction, sideways for
     * boundary 0 and up-down for boundary 1.
     */
    private static String boundaryLabel(int layout, int boundary) {
        if (layout == 2) return boundary == 0 ? "1 | 2" : "2 | 3";

        return boundary == 0 ? "↔" : "↕";
    }

    /**
     * Spoken descriptions that follow the same geometry as splitJoint: boundary 0 outside layout 2
     * separates pane 1 from the stacked panes 2 and 3.
     */
    private static String boundaryDescription(int layout, int boundary) {
        if (layout == 2) {
            return boundary == 0 ? "вертикальная граница между окнами 1 и 2"
                    : "вертикальная граница между окнами 2 и 3";
        }
        if (boundary == 0) {
            return "вертикальная граница между окном 1 и окнами 2 и 3";
        }

        return "горизонтальная граница между окнами 2 и 3";
    }

}
