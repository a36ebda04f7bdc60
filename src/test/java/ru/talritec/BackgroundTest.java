/*
 * Robolectric tests of background work on a 1280×720 landscape screen. They cover the
 * persistent-notification switch and BackgroundNotificationService, what a tap on its notification
 * opens, BootReceiver's record of the last boot, and the battery-optimization card. Settings are
 * changed through the UI by their visible labels. Services and activities that the app starts or
 * stops are read back from the shadow application, because Robolectric records them rather than
 * running them.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BackgroundTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    @Before
    public void setUp() {
        Ui.prefs().edit().putLong("seen_beta_release", 1074).commit();
    }

    private static ActivityController<MainActivity> backgroundSettings() {
        // Launches MainActivity and opens the background-work section. The controller is returned
        // so that a test can pause and resume the same activity.
        ActivityController<MainActivity> controller = Ui.launch();
        Ui.click("Запуск и фоновая работа");
        return controller;
    }

    private static Intent nextService() {
        // Takes the next service start that Robolectric recorded, or null when none is left.
        return shadowOf(Ui.app()).getNextStartedService();
    }

    @Test
    public void notificationSwitchRunsTheService() {
        backgroundSettings();
        Ui.click("Постоянное уведомление");
        assertTrue(Ui.prefs().getBoolean("background_notification", false));
        assertEquals(BackgroundNotificationService.class.getName(), nextService().getComponent().getClassName());
        // The switch only requests the start, so the test creates the service and sends it one
        // start command by hand to see what it posts.
        ServiceController<BackgroundNotificationService> service =
                Robolectric.buildService(BackgroundNotificationService.class).create().startCommand(0, 1);
        NotificationManager manager = Ui.app().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Фоновая работа включена", shadowOf(shown).getContentText());
        assertEquals("background_work", shown.getChannelId());
        // The ongoing bit is tested through a mask, so other flags on the notification do not
        // affect the check.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // While the switch is on, the service keeps running after its start command.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // A second click turns the switch off, which clears the preference and asks the system to
        // stop the same service.
        Ui.click("Постоянное уведомление");
        assertFalse(Ui.prefs().getBoolean("background_notification", true));
        assertEquals(BackgroundNotificationService.class.getName(),
                shadowOf(Ui.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceStartedWhileSwitchedOffStopsItself() {
        ServiceController<BackgroundNotificationService> service =
                Robolectric.buildService(BackgroundNotificationService.class).create().startCommand(0, 1);
        // The preference is unset here, so it reads as off. The service must stop itself and also
        // end its foreground state.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void tappingTheNotificationBringsTheAppForward() throws Exception {
        Ui.prefs().edit().putBoolean("background_notification", true).commit();
        Robolectric.buildService(BackgroundNotificationService.class).create().startCommand(0, 1);
        NotificationManager manager = Ui.app().getSystemService(NotificationManager.class);
        // Fires the notification's PendingIntent the way a tap would. The activity it starts is
        // recorded, not launched.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Intent opened = shadowOf(Ui.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead of
        // stacking a new copy.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test
    public void bootIsRecordedAndStartsTheServiceOnlyWhenSwitchedOn() {
        long before = System.currentTimeMillis();
        // The broadcast waits in the queue until the main looper runs, so the test idles before
        // reading what BootReceiver wrote.
        Ui.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, Ui.prefs().getString("background_last_boot_action", ""));
        long time = Ui.prefs().getLong("background_last_boot_time", 0);
        // Only a lower bound, taken before the broadcast, is checked, so the test does not depend
        // on the clock.
        assertTrue(time >= before);
        // The switch is still off at this point, so no service start may be recorded.
        assertNull(nextService());

        Ui.prefs().edit().putBoolean("background_notification", true).commit();
        Ui.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        assertEquals(BackgroundNotificationService.class.getName(), nextService().getComponent().getClassName());

        Ui.launch();
        Ui.click("Диагностика");
        Ui.click("Показать отчёт");
        assertTrue(Ui.texts().toString().contains("Last boot action: android.intent.action.BOOT_COMPLETED"));
    }

    private static void settingsScreen(String action) {
        // Registers a com.android.settings activity that answers the given action in the DEFAULT
        // category, so intents for it resolve. The REQUEST action carries package: data, so its
        // filter also needs that scheme to match.
        ComponentName screen = new ComponentName("com.android.settings", action);
        shadowOf(Ui.app().getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.startsWith("android.settings.REQUEST")) filter.addDataScheme("package");
        shadowOf(Ui.app().getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    @Test
    public void batteryCardFollowsTheExemption() {
        ActivityController<MainActivity> controller = backgroundSettings();
        // With no settings screen registered, the card reports that optimization is on and offers
        // no button.
        assertTrue(Ui.texts().contains("Оптимизация включена. На этом ГУ экран настройки недоступен."));
        assertNull(Ui.find("Отключить оптимизацию"));

        settingsScreen("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        settingsScreen("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        // The card is checked again only after a pause and resume, once both screens can be
        // resolved.
        controller.pause().resume();
        Ui.idle();
        assertTrue(Ui.texts().contains("Оптимизация для TalriTec включена"));
        Ui.click("Отключить оптимизацию");
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:ru.talritec", request.getDataString());

        PowerManager power = Ui.app().getSystemService(PowerManager.class);
        // Once the app is exempt, the card's text changes and its button opens the general
        // exemption list instead of the request.
        shadowOf(power).setIgnoringBatteryOptimizations("ru.talritec", true);
        controller.pause().resume();
        Ui.idle();
        assertTrue(Ui.texts().contains("TalriTec добавлен в исключения Android"));
        Ui.click("Настройки Android");
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
                shadowOf(controller.get()).getNextStartedActivity().getAction());
    }
}
