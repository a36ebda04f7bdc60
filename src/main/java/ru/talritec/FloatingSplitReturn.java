/*
 * Shows one floating pill-shaped button in its own system window; tapping it brings the user back
 * to the app's split screen. The same button can also appear as a non-interactive preview that
 * goes away after a few seconds. A static field holds the one button now on screen, so show,
 * showPreview, hidePreview and hide all go through it and never stack two windows. The constructor
 * sizes the view from a stored size setting and measures it against the display. It then turns
 * stored fractional coordinates into a window position inside a rectangle bounded by margins and
 * insets. A touch becomes either a click or, after a hold, a drag whose end position is saved back
 * to preferences.
 */
package ru.talritec;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

final class FloatingSplitReturn extends TextView {
    static final String PREF_ENABLED = "floating_split_return";
    static final String PREF_SIZE = "floating_split_return_size";
    /**
     * PREF_X and PREF_Y store fractions of the allowed position range, not pixels, so a saved spot
     * maps to the same relative place whatever the button size.
     */
    static final String PREF_X = "floating_split_return_x";
    static final String PREF_Y = "floating_split_return_y";
    private static final int PREVIEW_MS = 3_000;
    private static final int ENTRANCE_MS = 260;
    /**
     * How long a press must stay inside touch slop before it turns into a drag instead of a tap.
     */
    private static final int DRAG_HOLD_MS = 350;
    private static final int DEFAULT_SIZE = 1;

    /**
     * Window type used when Ex5Session.enabled is false; the other branch uses the overlay type,
     * which needs the draw-over-apps permission.
     */
    private static final int STATUS_BAR_SUB_PANEL = 2017;

    /**
     * The one button currently attached to the window manager, or null; it is set only after
     * addView succeeds and is cleared first in hide.
     */
    private static FloatingSplitReturn visible;

    private final boolean preview;
    private final WindowManager manager;
    private final SharedPreferences prefs;
    private final int touchSlop;
    /**
     * Inclusive range of allowed window top-left coordinates; right and bottom are never less than
     * left and top.
     */
    private final Rect positions;
    private final WindowManager.LayoutParams layout;
    /**
     * Posted on touch down; if it runs before the finger leaves touch slop or lifts, the gesture
     * becomes a drag and can no longer be a tap.
     */
    private final Runnable armDrag = () -> {
        dragging = true;
        tapPending = false;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    };
    /**
     * Preview timeout; the identity check keeps a stale callback from hiding a different button
     * that replaced this one.
     */
    private final Runnable expirePreview = () -> {
        if (visible == this) hide();
    };

    private final PulsingBackground pulsingBackground;
    private ValueAnimator pulse;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private boolean tapPending;
    private boolean dragging;

