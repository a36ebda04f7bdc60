/*
 * Runs a foreground service whose only job is an ongoing low-importance notification, shown as
 * soon as the service is created. start() requests the service from any context and reports a
 * refusal instead of throwing. onStartCommand then reads the shared talritec preferences and
 * stops the service again if the flag is off. Tapping the notification brings the launcher
 * activity forward.
 */
package ru.talritec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/** Keeps the runtime opt-in notification visible while requesting longer process persistence. */
public final class BackgroundNotificationService extends Service {
    /**
     * Stored in the talritec preference file; off by default.
     */
    static final String PREF_ENABLED = "background_notification";
    private static final String CHANNEL_ID = "background_work";
    private static final int NOTIFICATION_ID = 21_401;

    static boolean start(Context context) {
        // Returns false and logs when the platform refuses the foreground start with either
        // exception, so callers can react.
        try { return context.startForegroundService(new Intent(context, BackgroundNotificationService.class)) != null; }
        catch (IllegalStateException | SecurityException e) { Log.w("TalriTec", "Unable to start foreground notification service", e); return false; }
    }

    /**
     * A service started with startForegroundService must call startForeground promptly, so this
     * happens here, before the preference is read.
     */
    @Override public void onCreate() {
        super.onCreate();
        showForegroundNotification();
        Log.i("TalriTec", "Notification service foreground; pid=" + android.os.Process.myPid());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is already showing from onCreate, so it is removed. Only this start id
        // is stopped, and START_NOT_STICKY keeps the system from recreating the service.
        if (!getSharedPreferences("talritec", MODE_PRIVATE).getBoolean(PREF_ENABLED, false)) {
            stopForeground(true); stopSelf(startId); return START_NOT_STICKY;
        }
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private void showForegroundNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel with an existing id only updates it, so this can run on every create;
        // low importance keeps it silent.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Фоновая работа", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
        Intent open = new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_background_notification)
                .setContentTitle("TalriTec")
                .setContentText("Фоновая работа включена")
                .setContentIntent(content)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Not bindable; it only runs when started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
