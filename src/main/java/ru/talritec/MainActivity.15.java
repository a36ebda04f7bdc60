/*
 * Builds the diagnostics, backup and settings-tile parts of the main screen from code-created
 * views, and routes their actions through DiagnosticDelivery, the system document picker and the
 * public Downloads folder. A diagnostic report is previewed as a Snapshot, and that same snapshot
 * is what gets sent, retried or exported. The sendingDiagnostics flag allows only one send at a
 * time, and pendingReport carries the report text to the Downloads save path. Backups are listed
 * from Downloads as files whose names start with talritec-backup and end in .json, newest
 * first, and can be deleted one by one.
 */
package ru.talritec;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {
    private int foreground;
    private int surfaceColor;
    private int cardColor;
    private int muted;
    private boolean lightTheme;
    private DiagnosticDelivery diagnosticDelivery;
    /**
     * True from the start of send until its callback runs, so a second tap cannot start a parallel
     * upload.
     */
    private boolean sendingDiagnostics;
    /**
     * Null until addDiagnosticsSettings has built the panel, which is why refreshDiagnosticReceipt
     * checks it first.
     */
    private TextView diagnosticReceipt;
    private String lastAttempt = "Ещё не запускалось";
    /**
     * Holds the report text for the Downloads save path. saveDiagnosticsToDownloads empties it, so
     * each export is written at most once.
     */
    private String pendingReport = "";

    private void addDiagnosticsSettings(LinearLayout panel) {
        LinearLayout state = settingsBlock(panel, "Состояние разделения");
        // Shows lastAttempt as it was when the panel was built. Later changes to the field do not
        // update this view.
        TextView stateText = text(lastAttempt, 17, false);
        state.addView(stateText);

        LinearLayout device = settingsBlock(panel, "ГУ и приложение");
        TextView deviceText = text(Build.MODEL + " · Android " + Build.VERSION.RELEASE
                + "\nСборка ГУ · " + Build.DISPLAY + "\nTalriTec · " + appVersion(), 16, false);
        deviceText.setTextColor(muted);
        device.addView(deviceText);

        addSettingsTile(panel, "Показать отчёт", R.drawable.ic_settings_view)
                .setOnClickListener(v -> showDiagnosticReport());
        diagnosticReceipt = text("", 15, false);
        diagnosticReceipt.setTextColor(muted);
        diagnosticReceipt.setTextIsSelectable(true);
        panel.addView(diagnosticReceipt);
        // Called at once so the receipt line starts hidden or filled to match what
        // DiagnosticDelivery already stores.
        refreshDiagnosticReceipt();
    }

    private void refreshDiagnosticReceipt() {
        if (diagnosticReceipt == null) return;
        String receipt = diagnosticDelivery.lastReceipt();
        // An empty receipt hides the view with GONE, so no blank row takes up space. The text is
        // set either way.
        diagnosticReceipt.setVisibility(receipt.isEmpty() ? View.GONE : View.VISIBLE);
        diagnosticReceipt.setText("Последний отправленный отчёт: " + receipt);
    }

    private void showDiagnosticReport() {
        showDiagnosticReport(diagnosticDelivery.preview(buildDiagnosticReport()), false);
    }

    /**
     * When retry is true the dialog shows a stored snapshot, gets a different title and send
     * label, and never offers the nested "previous attempt" tile.
     */
    private void showDiagnosticReport(DiagnosticDelivery.Snapshot report, boolean retry) {
        LinearLayout panel = vertical();
        String modeText = "Разработчик получит только текст, который показан ниже.";
        String receipt = diagnosticDelivery.lastReceipt();
        if (!receipt.isEmpty()) {
            modeText += "\nПоследний отправленный отчёт: " + receipt;
        }
        TextView mode = text(modeText, 15, false);
        mode.setTextColor(muted);
        panel.addView(mode);
        // Read before the dialog is built so the comparison below sees the pending attempt as it
        // was when the dialog opened.
        DiagnosticDelivery.Snapshot current = diagnosticDelivery.pending();
        ScrollView scroller = new ScrollView(this);
        scroller.addView(panel);
        // The dialog is built before the panel is filled so the tile listener can capture it and
        // dismiss it. Views added to panel afterwards still appear because the scroller already
        // holds that panel. The height is the smaller of dp(420) and half the display height: if
        // dp(420) is 840 px on a 1000 px tall screen, the scroller gets 500 px.
        Dialog dialog = panelDialog(retry ? "Предыдущая отправка" : "Отчёт диагностики",
                 scroller, Math.min(dp(420), getResources().getDisplayMetrics().heightPixels / 2),
                 "Закрыть",
                 retry ? "Повторить отправку" : "Отправить разработчику",
                 () -> sendDiagnosticReport(report),
                 "Сохранить TXT", () -> exportDiagnostics(report.report));
        // Offer the previously failed attempt when the fresh report would replace it
        if (!retry && current != null && current.key.equals(report.replaces)) {
            addSettingsTile(panel, "Предыдущая отправка", R.drawable.ic_settings_view)
                    .setOnClickListener(v -> {
                        dialog.dismiss();
                        showDiagnosticReport(current, true);
                    });
            TextView warning = text("Свежий отчёт заменит сохранённую попытку, если его отправить.", 15, false);
            warning.setTextColor(muted);
            panel.addView(warning);
        }
        // The report text goes last and is selectable and monospace, so the exact text the
        // developer receives can be copied as shown.
        TextView reportText = text(report.report, 15, false);
        reportText.setTextIsSelectable(true);
        reportText.setTypeface(Typeface.MONOSPACE);
        reportText.setPadding(0, dp(12), 0, 0);
        panel.addView(reportText);
        showPanelDialog(dialog);
    }

    private boolean sendDiagnosticReport(DiagnosticDelivery.Snapshot report) {
        // Rejects the request while an earlier send is still in progress, so the same snapshot is
        // never submitted twice at once.
        if (sendingDiagnostics) {
            toast("Отчёт уже отправляется");
            return false;
        }
        sendingDiagnostics = true;
        toast("Отправка отчёта…");
        diagnosticDelivery.send(report, (ticket, error) -> {
            // Cleared before the lifecycle check so a send that finishes after the activity closes
            // does not leave the flag stuck.
            sendingDiagnostics = false;
            if (isFinishing() || isDestroyed()) return;
            // A non-empty ticket means success. Otherwise error holds the message for the failure
            // dialog.
            if (!ticket.isEmpty()) {
                refreshDiagnosticReceipt();
                TextView number = text(ticket
                        + "\nСообщите этот номер разработчику.", 21, false);
                number.setTextIsSelectable(true);
                showPanelDialog(panelDialog("Отчёт отправлен", number, ViewGroup.LayoutParams.WRAP_CONTENT,
                        "Готово", null, null));
                return;
            }
            TextView failure = text(error
                    + "\n\nПовторная отправка использует тот же отчёт. Можно открыть свежий отчёт отдельно.",
                    17, false);
            // Retry sends the same snapshot again instead of building a new one, and "new report"
            // opens a fresh preview.
            showPanelDialog(panelDialog("Отправка диагностики", failure, ViewGroup.LayoutParams.WRAP_CONTENT,
                    "Закрыть", "Повторить", () -> sendDiagnosticReport(report),
                    "Новый отчёт", this::showDiagnosticReport));
        });
        return true;
    }

    private void exportDiagnostics(String report) {
        // Stored in the field because the document picker returns its result later, through the
        // activity result for request code 5021.
        pendingReport = report;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, diagnosticFilename());
        try {
            startActivityForResult(save, 5021);
        } catch (ActivityNotFoundException | SecurityException fallback) {
            // When no picker can be started, or starting it is refused, the report is written
            // straight to Downloads instead.
            saveDiagnosticsToDownloads();
        }
    }

    private String diagnosticFilename() {
        // Locale.ROOT keeps the digits in ASCII whatever the device locale is. The milliseconds
        // part keeps two exports made in the same second from getting the same name.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        return "TalriTec-diagnostics-" + stamp + ".txt";
    }

    private void saveDiagnosticsToDownloads() {
        String report = pendingReport;
        // Cleared before the empty check so a failed or repeated call cannot write the same report
        // twice.
        pendingReport = "";
        if (report.isEmpty()) return;
        String filename = diagnosticFilename();
        Uri insertedUri = null;
        try {
            ContentValues pending = new ContentValues();
            pending.put(MediaStore.Downloads.DISPLAY_NAME, filename);
            pending.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            pending.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING=1 keeps the new Downloads entry hidden from other apps until the content
            // is written and the flag is set back to 0 below.
            pending.put(MediaStore.Downloads.IS_PENDING, 1);
            insertedUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, pending);
            if (insertedUri == null) throw new IOException("Downloads unavailable");
            writeDiagnosticReport(insertedUri, report);
            ContentValues published = new ContentValues();
            published.put(MediaStore.Downloads.IS_PENDING, 0);
            // Exactly one updated row means the entry was published. Any other count is treated as
            // a failure, and the catch block deletes the entry.
            if (getContentResolver().update(insertedUri, published, null, null) != 1) {
                throw new IOException("Could not publish report");
            }
            showMessagePanel("Отчёт сохранён",
                    "Файл в папке «Загрузки»\n" + filename, "Готово", null, null);
        } catch (IOException | RuntimeException fallback) {
            // Removes the half-written or unpublished entry so a failed save leaves nothing
            // behind. An error during that cleanup is ignored so the user still sees the toast.
            if (insertedUri != null) {
                try {
                    getContentResolver().delete(insertedUri, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            toast("Не удалось сохранить отчёт в «Загрузки»");
        }
    }

    private void writeDiagnosticReport(Uri uri, String report) throws IOException {
        // ContentResolver.openOutputStream can return null. Try-with-resources closes the stream
        // even when the write throws.
        try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
            if (stream == null) throw new IOException("Could not open report file");
            stream.write(report.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void addBackupSettings(LinearLayout panel) {
        TextView label = text("Сохраняет пресеты и настройки TalriTec в файл JSON.",
                18, false);
        label.setTextColor(muted);
        panel.addView(label, new LinearLayout.LayoutParams(-1, dp(56)));
        addBackupTile(panel, "Сохранить резервную копию", () -> chooseBackupFile(true));
        addBackupTile(panel, "Восстановить из копии", () -> chooseBackupFile(false));
        addBackupTile(panel, "Управление копиями", this::manageBackups);
    }

    private void addBackupTile(LinearLayout panel, String label, Runnable action) {
        addSettingsTile(panel, label, R.drawable.ic_settings_backup)
                .setOnClickListener(v -> action.run());
    }

    /**
     * Returns the button so the caller can attach its own click action. The relative drawables put
     * the icon at the start and a chevron at the end, mirrored in right-to-left layouts.
     */
    private Button addSettingsTile(LinearLayout panel, String label, int iconRes) {
        Button button = button(label, surfaceColor, foreground);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPaddingRelative(dp(16), 0, dp(16), 0);
        button.setCompoundDrawablePadding(dp(12));
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setCompoundDrawablesRelative(
                tileIcon(iconRes, foreground, 24), null,
                tileIcon(R.drawable.ic_settings_chevron, muted, 20), null);
        int surfaceState = lightTheme ? 0xFFE2E8EF : 0xFF2D353E;
        button.setBackground(touchBackground(surfaceState, dp(17)));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, dp(64));
        parameters.topMargin = dp(6);
        parameters.bottomMargin = dp(12);
        panel.addView(button, parameters);
        return button;
    }

    private Drawable tileIcon(int res, int color, int size) {
        // mutate() gives this tile its own drawable state, so the tint does not change other uses
        // of the same resource.
        Drawable drawable = getDrawable(res).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(size), dp(size));
        return drawable;
    }

    private File downloadsFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private File[] downloadsBackups() throws IOException {
        File folder = downloadsFolder();
        // The name check ignores case because the name is lower-cased with Locale.ROOT first, so
        // TalriTec-Backup.JSON matches too.
        File[] backups = folder.listFiles(file -> {
            String name = file.getName().toLowerCase(Locale.ROOT);
            return file.isFile() && name.startsWith("talritec-backup")
                    && name.endsWith(".json");
        });
        // listFiles returns null when the folder cannot be listed. A missing folder counts as "no
        // backups", but an existing folder that cannot be read is reported as an error.
        if (backups == null) {
            if (!folder.exists()) return new File[0];
            throw new IOException("Папка «Загрузки» недоступна");
        }
        // Sorted by modification time in descending order, so the newest backup is listed first.
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified).reversed());
        return backups;
    }

    private void manageBackups() {
        // Any result other than 0 (PERMISSION_GRANTED) asks for storage access with request code
        // 5026 and stops, without listing anything.
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 5026);
            return;
        }
        File[] backups;
        try {
            backups = downloadsBackups();
        } catch (IOException | SecurityException accessError) {
            reportBackupError(false, accessError);
            return;
        }
        if (backups.length == 0) {
            showMessagePanel("В папке «Загрузки» нет копий TalriTec",
                    "Здесь появятся резервные копии TalriTec, сохранённые в «Загрузках».",
                    "Понятно", null, null);
            return;
        }
        LinearLayout panel = vertical();
        ScrollView scroller = new ScrollView(this);
        scroller.addView(panel);
        int rowHeight = dp(56);
        // The dialog grows one row per backup up to six rows. With 9 backups it is 6 × dp(56) tall
        // and the rest scroll.
        Dialog backupDialog = panelDialog("Управление копиями в «Загрузках»",
                scroller, Math.min(backups.length, 6) * rowHeight, "Готово", null, null);
        for (File backup : backups) {
            LinearLayout row = horizontal();
            TextView name = text(backup.getName(), 16, false);
            name.setSingleLine(true);
            // Middle ellipsis keeps both the common prefix and the distinguishing end of long
            // backup names visible.
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            row.addView(name, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            Button delete = button("×", cardColor, foreground);
            delete.setPadding(0, 0, 0, 0);
            delete.setContentDescription("Удалить " + backup.getName());
            row.addView(delete, new LinearLayout.LayoutParams(dp(54),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            panel.addView(row, new LinearLayout.LayoutParams(-1, rowHeight));
            delete.setOnClickListener(v -> showMessagePanel("Удалить резервную копию?",
                    backup.getName(), "Отмена", "Удалить", () -> {
                        try {
                            if (!backup.delete()) {
                                throw new IOException("Не удалось удалить файл");
                            }
                        } catch (IOException | SecurityException deleteError) {
                            Log.w("TalriTec", "Backup deletion failed", deleteError);
                            toast("Не удалось удалить копию");
                            return true;
                        }
                        toast("Резервная копия удалена");
                        // After a successful delete the dialog is closed and rebuilt, so the list
                        // shrinks. Once the last file is gone, the "no backups" message is shown
                        // instead.
                        backupDialog.dismiss();
                        manageBackups();
                        return true;
                    }));
        }
        showPanelDialog(backupDialog);
    }

    private void chooseBackupFile(boolean export) {
        Intent file = new Intent(export
                ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(export ? "application/json" : "*/*");
        if (export) file.putExtra(Intent.EXTRA_TITLE, "TalriTec-backup.json");
        // Separate request codes let the activity result tell a save from a restore.
        int request = export ? 5022 : 5023;
        try {
            startActivityForResult(file, request);
        } catch (ActivityNotFoundException | SecurityException fallback) {
            // Without a usable picker, the same export or import direction falls back to
            // openDownloadsBackup.
            openDownloadsBackup(export);
        }
    }
}
