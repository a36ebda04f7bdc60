/*
 * Saves and restores the app's presets and selected preferences as a versioned JSON backup, either
 * as a timestamped file in the Downloads folder or in a document whose URI comes back through an
 * activity result, and also saves pending diagnostic reports. Export builds one byte array in
 * backupBytes and writes it atomically or through the content resolver. Import reads at most 1
 * MiB, validates every preset and setting, stages all changes in a single SharedPreferences
 * editor, and applies them only after the user confirms. Permission and activity results are
 * routed by request code: 5024/5025 retry the Downloads export/import, 5026 reruns manageBackups,
 * 5027 saves pendingReport, and 5022/5023/5021 carry chosen URIs.
 */
package ru.talritec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Stored as floats; a restore accepts only values from 0 to 1.
     */
    private static final String[] BACKUP_POSITIONS = {"island_x", "island_y",
            "floating_split_return_x", "floating_split_return_y"};
    /**
     * These keys hold preset ids, restored only when the id exists among the backup's own presets.
     */
    private static final String[] BACKUP_PRESET_REFS = {"auto_start_preset_id", "last_preset_id"};

    private SharedPreferences prefs;
    private final List<Preset> presets = new ArrayList<>();
    /**
     * Report text kept between starting a save and its permission or activity result; an empty
     * string means nothing is waiting to be written.
     */
    private String pendingReport = "";

    /**
     * Without the needed storage permission this only requests it and returns;
     * onRequestPermissionsResult later calls back here with export set when the code was 5024.
     */
    private void openDownloadsBackup(boolean export) {
        String permission = export
                ? "android.permission.WRITE_EXTERNAL_STORAGE"
                : "android.permission.READ_EXTERNAL_STORAGE";
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission},
                    export ? 5024 : 5025);
            return;
        }
        try {
            if (export) {
                File downloads = downloadsFolder();
                if (!downloads.isDirectory() && !downloads.mkdirs()) {
                    throw new IOException("Не удалось открыть папку «Загрузки»");
                }
                // Millisecond precision keeps two exports made within the same second from
                // producing the same file name.
                String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT)
                        .format(new Date());
                File file = new File(downloads, "TalriTec-backup-" + time + ".json");
                saveDownloadsBackup(file);
                showMessagePanel("Резервная копия сохранена", "Файл в папке «Загрузки»\n"
                        + file.getName(), "Готово", null, null);
            } else {
                File[] files = downloadsBackups();
                // An empty list shows a hint instead of opening an empty choice dialog.
                if (files.length == 0) {
                    showMessagePanel("В папке «Загрузки» нет копий", "Поместите в «Загрузки» "
                            + "JSON-файл с именем, начинающимся с TalriTec-backup.",
                            "Понятно", null, null);
                    return;
                }
                String[] names = new String[files.length];
                for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
                // The selection callback runs after this try block has finished, so it catches its
                // own errors; readBackup closes the stream itself.
                showChoiceDialog("Резервные копии в «Загрузках»", names, -1, index -> {
                    try {
                        readBackup(new FileInputStream(files[index]));
                    } catch (IOException | JSONException | SecurityException exception) {
                        reportBackupError(false, exception);
                    }
                });
            }
        } catch (IOException | JSONException | SecurityException exception) {
            // The export flag picks the matching toast for the direction that failed.
            reportBackupError(export, exception);
        }
    }

    /**
     * AtomicFile writes into a separate file and replaces the target only in finishWrite, so a
     * failed write leaves any earlier file intact; failWrite discards the partial data before the
     * exception is rethrown.
     */
    private void saveDownloadsBackup(File file) throws IOException, JSONException {
        byte[] bytes = backupBytes();
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            stream.write(bytes);
            atomicFile.finishWrite(stream);
        } catch (IOException | RuntimeException exception) {
            atomicFile.failWrite(stream);
            throw exception;
        }
        // Final check that the renamed file holds exactly the bytes produced.
        if (file.length() != bytes.length) throw new IOException("Не удалось записать файл");
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On denial the held report is cleared, so a later grant cannot save stale text.
        if (requestCode == 5027) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveDiagnosticsToDownloads();
            } else {
                pendingReport = "";
                toast("Для сохранения TXT в «Загрузки» нужен доступ к файлам");
            }
            return;
        }
        // Any other request code belongs to other callers and is ignored here.
        if (requestCode != 5024
                && requestCode != 5025
                && requestCode != 5026) return;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant repeats the original action: 5026 reruns manageBackups, 5024 exports, 5025
            // imports.
            if (requestCode == 5026) manageBackups();
            else openDownloadsBackup(requestCode == 5024);
        } else {
            toast("Для резервной копии разрешите TalriTec доступ к файлам в настройках Android");
        }
    }

    /**
     * Only keys that actually exist in prefs are copied, so unset settings are omitted instead of
     * written as defaults. Presets are embedded as a parsed JSON array, so a malformed stored
     * string throws JSONException. The pretty-printed result is capped at 1048576 bytes, the same
     * limit readBackup enforces, so every exported file can be read back.
     */
    private byte[] backupBytes() throws IOException, JSONException {
        JSONObject settings = new JSONObject();
        Map<String, ?> values = prefs.getAll();
        for (String[] group : new String[][]{BACKUP_SWITCHES, BACKUP_NUMBERS,
                BACKUP_POSITIONS, BACKUP_PRESET_REFS}) {
            for (String key : group) if (values.containsKey(key)) settings.put(key, values.get(key));
        }
        settings.put("favorite_apps", new JSONArray(new ArrayList<>(favoriteApps())));
        JSONObject root = new JSONObject()
                .put("format", "TalriTec")
                .put("version", 1)
                .put("presets", new JSONArray(prefs.getString("presets", "[]")))
                .put("settings", settings);
        byte[] bytes = root.toString(2).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 1048576) throw new IOException("Файл слишком большой");
        return bytes;
    }

    private void writeBackup(Uri uri) throws IOException, JSONException {
        byte[] bytes = backupBytes();
        // Mode "wt" truncates the target, so a shorter backup leaves no trailing bytes from an
        // older one.
        try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
            if (stream == null) throw new IOException("Не удалось открыть файл");
            stream.write(bytes);
        }
        toast("Резервная копия сохранена");
    }

    /**
     * Everything is parsed and validated before any preference changes; a thrown exception at any
     * point leaves prefs untouched.
     */
    private void readBackup(InputStream rawInput) throws IOException, JSONException {
        JSONObject root;
        try (InputStream input = rawInput) {
            if (input == null) throw new IOException("Не удалось открыть файл");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each append: with 1048000 bytes held and a read of 8192,
                // 1056192 exceeds 1048576 and the read stops, so memory never grows far past the
                // limit.
                if (output.size() + read > 1048576) {
                    throw new IOException("Файл слишком большой");
                }
                output.write(buffer, 0, read);
            }
            root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
        // A missing version yields optInt 0 and is rejected like any other version.
        if (!"TalriTec".equals(root.optString("format")) || root.optInt("version") != 1) {
            throw new JSONException("Формат резервной копии не поддерживается");
        }
        JSONArray backupPresets = root.getJSONArray("presets");
        Set<String> presetIds = new LinkedHashSet<>();
        for (int index = 0; index < backupPresets.length(); index++) {
            JSONObject item = backupPresets.getJSONObject(index);
            String id = backupString(item, "id");
            String left = backupString(item, "left");
            String right = backupString(item, "right");
            // The name is read only to require that it is a string.
            backupString(item, "name");
            // An empty third skips the three-window checks. With arrangement 2, ratio 40 and
            // secondRatio 45, the sum 85 exceeds 80 and the preset is rejected; ratio 30 with
            // secondRatio 50 gives 80 and passes.
            if (item.has("third")) {
                String third = backupString(item, "third");
                int arrangement = item.optInt("layout", 0);
                int secondRatio = item.optInt("secondRatio", 50);
                if (!third.isEmpty() && (third.equals(left) || third.equals(right)
                        || arrangement < 0 || arrangement > 2 || secondRatio < 20
                        || secondRatio > 80
                        || (arrangement == 2 && (item.optInt("ratio", 50) > 60
                        || item.optInt("ratio", 50) + secondRatio > 80)))) {
                    throw new JSONException("Некорректные параметры трёх окон");
                }
            }
            // add returns false for a repeated id, so duplicate ids reject the whole backup; the
            // set is later used to filter preset references.
            if (id.isEmpty() || !presetIds.add(id) || left.isEmpty() || right.isEmpty()
                    || left.equals(right)) {
                throw new JSONException("Некорректный пресет");
            }
        }

        // Changes are only staged here; nothing reaches prefs until apply runs in the confirmation
        // callback.
        SharedPreferences.Editor changes = prefs.edit()
                .putString("presets", backupPresets.toString())
                .remove("last_split_snapshot");
        // If a setting is invalid this throws before the panel is shown, and the staged editor is
        // simply dropped.
        restoreBackupSettings(changes, root.getJSONObject("settings"), presetIds);
        showMessagePanel("Восстановить резервную копию?", "Текущие пресеты и настройки "
                + "TalriTec будут заменены.\nПресетов в копии: "
                + backupPresets.length(), "Отмена", "Восстановить", () -> {
            changes.apply();
            // The in-memory list is cleared so loadPresets rebuilds it from the restored prefs,
            // then observers of PresetProvider.PRESETS are notified.
            presets.clear();
            loadPresets();
            getContentResolver().notifyChange(PresetProvider.PRESETS, null);
            // The background notification service is started or stopped to match the restored
            // switch.
            if (prefs.getBoolean("background_notification", false)) {
                startBackgroundNotification();
            } else {
                stopService(new Intent(this, BackgroundNotificationService.class));
            }
            showHome();
            toast("Резервная копия восстановлена");
            return true;
        });
    }

    /**
     * Each key is removed first and written again only when the backup holds a valid value, so
     * settings absent from the backup lose their current values. Types are strict: switches must
     * be JSON booleans, numbers must be Integer.
     */
    private void restoreBackupSettings(SharedPreferences.Editor changes, JSONObject settings,
            Set<String> presetIds) throws JSONException {
        // Older backups stored the resize mode as a boolean.
        if (!settings.has("split_resize_control") && settings.has("live_split_drag")) {
            Object legacy = settings.get("live_split_drag");
            if (!(legacy instanceof Boolean)) {
                throw new JSONException("Некорректный способ изменения размеров");
            }
            // true becomes 1 and false 0, the only values the numeric checks below accept for
            // split_resize_control.
            settings.put("split_resize_control", ((Boolean) legacy) ? 1 : 0);
        }
        Set<String> favoriteApps = new LinkedHashSet<>();
        if (settings.has("favorite_apps")) {
            Object raw = settings.get("favorite_apps");
            // At most 512 entries, each a string of up to 255 characters with two or more
            // dot-separated segments of letters, digits or underscores: "a.b" passes, "ab" fails.
            if (!(raw instanceof JSONArray) || ((JSONArray) raw).length() > 512) {
                throw new JSONException("Некорректный список избранных приложений");
            }
            JSONArray favorites = (JSONArray) raw;
            for (int index = 0; index < favorites.length(); index++) {
                Object value = favorites.get(index);
                if (!(value instanceof String) || ((String) value).length() > 255
                        || !((String) value).matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) {
                    throw new JSONException("Некорректное избранное приложение");
                }
                favoriteApps.add((String) value);
            }
        }
        // Written even when empty, so current favorites are always replaced.
        changes.putStringSet("favorite_apps", favoriteApps);
        for (String key : BACKUP_SWITCHES) {
            changes.remove(key);
            if (settings.has(key)) {
                Object value = settings.get(key);
                if (!(value instanceof Boolean)) {
                    throw new JSONException("Некорректная настройка " + key);
                }
                changes.putBoolean(key, (Boolean) value);
            }
        }
        for (String key : BACKUP_NUMBERS) {
            changes.remove(key);
            if (settings.has(key)) {
                Object rawValue = settings.get(key);
                // A value written as 1.5 parses as a Double and is rejected rather than truncated.
                if (!(rawValue instanceof Integer)) {
                    throw new JSONException("Некорректная настройка " + key);
                }
                int value = (Integer) rawValue;
                // ui_scale must be 100 to 150 in steps of 10 (110 passes, 115 fails); any
                // *_start_minute must be 0 to 1439.
                if (("ui_scale".equals(key)
                        && (value < 100 || value > 150 || value % 10 != 0))
                        || ("split_resize_control".equals(key) && (value < 0 || value > 1))
                        || ("ex5_return_mode".equals(key) && (value < 0 || value > 2))
                        || ("floating_split_return_size".equals(key)
                        && !FloatingSplitReturn.validSize(value))
                        || ("theme_mode".equals(key) && (value < 0 || value > 2))
                        || ("island_transparency".equals(key) && (value < 0 || value > 100))
                        || (key.endsWith("_start_minute") && (value < 0 || value >= 24 * 60))) {
                    throw new JSONException("Некорректное значение " + key);
                }
                changes.putInt(key, value);
            }
        }
        for (String key : BACKUP_POSITIONS) {
            changes.remove(key);
            if (settings.has(key)) {
                double value = settings.getDouble(key);
                // The negated test also rejects NaN, which fails every comparison.
                if (!(value >= 0d && value <= 1d)) {
                    throw new JSONException("Некорректное положение элемента");
                }
                changes.putFloat(key, (float) value);
            }
        }
        for (String key : BACKUP_PRESET_REFS) {
            changes.remove(key);
            if (settings.has(key)) {
                String id = backupString(settings, key);
                // A reference to an id the backup lacks is dropped silently; the key was already
                // removed, so it stays unset.
                if (presetIds.contains(id)) changes.putString(key, id);
            }
        }
    }

    /**
     * Unlike getString, a non-string such as the number 5 is rejected instead of converted; a
     * missing key throws from get.
     */
    private String backupString(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException("Некорректное поле " + key);
        return (String) value;
    }

    /**
     * The full exception goes to the log; the user sees only a generic message for the direction
     * that failed.
     */
    private void reportBackupError(boolean export, Exception exception) {
        Log.w("TalriTec", "Backup operation failed", exception);
        toast(export ? "Не удалось сохранить резервную копию"
                : "Не удалось прочитать резервную копию TalriTec");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data can be null, for example when the picker is cancelled.
        Uri uri = data == null ? null : data.getData();
        if (requestCode == 5022 || requestCode == 5023) {
            if (resultCode != RESULT_OK || uri == null) return;
            try {
                if (requestCode == 5022) writeBackup(uri);
                else readBackup(getContentResolver().openInputStream(uri));
            } catch (Exception exception) {
                reportBackupError(requestCode == 5022, exception);
            }
            return;
        }
        if (requestCode != 5021) return;
        // The held text is consumed before the result is checked, so a cancelled or failed save
        // never leaves it behind.
        String report = pendingReport;
        pendingReport = "";
        if (resultCode == RESULT_OK && uri != null) {
            // Empty text means nothing is held to write, so the user is asked to reopen the
            // report.
            if (report.isEmpty()) {
                toast("Откройте отчёт заново и повторите сохранение");
                return;
            }
            try {
                writeDiagnosticReport(uri, report);
                toast("Диагностический отчёт сохранён");
            } catch (IOException | RuntimeException error) {
                toast("Не удалось сохранить отчёт");
            }
        } else {
            toast("Сохранение отчёта отменено");
        }
    }
}