    private FloatingSplitReturn(Context context, SharedPreferences preferences,
            WindowInsets rootInsets, boolean lightTheme, boolean previewMode) {
        super(context);
        prefs = preferences;
        preview = previewMode;
        int tuningSize = size(prefs);
        // Sizes 0, 1 and 2 map to scale 0, 2 and 3, so the default size 1 gives height 48 + 16 =
        // 64 dp and 23 sp text, and size 2 gives 72 dp and 26 sp.
        int scale = tuningSize == 0 ? 0 : tuningSize + 1;

        int height = 48 + scale * 8;
        manager = context.getSystemService(WindowManager.class);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        setText("К сплиту");
        setTextSize(17 + scale * 3);
        setTextColor(Color.WHITE);
        setSingleLine();
        setGravity(Gravity.CENTER);
        setMinHeight(dp(height));
        setPadding(
                dp(13 + scale * 2),
                0,
                dp(15 + scale * 2),
                0);
        Drawable icon = context.getDrawable(R.mipmap.ic_galaxy_split).mutate();
        int iconSize = dp(26 + scale * 4);
        icon.setBounds(0, 0, iconSize, iconSize);
        setCompoundDrawablesRelative(icon, null, null, null);
        setCompoundDrawablePadding(dp(6 + scale));

        GradientDrawable background = new GradientDrawable();
        background.setColor(lightTheme ? 0xFF155CA7 : 0xFF285884);
        // A radius of half the height turns the rectangle into a pill, for example 32 dp for a 64
        // dp button.
        background.setCornerRadius(dp(height / 2));
        background.setStroke(dp(1), 0x48FFFFFF);
        // The ripple draws press feedback over the pill; wrapping it lets the pulse animation
        // scale everything it draws.
        pulsingBackground = new PulsingBackground(new RippleDrawable(
                ColorStateList.valueOf(0x44FFFFFF),
                background,
                null));
        setBackground(pulsingBackground);
        // A preview gets no click listener and is hidden from accessibility; with
        // FLAG_NOT_TOUCHABLE below, it never reacts to input.
        if (preview) {
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            setOnClickListener(view -> returnToSplit());
        }

        Point display = new Point();
        manager.getDefaultDisplay().getRealSize(display);
        // The view is measured here, before it is attached, to get the width and height used for
        // the window size and the position range.
        measure(View.MeasureSpec.makeMeasureSpec(display.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(display.y, View.MeasureSpec.AT_MOST));

        // With Ex5Session enabled the window is an application overlay, which is why show checks
        // Settings.canDrawOverlays first.
        int type = Ex5Session.enabled(context)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : STATUS_BAR_SUB_PANEL;
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let keys and touches outside the button reach whatever
        // is underneath.
        layout = new WindowManager.LayoutParams(getMeasuredWidth(), getMeasuredHeight(), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | (preview ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0),
                PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        layout.setTitle("TalriTec · К сплиту");

        // The range keeps an 8 dp margin plus the stable insets on every side; at density 2 with
        // no insets, a 1080 px display and a 300 px button, left = 16 and right = 1080 - 16 - 300
        // = 764.
        int margin = dp(8);
        int leftInset = margin + (rootInsets == null ? 0 : rootInsets.getStableInsetLeft());
        int topInset = margin + (rootInsets == null ? 0 : rootInsets.getStableInsetTop());
        int rightInset = display.x - margin - layout.width
                - (rootInsets == null ? 0 : rootInsets.getStableInsetRight());
        int bottomInset = display.y - margin - layout.height
                - (rootInsets == null ? 0 : rootInsets.getStableInsetBottom());
        // Math.max keeps the rectangle valid when the button is larger than the free space,
        // pinning it to the range's top-left corner.
        positions = new Rect(leftInset, topInset, Math.max(leftInset, rightInset),
                Math.max(topInset, bottomInset));

        // The stored fractions default to 0.5 and 0, centred at the top; with the example range, x
        // = 16 + round(748 * 0.5) = 390.
        layout.x = positions.left + Math.round(positions.width()
                * prefs.getFloat(PREF_X, 0.5F));
        layout.y = positions.top + Math.round(positions.height()
                * prefs.getFloat(PREF_Y, 0F));
    }

    static boolean validSize(int value) {
        return value >= 0 && value <= 2;
    }

    /**
     * A stored value outside 0..2 falls back to DEFAULT_SIZE instead of failing.
     */
    static int size(SharedPreferences preferences) {
        int value = preferences.getInt(PREF_SIZE, DEFAULT_SIZE);
        return validSize(value) ? value : DEFAULT_SIZE;
    }

    static void show(Activity activity, SharedPreferences preferences, boolean lightTheme) {
        show(activity, preferences, lightTheme, false);
    }

    /**
     * Replaces any earlier preview; if a real button is visible, show returns without adding
     * anything.
     */
    static void showPreview(Activity activity, SharedPreferences preferences, boolean lightTheme) {
        hidePreview();
        show(activity, preferences, lightTheme, true);
    }

    static void hidePreview() {
        if (visible != null && visible.preview) hide();
    }

    private static void show(Activity activity, SharedPreferences preferences,
            boolean lightTheme, boolean previewMode) {
        // At most one button exists at a time; a second show is ignored until hide runs.
        if (visible != null) return;
        if (Ex5Session.enabled(activity) && !Settings.canDrawOverlays(activity)) return;
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // The view is built on the application context; the insets come from the activity's decor
        // view, may be null, and are null-checked in the constructor.
        FloatingSplitReturn button = new FloatingSplitReturn(activity.getApplicationContext(),
                preferences, insets, lightTheme, previewMode);
        // When animators are disabled the button appears at once with no entrance motion or pulse,
        // and pulse stays null.
        boolean animate = ValueAnimator.areAnimatorsEnabled();
        if (animate) {
            button.setAlpha(0F);
            button.setTranslationY(-button.dp(7));
        }
        try {
            // visible is assigned only after addView succeeds, so a failed add leaves room for a
            // later attempt.
            button.manager.addView(button, button.layout);
            visible = button;
            if (animate) button.startMotion();
            if (previewMode) {
                button.postDelayed(button.expirePreview, PREVIEW_MS);
            }
        } catch (WindowManager.BadTokenException | SecurityException error) {
            Log.w("TalriTec", "Unable to show the floating return button", error);
        }
    }

    /**
     * Clears visible before removing, cancels the entrance and pulse animations and both pending
     * callbacks, then removes the window synchronously.
     */
    static void hide() {
        FloatingSplitReturn button = visible;
        if (button == null) return;
        visible = null;
        button.animate().cancel();
        if (button.pulse != null) button.pulse.cancel();
        button.removeCallbacks(button.expirePreview);
        button.removeCallbacks(button.armDrag);
        button.manager.removeViewImmediate(button);
    }

    /**
     * Fades in and slides down from -7 dp over 260 ms; after the same delay the pulse shrinks the
     * background to 96% and back, 1250 ms each way, until hide cancels it.
     */
    private void startMotion() {
        animate()
                .alpha(1F)
                .translationY(0F)
                .setDuration(ENTRANCE_MS)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        pulse = ValueAnimator.ofFloat(1F, 0.96F);
        pulse.addUpdateListener(animator ->
                pulsingBackground.setPulseScale((Float) animator.getAnimatedValue()));
        pulse.setStartDelay(ENTRANCE_MS);
        pulse.setDuration(1_250);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every branch returns true and clicks are raised only through performClick on lift, so
        // this method alone decides between tap and drag.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the window itself moves during a drag,
                // which would shift view-relative coordinates under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = layout.x;
                startY = layout.y;
                tapPending = true;
                dragging = false;
                setPressed(true);
                postDelayed(armDrag, DRAG_HOLD_MS);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // While dragging, the position is the start plus finger travel, clamped to the
                // range; a start x of 390 with dx -500 gives -110, clamped to 16.
                if (dragging) {
                    layout.x = Math.max(positions.left,
                            Math.min(positions.right, startX + Math.round(dx)));
                    layout.y = Math.max(positions.top,
                            Math.min(positions.bottom, startY + Math.round(dy)));
                    manager.updateViewLayout(this, layout);
                } else if (Math.hypot(dx, dy) > touchSlop) {
                    cancelTap();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only a drag that changed the position is saved, as fractions of the range;
                // Math.max(1, ...) avoids dividing by zero on a zero-size range. For example, x
                // 390 in a range starting at 16 with width 748 saves 374 / 748 = 0.5.
                if (dragging && (layout.x != startX || layout.y != startY)) {
                    prefs.edit()
                            .putFloat(PREF_X, (layout.x - positions.left)
                                    / (float) Math.max(1, positions.width()))
                            .putFloat(PREF_Y, (layout.y - positions.top)
                                    / (float) Math.max(1, positions.height()))
                            .apply();
                } else if (tapPending) {
                    cancelTap();
                    performClick();
                    return true;
                }
                // A hold that never moved also ends here: the position is unchanged and armDrag
                // already cleared tapPending, so no click fires.
                dragging = false;
                cancelTap();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                cancelTap();
                return true;
            default:
                return true;
        }
    }

    private void cancelTap() {
        removeCallbacks(armDrag);
        tapPending = false;
        setPressed(false);
    }

    private void returnToSplit() {
        Context context = getContext();
        // With Ex5Session enabled, the package's own launch intent is used and may be null;
        // otherwise MainActivity is started explicitly as a launcher entry.
        Intent open = Ex5Session.enabled(context)
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(context, MainActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER);
        if (open == null) return;
        // NEW_TASK is needed because the context is not an activity; SINGLE_TOP with CLEAR_TOP
        // reuses an existing instance instead of stacking a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A failure to start the activity is only logged, and the button stays on screen.
        try {
            context.startActivity(open);
        } catch (RuntimeException error) {
            Log.w("TalriTec", "Unable to return to the background split", error);
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 8 dp becomes 22.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Scales the canvas around the centre of the bounds before drawing the wrapped ripple, so the
     * whole pill shrinks and grows without changing the view or window size.
     */
    private static final class PulsingBackground extends DrawableWrapper {
        private float scale = 1F;

        PulsingBackground(Drawable drawable) {
            super(drawable);
        }

        void setPulseScale(float value) {
            scale = value;
            // invalidateSelf asks the host view to redraw with the new scale.
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Saving and restoring the canvas keeps the scale from leaking into the text and icon
            // drawn after the background.
            int saved = canvas.save();
            canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
            super.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
