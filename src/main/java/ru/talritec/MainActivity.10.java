/*
 * Opens two or three app windows side by side from a Preset, with a floating control island for
 * ratios, swapping, replacing and closing. launchSplit checks the preset and resolves launch
 * intents, then stores the layout, ratios and packages in shared fields. openActivityViews then
 * creates one host per window: Ex5Session hosts in EX5 mode, otherwise android.app.ActivityView
 * instances built by reflection. It calls showSplitHosts to lay them out and starts the apps 400
 * ms later. The island from buildSplitControls and the SplitDragController both read those shared
 * fields (currentRatio, secondRatio, boundary, currentLayout, thirdHostView, hostsReady), so they
 * must be set before the hosts are shown.
 */
package ru.talritec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Pairs a preset with the boundary selected when it was remembered. launchSplit restores that
     * boundary only for three-app presets, and a non-null RecentSplit sends missing apps to the
     * editor instead of the preset list.
     */
    private static final class RecentSplit {
        final Preset preset;
        final int boundary;

        RecentSplit(Preset preset, int boundary) {
            this.preset = preset;
            this.boundary = boundary;
        }
    }

    /**
     * Host objects for the current split. The delayed start in openActivityViews only starts apps
     * if both the left and right hosts are still in this list.
     */
    private final List<Object> activeHosts = new ArrayList<>();
    private final List<Preset> presets = new ArrayList<>();

    private SharedPreferences prefs;
    private String lastLeftPackage = "";
    private String lastRightPackage = "";
    private String lastThirdPackage = "";
    private boolean temporaryApps;

    private View splitScreen;
    private LinearLayout activeControls;
    /**
     * Share for the second boundary, used only when a third window exists. In layout 2 it lowers
     * the ceiling of the first ratio.
     */
    private int secondRatio = 50;

    private int ratioAtLaunch = 50;
    private int secondAtLaunch = 50;

    private String liveDragStatus = "No attempts";
    private String splitBarsGuardStatus = "Not started";

    private boolean splitShowing = false;
    private View leftHostView, rightHostView, thirdHostView;

    /**
     * Stays -1 when the launched preset is not in presets, because indexOf finds no equal element.
     */
    private int activePresetIndex = -1;
    /**
     * Chosen once at launch, from the preset or the global setting. The system bars guard only
     * enforces anything while this is 1.
     */
    private int activeBarsMode = 0;

    private Preset activePreset;
    /**
     * Either 0 or 1: which of the two boundaries the island's ratio controls act on. It is toggled
     * with 1 - boundary.
     */
    private int boundary;
    private TextView boundaryControl;
    private PopupWindow controlsPopup;
    private int currentLayout;
    private int currentRatio = 50;
    private LinearLayout dividerRail;
    private Preset editorBaseline;
    private boolean editorShowing;
    private ImageButton enlargeLeft;
    private boolean ex5ControlsVisible;
    private boolean ex5LauncherEntry;
    private Preset ex5PreviousSplit;
    private Ex5Session ex5Session;
    private int foreground;
    private boolean hostsReady;
    private ImageButton islandToggle;
    private Runnable placeIsland;
    private TextView ratioLabel;
    private ImageButton reduceLeft;
    private SplitSystemBarsGuard splitBarsGuard;
    private SplitDragController splitDrag;
    private LinearLayout splitRow;
    private int surfaceColor;

    /**
     * Only the button at index active is highlighted. An out-of-range index such as -1 leaves
     * every button unhighlighted.
     */
    private void highlightChoice(Button[] buttons, int active) {
        for (int i = 0; i < buttons.length; i++) {
            boolean enabled = i == active;
            buttons[i].setBackground(buttonBackground(enabled ? selectedBlue() : surfaceColor));
            buttons[i].setTextColor(enabled ? 0xFFFFFFFF : foreground);
            buttons[i].setSelected(enabled);
        }
    }

    private TextView sectionLabel(String value) {
        TextView label = text(value, 19, true);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the label spans the full width at its
        // natural height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(18);
        params.bottomMargin = dp(4);
        label.setLayoutParams(params);
        return label;
    }

    /**
     * Per-preset system bars apply only outside EX5 mode and only when enabled in settings.
     */
    private boolean isPerPresetChrome() {
        return !Ex5Session.enabled(this)
                && prefs.getBoolean("per_preset_chrome", false);
    }

    private void launchSplit(Preset preset) {
        launchSplit(preset, null);
    }

    private void launchSplit(Preset preset, RecentSplit recent) {
        // An empty third means a two-app preset. The three-app duplicate check runs first, so with
        // left == right == third the three-app message is shown.
        if (!preset.third.isEmpty()
                && (preset.third.equals(preset.left) || preset.third.equals(preset.right))) {
            toast("Выберите три разных приложения");
            return;
        }
        if (preset.left.equals(preset.right)) {
            toast("В пресете должны быть два разных приложения");
            return;
        }
        Intent leftIntent = sourceIntent(preset.left);
        Intent rightIntent = sourceIntent(preset.right);
        Intent thirdIntent = preset.third.isEmpty() ? null : sourceIntent(preset.third);
        // The three flags become a value in which each missing window sets one bit. Zero means
        // every window can be launched.
        int missing = missingWindows(leftIntent == null, rightIntent == null,
                !preset.third.isEmpty() && thirdIntent == null);
        if (missing != 0) {
            // Let the user pick a replacement for the first window whose app cannot be launched.
            int window = Integer.numberOfTrailingZeros(missing);
            // Looks the preset up by id, so a copy with the same id still finds its list position.
            int presetIndex = presets.indexOf(findPresetById(preset.id));
            // A recent split opens the editor on a copy of the preset, so the replacement is not
            // written into a stored preset.
            if (recent != null) {
                showEditor(-1, true, preset);
                openPickerWhenEditorReady(window);
                return;
            }
            if (presetIndex >= 0) {
                openAppReplacement(presetIndex, window);
                return;
            }
            toast(missingAppsLabel(missing));
            return;
        }

        // Clears editor and EX5 launcher state left from a previous screen before the new split
        // takes over.
        editorShowing = false;
        editorBaseline = null;
        ex5PreviousSplit = null;
        ex5LauncherEntry = false;

        activePresetIndex = presets.indexOf(preset);
        temporaryApps = false;
        hostsReady = false;
        listenForSplitCameraChanges();
        activePreset = preset;
        activeBarsMode = isPerPresetChrome() ? preset.systemBarsMode : globalSystemBarsMode();
        currentLayout = preset.layout;
        lastThirdPackage = preset.third;
        secondRatio = preset.secondRatio;
        secondAtLaunch = secondRatio;
        // Falls back to boundary 0 for two-app presets and fresh launches, since only three
        // windows have a second boundary.
        boundary = recent != null && !preset.third.isEmpty() ? recent.boundary : 0;
        // Three-app layout 2 caps the first ratio at 60, so a clamped 75 becomes 60. In that
        // layout buildSplitControls also limits each ratio to 80 minus the other.
        currentRatio = preset.third.isEmpty() || preset.layout != 2
                ? clampRatio(preset.ratio)
                : Math.min(60, clampRatio(preset.ratio));
        ratioAtLaunch = currentRatio;
        lastLeftPackage = preset.left;
        lastRightPackage = preset.right;
        // Last packages and preset id are persisted only in EX5 mode. A preset not in the list
        // saves no id.
        if (Ex5Session.enabled(this)) {
            SharedPreferences.Editor saved = prefs.edit()
                    .putString("last_left", preset.left)
                    .putString("last_right", preset.right);
            if (activePresetIndex >= 0) saved.putString("last_preset_id", preset.id);
            saved.apply();
        }
        setLastAttempt("Запуск: " + appLabel(preset.left) + " + " + appLabel(preset.right)
                + " (" + preset.ratio + ":" + (100 - preset.ratio) + ")");
        // Catches only failures while creating hosts. Failures while starting apps happen later,
        // in the delayed task, and go to showLaunchError.
        try {
            openActivityViews(leftIntent, rightIntent);
            setLastAttempt("Контейнеры созданы; приложения запускаются");
        } catch (Throwable throwable) {
            setLastAttempt("Ошибка создания контейнера: " + errorChain(throwable));
            showHome();
            toast("Не удалось открыть разделение: " + shortError(throwable));
        }
    }

    /**
     * Follows source changes made while the split is open, so the changed window keeps its new app.
     */
    private void listenForSplitCameraChanges() {
        // sourceChanged is a single static field, so assigning it replaces any earlier listener.
        // Only the first window whose package matches oldSource is updated.
        CameraHub.sourceChanged = (oldSource, newSource) -> {
            if (!splitShowing) return;
            if (oldSource.equals(lastLeftPackage)) lastLeftPackage = newSource;
            else if (oldSource.equals(lastRightPackage)) lastRightPackage = newSource;
            else if (oldSource.equals(lastThirdPackage)) lastThirdPackage = newSource;
            else return;
            // Marks the split as differing from its preset, then records it and refreshes the
            // replace buttons so they show the new app.
            temporaryApps = true;
            rememberRecentSplit(false);
            refreshReplacementControls();
        };
    }

    private Intent sourceIntent(String source) {
        // In EX5 mode a camera source yields null, so launchSplit treats that window as missing
        // and offers a replacement.
        if (Ex5Session.enabled(this) && SideCameraActivity.isCamera(source)) return null;
        return SideCameraActivity.isCamera(source)
                ? SideCameraActivity.intent(this, source)
                : getPackageManager().getLaunchIntentForPackage(source);
    }

    private void openActivityViews(Intent leftIntent, Intent rightIntent) throws Exception {
        boolean ex5 = Ex5Session.enabled(this);
        // The exception lands in launchSplit's catch, which returns to home and shows the message.
        if (ex5 && !Settings.canDrawOverlays(this)) {
            throw new IllegalStateException(
                    "Разрешите отображение поверх приложений через start-test.cmd из нового комплекта EX5");
        }
        if (ex5) {
            // In EX5 mode, hostsReady and the recent-split record are set by this ready callback
            // rather than by the delayed start below.
            ex5Session = new Ex5Session(this, roundedWindows() ? deviceDp(20) : 0f,
                    ex5ReturnMode() == 2, ex5ReturnMode() == 0,
                    () -> {
                hostsReady = true;
                rememberRecentSplit(true);
                setEx5ControlsVisible(true);
                updateSplitTaskLabel(activePreset);
            }, this::onEx5Released,
                visible -> {
                if (visible && hasWindowFocus()) ex5LauncherEntry = false;
                // Only react when the visibility actually changes.
                if (ex5ControlsVisible != visible) setEx5ControlsVisible(visible);
            }, message -> {
                showHome();
                showPanelDialog(panelDialog("TalriTec EX5", text(message, 18, false), -2));
            });
        }
        // ActivityView is looked up by name at runtime. If the class or constructor is absent, the
        // exception reaches launchSplit's catch.
        Class<?> activityViewClass = ex5
                ? Ex5Session.Host.class : Class.forName("android.app.ActivityView");
        Object left = ex5
                ? ex5Session.host() : activityViewClass.getConstructor(Context.class)
                .newInstance(new MutableContextWrapper(this));
        activeHosts.add(left);
        Object right = ex5
                ? ex5Session.host() : activityViewClass.getConstructor(Context.class)
                .newInstance(new MutableContextWrapper(this));
        activeHosts.add(right);
        leftHostView = (View) left;
        rightHostView = (View) right;
        splitShowing = true;

        Object third = null;
        // A third host is created only when the preset named a third app, because lastThirdPackage
        // was set from preset.third in launchSplit.
        if (!lastThirdPackage.isEmpty()) {
            third = ex5
                    ? ex5Session.host() : activityViewClass.getConstructor(Context.class)
                    .newInstance(new MutableContextWrapper(this));
            activeHosts.add(third);
        }
        thirdHostView = (View) third;
        View activeSplitScreen = showSplitHosts(prefs.getBoolean("island_start_collapsed", false));
        // A copy that lambdas can capture: third is reassigned above, so Java will not let the
        // lambda use it directly.
        Object activeThird = third;
        // Apps start after a short delay; failures there are reported through showLaunchError.
        activeSplitScreen.postDelayed(() -> {
            // Skips starting apps if either host left activeHosts during the 400 ms delay.
            if (!activeHosts.contains(left) || !activeHosts.contains(right)) {
                return;
            }
            try {
                // Both host types are driven through the same reflective startActivity(Intent)
                // call. The third intent is re-resolved from lastThirdPackage when the task runs.
                Method start = activityViewClass.getMethod("startActivity", Intent.class);
                start.invoke(left, leftIntent);
                start.invoke(right, rightIntent);
                if (activeThird != null) {
                    start.invoke(activeThird, sourceIntent(lastThirdPackage));
                }
                // Outside EX5 the hosts count as ready once startActivity returns, and the split
                // is recorded as recent.
                if (!ex5) {
                    hostsReady = true;
                    rememberRecentSplit(true);
                }
                updateSplitTaskLabel(activePreset);
            } catch (Throwable throwable) {
                showLaunchError(throwable);
            }
        }, 400);
    }

    private View showSplitHosts(boolean startCollapsed) {
        boolean ex5 = Ex5Session.enabled(this);
        // Corner masks go on each host before the hosts are laid out.
        if (roundedWindows()) {
            addWindowCornerMask(leftHostView);
            addWindowCornerMask(rightHostView);
            if (thirdHostView != null) addWindowCornerMask(thirdHostView);
        }
        // Drops the system bars saved for an earlier split. captureSplitSystemBars stores them
        // again after the screen settles.
        prefs.edit().remove("last_split_system_bars").apply();

        LinearLayout screen = new LinearLayout(MainActivity.this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(splitWindowBackground());

        splitScreen = screen;

        boolean vertical = false;
        LinearLayout edge = null;

        int position = controlsPosition();
        int selected = boundary;

        // Built in live mode, so buildSplitControls stores its buttons in reduceLeft, enlargeLeft,
        // ratioLabel and islandToggle. toggleIsland below relies on islandToggle being set here
        // first.
        activeControls = buildSplitControls(false, null, selected);
        // When the island's size or position changes, the drag controller refreshes so its handles
        // follow the island.
        activeControls.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                  oldLeft, oldTop, oldRight, oldBottom) -> {
            if (splitDrag != null) splitDrag.refresh();
        });
        if (islandToggle != null && startCollapsed) toggleIsland();

        FrameLayout splitArea = new FrameLayout(MainActivity.this);
        // Weight 1 with zero height lets the split area fill whatever the vertical screen leaves.
        screen.addView(splitArea, new LinearLayout.LayoutParams(-1, 0, 1));
        splitRow = new LinearLayout(MainActivity.this);
        // Panes are always laid out left to right.
        splitRow.setOrientation(LinearLayout.HORIZONTAL);
        // Forces left-to-right order, so the left host stays on the left in right-to-left locales.
        splitRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        splitArea.addView(splitRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (ex5) {
            // EX5 hosts need a resize request after every layout pass of the split area.
            splitArea.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (ex5Session != null) ex5Session.scheduleResize();
            });
        }
        dividerRail = vertical ? buildDividerRail() : edge;
        renderSplitRow();
        if (dragResizeEnabled()) {
            // Suppliers read the fields each time they are called, so swaps, ratio changes and
            // replaced hosts show up without rebuilding the controller. The layout supplier
            // returns -1 for two windows.
            splitDrag = new SplitDragController(MainActivity.this, splitArea,
                    () -> thirdHostView == null
                            ? new View[]{leftHostView, rightHostView}
                            : new View[]{leftHostView, rightHostView, thirdHostView},
                    () -> thirdHostView == null ? -1 : currentLayout,
                    () -> new int[]{currentRatio, secondRatio},
                    () -> hostsReady && splitShowing,
                    () -> controlsPopup == null ? null : controlsPopup.getContentView(),
                    MainActivity.this::commitLiveDrag, status -> {
                liveDragStatus = status;
                Log.i("TalriTec", status);
            });
        }
        // The island is attached only when at least one control is enabled in settings.
        if (activeControls.getChildCount() > 0) attachFloatingControls(splitArea, activeControls, position);

        // Bars are applied before setContentView, and the guard is started afterwards.
        applySplitSystemBars(activeBarsMode);
        setContentView(screen);
        splitBarsGuardStatus = "Active; corrections=0";
        // The guard exists only outside EX5. Its condition re-reads activeBarsMode, so it acts
        // only while mode 1 is selected.
        if (!ex5) splitBarsGuard = new SplitSystemBarsGuard(MainActivity.this,
                () -> activeBarsMode == 1,
                status -> {
            splitBarsGuardStatus = status;
            Log.i("TalriTec", "System bars guard: " + status);
        });
        if (splitBarsGuard != null) splitBarsGuard.setRunning(true);

        // Each change in system UI visibility asks the guard to re-check and posts a capture, so
        // it runs after the change has been handled.
        screen.setOnSystemUiVisibilityChangeListener((visibility) -> {
            if (splitBarsGuard != null) splitBarsGuard.schedule();

            screen.post(() -> captureSplitSystemBars(screen));
        });
        screen.postDelayed(() -> captureSplitSystemBars(screen), 1000L);
        return screen;
    }

    /**
     * Builds the control island either for a preview of a preset or for the live split. Only in
     * live mode are the controls wired to actions and stored in fields.
     */
    private LinearLayout buildSplitControls(boolean preview, Preset preset,
                                                   int selectedBoundary) {
        LinearLayout popup = new LinearLayout(MainActivity.this);

        ImageButton leftMinus = null;
        ImageButton enlargeControl = null;
        TextView ratioText = null;
        ImageButton collapse = null;
        // -1 marks a two-window island. Otherwise it holds the three-window layout, which adds the
        // boundary and third-replace controls.
        int layout = -1;
        if (preview) {
            // Previews in EX5 mode always use two-window controls, even for three-app presets.
            if (preset != null && !preset.third.isEmpty() && !Ex5Session.enabled(this)) {
                layout = preset.layout;
            }
        } else if (thirdHostView != null) {
            layout = currentLayout;
        }

        int currentRatioLocal = preview ? (preset == null ? 50 : preset.ratio) : currentRatio;
        int secondRatioLocal  = preview ? (preset == null ? 50 : preset.secondRatio) : secondRatio;
        popup.setOrientation(verticalIsland(layout, selectedBoundary)
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        setIslandGap(popup, dp(islandButtonGap()));
        popup.setGravity(Gravity.CENTER);
        popup.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Step buttons are hidden when drag resizing is on, since dragging sets the ratio instead.
        boolean reduceControl = !dragResizeEnabled() && prefs.getBoolean("control_reduce", true);
        boolean enlargeVisible = !dragResizeEnabled() && prefs.getBoolean("control_enlarge", true);
        boolean replaceControl = prefs.getBoolean("control_replace", true);
        if (replaceControl) {
            addReplacementControl(popup, 0, preview, preset);
            addReplacementControl(popup, 1, preview, preset);
            if (layout >= 0) addReplacementControl(popup, 2, preview, preset);
        }

        if (layout >= 0 && prefs.getBoolean("control_attach", true)) {
            BoundaryButton attach = new BoundaryButton();
            labelBoundaryControl(attach, layout, selectedBoundary);
            int size = Ex5Session.enabled(this) ? dp(44) : islandTouchSize();
            popup.addView(attach, new LinearLayout.LayoutParams(size, size));
            if (!preview) {
                boundaryControl = attach;
                attach.setFocusable(true);
                attach.setOnClickListener(view -> selectOtherSplitBoundary());
            }
        }
        if (reduceControl) {
            // Steps the first ratio by 5 in each direction through setSplitRatio.
            leftMinus = addSplitIconControl(popup, R.drawable.ic_island_reduce,
                    "Уменьшить левую область", () -> setSplitRatio(currentRatio - 5));
        }
        if (!compactIsland() && (reduceControl || enlargeVisible)) {
            ratioText = text(islandRatioLabel(layout, currentRatioLocal, secondRatioLocal), 14, true);
            ratioText.setGravity(Gravity.CENTER);
            ratioText.setSingleLine(true);
            popup.addView(ratioText, new LinearLayout.LayoutParams(
                    dp(layout >= 0 && !Ex5Session.enabled(this) ? 92 : 52), dp(28)));
        }
        if (enlargeVisible) {
            enlargeControl = addSplitIconControl(popup, R.drawable.ic_island_enlarge,
                    "Увеличить левую область", () -> setSplitRatio(currentRatio + 5));
        }
        if (prefs.getBoolean("control_swap", true)) addSplitIconControl(popup, R.drawable.ic_island_swap,
                "Поменять местами", MainActivity.this::swapApps);
        if (prefs.getBoolean("control_home", true)) addSplitIconControl(popup, R.drawable.ic_island_close,
                "Закрыть пресет", MainActivity.this::closePreset);
        // && binds tighter than ||: collapse is added when enabled, or when the island starts
        // collapsed and has other controls, so a collapsed island still has a toggle.
        if (prefs.getBoolean("control_collapse", true)
                || popup.getChildCount() > 0
                && prefs.getBoolean("island_start_collapsed", false)) {
            collapse = addSplitIconControl(popup, R.drawable.ic_island_hide, "Свернуть островок",
                    MainActivity.this::toggleIsland);
        }

        // Example: layout 2, boundary 0, secondRatio 30 gives a ceiling of 50. A ratio of 50
        // disables enlarge, while reduce stays enabled down to 21.
        int selectedRatio = selectedBoundary == 0
                ? currentRatioLocal : secondRatioLocal;
        int selectedCeiling = layout == 2
                ? (selectedBoundary == 0
                ? 80 - secondRatioLocal
                : 80 - currentRatioLocal)
                : 80;
        styleRatioDirection(leftMinus, false, layout, selectedBoundary);
        styleRatioDirection(enlargeControl, true, layout, selectedBoundary);
        updateRatioButton(leftMinus, selectedRatio > 20);
        updateRatioButton(enlargeControl, selectedRatio < selectedCeiling);
        // A preview only shows the collapsed state. The live island keeps its buttons in fields so
        // later ratio and visibility updates can reach them.
        if (preview) {
            if (collapse != null && prefs.getBoolean("island_start_collapsed", false)) {
                updateIslandVisibility(popup, collapse, true);
            }
        } else {
            reduceLeft = leftMinus;
            enlargeLeft = enlargeControl;
            ratioLabel = ratioText;
            islandToggle = collapse;
        }
        return popup;
    }

    private void selectOtherSplitBoundary() {
        // Does nothing unless a live three-window split with its boundary control and island
        // exists.
        if (!splitShowing || thirdHostView == null || boundaryControl == null || activeControls == null) return;
        boundary = 1 - boundary;
        labelBoundaryControl(boundaryControl, currentLayout, boundary);
        boundaryControl.announceForAccessibility("Выбрана " + boundaryDescription(
                currentLayout, boundary));
        refreshRatioControls();
        boolean vertical = verticalIsland(currentLayout, boundary);
        // The island's orientation depends on the selected boundary, so it is padded and placed
        // again after the switch.
        activeControls.setOrientation(vertical
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        padIsland(activeControls);
        if (placeIsland != null) placeIsland.run();
        flashSplitBoundary();
        // Records the new boundary so a later relaunch from recent splits restores it.
        rememberRecentSplit(false);
    }

    /**
     * Adds a square icon button, sized to the island's touch target and tinted with the foreground
     * color, that runs action on click.
     */
    private ImageButton addSplitIconControl(LinearLayout popup, int iconRes,
                                                   String description, Runnable action) {
        ImageButton button = new ImageButton(MainActivity.this);
        button.setImageResource(iconRes);
        button.setColorFilter(foreground);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        // Removes the default press elevation animation so the transparent button does not lift on
        // touch.
        button.setStateListAnimator(null);
        button.setContentDescription(description);
        button.setTooltipText(description);

        int touchTarget = islandTouchSize();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(touchTarget, touchTarget);
        popup.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

}
