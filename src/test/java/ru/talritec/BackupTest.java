/*
 * Robolectric tests of saving presets and a chosen set of settings as a JSON backup, and of
 * restoring from it. setUp installs the SplitLaunchTest apps, saves two presets and writes the
 * backed-up settings plus one unrelated key. A backup is saved through the document picker or,
 * when noPicker leaves only the permission screen, into Download/ after a storage permission
 * grant. Restore is tried from the picker, from the Downloads list and with malformed files. The
 * last test lists the copies in Download/ and deletes one.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talritec.SplitLaunchTest.MAPS;
import static ru.talritec.SplitLaunchTest.MUSIC;
import static ru.talritec.SplitLaunchTest.RADIO;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BackupTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    @Before
    public void setUp() {
        Ui.prefs().edit().putLong("seen_beta_release", 1074).commit();
        SplitLaunchTest.installApps();
        // p1 has no third app and p2 has a third, RADIO, so both preset shapes go through the
        // backup.
        Ui.savePresets(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 60, 50),
                Ui.preset("p2", "Три", MAPS, MUSIC, RADIO, 2, 40, 30));
        // unrelated is not among the backed-up settings, so backupHoldsPresetsAndListedSettings
        // checks that it is left out.
        Ui.prefs().edit().putInt("ui_scale", 130).putBoolean("rounded_windows", true)
                .putFloat("island_x", 0.25f).putString("auto_start_preset_id", "p2")
                .putStringSet("favorite_apps", Set.of(RADIO)).putString("unrelated", "x").commit();
    }

    private static MainActivity backupTab() {
        MainActivity activity = Ui.launch().get();
        Ui.click("Резервная копия");
        return activity;
    }

    private static String saveThroughPicker(MainActivity activity) {
        Ui.click("Сохранить резервную копию");
        // The click asks for a CREATE_DOCUMENT picker under request code 5022. Robolectric records
        // that request instead of opening a picker.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(5022, picker.requestCode);
        Uri chosen = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The shadow content resolver gives this buffer to whoever opens the chosen URI for
        // writing, so the saved bytes can be read back.
        shadowOf(Ui.app().getContentResolver()).registerOutputStream(chosen, file);
        // Delivers the picker's result as if the user had chosen the URI. The backup has been
        // written by the time this call returns.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        return file.toString(StandardCharsets.UTF_8);
    }

    private static void grant(MainActivity activity, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Exactly one permission must have been requested, and it must be the expected one.
        assertEquals(List.of(permission), List.of(request.requestedPermissions));
        shadowOf(Ui.app()).grantPermissions(permission);
        // Robolectric does not call back on its own, so the result is passed to the activity by
        // hand and queued work is then run.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Ui.idle();
    }

    /** The head unit has no document picker, only the platform's permission screen. */
    private static void noPicker() {
        // With checkActivities on, starting an intent that no registered activity answers fails,
        // so the document picker intents find nothing.
        shadowOf(Ui.app()).checkActivities(true);
        android.content.ComponentName screen = new android.content.ComponentName(
                Ui.app().getPackageManager().getPermissionControllerPackageName(), "GrantPermissions");
        // The permission controller's screen is registered so that a permission request still
        // resolves.
        shadowOf(Ui.app().getPackageManager()).addActivityIfNotPresent(screen);
        android.content.IntentFilter filter = new android.content.IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Ui.app().getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void backupHoldsPresetsAndListedSettings() throws Exception {
        MainActivity activity = backupTab();
        JSONObject backup = new JSONObject(saveThroughPicker(activity));
        assertEquals("Резервная копия сохранена", ShadowToast.getTextOfLatestToast());
        assertEquals("TalriTec", backup.getString("format"));
        assertEquals(1, backup.getInt("version"));
        assertEquals(2, backup.getJSONArray("presets").length());
        JSONObject settings = backup.getJSONObject("settings");
        assertEquals(130, settings.getInt("ui_scale"));
        assertTrue(settings.getBoolean("rounded_windows"));
        assertEquals("p2", settings.getString("auto_start_preset_id"));
        assertEquals(RADIO, settings.getJSONArray("favorite_apps").getString(0));
        assertFalse(settings.has("unrelated"));
        // theme_mode was never written in setUp, and it is absent from the backup as well.
        assertFalse(settings.has("theme_mode"));

        // No picker: after the storage permission the copy goes to Download/.
        noPicker();
        Ui.click("Сохранить резервную копию");
        grant(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File[] files = downloads().listFiles();
        assertEquals(1, files.length);
        // The file name is TalriTec-backup- followed by groups of eight, six and three digits.
        assertTrue(files[0].getName().matches("TalriTec-backup-\\d{8}-\\d{6}-\\d{3}\\.json"));
        // Both texts are parsed and printed again before they are compared, so the copy in
        // Download/ must hold the same backup as the picker save.
        assertEquals(backup.toString(), new JSONObject(Files.readString(files[0].toPath())).toString());
        assertTrue(Ui.texts().contains("Резервная копия сохранена"));
    }

    @Test
    public void restoreBringsPresetsAndSettingsBack() throws Exception {
        MainActivity activity = backupTab();
        String backup = saveThroughPicker(activity);
        // Replaces the presets and changes settings so that the restore has something to undo.
        // background_notification is not in the backup.
        Ui.savePresets(Ui.preset("p9", "Другой", RADIO, MUSIC, "", 0, 50, 50));
        Ui.prefs().edit().putInt("ui_scale", 100).putBoolean("background_notification", true)
                .remove("auto_start_preset_id").commit();
        // The one-element array lets the anonymous observer record the change, since it cannot
        // assign to a plain local variable.
        boolean[] notified = {false};
        Ui.app().getContentResolver().registerContentObserver(PresetProvider.PRESETS, false,
                new ContentObserver(null) {
                    @Override public void onChange(boolean selfChange) { notified[0] = true; }
                });

        Ui.click("Восстановить из копии");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Restore opens its picker under request code 5023, distinct from the 5022 that saving
        // uses.
        assertEquals(5023, picker.requestCode);
        Uri chosen = Uri.parse("content://documents/backup.json");
        shadowOf(Ui.app().getContentResolver()).registerInputStream(chosen,
                new ByteArrayInputStream(backup.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // Reading the file only asks for confirmation. Nothing is restored until Восстановить is
        // clicked.
        assertTrue(Ui.texts().contains("Восстановить резервную копию?"));
        Ui.click("Восстановить");
        assertEquals("Резервная копия восстановлена", ShadowToast.getTextOfLatestToast());
        assertEquals(130, Ui.prefs().getInt("ui_scale", 0));
        assertEquals("p2", Ui.prefs().getString("auto_start_preset_id", ""));
        // A key missing from the backup is removed rather than kept. So background_notification is
        // gone, and the service it had enabled is stopped.
        assertFalse(Ui.prefs().contains("background_notification"));
        // Readers of PresetProvider are told about the new presets through the PRESETS URI.
        assertTrue(notified[0]);
        Intent stopped = shadowOf(Ui.app()).getNextStoppedService();
        assertEquals(BackgroundNotificationService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(Ui.texts().contains("Дорога"));
        assertTrue(Ui.texts().contains("Три"));
        // The list shows the backup's two presets and not the one saved just before the restore.
        assertFalse(Ui.texts().contains("Другой"));

        // The same copy chosen from the Downloads list.
        Files.writeString(new File(downloads(), "TalriTec-backup-1.json").toPath(), backup);
        // The presets are replaced again so that the second restore has a visible effect.
        Ui.savePresets(Ui.preset("p9", "Другой", RADIO, MUSIC, "", 0, 50, 50));
        noPicker();
        Ui.click("Резервная копия");
        Ui.click("Восстановить из копии");
        grant(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without a picker, the restore lists the backup files in Download/ by name, and this one
        // is chosen by its label.
        Ui.click("TalriTec-backup-1.json");
        Ui.click("Восстановить");
        assertTrue(Ui.texts().contains("Дорога"));
    }

    @Test
    public void filesThatAreNotSuchBackupsAreRefused() throws Exception {
        MainActivity activity = backupTab();
        JSONObject good = new JSONObject(saveThroughPicker(activity));
        // Each put changes good in place, so the cases build on one another. The second sets
        // version 2. The third sets version back to 1 and adds a string ui_scale, so only one
        // value is bad in each file. From the ninth case on, settings are empty and only the
        // presets differ. The last case is a valid header padded past 1 MiB.
        String[] bad = {
                good.toString().replace("\"TalriTec\"", "\"Other\""),
                good.put("version", 2).toString(),
                good.put("version", 1).put("settings", new JSONObject().put("ui_scale", "130")).toString(),
                good.put("settings", new JSONObject().put("ui_scale", 115)).toString(),
                good.put("settings", new JSONObject().put("theme_mode", 3)).toString(),
                good.put("settings", new JSONObject().put("rounded_windows", 1)).toString(),
                good.put("settings", new JSONObject().put("island_x", 1.5)).toString(),
                good.put("settings", new JSONObject().put("favorite_apps", new org.json.JSONArray().put("noDot"))).toString(),
                good.put("settings", new JSONObject()).put("presets", new org.json.JSONArray()
                        .put(new JSONObject(Ui.preset("a", "A", MAPS, MAPS, "", 0, 50, 50)))).toString(),
                good.put("presets", new org.json.JSONArray()
                        .put(new JSONObject(Ui.preset("a", "A", MAPS, MUSIC, RADIO, 2, 50, 40)))).toString(),
                "{\"format\":\"TalriTec\",\"version\":1,\"pad\":\"" + "x".repeat(1024 * 1024) + "\"}"};
        // Read before the loop, so the end of the test can show that no refused file changed the
        // stored presets.
        String presetsBefore = Ui.prefs().getString("presets", "");
        for (String file : bad) {
            Ui.click("Восстановить из копии");
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            Uri chosen = Uri.parse("content://documents/other.json");
            shadowOf(Ui.app().getContentResolver()).registerInputStream(chosen,
                    new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)));
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
            // The first 200 characters of each case serve as the assertion message. This names the
            // failing case without printing the 1 MiB one in full.
            assertEquals(file.substring(0, Math.min(200, file.length())),
                    "Не удалось прочитать резервную копию TalriTec", ShadowToast.getTextOfLatestToast());
            // A refused file must never reach the confirmation dialog.
            assertFalse(Ui.texts().contains("Восстановить резервную копию?"));
            // Clearing the toasts stops a toast left by one case from satisfying the check in the
            // next.
            ShadowToast.reset();
        }
        assertEquals(presetsBefore, Ui.prefs().getString("presets", ""));
        // ui_scale keeps its setUp value of 130, even though several refused files carried other
        // ui_scale values.
        assertEquals(130, Ui.prefs().getInt("ui_scale", 0));
    }

    @Test
    public void copiesInDownloadsAreListedNewestFirstAndDeleted() throws Exception {
        File older = new File(downloads(), "TalriTec-backup-old.json");
        File newer = new File(downloads(), "TalriTec-backup-new.json");
        downloads().mkdirs();
        Files.writeString(older.toPath(), "{}");
        Files.writeString(newer.toPath(), "{}");
        // The times are in milliseconds: 1,000,000 for older and 2,000,000 for newer, so newer
        // must be listed first.
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
        MainActivity activity = backupTab();
        Ui.click("Управление копиями");
        // Managing the copies asks for the write permission before the list appears.
        grant(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> texts = Ui.texts();
        assertTrue(texts.indexOf(newer.getName()) >= 0 && texts.indexOf(newer.getName()) < texts.indexOf(older.getName()));
        // Each row's delete control is labelled Удалить followed by the file name, and deleting
        // asks for confirmation first.
        Ui.click("Удалить " + older.getName());
        assertTrue(Ui.texts().contains("Удалить резервную копию?"));
        Ui.click("Удалить");
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertFalse(Ui.texts().contains(older.getName()));
    }
}
