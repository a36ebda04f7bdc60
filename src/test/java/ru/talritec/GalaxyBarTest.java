/*
 * Checks the entry points the app offers to other software: the PresetProvider cursor, the
 * LAUNCH_PRESET shortcut to PresetLauncher, the ordered CLOSE_FROM_TASK_MANAGER and SELECT_CAMERA
 * broadcasts, and the SideCameraActivity camera window. Every test seeds two presets, p1 with Maps
 * and Music and p2 with the left camera app and Maps. A broadcast's result code shows whether the
 * app acted on it. Camera windows built here are collected in a list and stopped after each test.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talritec.SplitLaunchTest.MAPS;
import static ru.talritec.SplitLaunchTest.MUSIC;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GalaxyBarTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    private static final String LEFT_CAMERA = "ru.talritec.camera.left";

    @Before
    public void apps() {
        SplitLaunchTest.installApps();
        Ui.savePresets(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 50, 50),
                Ui.preset("p2", "Камера", LEFT_CAMERA, MAPS, "", 0, 50, 50));
    }

    /**
     * Each SideCameraActivity built by startCamera is added here for stopCameras.
     */
    private final List<ActivityController<SideCameraActivity>> cameras = new java.util.ArrayList<>();

    /** CameraHub's panes are static: the camera windows are stopped before the next test. */
    @After
    public void stopCameras() {
        for (ActivityController<SideCameraActivity> camera : cameras) camera.pause().stop();
    }

    private static Intent shortcut(String id) {
        // Names PresetLauncher by class so the intent goes only to this app; preset_id picks the
        // preset.
        return new Intent("ru.talritec.action.LAUNCH_PRESET")
                .setClassName(Ui.app().getPackageName(), "ru.talritec.PresetLauncher")
                .putExtra("preset_id", id);
    }

    /** Sends an ordered broadcast as GalaxyBar does and answers the result code. */
    private static int ordered(Intent intent) {
        // Integer.MIN_VALUE remains only if the final receiver never ran. Otherwise the value is
        // the code the app's receiver set, or the initial 0 if none changed it.
        int[] result = {Integer.MIN_VALUE};
        Ui.app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent received) { result[0] = getResultCode(); }
        }, null, 0, null, null);
        // idle lets the broadcast reach its receivers before the result is read.
        Ui.idle();
        return result[0];
    }

    @Test
    public void providerListsThePresets() {
        Cursor cursor = Ui.app().getContentResolver().query(PresetProvider.PRESETS, null, null, null, null);
        // Rows come back in saved order, p1 then p2, with id and name columns.
        assertEquals(2, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("p1", cursor.getString(cursor.getColumnIndexOrThrow("id")));
        assertEquals("Дорога", cursor.getString(cursor.getColumnIndexOrThrow("name")));
        cursor.moveToNext();
        assertEquals("Камера", cursor.getString(cursor.getColumnIndexOrThrow("name")));
        cursor.close();
    }

    @Test
    public void shortcutLaunchesItsPresetWhetherClosedOrOpen() {
        ActivityController<MainActivity> controller =
                Ui.launch(shortcut("p1"));
        Ui.wait(500);
        MainActivity activity = controller.get();
        assertEquals(List.of(MAPS, MUSIC), SplitLaunchTest.startedOnVirtualDisplays(activity));
        // After launching, the intent the activity keeps no longer carries preset_id and has
        // become ACTION_MAIN.
        assertNull(activity.getIntent().getStringExtra("preset_id"));
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());

        Ui.click("Закрыть пресет");
        // With the activity already open, a new shortcut intent launches the same preset again.
        controller.newIntent(shortcut("p1"));
        Ui.wait(500);
        assertEquals(List.of(MAPS, MUSIC), SplitLaunchTest.startedOnVirtualDisplays(activity));

        controller.newIntent(shortcut("nope"));
        assertEquals("Пресет TalriTec не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taskManagerClosesTheSplitOrTheTask() {
        MainActivity activity = SplitLaunchTest.launchPreset(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 50, 50));
        Intent close = new Intent("ru.talritec.action.CLOSE_FROM_TASK_MANAGER");
        // A task id other than the activity's is ignored (0), and so is a matching task whose
        // preset_label names another preset; the split stays open.
        assertEquals(0, ordered(new Intent(close).putExtra("task_id", activity.getTaskId() + 1)));
        assertEquals(0, ordered(new Intent(close).putExtra("task_id", activity.getTaskId())
                .putExtra("preset_label", "TalriTec · Другой")));
        assertTrue(Ui.shows("Закрыть пресет"));
        // With the matching label the split closes and the activity returns to its list without
        // finishing (-1); with no label, the whole task is finished.
        assertEquals(-1, ordered(new Intent(close).putExtra("task_id", activity.getTaskId())
                .putExtra("preset_label", "TalriTec · Дорога")));
        assertFalse(Ui.shows("Закрыть пресет"));
        assertTrue(Ui.texts().contains("Мои пресеты"));
        assertFalse(activity.isFinishing());
        assertEquals(-1, ordered(new Intent(close).putExtra("task_id", activity.getTaskId())));
        assertTrue(activity.isFinishing());
    }

    private SideCameraActivity startCamera(MainActivity activity, boolean permitted) {
        // Takes the next activity started for result and checks that it is the camera window; the
        // CAMERA permission is granted only when permitted is true.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SideCameraActivity.class.getName(), started.getComponent().getClassName());
        if (permitted) shadowOf(Ui.app()).grantPermissions(android.Manifest.permission.CAMERA);
        ActivityController<SideCameraActivity> controller =
                Robolectric.buildActivity(SideCameraActivity.class, started).setup();
        cameras.add(controller);
        SideCameraActivity camera = controller.get();
        // The platform makes the texture available once the view is drawn.
        SurfaceTexture texture = new SurfaceTexture(false);
        camera.preview.setSurfaceTexture(texture);
        camera.preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 800, 1280);
        // idle lets the camera window act on the surface before its status is read.
        Ui.idle();
        return camera;
    }

    @Test
    public void cameraWindowOpensTheCameraOrAsksForPermission() throws Exception {
        CameraManager cameras = Ui.app().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        MainActivity activity = launchCameraPreset();
        SideCameraActivity camera = startCamera(activity, false);
        // Without the permission, the status asks for camera access.
        assertEquals("Разрешите доступ к камере", camera.status.getText().toString());

        activity = launchCameraPreset();
        camera = startCamera(activity, true);
        assertEquals("Подключение камеры…", camera.status.getText().toString());
        TextureView.SurfaceTextureListener listener = camera.preview.getSurfaceTextureListener();
        // The connecting status clears once the first frame is reported through the texture
        // listener.
        listener.onSurfaceTextureUpdated(camera.preview.getSurfaceTexture());
        assertEquals("", camera.status.getText().toString());
    }

    private static MainActivity launchCameraPreset() {
        MainActivity activity = Ui.launch().get();
        Ui.click("Запустить пресет · Камера");
        Ui.wait(500);
        // Discards the first activity started for result, so startCamera reads the one after it.
        shadowOf(activity).getNextStartedActivityForResult();
        return activity;
    }

    @Test
    public void selectCameraSwitchesTheSide() {
        MainActivity activity = Ui.launch().get();
        Ui.click("Запустить пресет · Камера");
        Ui.wait(500);
        shadowOf(activity).getNextStartedActivityForResult();
        Intent select = new Intent("ru.talritec.action.SELECT_CAMERA").putExtra("left", false);
        // Before a camera window exists, the broadcast is not handled (0). Once one is open it is
        // handled (-1): the window moves from the left to the right camera and the replace control
        // is relabelled.
        assertEquals(0, ordered(select));
        SideCameraActivity camera = startCamera(activity, true);
        assertTrue(camera.left);
        assertEquals(-1, ordered(select));
        assertFalse(camera.left);
        assertTrue(Ui.shows("Заменить окно 1 · Правая камера"));
    }
}
