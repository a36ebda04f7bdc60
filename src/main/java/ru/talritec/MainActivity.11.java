/*
 * Runs per-pane app replacement for a split-screen activity and places its floating control
 * island. Each pane is 0, 1 or any other number for the third; each has a host view and the
 * package last started in it. Replacement buttons read that package through splitApp and open a
 * picker dialog, which sorts the loaded apps into favorites, recent replacements and everything
 * else. Tapping a tile starts the app in that pane's host by reflection, records the package, and
 * refreshes the buttons. The island is a non-focusable PopupWindow; placeIsland recomputes its
 * size and offset after each anchor layout.
 */
package ru.talritec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {
    private static final int ACCENT = Color.rgb(100, 166, 255);
    private static final String FAVORITE_APPS = "favorite_apps";
    private static final String ISLAND_X = "island_x";
    private static final String ISLAND_Y = "island_y";
    private static final int BAR_ROUNDED = 0;
    /**
     * In this bars mode placeIsland moves the island below the anchor's stable top inset; in other
     * modes the top offset is 0.
     */
    private static final int BAR_STABLE = 3;

    private GradientDrawable islandFrame;
    private Drawable boundaryFlash;
    private View leftHostView;
    private View rightHostView;
    private View thirdHostView;
    private LinearLayout splitRow;
    private LinearLayout dividerRail;
    private PopupWindow controlsPopup;
    private SplitDragController splitDrag;
    private SharedPreferences prefs;
    private boolean hostsReady;
    private boolean splitShowing = false;
    private boolean temporaryApps;
    private boolean lightTheme;
    private boolean ex5ControlsVisible;
    private Runnable placeIsland;
    /**
     * Split sizes in percent: currentRatio sets the first boundary, and secondRatio adds to it
     * when currentLayout is 2.
     */
    private int currentRatio = 50;
    private int secondRatio = 50;
    private int currentLayout;
    /**
     * Selects the divider that a boundary-positioned island follows: 1 is the second boundary, and
     * any other value is the first.
     */
    private int boundary;
    private int activeBarsMode = BAR_ROUNDED;
    private int muted;
    private int cardColor;
    /**
     * An empty package means the pane has no known app, and replacementTitle then adds no app
     * label.
     */
    private String lastLeftPackage = "";
    private String lastRightPackage = "";
    private String lastThirdPackage = "";
    private ImageButton replaceLeftControl;
    private ImageButton replaceRightControl;
    private ImageButton replaceThirdControl;
    private final List<AppItem> apps = new ArrayList<>();
    /**
     * Most recent first, with no duplicates and at most six entries; only replaceSplitApp changes
     * it.
     */
    private final List<String> recentReplacementApps = new ArrayList<>();
    private Dialog replacementDialog;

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
     * A preview button shows the preset's package and does nothing when tapped; only non-preview
     * buttons are stored, so refreshReplacementControls updates only live controls.
     */
    private void addReplacementControl(LinearLayout parent, int pane, boolean preview, Preset layoutPreset) {
        String pkg = preview
            ? layoutPreset == null ? "" : pane == 0 ? layoutPreset.left : pane == 1 ? layoutPreset.right : layoutPreset.third
            : splitApp(pane);
        Runnable action = preview
            ? () -> { }
            : () -> showSplitAppPicker(pane);
        ImageButton button = addSplitIconControl(parent, R.drawable.ic_settings_view, replacementTitle(pane, pkg), action);
        button.setTag("app-replacement");
        button.setImageDrawable(appIcon(appByPackage(pkg)));
        button.clearColorFilter();
        if (!preview) {
            if (pane == 0) replaceLeftControl = button;
            else if (pane == 1) replaceRightControl = button;
            else replaceThirdControl = button;
        }
    }

    private void refreshReplacementControls() {
        refreshReplacementControl(replaceLeftControl, 0);
        refreshReplacementControl(replaceRightControl, 1);
        refreshReplacementControl(replaceThirdControl, 2);
    }

    /**
     * Buttons that were never created stay null and are skipped, so a refresh can run before or
     * without the controls.
     */
    private void refreshReplacementControl(ImageButton button, int pane) {
        if (button == null) return;
        String pkg = splitApp(pane);
        String title = replacementTitle(pane, pkg);
        button.setImageDrawable(appIcon(appByPackage(pkg)));
        button.setContentDescription(title);
        button.setTooltipText(title);
    }

    /**
     * Copies the stored set, because the set returned by getStringSet must not be modified; the
     * copy can then be edited and written back.
     */
    private Set<String> favoriteApps() {
        return new LinkedHashSet<>(prefs.getStringSet(FAVORITE_APPS, Collections.emptySet()));
    }

    /**
     * Any pane other than 0 or 1 maps to the third host, which may be null in a two-pane split.
     */
    private View splitHost(int pane) {
        return pane == 0 ? leftHostView : pane == 1 ? rightHostView : thirdHostView;
    }

    private String splitApp(int pane) {
        return pane == 0 ? lastLeftPackage : pane == 1 ? lastRightPackage : lastThirdPackage;
    }

    private String replacementTitle(int pane, String pkg) {
        String base = "\u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c \u043e\u043a\u043d\u043e " + (pane + 1);
        // The app label is added after a separator only when a package is known.
        return pkg.isEmpty() ? base : base + " \u00b7 " + appLabel(pkg);
    }

    private void showSplitAppPicker(int pane) {
        // The picker is refused until the split is showing, the hosts are ready and the row
        // exists, because both its size and its target come from them.
        if (!splitShowing || !hostsReady || splitRow == null) {
            toast("Дождитесь запуска приложений");
            return;
        }
        loadApps();
        // Dismissing an earlier picker runs its dismiss listener, which removes that picker's
        // outline from its host.
        if (replacementDialog != null) replacementDialog.dismiss();
        View selectedHost = splitHost(pane);
        // A host that is not laid out yet has no size to fit the dialog or the outline, so nothing
        // opens.
        if (selectedHost == null || selectedHost.getWidth() == 0 || selectedHost.getHeight() == 0) return;

        View root = getWindow().getDecorView();
        int screenW = root.getWidth();
        int margin = deviceDp(12);
        // Example with dp and deviceDp at 1:1: a host 600 wide gives max(320, 576) = 576, which is
        // below 680 and so stays, and 576 ≥ 500 then picks three columns.
        int width = Math.min(dp(680), Math.max(deviceDp(320), selectedHost.getWidth() - deviceDp(24)));
        width = Math.min(width, screenW - deviceDp(32));
        int height = Math.max(dp(240), splitRow.getHeight() - deviceDp(24));
        int columns = width >= dp(500) ? 3 : 2;

        LinearLayout content = vertical();
        TextView hint = text("Замена только для текущего запуска", 14, false);
        hint.setTextColor(muted);
        content.addView(hint);
        TextView gesture = text("Удерживайте приложение, чтобы добавить в избранное или убрать из него", 14, false);
        gesture.setTextColor(muted);
        LinearLayout.LayoutParams tip = new LinearLayout.LayoutParams(-1, -2);
        tip.topMargin = dp(10);
        tip.bottomMargin = dp(12);
        content.addView(gesture, tip);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout list = vertical();
        scroll.addView(list);
        Dialog dialog = panelDialog(replacementTitle(pane, splitApp(pane)), content, 0);
        // This assumes panelDialog has placed content inside a LinearLayout; the weight lets it
        // fill the dialog's fixed height so the scroll view takes the remaining space.
        LinearLayout.LayoutParams contentSize = (LinearLayout.LayoutParams) content.getLayoutParams();
        contentSize.weight = 1f;
        content.setLayoutParams(contentSize);
        // Outline the pane being replaced while the picker is open
        GradientDrawable selectedFrame = round(Color.TRANSPARENT, roundedWindows() ? deviceDp(20) : 0);
        selectedFrame.setStroke(deviceDp(3), selectedBlue());
        // The bounds are set once from the host size at opening, so the outline does not follow a
        // later resize of the pane.
        selectedFrame.setBounds(0, 0, selectedHost.getWidth(), selectedHost.getHeight());
        selectedHost.getOverlay().add(selectedFrame);
        replacementDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            selectedHost.getOverlay().remove(selectedFrame);
            // The identity check keeps a newer picker's reference when an older dialog finishes
            // dismissing after it.
            if (replacementDialog == dialog) replacementDialog = null;
        });
        renderReplacementApps(list, pane, dialog, columns);
        // The window is sized and positioned only after show, once the dialog window exists.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
            // With top-left gravity, params.x and params.y are plain offsets inside the screen.
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams params = window.getAttributes();
            int[] hostLocation = new int[2];
            int[] rootLocation = new int[2];
            selectedHost.getLocationOnScreen(hostLocation);
            root.getLocationOnScreen(rootLocation);
            int hostCenter = hostLocation[0] - rootLocation[0] + selectedHost.getWidth() / 2;
            // Centers the dialog on the host and clamps it to the margins. Example: screen 1000,
            // width 576, margin 12 and host center 750 give 462, which is clamped to 1000 − 576 −
            // 12 = 412.
            params.x = Math.max(margin, Math.min(screenW - width - margin, hostCenter - width / 2));
            params.y = margin;
            params.dimAmount = 0.18f;
            window.setAttributes(params);
        }
    }

    private void renderReplacementApps(
        LinearLayout list,
        int pane,
        Dialog dialog,
        int columns
    ) {
        list.removeAllViews();
        Set<String> favorites = favoriteApps();
        ArrayList<AppItem> favoriteGroup = new ArrayList<>();
        ArrayList<AppItem> recentGroup = new ArrayList<>();
        ArrayList<AppItem> allGroup = new ArrayList<>();
        // Favorites always win. Any app in the recent list is left out of the all-apps group even
        // when it has no entry in apps, so it cannot show twice.
        for (AppItem app : apps) {
            if (favorites.contains(app.pkg)) favoriteGroup.add(app);
            else if (!recentReplacementApps.contains(app.pkg)) allGroup.add(app);
        }
        // The recent group keeps recency order, not the order of apps, and it drops packages that
        // appByPackage cannot resolve.
        for (String packageName : recentReplacementApps) {
            AppItem app = appByPackage(packageName);
            if (app != null && !favorites.contains(packageName)) recentGroup.add(app);
        }
        addReplacementGroup(list, "\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435", favoriteGroup, favorites, pane, dialog, columns);
        addReplacementGroup(list, "\u041d\u0435\u0434\u0430\u0432\u043d\u0438\u0435", recentGroup, favorites, pane, dialog, columns);
        // When the all-apps section is the only one, it gets the shorter heading.
        String allTitle = favoriteGroup.isEmpty() && recentGroup.isEmpty()
            ? "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f" : "\u0412\u0441\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f";
        addReplacementGroup(list, allTitle, allGroup, favorites, pane, dialog, columns);
    }

    private void addReplacementGroup(
        LinearLayout list,
        String title,
        List<AppItem> group,
        Set<String> favorites,
        int pane,
        Dialog dialog,
        int columns
    ) {
        if (group.isEmpty()) return;
        list.addView(sectionLabel(title));
        LinearLayout row = null;
        for (int index = 0; index < group.size(); index++) {
            // A new row starts every columns tiles. Example: seven apps in three columns give rows
            // at indexes 0, 3 and 6.
            if (index % columns == 0) {
                row = horizontal();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(122));
                params.bottomMargin = dp(8);
                list.addView(row, params);
            }
            AppItem app = group.get(index);
            FrameLayout tile = new FrameLayout(this);
            tile.setBackground(touchBackground(cardColor, dp(9)));
            tile.setFocusable(true);
            // Marks apps already shown in a pane; replaceSplitApp refuses those apps anyway.
            String used = app.pkg.equals(lastLeftPackage) ? "Окно 1"
                : app.pkg.equals(lastRightPackage) ? "Окно 2"
                : app.pkg.equals(lastThirdPackage) ? "Окно 3" : "";
            tile.setContentDescription(app.label + (used.isEmpty() ? "" : ", " + used)
                + (favorites.contains(app.pkg) ? ", в избранном" : ""));
            LinearLayout content = vertical();
            content.setGravity(Gravity.CENTER);
            content.setPadding(dp(6), dp(9), dp(6), dp(7));
            tile.addView(content, new FrameLayout.LayoutParams(-1, -1));
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(appIcon(app));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            content.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView label = text(app.label, 15, true);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, 0, 1f);
            labelParams.topMargin = dp(5);
            content.addView(label, labelParams);
            if (!used.isEmpty()) {
                TextView status = text(used, 12, false);
                status.setTextColor(muted);
                status.setGravity(Gravity.CENTER);
                content.addView(status);
            }
            if (favorites.contains(app.pkg)) {
                TextView star = text("\u2605", 17, true);
                star.setTextColor(ACCENT);
                star.setGravity(Gravity.CENTER);
                tile.addView(star, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.TOP | Gravity.END));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
            // Only tiles after the first in a row get a left gap, so the row's edges line up with
            // the section.
            if (index % columns > 0) params.leftMargin = dp(8);
            row.addView(tile, params);
            tile.setOnClickListener(ignored -> replaceSplitApp(pane, app.pkg, dialog));
            // Long press toggles the app in the favorites list
            tile.setOnLongClickListener(ignored -> {
                Set<String> updated = favoriteApps();
                // add returns false when the package is already present, which turns the long
                // press into a toggle.
                boolean added = updated.add(app.pkg);
                if (!added) updated.remove(app.pkg);
                prefs.edit().putStringSet(FAVORITE_APPS, updated).apply();
                // Redraws the whole list so the app moves between the favorite and other groups
                // right away.
                renderReplacementApps(list, pane, dialog, columns);
                toast(app.label + (added ? " добавлено в избранное" : " убрано из избранного"));
                return true;
            });
        }
        // Pads a partial last row with empty weighted views so its tiles keep the same width.
        // Example: seven apps in three columns leave a remainder of 1, so two spacers are added.
        int remainder = group.size() % columns;
        if (remainder != 0 && row != null) {
            for (int empty = remainder; empty < columns; empty++) {
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -1, 1f);
                gap.leftMargin = dp(8);
                row.addView(new View(this), gap);
            }
        }
    }

    private void replaceSplitApp(int pane, String pkg, Dialog dialog) {
        // A click that arrives after the dialog closed or the split went away is ignored.
        if (!splitShowing || !hostsReady || !dialog.isShowing()) return;
        // Refuses any package already in any pane, including the target pane, so one app never
        // fills two windows.
        if (pkg.equals(lastLeftPackage) || pkg.equals(lastRightPackage) || pkg.equals(lastThirdPackage)) {
            toast("Это приложение уже открыто в сплите");
            return;
        }
        Intent target = sourceIntent(pkg);
        if (target == null) {
            toast("Приложение недоступно");
            return;
        }
        View replacedHost = splitHost(pane);
        if (replacedHost == null) return;
        // Pane state changes only after invoke returns. On failure the packages stay as they were
        // and the dialog stays open for another choice.
        try {
            // The host view exposes startActivity(Intent), reached reflectively
            Method startActivity = replacedHost.getClass().getMethod("startActivity", Intent.class);
            startActivity.invoke(replacedHost, target);
            if (pane == 0) lastLeftPackage = pkg;
            else if (pane == 1) lastRightPackage = pkg;
            else lastThirdPackage = pkg;
            temporaryApps = true;
            recentReplacementApps.remove(pkg);
            // Moves the package to the front, then trims the list to six entries.
            recentReplacementApps.add(0, pkg);
            while (recentReplacementApps.size() > 6) recentReplacementApps.remove(recentReplacementApps.size() - 1);
            rememberRecentSplit(false);
            refreshReplacementControls();
            setLastAttempt("Временная замена · окно " + (pane + 1) + " · " + appLabel(pkg));
            dialog.dismiss();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            setLastAttempt("Ошибка замены: " + errorChain(failure));
            toast("Не удалось заменить приложение: " + shortError(failure));
        }
    }

    private int splitWindowBackground() {
        // Square windows always get black; rounded windows get a theme-dependent color.
        if (!roundedWindows()) return Color.BLACK;
        return lightTheme ? 0xFFF8FBFF : 0xFF1C2329;
    }

    private void attachFloatingControls(FrameLayout anchor, LinearLayout content, int edge) {
        islandFrame = round(islandFill(), dp(compactIsland() ? 32 : 4));
        content.setBackground(islandFrame);
        styleSplitControls();
        padIsland(content);
        content.setClickable(true);
        boolean ex5 = Ex5Session.enabled(this);
        // In ex5 mode the content goes into the popup directly; otherwise it goes into a clip
        // frame that can limit it to the anchor's size.
        FrameLayout nullableClip = ex5 ? null : new FrameLayout(this);
        FrameLayout clip = nullableClip;
        if (clip != null) {
            clip.addView(content, new FrameLayout.LayoutParams(-2, -2));
            clip.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Redraws the boundary flash whenever the clip frame is laid out again.
                if (boundaryFlash != null) boundaryFlash.invalidateSelf();
            });
        }
        PopupWindow popup = new PopupWindow(
            ex5 ? content : clip,
            -2,
            -2,
            false
        );
        if (ex5) {
            popup.setWindowLayoutType(2038);
            popup.setIsLaidOutInScreen(true);
        } else if (splitDrag != null) popup.setWindowLayoutType(1002);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setAnimationStyle(0);
        controlsPopup = popup;
        placeIsland = () -> {
            // A runnable from an older popup stops here once controlsPopup has been replaced, and
            // so does one that runs before the anchor has a size.
            if (controlsPopup != popup || !anchor.isAttachedToWindow()
                || anchor.getWidth() == 0 || anchor.getHeight() == 0) return;
            if (ex5 && !ex5ControlsVisible) return;
            WindowInsets insets = anchor.getRootWindowInsets();
            int top = activeBarsMode == BAR_STABLE && insets != null
                ? Math.min(insets.getStableInsetTop(), anchor.getHeight() - 1) : 0;
            int availableHeight = anchor.getHeight() - top;
            if (!ex5) fitIslandControls(content, anchor.getWidth(), availableHeight);
            // The natural size is measured so it can be clipped against the anchor. Without a clip
            // frame, top is instead pulled up so the whole island fits.
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int wrapW = content.getMeasuredWidth();
            int wrapH = content.getMeasuredHeight();
            if (clip != null) {
                boolean vertical = content.getOrientation() == LinearLayout.VERTICAL;
                prepareIslandViewport(clip, content, vertical
                    ? wrapH > availableHeight : wrapW > anchor.getWidth());
                wrapW = Math.min(wrapW, anchor.getWidth());
                wrapH = Math.min(wrapH, availableHeight);
            } else top = Math.min(top, Math.max(0, anchor.getHeight() - wrapH));
            int margin = dp(10);
            int xRange = anchor.getWidth() - wrapW;
            // Only edge 4 uses the saved horizontal position; every other edge centers the island.
            float separatorX = edge == 4 ? prefs.getFloat(ISLAND_X, 0.5f) : 0.5f;
            float separatorY = islandYFraction(edge, prefs.getFloat(ISLAND_Y, 0.5f));
            int x = islandOffset(xRange, margin, separatorX);
            if (isBoundaryPosition(edge)) {
                int railW = dividerRail == null ? 0 : deviceDp(dividerWidthDp());
                int inset = roundedWindows() ? deviceDp(8) : 0;
                int splitW = anchor.getWidth() - railW - inset * 3;
                // Example for a two-pane split: anchor 1000, rail 10 and inset 8 give splitW =
                // 1000 − 10 − 24 = 966, and at ratio 50 the boundary is 483 + 12 + 5 = 500.
                float boundaryX = currentRatio * splitW / 100f + inset * 1.5f + railW / 2f;
                if (thirdHostView != null) {
                    // Three panes use width fractions instead. Layout 2 with ratios 30 and 40
                    // gives 0.3 or 0.7. In other layouts boundary 1 with ratio 40 gives 140/200 =
                    // 0.7 for layout 0, else 60/200 = 0.3. For boundary 0, layout 0 gives 0.4,
                    // else 0.6.
                    float fraction = currentLayout == 2
                        ? (boundary == 0 ? currentRatio : currentRatio + secondRatio) / 100f
                        : boundary == 1
                            ? (currentLayout == 0 ? currentRatio + 100 : 100 - currentRatio) / 200f
                            : (currentLayout == 0 ? currentRatio / 100f : 1f - currentRatio / 100f);
                    boundaryX = anchor.getWidth() * fraction;
                }
                x = boundaryOffset(xRange, margin, boundaryX, wrapW);
            }
            // Drop-down offsets are measured from the anchor's bottom edge
            int y = top + islandOffset(
                anchor.getHeight() - wrapH - top,
                margin,
                separatorY
            ) - anchor.getHeight();
            // In stacked three-pane layouts the second boundary is horizontal, so y tracks
            // secondRatio of the anchor height and x still follows the vertical boundary.
            if (thirdHostView != null && currentLayout != 2 && boundary == 1
                && isBoundaryPosition(edge)) {
                // The ex5 popup is laid out in screen coordinates, so the inset offset is not
                // applied there.
                int effectiveTop = ex5 ? 0 : top;
                int h = anchor.getHeight();
                y = effectiveTop + boundaryOffset(
                    h - wrapH - effectiveTop,
                    margin,
                    secondRatio * h / 100f - effectiveTop,
                    wrapH
                ) - anchor.getHeight();
            }
            // Calling update on a visible popup moves and resizes it without recreating it.
            if (popup.isShowing()) popup.update(anchor, x, y, wrapW, wrapH);
            else {
                popup.setWidth(wrapW);
                popup.setHeight(wrapH);
                popup.showAsDropDown(anchor, x, y, Gravity.LEFT);
            }
        };
        Runnable place = placeIsland;
        // The placement is posted so it runs after the current layout pass has finished and the
        // anchor's new size is final.
        anchor.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> anchor.post(place));
    }
}
