/*
 * Hosts a split-screen launcher in one activity that shows two or three apps side by side from
 * saved presets. It handles Back and teardown, and can keep a backgrounded split alive when the
 * activity finishes. Presets are immutable records of package names, ratios, layout and bar
 * settings, and edits produce copies. The editor picks apps through a list adapter that greys out
 * apps already placed in another window. A preview view draws the last or saved layout scaled to
 * 16:9, overlays a scaled copy of the floating controls, and lets the user drag them when free
 * placement is chosen.
 */
package ru.talritec;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    private static final String TAG = "TalriTec";

    private final List<Preset> presets = new ArrayList<Preset>();

    private SharedPreferences prefs;

    /**
     * hostsReady, splitShowing and activePreset are all checked in onDestroy before a backgrounded
     * split is retained.
     */
    private boolean hostsReady;
    private boolean editorShowing;

    private Preset activePreset;
    private AppUpdates appUpdates;
    private int boundary;
    private Dialog editorDiscardDialog;
    private boolean lightTheme;
    private int muted;
    /**
     * Set elsewhere, and read only in onDestroy to decide whether the running split is kept rather
     * than torn down.
     */
    private boolean nativeSplitBackgrounded;
    private Dialog releaseDialog;
    private Preset splitToResume;
    private int surfaceColor;
    /**
     * Second-split percentage, which starts at an even 50/50 until a preset or launch sets it.
     */
    private int secondRatio = 50;
    private int secondAtLaunch = 50;
    private boolean splitShowing = false;

    /**
     * Returns a ripple whose content and mask are both rounded rectangles with the same radius, so
     * the touch highlight is clipped to the button's corners.
     */
    private RippleDrawable touchBackground(int color, int radius) {
        // Accent colour with a fixed translucent alpha for the ripple.
        int ripple = themeAccent() & 0xFFFFFF | 0x33000000;
        return new RippleDrawable(ColorStateList.valueOf(ripple), round(color, radius), round(0xFFFFFFFF, radius));
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    /**
     * Back has three meanings here: leave the split, leave the editor, or fall through to the
     * default behaviour that finishes the activity.
     */
    @Override public void onBackPressed() {
        if (splitShowing) {
            Log.i(TAG, "Host received Back while showing split");
            // With the preference off, which is the default, Back returns from the split to the
            // host screen through closePreset. With it on, the split is cleared, home bars are
            // restored and the whole activity finishes.
            if (prefs.getBoolean("back_closes_split", false)) {
                clearSplit();
                applyHomeSystemBars();
                finish();
            } else {
                closePreset();
            }
        } else if (editorShowing) {
            // The home screen is shown only through the callback, so leaveEditor can run any
            // discard handling first.
            leaveEditor(this::showHome);
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onDestroy() {
        unregisterReceiver(closeFromTaskManager);
        Log.i(TAG, "Activity destroyed; pid=" + android.os.Process.myPid() + "; split=" + splitShowing
                + "; finishing=" + isFinishing());
        if (appUpdates != null) appUpdates.close();
        // The dismiss listener is removed first so that dismissing during teardown does not run
        // the dialog's normal dismiss handling.
        if (releaseDialog != null) {
            releaseDialog.setOnDismissListener(null);
            releaseDialog.dismiss();
        }
        if (editorDiscardDialog != null) editorDiscardDialog.dismiss();
        // The split is retained only on a real finish, not on a rotation or other configuration
        // change. It also needs the native split to be in the background and a ready split with an
        // active preset on screen. This has to run before splitToResume is dropped and clearSplit
        // runs below.
        if (nativeSplitBackgrounded && isFinishing() && !isChangingConfigurations() && splitShowing
                && hostsReady && activePreset != null) {
            retainBackgroundSplit();
        }
        splitToResume = null;
        clearSplit();
        super.onDestroy();
    }

    // --- Working with presets ---

    private static class Preset {
        final String third;
        final int layout;
        final int secondRatio;
        final String id;
        final String name;
        final String left;
        final String right;
        final int ratio;
        final int systemBarsMode;
        final int topOffset;

        Preset(String id, String name, String left, String right, int ratio, int systemBarsMode, int topOffset) {
            // Two-window form, with no third app, layout 0 and an even second split.
            this(id, name, left, right, ratio, systemBarsMode, topOffset, "", 0, 50);
        }

        Preset(String id, String name, String left, String right, int ratio, int systemBarsMode, int topOffset,
               String third, int layout, int secondRatio) {
            this.third = third;
            // Layout is forced into 0..2, so 5 becomes 2 and -1 becomes 0. The clamped value is
            // then used when validating secondRatio.
            this.layout = Math.max(0, Math.min(2, layout));
            this.secondRatio = MainActivity.clampSecond(ratio, secondRatio, this.layout);
            this.id = id;
            this.name = name;
            this.left = left;
            this.right = right;
            this.ratio = ratio;
            this.systemBarsMode = systemBarsMode;
            this.topOffset = topOffset;
        }

        /**
         * Changes only the apps and the first ratio. Because it goes through the full constructor,
         * secondRatio is clamped again against the new ratio.
         */
        Preset withAppsAndRatio(String left, String right, int ratio) {
            return new Preset(id, name, left, right, ratio, systemBarsMode, topOffset, third, layout, secondRatio);
        }
    }

    /**
     * Preset together with the boundary index last chosen for it. The preview uses the boundary
     * only for three-window layouts.
     */
    private static final class RecentSplit {
        final Preset preset;
        final int boundary;

        RecentSplit(Preset preset, int boundary) {
            this.preset = preset;
            this.boundary = boundary;
        }
    }

    static class AppItem {
        final String pkg;
        final String label;
        final Drawable icon;

        AppItem(String pkg, String label, Drawable icon) {
            this.pkg = pkg;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Tappable row showing the icon and name of the app assigned to one editor window.
     */
    private class AppSelection extends LinearLayout {
        private final ImageView icon;
        private final TextView label;

        AppSelection() {
            super(MainActivity.this);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(12), 0, dp(12), 0);
            setBackground(buttonBackground(surfaceColor));
            setFocusable(true);
            icon = new ImageView(MainActivity.this);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
            label = text("", 16, false);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            params.leftMargin = dp(12);
            addView(label, params);
        }

        /**
         * The label covers three cases: an empty package shows a prompt, a package not found by
         * appByPackage shows a prefix followed by the raw package name, and otherwise the app's
         * label is shown.
         */
        void setPackage(String pkg) {
            AppItem item = appByPackage(pkg);
            icon.setImageDrawable(appIcon(item));
            label.setText(pkg.isEmpty()
                    ? "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435"
                    : item == null ? "\u041d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u00b7 " + pkg
                    : item.label);
            // Screen readers get exactly the visible text, whichever of the three cases applied.
            setContentDescription(label.getText());
        }
    }

    /**
     * Lists installed apps for one target window. Apps already placed in another window stay
     * visible but cannot be chosen.
     */
    private class AppPickerAdapter extends BaseAdapter {
        private final List<AppItem> items;
        private final int targetWindow;

        AppPickerAdapter(List<AppItem> items, int targetWindow) {
            this.items = items;
            this.targetWindow = targetWindow;
        }

        @Override public int getCount() {
            return items.size();
        }

        @Override public Object getItem(int position) {
            return items.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Must be false because isEnabled can reject individual rows; otherwise ListView would
         * treat every row as clickable.
         */
        @Override public boolean areAllItemsEnabled() {
            return false;
        }

        @Override public boolean isEnabled(int position) {
            // occupiedEditorWindow returns 0 when the app is free for targetWindow, and otherwise
            // the window number it already fills.
            return occupiedEditorWindow(items.get(position).pkg, targetWindow) == 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are fully cleared and rebuilt, so no child views or state from another
            // position remain.
            LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : horizontal();
            row.removeAllViews();
            row.setPadding(dp(8), dp(6), dp(8), dp(6));
            AppItem item = items.get(position);
            ImageView icon = new ImageView(MainActivity.this);
            icon.setImageDrawable(appIcon(item));
            row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            int occupiedWindow = occupiedEditorWindow(item.pkg, targetWindow);
            LinearLayout labels = vertical();
            labels.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = text(item.label, 17, false);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(label);
            // Occupied apps get a second muted line naming the window number, and the row is
            // dimmed to 60% below.
            if (occupiedWindow != 0) {
                TextView used = text("Уже в окне " + occupiedWindow, 14, false);
                used.setTextColor(muted);
                labels.addView(used);
            }
            LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(
                    0, dp(46), 1);
            text.leftMargin = dp(12);
            row.addView(labels, text);
            row.setAlpha(occupiedWindow != 0 ? 0.6f : 1f);
            row.setContentDescription(item.label + (occupiedWindow == 0 ? ""
                    : ", уже в окне " + occupiedWindow));
            return row;
        }
    }

    /**
     * Miniature of the split screen with the floating controls drawn over it. In free-placement
     * mode it also lets the user drag those controls.
     */
    private class IslandPreview extends View {
        private boolean moving;
        private LinearLayout previewControls;
        private float previewScale;
        private float previewX;
        private float previewY;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IslandPreview() {
            super(MainActivity.this);
            setContentDescription("\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043e\u0441\u0442\u0440\u043e\u0432\u043a\u0430");
        }

        /**
         * Width is 16/9 of the given height, limited by the width spec. For example, a height of
         * 180 asks for a width of 320.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(resolveSize(height * 16 / 9, widthSpec), height);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // In Ex5 mode the recent split is not read and three-window layouts are never
            // previewed.
            boolean ex5 = Ex5Session.enabled(MainActivity.this);
            RecentSplit recent = ex5 ? null : readRecentSplit();
            Preset preset = lastLaunchPreset(recent);
            // With no recent or last-launch preset, the preview falls back to saved presets,
            // unless Ex5 mode is on.
            if (preset == null && !ex5) {
                // Prefer a saved three-window preset, otherwise fall back to the first one.
                for (Preset saved : presets) {
                    if (!saved.third.isEmpty()) {
                        preset = saved;
                        break;
                    }
                }
                if (preset == null && !presets.isEmpty()) preset = presets.get(0);
            }
            // A layout of -1 means two side-by-side panes. A boundary is only selected when a
            // three-window layout and a recent split are both present.
            int layout = preset != null && !preset.third.isEmpty() && !ex5 ? preset.layout : -1;
            int selectedBoundary = layout >= 0 && recent != null ? recent.boundary : 0;
            int ratio = preset == null ? 50 : preset.ratio;
            int second = preset != null ? preset.secondRatio : 50;
            // The controls are rebuilt and measured on every draw, so the box sizes used below
            // match the current preset and boundary.
            measurePreviewControls(preset, selectedBoundary);
            RectF[] panes = previewPanes(width, height, layout, ratio, second);
            RectF joint = splitJoint(panes, layout, selectedBoundary);
            int[] colors = lightTheme
                    ? new int[] {-4204814, -2693153, -2041362}
                    : new int[] {-14598822, -14465470, -12896681};
            // Each colour array has three entries, one for each possible pane.
            for (int i = 0; i < panes.length; i++) {
                paint.setColor(colors[i]);
                canvas.drawRect(panes[i], paint);
            }
            int mode = controlsPosition();
            int boxWidth = boxWidth();
            int boxHeight = boxHeight();
            int margin = dp(5);
            // Only mode 4 uses a stored or in-progress horizontal position. Other modes centre the
            // box horizontally, and islandYFraction decides the vertical position.
            float xFraction = mode == 4
                    ? (moving ? previewX : prefs.getFloat("island_x", 0.5f))
                    : 0.5f;
            float yFraction = islandYFraction(mode, moving ? previewY : prefs.getFloat("island_y", 0.5f));
            int x = islandOffset(width - boxWidth, margin, xFraction);
            int y = islandOffset(height - boxHeight, margin, yFraction);
            // In boundary-following modes, x tracks the centre of the joint between panes. y
            // tracks it only when that joint runs horizontally.
            if (isBoundaryPosition(mode)) {
                x = boundaryOffset(width - boxWidth, margin, joint.centerX(), boxWidth);
                if (horizontalJoint(layout, selectedBoundary)) {
                    y = boundaryOffset(height - boxHeight, margin, joint.centerY(), boxHeight);
                }
            }
            // The panes are already drawn, so with no controls the preview shows just the layout.
            if (previewControls == null) return;
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(previewScale, previewScale);
            previewControls.draw(canvas);
            canvas.restore();
        }

        /**
         * Builds pane rectangles from percentages. For example, width 1000, height 500, first 40
         * and second 30 with layout 2 give columns 0–400, 400–700 and 700–1000.
         */
        private RectF[] previewPanes(int width, int height, int layout, int first, int second) {
            float splitX = width * first / 100f;
            if (layout < 0) {
                return new RectF[] {new RectF(0, 0, splitX, height), new RectF(splitX, 0, width, height)};
            }
            if (layout == 2) {
                float secondX = (first + second) * width / 100f;
                return new RectF[] {new RectF(0, 0, splitX, height), new RectF(splitX, 0, secondX, height),
                        new RectF(secondX, 0, width, height)};
            }
            // Layout 0 stacks two panes on the right, layout 1 on the left.
            float stackLeft = layout == 0 ? splitX : 0f;
            float stackRight = width;
            if (layout != 0) stackRight -= splitX;
            float splitY = height * second / 100f;
            RectF main = layout == 0
                    ? new RectF(0, 0, splitX, height)
                    : new RectF(stackRight, 0, width, height);
            return new RectF[] {main, new RectF(stackLeft, 0, stackRight, splitY),
                    new RectF(stackLeft, splitY, stackRight, height)};
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Dragging only works in free-placement mode 4. In other modes the touch is passed on.
            if (controlsPosition() != 4) return false;
            boolean inside = event.getX() >= 0 && event.getX() < getWidth()
                    && event.getY() >= 0 && event.getY() < getHeight();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!inside) return false;
                    // This stops a scrolling parent from taking the gesture once the drag has
                    // started inside the preview.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    moving = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    break;
                // A cancel ends the drag without saving, so the next draw goes back to the stored
                // fractions.
                case MotionEvent.ACTION_CANCEL:
                    moving = false;
                    invalidate();
                    return true;
                default:
                    return true;
            }
            if (inside) {
                // This turns the touch point into the box centre's fraction of the free travel.
                // For example, width 400, box 100 and margin 10 give (x − 60) / 280, so x 200 maps
                // to 0.5. Math.max(1, …) avoids a zero or negative divisor when the box fills the
                // view.
                int margin = dp(5);
                previewX = clampFraction((event.getX() - boxWidth() / 2f - margin)
                        / Math.max(1, getWidth() - boxWidth() - margin * 2));
                previewY = clampFraction((event.getY() - boxHeight() / 2f - margin)
                        / Math.max(1, getHeight() - boxHeight() - margin * 2));
            }
            // The position is stored only when the finger lifts, so the preferences are not
            // written on every move.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                prefs.edit().putFloat("island_x", previewX).putFloat("island_y", previewY).apply();
                moving = false;
                performClick();
            }
            invalidate();
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Builds the real split controls in preview form and measures them at their natural size
         * with unspecified specs. It then scales them to fit the view, never above half size.
         */
        private void measurePreviewControls(Preset preset, int selectedBoundary) {
            previewControls = buildSplitControls(true, preset, selectedBoundary);
            if (previewControls.getChildCount() == 0) {
                previewControls = null;
                return;
            }
            GradientDrawable frame = round(islandFill(), dp(compactIsland() ? 32 : 4));
            previewControls.setBackground(frame);
            padIsland(previewControls);
            styleIsland(previewControls, frame);
            previewControls.measure(0, 0);
            int width = previewControls.getMeasuredWidth();
            int height = previewControls.getMeasuredHeight();
            previewControls.layout(0, 0, width, height);
            // For example, a 320×180 view and 400×100 controls give min(0.8, 1.8) = 0.8, which the
            // 0.5 cap lowers to 0.5.
            previewScale = Math.min(0.5f, Math.min((float) getWidth() / width, (float) getHeight() / height));
        }

        /**
         * Box size is the scaled measured size, and 0 when there are no controls, so placement
         * math still works.
         */
        private int boxWidth() {
            return previewControls == null ? 0 : Math.round(previewControls.getMeasuredWidth() * previewScale);
        }

        private int boxHeight() {
            return previewControls == null ? 0 : Math.round(previewControls.getMeasuredHeight() * previewScale);
        }
    }

    /**
     * Draws its own label instead of using TextView's text rendering. The two arrow characters are
     * drawn as stroked lines and any other text is scaled to fit.
     */
    private final class BoundaryButton extends TextView {
        private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

        BoundaryButton() {
            super(MainActivity.this);
            setTextSize(scaledSp(14));
            marker.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            marker.setTextAlign(Paint.Align.CENTER);
            marker.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override protected void onDraw(Canvas canvas) {
            marker.setColor(getCurrentTextColor());
            String value = getText().toString();
            if (value.equals("↔") || value.equals("↕")) {
                drawArrow(canvas, value.equals("↕"));
                return;
            }
            // Text is at least 34% of the width and is then shrunk to fit 80% of it. For example,
            // at width 100 a label measuring 120 is scaled by 80/120.
            marker.setTextSize(Math.max(getTextSize(), getWidth() * 0.34f));
            float measured = marker.measureText(value);
            float max = getWidth() * 0.8f;
            if (measured > max) marker.setTextSize(marker.getTextSize() * max / measured);
            // The ascent is negative, so this baseline puts the glyphs' vertical middle at the
            // view's centre.
            canvas.drawText(value, getWidth() / 2f,
                    (getHeight() - marker.ascent() - marker.descent()) / 2f, marker);
        }

        /**
         * For a 100px square this draws a shaft from −23 to 23 with 10px heads at both ends and a
         * 5px stroke. The vertical arrow is the same drawing rotated 90°.
         */
        private void drawArrow(Canvas canvas, boolean vertical) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float size = Math.min(getWidth(), getHeight());
            float length = size * 0.23f;
            float head = size * 0.10f;
            marker.setStrokeWidth(size * 0.05f);
            canvas.save();
            canvas.translate(cx, cy);
            if (vertical) canvas.rotate(90f);
            canvas.drawLine(-length, 0, length, 0, marker);
            canvas.drawLine(-length, 0, -length + head, -head, marker);
            canvas.drawLine(-length, 0, -length + head, head, marker);
            canvas.drawLine(length, 0, length - head, -head, marker);
            canvas.drawLine(length, 0, length - head, head, marker);
            canvas.restore();
        }
    }

    /**
     * Snapshot of a running split, holding its preset, window views, boundary, bar mode and launch
     * ratios. It lets the split outlive the activity when retained on finish.
     */
    private static final class RetainedSplit {
        final Preset preset;
        final View[] windows;
        final int boundary;
        final int barsMode;
        final int firstAtLaunch;
        final int secondAtLaunch;
        final boolean temporary;
        final boolean collapsed;

        RetainedSplit(Preset preset, View[] windows, int boundary, int barsMode,
                      int firstAtLaunch, int secondAtLaunch, boolean temporary,
                      boolean collapsed) {
            this.preset = preset;
            this.windows = windows;
            this.boundary = boundary;
            this.barsMode = barsMode;
            this.firstAtLaunch = firstAtLaunch;
            this.secondAtLaunch = secondAtLaunch;
            this.temporary = temporary;
            this.collapsed = collapsed;
        }
    }
}
