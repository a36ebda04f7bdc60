/*
 * Runs the split-screen activity. Two or three app host views sit in splitRow, sized by
 * LinearLayout weights from currentRatio, plus secondRatio when a third pane is present, and a
 * controls island floats above them in controlsPopup. Ratio changes go through setSplitRatio,
 * commitLiveDrag or resetRatio. Each one rewrites the weights, refreshes the island's label and
 * arrow buttons, and persists the result through saveActiveRatio into the active preset and
 * SharedPreferences. renderSplitRow and arrangeThree rebuild the row from the host fields, so
 * swapping apps only reassigns those fields and re-renders. Boundary flashes and corner masks are
 * Drawables added to view overlays.
 */
package ru.talritec;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private Preset activePreset;
    private int background;
    /**
     * Index of the joint the ratio buttons act on in three-pane mode: 0 moves currentRatio, any
     * other value moves secondRatio.
     */
    private int boundary;
    private Drawable boundaryFlash;
    private PopupWindow controlsPopup;
    /**
     * Three-pane arrangement: 2 places three columns side by side, 0 puts host 0 left of a stacked
     * column, other values put the stacked column first. Helpers receive -1 instead when only two
     * panes exist.
     */
    private int currentLayout;
    private LinearLayout dividerRail;
    private ImageButton enlargeLeft;
    private boolean hostsReady;
    private View leftHostView;
    private boolean lightTheme;
    /**
     * Re-run after weight changes so the island can follow the moved joint; every caller checks it
     * for null first.
     */
    private Runnable placeIsland;
    private SharedPreferences prefs;
    private TextView ratioLabel;
    private ImageButton reduceLeft;
    private View rightHostView;
    private LinearLayout splitRow;
    private boolean temporaryApps;
    private View thirdHostView;
    private final List<Preset> presets = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private String lastThirdPackage = "";
    /**
     * Middle column weight in layout 2, or the top share of the stacked column in the other
     * layouts.
     */
    private int secondRatio = 50;
    /**
     * Together with ratioAtLaunch, the values resetRatio restores.
     */
    private int secondAtLaunch = 50;
    /**
     * Keyed by identity so each host maps to the runnable that removes its own layout listener and
     * overlay mask.
     */
    private final Map<View, Runnable> windowMaskCleanups = new IdentityHashMap<>();
    /**
     * One shared instance, so removeCallbacks in clearBoundaryFlash can cancel the pending hide
     * scheduled by flashSplitBoundary.
     */
    private final Runnable hideBoundaryFlash = this::clearBoundaryFlash;
    /**
     * -1 means no stored preset is active; saveActiveRatio and swapApps also check the index
     * against presets.size().
     */
    private int activePresetIndex = -1;
    private int activeBarsMode = 0;
    private int currentRatio = 50;
    private int ratioAtLaunch = 50;
    private boolean splitShowing = false;
    private String lastLeftPackage = "";
    private String lastRightPackage = "";

    /**
     * Sets the visible label, a tooltip built from a prefix plus boundaryDescription, and a
     * content description that appends a further instruction sentence for screen readers.
     */
    private void labelBoundaryControl(TextView control, int layout, int selectedBoundary) {
        control.setText(boundaryLabel(layout, selectedBoundary));
        String description = "\u0412\u044b\u0431\u0440\u0430\u043d\u0430 " + boundaryDescription(layout, selectedBoundary);
        control.setContentDescription(description
            + ". \u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0433\u0440\u0430\u043d\u0438\u0446\u0443.");
        control.setTooltipText(description);
    }

    /**
     * Draws only while three panes are shown in an attached row, and skipped entirely when
     * Ex5Session.enabled is true. Clearing first cancels any pending hide and removes an earlier
     * flash, so at most one is ever present. The new flash is removed after 720 ms.
     */
    private void flashSplitBoundary() {
        if (Ex5Session.enabled(this) || !splitShowing || splitRow == null || thirdHostView == null || !splitRow.isAttachedToWindow()) return;
        clearBoundaryFlash();
        View anchor = splitRow;
        RectF[] panes = new RectF[3];
        // Pane bounds are taken relative to splitRow because the overlay draws in the anchor's own
        // coordinate space.
        for (int index = 0; index < panes.length; index++) panes[index] = relativeScreenBounds(anchor, splitHost(index));
        RectF joint = splitJoint(panes, currentLayout, boundary);
        boolean horizontal = horizontalJoint(currentLayout, boundary);
        // The joint and its orientation are captured once here, so a layout change during the 720
        // ms is not reflected until the next flash.
        boundaryFlash = new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                drawCoveredJointHalo(canvas, paint, anchor, joint, horizontal);
                // The wide stroke goes first so the 5dp line drawn over it leaves a 3dp rim on
                // each side, since (11 - 5) / 2 = 3.
                paint.setColor(0xE614263B);
                paint.setStrokeWidth(deviceDp(11));
                canvas.drawLine(joint.left, joint.top, joint.right, joint.bottom, paint);
                paint.setColor(0xFF53ACFF);
                paint.setStrokeWidth(deviceDp(5));
                canvas.drawLine(joint.left, joint.top, joint.right, joint.bottom, paint);
            }
            // Alpha and colour filter are ignored, so the overlay always draws the fixed colours.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        // Bounds cover the whole anchor because the joint may lie anywhere inside it.
        boundaryFlash.setBounds(0, 0, anchor.getWidth(), anchor.getHeight());
        anchor.getOverlay().add(boundaryFlash);
        uiHandler.postDelayed(hideBoundaryFlash, 720);
    }

    /**
     * Subtracts the anchor's screen position from the child's. For example, an anchor at (0,100)
     * and a 500x800 child at (540,100) give the rect (540,0,1040,800).
     */
    private RectF relativeScreenBounds(View anchor, View child) {
        int[] anchorPosition = new int[2];
        int[] childPosition = new int[2];
        anchor.getLocationOnScreen(anchorPosition);
        child.getLocationOnScreen(childPosition);
        float left = childPosition[0] - anchorPosition[0];
        float top = childPosition[1] - anchorPosition[1];
        return new RectF(left, top, left + child.getWidth(), top + child.getHeight());
    }

    // Draws a halo where the controls island covers the highlighted joint.
    private void drawCoveredJointHalo(
        Canvas canvas, Paint paint, View anchor, RectF joint, boolean horizontal) {
        // A halo is only needed while the island popup is visible.
        if (controlsPopup == null || !controlsPopup.isShowing()) return;
        RectF island = relativeScreenBounds(anchor, controlsPopup.getContentView());
        int cushion = deviceDp(20);
        int padding = deviceDp(8);
        paint.setColor(0x7053ACFF);
        // For a horizontal joint, the island must straddle the joint's y and span its width to
        // within 20dp at each end. The band then covers the joint's width and the island's height
        // plus 8dp above and below. The vertical branch mirrors this with the axes swapped.
        if (horizontal && island.top <= joint.top && island.bottom >= joint.top
            && island.left <= joint.left + cushion && island.right >= joint.right - cushion) {
            canvas.drawRect(joint.left, island.top - padding, joint.right, island.bottom + padding, paint);
        } else if (!horizontal && island.left <= joint.left && island.right >= joint.left
            && island.top <= joint.top + cushion && island.bottom >= joint.bottom - cushion) {
            canvas.drawRect(island.left - padding, joint.top, island.right + padding, joint.bottom, paint);
        }
    }

    /**
     * Can be called when no flash exists: removing callbacks does nothing then, and the null check
     * skips the overlay.
     */
    private void clearBoundaryFlash() {
        uiHandler.removeCallbacks(hideBoundaryFlash);
        if (boundaryFlash != null && splitRow != null) splitRow.getOverlay().remove(boundaryFlash);
        boundaryFlash = null;
    }

    /**
     * Needs a showing, ready split with an active preset. The snapshot name joins app labels with
     * " + ", adding the third only when its package is non-empty. The snapshot's id is blanked,
     * and last_preset_id is written only for an applied stored preset.
     */
    private void rememberRecentSplit(boolean presetApplied) {
        if (!splitShowing || !hostsReady || activePreset == null) return;
        Preset split = currentSplitSnapshot();
        String name = appLabel(split.left) + " + " + appLabel(split.right);
        if (!split.third.isEmpty()) name += " + " + appLabel(split.third);
        try {
            JSONObject snapshot = presetJson(split)
                .put("id", "")
                .put("name", name)
                .put("systemBarsMode", activeBarsMode)
                .put("boundary", boundary);
            SharedPreferences.Editor editor = prefs.edit()
                .putString("last_split_snapshot", snapshot.toString())
                .putString("last_left", split.left)
                .putString("last_right", split.right);
            if (presetApplied && activePresetIndex >= 0) editor.putString("last_preset_id", split.id);
            editor.apply();
        } catch (JSONException error) {
            Log.w("TalriTec", "Could not remember the last split", error);
        }
    }

    /**
     * Placeholder pane showing a 28-sized icon and a single-line label that ends with the window
     * number n.
     */
    private View editorPane(String pkg, int n) {
        LinearLayout p = horizontal();
        p.setGravity(Gravity.CENTER);
        p.setBackgroundColor(lightTheme ? 0xFFD8E6F5 : 0xFF263C50);
        p.addView(iconView(pkg, 28));
        TextView label = text("\u041e\u043a\u043d\u043e " + n, 14, true);
        label.setPadding(dp(8), 0, 0, 0);
        label.setSingleLine(true);
        label.setGravity(Gravity.CENTER);
        p.addView(label);
        return p;
    }

    private void showThirdAppPicker() {
        // Slot 2 matches the third host's index in the hosts array.
        showAppPicker(2);
    }

    private void arrangeThree(
        LinearLayout target, View[] hosts, int layout, int ratio, int nested, boolean resizable) {
        // A View can have only one parent, so each host is detached before being re-added;
        // otherwise addView would throw IllegalStateException.
        for (View host : hosts) {
            if (host.getParent() instanceof ViewGroup) ((ViewGroup) host.getParent()).removeView(host);
        }
        target.removeAllViews();
        target.setOrientation(LinearLayout.HORIZONTAL);
        // Resizable rows get an 8dp gap only with rounded windows and none otherwise;
        // non-resizable rows always get 6dp.
        int gap = resizable ? (roundedWindows() ? deviceDp(8) : 0) : deviceDp(6);
        boolean inset = resizable && roundedWindows() && !Ex5Session.enabled(this);
        // With inset, horizontal padding is half the gap (4dp for an 8dp gap) and vertical padding
        // is 2 pixels.
        int horizontalPadding = inset ? gap / 2 : gap;
        int verticalPadding = inset ? 2 : gap;
        target.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Three columns weighted ratio, nested and the remainder: ratio 40 and nested 30 give
        // 40:30:30. The gap becomes the left margin of the second and third columns.
        if (layout == 2) {
            int[] weights = {ratio, nested, 100 - ratio - nested};
            for (int index = 0; index < 3; index++) {
                LinearLayout.LayoutParams host = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weights[index]);
                if (index > 0) host.leftMargin = gap;
                target.addView(hosts[index], host);
            }
            return;
        }
        // Otherwise host 1 sits above host 2, split nested : 100 - nested. That column pairs with
        // host 0 at ratio : 100 - ratio.
        LinearLayout nestedRows = vertical();
        nestedRows.addView(hosts[1], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, nested));
        LinearLayout.LayoutParams rowsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100 - nested);
        rowsParams.topMargin = gap;
        nestedRows.addView(hosts[2], rowsParams);
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ratio);
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - ratio);
        if (layout == 0) {
            second.leftMargin = gap;
            target.addView(hosts[0], first);
            target.addView(nestedRows, second);
        } else {
            // Here the column comes first, so the gap is moved onto host 0's left margin.
            first.leftMargin = gap;
            target.addView(nestedRows, second);
            target.addView(hosts[0], first);
        }
    }

    /**
     * Three panes delegate to arrangeThree. Two panes are added as left host, optional divider
     * rail, right host, with weights summing to 100.
     */
    private void renderSplitRow() {
        if (thirdHostView != null) {
            arrangeThree(
                splitRow, new View[] {leftHostView, rightHostView, thirdHostView},
                currentLayout, currentRatio, secondRatio, true);
            return;
        }
        splitRow.removeAllViews();
        splitRow.addView(leftHostView, splitWindowParams(currentRatio, true));
        if (dividerRail != null) {
            splitRow.addView(dividerRail, new LinearLayout.LayoutParams(
                deviceDp(dividerWidthDp()), LinearLayout.LayoutParams.MATCH_PARENT));
        }
        splitRow.addView(rightHostView, splitWindowParams(100 - currentRatio, false));
    }

    private void updateThreeWeights() {
        // Updates weights in place without rebuilding. This requires the tree arrangeThree built
        // for the same currentLayout, because the stacked case reads rightHostView's parent as the
        // column.
        if (currentLayout == 2) {
            ((LinearLayout.LayoutParams) leftHostView.getLayoutParams()).weight = currentRatio;
            ((LinearLayout.LayoutParams) rightHostView.getLayoutParams()).weight = secondRatio;
            ((LinearLayout.LayoutParams) thirdHostView.getLayoutParams()).weight =
                100 - currentRatio - secondRatio;
        } else {
            ((LinearLayout.LayoutParams) leftHostView.getLayoutParams()).weight = currentRatio;
            LinearLayout stacked = (LinearLayout) rightHostView.getParent();
            ((LinearLayout.LayoutParams) stacked.getLayoutParams()).weight = 100 - currentRatio;
            ((LinearLayout.LayoutParams) rightHostView.getLayoutParams()).weight = secondRatio;
            ((LinearLayout.LayoutParams) thirdHostView.getLayoutParams()).weight = 100 - secondRatio;
            // The column is invalidated for its children's weights, and splitRow for the column's
            // own weight.
            stacked.requestLayout();
        }
        splitRow.requestLayout();
    }

    private LinearLayout.LayoutParams splitWindowParams(int weight, boolean leftPane) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
        // Margins apply only with rounded windows. With inset, both panes get 4dp outer, 4dp inner
        // and 2px vertical margins. Without it, each pane gets 8dp outer and vertical margins and
        // 4dp inner. In both cases the two inner 4dp margins give an 8dp joint.
        if (roundedWindows()) {
            int gap = deviceDp(8);
            int middle = gap / 2;
            boolean inset = !Ex5Session.enabled(this);
            int horizontalEdge = inset ? gap / 2 : gap;
            int verticalEdge = inset ? 2 : gap;
            params.setMargins(
                leftPane ? horizontalEdge : middle, verticalEdge,
                leftPane ? gap - middle : horizontalEdge, verticalEdge);
        }
        return params;
    }

    private void addWindowCornerMask(View host) {
        // Paints the host's background colour over everything outside a rounded rect, so the host
        // appears to have rounded corners.
        Drawable mask = new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Path path = new Path();
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // Radius is 20dp, capped at half the shorter side: a host 30px tall gets 15px
                // corners.
                float radius = Math.min(deviceDp(20), Math.min(bounds.width(), bounds.height()) / 2f);
                path.reset();
                // EVEN_ODD with the rect plus the rounded rect fills only the four corner areas
                // between them.
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, Path.Direction.CW);
                path.addRoundRect(
                    bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius,
                    Path.Direction.CW);
                // The colour is read on every draw, so a background change shows at the next
                // redraw.
                paint.setColor(splitWindowBackground());
                canvas.drawPath(path, paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        host.getOverlay().add(mask);
        View.OnLayoutChangeListener listener = (v, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            // Keeps the mask sized to the host after every layout pass.
            mask.setBounds(0, 0, right - left, bottom - top);
            mask.invalidateSelf();
        };
        host.addOnLayoutChangeListener(listener);
        windowMaskCleanups.put(host, () -> {
            host.removeOnLayoutChangeListener(listener);
            host.getOverlay().remove(mask);
        });
    }

    private void updateRatioDirections() {
        // -1 tells horizontalJoint that only two panes exist.
        int layout = thirdHostView == null ? -1 : currentLayout;
        styleRatioDirection(reduceLeft, false, layout, boundary);
        styleRatioDirection(enlargeLeft, true, layout, boundary);
    }

    /**
     * The arrow is rotated 90° for a horizontal joint. The spoken text combines a verb picked by
     * enlarges, a dimension word picked by orientation, and window number boundary + 1.
     */
    private void styleRatioDirection(ImageButton button, boolean enlarges, int layout, int boundary) {
        if (button == null) return;
        boolean horizontal = horizontalJoint(layout, boundary);
        button.setRotation(horizontal ? 90f : 0f);
        String action = (enlarges
            ? "\u0423\u0432\u0435\u043b\u0438\u0447\u0438\u0442\u044c "
            : "\u0423\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c ")
            + (horizontal ? "\u0432\u044b\u0441\u043e\u0442\u0443" : "\u0448\u0438\u0440\u0438\u043d\u0443")
            + " \u043e\u043a\u043d\u0430 " + (boundary + 1);
        button.setContentDescription(action);
        button.setTooltipText(action);
    }

    /**
     * Two panes show "60:40" and layout 2 shows "40:30:30". Stacked layouts show "60% / 40%",
     * where the second figure is the stacked column's top share.
     */
    private String islandRatioLabel(int layout, int firstPercentage, int secondPercentage) {
        if (layout < 0) return firstPercentage + ":" + (100 - firstPercentage);
        if (layout == 2) {
            return firstPercentage + ":" + secondPercentage + ":" +
                (100 - firstPercentage - secondPercentage);
        }
        return firstPercentage + "% / " + secondPercentage + "%";
    }

    private void refreshRatioControls() {
        updateRatioDirections();
        if (thirdHostView != null) {
            // Each ratio stays within 20..limit. In layout 2 the limit is 80 minus the other
            // column: with secondRatio 30, currentRatio may reach 50, keeping the third column at
            // 20 or more.
            int active = (boundary == 0) ? currentRatio : secondRatio;
            int limit = (currentLayout == 2)
                ? 80 - ((boundary == 0) ? secondRatio : currentRatio) : 80;
            if (ratioLabel != null) ratioLabel.setText(islandRatioLabel(currentLayout, currentRatio, secondRatio));
            updateRatioButton(reduceLeft, active > 20);
            updateRatioButton(enlargeLeft, active < limit);
            return;
        }
        if (ratioLabel != null) ratioLabel.setText(currentRatio + ":" + (100 - currentRatio));
        updateRatioButton(reduceLeft, currentRatio > 20);
        updateRatioButton(enlargeLeft, currentRatio < 80);
    }

    private int islandTouchSize() {
        // At least 48dp so the touch target stays usable even when islandButtonSize is smaller.
        return Math.max(deviceDp(48), dp(islandButtonSize()));
    }

    private void updateRatioButton(View button, boolean enabled) {
        if (button == null) return;
        button.setEnabled(enabled);
        // Disabled buttons are dimmed to 40% opacity.
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    private boolean dragResizeEnabled() {
        // Defaults to 1, so drag resizing is on when the key is unset.
        return prefs.getInt("split_resize_control", 1) == 1;
    }

    /**
     * Two panes go through setSplitRatio, which clamps. Three panes take both values as given and
     * then update weights, controls, storage and the island.
     */
    private void commitLiveDrag(int firstRatio, int secondInputRatio) {
        if (!splitShowing) return;
        if (thirdHostView == null) setSplitRatio(firstRatio);
        else {
            currentRatio = firstRatio;
            secondRatio = secondInputRatio;
            updateThreeWeights();
            refreshRatioControls();
            saveActiveRatio();
        }
        if (placeIsland != null) placeIsland.run();
    }

    private void setSplitRatio(int leftRatio) {
        if (!splitShowing) return;
        if (thirdHostView != null) {
            // In three-pane mode leftRatio is treated as a delta applied to the focused joint.
            // Example: boundary 1, currentRatio 40, secondRatio 30, leftRatio 45 gives a change of
            // 5, a limit of 80 - 40 = 40, and secondRatio 35.
            int leftChange = leftRatio - currentRatio;
            int focusedLimit = (currentLayout == 2)
                ? 80 - ((boundary == 0) ? secondRatio : currentRatio) : 80;
            if (boundary == 0) currentRatio = Math.max(20, Math.min(focusedLimit, currentRatio + leftChange));
            else secondRatio = Math.max(20, Math.min(focusedLimit, secondRatio + leftChange));
            updateThreeWeights();
            if (placeIsland != null) placeIsland.run();
            refreshRatioControls();
            saveActiveRatio();
            return;
        }
        int safe = clampRatio(leftRatio);
        // An unchanged clamped ratio returns early, skipping relayout and saving.
        if (safe == currentRatio) return;
        currentRatio = safe;
        LinearLayout.LayoutParams left = (LinearLayout.LayoutParams) leftHostView.getLayoutParams();
        LinearLayout.LayoutParams right = (LinearLayout.LayoutParams) rightHostView.getLayoutParams();
        left.weight = safe;
        right.weight = 100 - safe;
        splitRow.requestLayout();
        // The island moves only when it is placed at a boundary position.
        if (placeIsland != null && isBoundaryPosition(controlsPosition())) placeIsland.run();
        refreshRatioControls();
        saveActiveRatio();
    }

    private void saveActiveRatio() {
        // The recent-split snapshot is written even for temporary apps; only the preset update is
        // skipped.
        rememberRecentSplit(false);
        if (temporaryApps) return;
        if (activePresetIndex >= 0 && activePresetIndex < presets.size()) {
            Preset p = presets.get(activePresetIndex);
            // Rebuilds the preset from the current packages, ratios and layout, keeping its id,
            // name, bars mode and top offset.
            presets.set(activePresetIndex, new Preset(p.id, p.name, lastLeftPackage, lastRightPackage,
                currentRatio, p.systemBarsMode, p.topOffset, lastThirdPackage, currentLayout, secondRatio));
            savePresets();
        }
    }

    private void resetRatio() {
        // Three panes restore both launch values directly. Two panes go through setSplitRatio,
        // which clamps and may return early.
        if (thirdHostView != null) {
            currentRatio = ratioAtLaunch;
            secondRatio = secondAtLaunch;
            updateThreeWeights();
            refreshRatioControls();
            saveActiveRatio();
            if (placeIsland != null) placeIsland.run();
            return;
        }
        setSplitRatio(ratioAtLaunch);
    }

    private void swapApps() {
        if (!splitShowing || !hostsReady || leftHostView == null || rightHostView == null) return;
        if (thirdHostView != null) {
            // Rotates hosts and packages together, so repeated taps cycle A,B,C → B,C,A → C,A,B.
            View shifted = leftHostView;
            leftHostView = rightHostView;
            rightHostView = thirdHostView;
            thirdHostView = shifted;
            String shiftedPackage = lastLeftPackage;
            lastLeftPackage = lastRightPackage;
            lastRightPackage = lastThirdPackage;
            lastThirdPackage = shiftedPackage;
            saveActiveRatio();
            renderSplitRow();
            refreshReplacementControls();
            return;
        }
        View oldLeft = leftHostView;
        leftHostView = rightHostView;
        rightHostView = oldLeft;
        String oldPackage = lastLeftPackage;
        lastLeftPackage = lastRightPackage;
        lastRightPackage = oldPackage;
        rememberRecentSplit(false);
        if (!temporaryApps && activePresetIndex >= 0 && activePresetIndex < presets.size()) {
            Preset current = presets.get(activePresetIndex);
            // Only the apps and the ratio change in the stored preset.
            presets.set(activePresetIndex, current.withAppsAndRatio(lastLeftPackage, lastRightPackage, currentRatio));
            savePresets();
        }
        renderSplitRow();
        refreshReplacementControls();
    }

    private int globalSystemBarsMode() {
        // Falls back to the legacy hide_top_bar flag when system_bars_mode was never stored.
        int legacy = prefs.getBoolean("hide_top_bar", false) ? 1 : 0;
        return topBarMode(prefs.getInt("system_bars_mode", legacy));
    }

    // 3 = transparent top, 1 = hide top (mode 2 is folded into it), anything else = visible.
    private static int topBarMode(int value) {
        if (value == 3) return 3;
        return (value == 1 || value == 2) ? 1 : 0;
    }

    /**
     * Takes the values produced by topBarMode.
     */
    private static String systemBarsModeName(int mode) {
        if (mode == 3) return "Transparent top";
        return mode == 1 ? "Hide top only" : "Visible";
    }

    private void applyHomeSystemBars() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        // In the dark theme, 0 clears all visibility flags, including the light-bar icon flags.
        getWindow().getDecorView().setSystemUiVisibility(lightTheme
            ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
    }

    private void applySplitSystemBars(int mode) {
        // When Ex5Session.enabled is true, the home bar styling is always used.
        if (Ex5Session.enabled(this)) {
            applyHomeSystemBars();
            return;
        }
        if (mode == 3) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // Transparency 75 gives round(25 × 2.55) = 64, so the status bar is black at alpha 64.
            int alpha = Math.round((100 - topBarTransparency()) * 255f / 100f);
            window.setStatusBarColor(Color.argb(alpha, 0, 0, 0));
            window.setNavigationBarColor(background);
            // Contrast enforcement is turned off so the system does not add its own scrim behind
            // the status bar.
            window.setStatusBarContrastEnforced(false);
            // LAYOUT_FULLSCREEN lets content draw under the translucent status bar.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (lightTheme) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
            return;
        }
        // Any mode other than 1 or 3 shows the visible home bars.
        if (mode != 1) {
            applyHomeSystemBars();
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky hides the status bar, which only comes back briefly when the user
        // swipes.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
