/*
 * Keeps the process in the foreground while an intercom session runs. On Android R and later it
 * declares microphone use, and it shows a low-importance ongoing notification whose button
 * broadcasts the stop-intercom action to NotificationActionReceiver. Callers call start(), which
 * arms a fresh latch before asking the system to start the service. They then call awaitForeground
 * to block until onStartCommand has entered the foreground. stop() asks the system to destroy the
 * service, and onDestroy removes the notification. The static volatile latch is the only state
 * shared between the caller's thread and the service's main thread.
 */
package com.example.uniplugin_jt808;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the process in the foreground with an ongoing notification while an intercom session runs,
 * so the microphone stays usable; its "stop" action ends the session.
 */
public class IntercomForegroundService extends Service {
    public static final String CHANNEL_ID = "intercom_keepalive";
    public static final int NOTIFICATION_ID = 2;

    /** Counted down once the service has called startForeground; start() arms a new one. */
    private static volatile CountDownLatch foregroundLatch = new CountDownLatch(1);

    public static void start(Context ctx) {
        // The latch is replaced before the service is asked to start, so the countDown in
        // onStartCommand lands on this latch. A latch left at zero by an earlier session would
        // make awaitForeground return true at once.
        foregroundLatch = new CountDownLatch(1);
        ContextCompat.startForegroundService(ctx, new Intent(ctx, IntercomForegroundService.class));
    }

    /** True once the service is in the foreground, false when ms pass first. */
    public static boolean awaitForeground(long ms) {
        try {
            // Returns false when ms pass before the countDown; with ms of zero or less it only
            // checks the current count, without waiting.
            return foregroundLatch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller still sees it, and the wait counts as
            // not in the foreground.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, IntercomForegroundService.class));
    }

    @Override
    public void onCreate() { super.onCreate(); createChannel(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification(this);
        // From R on, the microphone foreground type is passed, matching the microphone use the
        // service exists for; older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
        // Counted down only after startForeground returns, so a true from awaitForeground means
        // the notification is already posted. A repeat start on a latch already at zero changes
        // nothing.
        foregroundLatch.countDown();
        return START_NOT_STICKY;
    }

    /**
     * STOP_FOREGROUND_REMOVE also takes the ongoing notification away when stop() destroys the
     * service.
     */
    @Override
    public void onDestroy() { stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }

    private void createChannel() {
        // Notification channels exist only from Android O; before that NotificationCompat ignores
        // the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(
                    CHANNEL_ID, "对讲", NotificationManager.IMPORTANCE_LOW);
            nc.setDescription("对讲期间保持麦克风可用的通知");
            nc.enableVibration(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(nc);
        }
    }

    private static Notification buildNotification(Context ctx) {
        // The action button sends ACTION_STOP_INTERCOM with request code 1002 to
        // NotificationActionReceiver, whose onReceive calls Simba.onNotificationStopIntercom.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("对讲中…")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        "结束对讲",
                        NotificationActionReceiver.stopIntent(
                                ctx, NotificationActionReceiver.ACTION_STOP_INTERCOM, 1002));
        // openAppIntent gives null when the app has no launch intent, and the notification then
        // has no tap action.
        PendingIntent pi = NotificationActionReceiver.openAppIntent(ctx);
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
