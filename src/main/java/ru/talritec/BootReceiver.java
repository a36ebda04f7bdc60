/*
 * Runs when the head unit has booted. It records the action it got and the time, which the
 * diagnostic report shows under [Background work], and starts BackgroundNotificationService when
 * the persistent notification is switched on.
 */
package ru.talritec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("background_last_boot_action", intent.getAction())
                .putLong("background_last_boot_time", System.currentTimeMillis()).apply();
        if (prefs.getBoolean(BackgroundNotificationService.PREF_ENABLED, false)) {
            BackgroundNotificationService.start(context);
        }
    }
}
