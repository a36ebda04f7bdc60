/*
 * Builds the settings screen of an Android activity in code, covering background work, battery
 * optimisation, update checks, release history, donations and contact links. The battery section
 * reads the power manager and resolves settings intents each time it refreshes, so its text and
 * button track the current exemption. The update section reads an AppUpdates result snapshot;
 * onUpdateResult re-renders it and decides whether a pending update dialog may be shown yet. Views
 * are created by the add methods and kept in fields, so the refresh methods check for null and do
 * nothing until those methods have run.
 */
package ru.talritec;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
  /**
   * Source of update results and release history; refreshUpdateSettings does nothing while it is
   * null.
   */
  private AppUpdates appUpdates;
  private Button batteryOptimizationButton;
  private TextView batteryOptimizationStatus;
  private int foreground;
  private boolean lightTheme;
  private int muted;
  /**
   * Set by a manual check's result and cleared only when the update dialog is actually shown, so a
   * result that arrives while the screen cannot show it is not lost.
   */
  private boolean pendingUpdateDialog;
  private SharedPreferences prefs;
  private int surfaceColor;
  private Button updateButton, updateCheckButton;
  private TextView updateStatus;
  /**
   * Checked by onUpdateResult before it shows the update dialog.
   */
  private boolean updatesResumed;
  /**
   * While true, onUpdateResult keeps the update dialog pending instead of showing it.
   */
  private boolean splitShowing = false;

  /**
   * Builds the background-work card: a titled battery row with a help button, a status line, an
   * action button and a toggle for the persistent notification service.
   */
  private void addBackgroundSettings(LinearLayout section) {
    LinearLayout block = sectionCard(section,
        "\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430");
    String title = "\u041e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u044f \u0431\u0430\u0442\u0430\u0440\u0435\u0438";
    LinearLayout heading = horizontal();
    TextView batteryTitle = text(title, 19, true);
    batteryTitle.setTextColor(muted);
    heading.addView(batteryTitle, new LinearLayout.LayoutParams(-2, -2));
    addHelpButton(heading, title,
        "\u0418\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0438\u0437 \u043e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u0438 \u0431\u0430\u0442\u0430\u0440\u0435\u0438 \u043f\u043e\u043c\u043e\u0433\u0430\u0435\u0442 TalriTec \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c \u0432 \u0444\u043e\u043d\u0435.");
    block.addView(heading, new LinearLayout.LayoutParams(-1, dp(48)));
    // Kept in a field so updateBatteryOptimizationStatus can rewrite it; the text starts empty and
    // is filled by the call below.
    batteryOptimizationStatus = text("", 18, false);
    batteryOptimizationStatus.setMinHeight(dp(56));
    block.addView(batteryOptimizationStatus, new LinearLayout.LayoutParams(-1, -2));
    batteryOptimizationButton = button("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 Android",
        surfaceColor, foreground);
    batteryOptimizationButton.setOnClickListener(v -> openBatteryOptimizationSettings());
    LinearLayout.LayoutParams batteryAction = new LinearLayout.LayoutParams(-2, dp(52));
    batteryAction.bottomMargin = dp(14);
    block.addView(batteryOptimizationButton, batteryAction);
    // Must run after both status views exist, because it writes into them.
    updateBatteryOptimizationStatus();
    addSettingsToggle(block,
        "\u041f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u043e\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435",
        prefs.getBoolean("background_notification", false), (view, checked) -> {
          // The preference is saved before the service starts, so a failed start has to write
          // false back and uncheck the switch.
          prefs.edit().putBoolean("background_notification", checked).apply();
          if (!checked) {
            stopService(new Intent(this, BackgroundNotificationService.class));
          } else if (!startBackgroundNotification()) {
            prefs.edit().putBoolean("background_notification", false).apply();
            view.setChecked(false);
            toast("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0444\u043e\u043d\u043e\u0432\u043e\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435");
          }
        });
    TextView notificationHint = text("\u041f\u043e\u043c\u043e\u0433\u0430\u0435\u0442 TalriTec \u043e\u0441\u0442\u0430\u0432\u0430\u0442\u044c\u0441\u044f \u0432 \u043f\u0430\u043c\u044f\u0442\u0438, \u043f\u043e\u043a\u0430 \u0441\u043f\u043b\u0438\u0442 \u0441\u0432\u0451\u0440\u043d\u0443\u0442.",
        16, false);
    notificationHint.setTextColor(muted);
    block.addView(notificationHint);
  }

  /**
   * A missing PowerManager counts as not exempt, so the screen then offers the exemption request.
   */
  private boolean ignoresBatteryOptimization() {
    PowerManager power = getSystemService(PowerManager.class);
    return power != null && power.isIgnoringBatteryOptimizations(getPackageName());
  }

  /**
   * Returns early when the battery section has not been built yet. There are three outcomes:
   * exempt (muted text, general settings button), not exempt with a resolvable intent (highlighted
   * text, coloured request button), and not exempt with no intent (button gone, text saying the
   * screen is unavailable).
   */
  private void updateBatteryOptimizationStatus() {
    if (batteryOptimizationStatus == null) {
      return;
    }
    boolean exempt = ignoresBatteryOptimization();
    Intent action = batterySettingsAction(exempt);
    batteryOptimizationStatus.setTextColor(exempt ? muted : lightTheme ? -4971723 : -30831);
    // A null action means neither settings intent resolves, so the button is hidden (8 is
    // View.GONE) rather than left to fail.
    batteryOptimizationButton.setVisibility(action == null ? 8 : 0);
    batteryOptimizationButton.setText(exempt ? "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 Android"
        : "\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u044e");
    batteryOptimizationButton.setTextColor(exempt ? foreground : -1);
    batteryOptimizationButton.setBackground(buttonBackground(exempt ? surfaceColor : selectedBlue()));
    batteryOptimizationStatus.setText(exempt
        ? "TalriTec \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d \u0432 \u0438\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f Android"
        : action != null
        ? "\u041e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u044f \u0434\u043b\u044f TalriTec \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430"
        : "\u041e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u044f \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430. \u041d\u0430 \u044d\u0442\u043e\u043c \u0413\u0423 \u044d\u043a\u0440\u0430\u043d \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d.");
  }

  // Prefers the direct exemption request, falls back to the general settings list, or null if neither resolves.
  private Intent batterySettingsAction(boolean exempt) {
    // The direct request is only useful while the app is not yet exempt; once exempt, only the
    // general list is offered.
    if (!exempt) {
      Intent request = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
          Uri.fromParts("package", getPackageName(), null));
      if (request.resolveActivity(getPackageManager()) != null) {
        return request;
      }
    }
    Intent settings = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
    return settings.resolveActivity(getPackageManager()) != null ? settings : null;
  }

  /**
   * Re-reads the exemption instead of trusting the button label, since the user may have changed
   * it in system settings since the last refresh.
   */
  private void openBatteryOptimizationSettings() {
    Intent action = batterySettingsAction(ignoresBatteryOptimization());
    // Nothing can be opened, so the status is refreshed, which hides the button and shows the
    // unavailable text.
    if (action == null) {
      updateBatteryOptimizationStatus();
      return;
    }
    try {
      startActivity(action);
    } catch (ActivityNotFoundException | SecurityException e) {
      Log.d("TalriTec", "Cannot open battery settings", e);
      updateBatteryOptimizationStatus();
      if (batteryOptimizationButton.isShown()) {
        toast("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u0438");
      }
    }
  }

  private boolean startBackgroundNotification() {
    return BackgroundNotificationService.start(this);
  }

  private void addDonationCard(LinearLayout sections) {
    LinearLayout block = settingsBlock(sections,
        "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u0430\u0432\u0442\u043e\u0440\u0430");
    ImageView qr = new ImageView(this);
    qr.setImageResource(R.drawable.cloudtips_qr);
    qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
    qr.setContentDescription("QR-\u043a\u043e\u0434 \u0434\u043b\u044f \u0434\u043e\u0431\u0440\u043e\u0432\u043e\u043b\u044c\u043d\u043e\u0433\u043e \u0434\u043e\u043d\u0430\u0442\u0430 \u0447\u0435\u0440\u0435\u0437 CloudTips");
    // The QR image is square, and its side is the smaller of dp(328) and a third of the screen
    // width; on a 1200 px wide screen the cap from the width is 400 px.
    int size = Math.min(dp(328), getResources().getDisplayMetrics().widthPixels / 3);
    block.addView(qr, new LinearLayout.LayoutParams(size, size));
    TextView scan = text("\u041e\u0442\u0441\u043a\u0430\u043d\u0438\u0440\u0443\u0439\u0442\u0435 QR-\u043a\u043e\u0434 \u043a\u0430\u043c\u0435\u0440\u043e\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430",
        18, false);
    scan.setTextColor(muted);
    block.addView(scan, new LinearLayout.LayoutParams(-1, dp(48)));
    TextView note = text("\u0414\u043e\u043d\u0430\u0442\u044b \u043f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e \u0434\u043e\u0431\u0440\u043e\u0432\u043e\u043b\u044c\u043d\u044b\u0435. \u041e\u043d\u0438 \u043f\u043e\u043c\u043e\u0433\u0430\u044e\u0442 \u0440\u0430\u0437\u0432\u0438\u0442\u0438\u044e \u043f\u0440\u043e\u0435\u043a\u0442\u0430 \u0438 \u043d\u0435 \u0432\u043b\u0438\u044f\u044e\u0442 \u043d\u0430 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0443\u043d\u043a\u0446\u0438\u044f\u043c TalriTec.",
        18, false);
    note.setTextColor(muted);
    LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
    noteParams.topMargin = dp(10);
    block.addView(note, noteParams);
  }

  /**
   * Adds a contact tile that opens the handle's t.me page; if no app handles the link, a toast
   * shows the handle instead.
   */
  private void addTelegramLink(LinearLayout content, String label, String handle) {
    Button link = addSettingsTile(content, label, R.drawable.ic_settings_contact);
    link.setOnClickListener(v -> {
      try {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://t.me/" + handle)));
      } catch (ActivityNotFoundException e) {
        toast("\u041e\u0442\u043a\u0440\u043e\u0439 \u0432 Telegram: @" + handle);
      }
    });
  }

  /**
   * Returns 0 if the package info cannot be read, and that 0 is what gets compared against
   * releases.
   */
  private long installedVersionCode() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      return 0L;
    }
  }

  /**
   * Builds the update section: a wide main button with the current state, a recheck button and a
   * store button in one row, and a status text below. refreshUpdateSettings fills them at the end.
   */
  private void addUpdateSettings(LinearLayout parent) {
    TextView heading = text("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f", 20, true);
    parent.addView(heading, new LinearLayout.LayoutParams(-1, dp(48)));
    LinearLayout row = horizontal();
    parent.addView(row, new LinearLayout.LayoutParams(-1, dp(56)));
    updateButton = button("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
        surfaceColor, foreground);
    updateButton.setGravity(8388627);
    updateButton.setSingleLine(true);
    updateButton.setEllipsize(TextUtils.TruncateAt.END);
    row.addView(updateButton, new LinearLayout.LayoutParams(0, -1, 1.0F));
    updateButton.setOnClickListener(v -> {
      AppUpdates.Result result = appUpdates.result();
      // If no check has ever finished and none is running, the main button starts a manual check;
      // otherwise it opens the info for the result it already has.
      if (result.checkedAt == 0L && result.state != AppUpdates.State.CHECKING) {
        appUpdates.check(true);
      } else {
        showUpdateInfo();
      }
    });
    updateCheckButton = button("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u043d\u043e\u0432\u0430",
        surfaceColor, foreground);
    Button store = button("SnickPro Store \u203a", surfaceColor, foreground);
    Button[] buttons = {updateCheckButton, store};
    // The bound matches the two buttons in the array, and each gets a start margin to separate it
    // from the view before it.
    for (int i = 0; i < 2; i++) {
      Button action = buttons[i];
      LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(-2, -1);
      size.setMarginStart(dp(8));
      row.addView(action, size);
    }
    updateCheckButton.setOnClickListener(v -> appUpdates.check(true));
    // Passing null opens the store with no particular release selected.
    store.setOnClickListener(v -> openReleaseStore(null));
    updateStatus = text("", 15, false);
    updateStatus.setTextColor(muted);
    LinearLayout.LayoutParams statusSize = new LinearLayout.LayoutParams(-1, -2);
    statusSize.topMargin = dp(10);
    statusSize.bottomMargin = dp(12);
    parent.addView(updateStatus, statusSize);
    refreshUpdateSettings();
  }

  /**
   * Does nothing until the views and appUpdates exist, so it is safe to call from result callbacks
   * that arrive before the section is built.
   */
  private void refreshUpdateSettings() {
    if (updateButton == null || updateStatus == null || appUpdates == null) {
      return;
    }
    AppUpdates.Result result = appUpdates.result();
    // A release counts as newer only by comparison with the installed version code, so a failed
    // package lookup compares against 0.
    boolean newer = result.release != null && result.release.isNewerThan(installedVersionCode());
    boolean checking = result.state == AppUpdates.State.CHECKING;
    String title;
    // Title priority is checking, then newer release, then failure, then never checked, then
    // unpublished, then up to date. A newer release found earlier therefore keeps its title after
    // a later failed check, and the failure appears only as an extra line in the status.
    if (checking) {
      title = "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f\u2026";
    } else if (newer) {
      title = "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0432\u0435\u0440\u0441\u0438\u044f "
          + result.release.version;
    } else if (result.state == AppUpdates.State.FAILED) {
      title = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f";
    } else if (result.checkedAt == 0L) {
      title = "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f";
    } else if (result.state == AppUpdates.State.UNPUBLISHED) {
      title = "\u041e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442";
    } else {
      title = "\u041d\u043e\u0432\u044b\u0445 \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0445 \u0432\u0435\u0440\u0441\u0438\u0439 \u043d\u0435\u0442";
    }
    updateButton.setText(title);
    // Both check buttons are disabled while a check runs, so repeated taps cannot start
    // overlapping checks.
    updateButton.setEnabled(!checking);
    updateCheckButton.setEnabled(!checking);
    String status = "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430 " + appVersion();
    if (result.release != null) {
      status = status + " \u2022 \u041f\u0443\u0431\u043b\u0438\u0447\u043d\u0430\u044f "
          + result.release.version;
    }
    // The check time is shown only once a check has finished, formatted in the device locale as
    // day.month.year hours:minutes.
    if (result.checkedAt > 0L) {
      status = status + "\n\u041f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u043e "
          + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
          .format(new Date(result.checkedAt));
    }
    if (result.state == AppUpdates.State.FAILED) {
      status = status
          + "\n\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c";
    }
    // Adds a line when the newer release is one that appUpdates says should not be offered, which
    // the status text calls skipped.
    if (newer && !appUpdates.shouldOffer(result.release)) {
      status = status
          + "\n\u042d\u0442\u043e\u0442 \u0440\u0435\u043b\u0438\u0437 \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d";
    }
    status = status
        + "\n\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0440\u0430\u0437 \u0432 \u0434\u0435\u043d\u044c";
    updateStatus.setText(status);
  }

  /**
   * Called with each update result. It always re-renders the section. A manual check marks the
   * dialog as pending, and the dialog is shown only when updates are resumed, the split is not
   * showing and the window has focus; otherwise the flag stays set for a later result.
   */
  private void onUpdateResult(AppUpdates.Result result, boolean manual) {
    refreshUpdateSettings();
    if (manual) {
      pendingUpdateDialog = true;
    }
    if (pendingUpdateDialog && updatesResumed && !splitShowing && getWindow().getDecorView().hasWindowFocus()) {
      pendingUpdateDialog = false;
      showUpdateInfo();
    }
    // Runs for every result, whether or not the update dialog was shown.
    maybeShowReleaseAfterUpdate();
  }

  /**
   * Downloaded history from appUpdates is merged by Ex5ReleaseHistory when the Ex5 session is
   * enabled, and by ReleaseHistory otherwise.
   */
  private List<UpdateRelease> publicReleaseHistory() {
    List<UpdateRelease> downloaded = appUpdates.publishedHistory();
    return Ex5Session.enabled(this) ? Ex5ReleaseHistory.all(downloaded) : ReleaseHistory.all(downloaded);
  }

  private void addReleaseHistory(LinearLayout parent) {
    LinearLayout content = settingsBlock(parent,
        "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0432\u0435\u0440\u0441\u0438\u0439");
    List<UpdateRelease> publicReleases = publicReleaseHistory();
    long installed = installedVersionCode();
    // Beta entries appear only outside the Ex5 session and only when BetaReleaseHistory finds the
    // installed version code among the releases. Public releases then get their own label so the
    // two lists can be told apart.
    if (!Ex5Session.enabled(this) && BetaReleaseHistory.installed(installed, publicReleases) != null) {
      content.addView(sectionLabel("\u0411\u0435\u0442\u0430-\u0432\u0435\u0440\u0441\u0438\u0438"));
      for (UpdateRelease release : BetaReleaseHistory.through(installed, publicReleases)) {
        addSettingsTile(content,
            "\u0411\u0435\u0442\u0430 " + release.version
                + " \u2022 \u0427\u0442\u043e \u043d\u043e\u0432\u043e\u0433\u043e",
            R.drawable.ic_settings_view)
            .setOnClickListener(v -> showReleaseDetails(release, false, false, true));
      }
      content.addView(sectionLabel("\u041f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0435 \u0440\u0435\u043b\u0438\u0437\u044b"));
    }
    for (UpdateRelease release : publicReleases) {
      addSettingsTile(content,
          release.version + " \u2022 \u0427\u0442\u043e \u043d\u043e\u0432\u043e\u0433\u043e",
          R.drawable.ic_settings_view).setOnClickListener(v -> showReleaseDetails(release, false, false));
    }
  }

  /**
   * Convenience overload for non-beta releases that passes false as the fourth argument.
   */
  private void showReleaseDetails(UpdateRelease release, boolean newer, boolean afterUpdate) {
    showReleaseDetails(release, newer, afterUpdate, false);
  }
}
