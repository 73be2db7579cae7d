/*
 * Keeps work running in the background by promoting a started service to the foreground, with an
 * ongoing low-priority notification that offers a stop action. onCreate registers the notification
 * channel, onStartCommand shows the notification through startForeground, and onDestroy removes
 * it. buildNotification is public and static, so other code can build the same kind of
 * notification from the caller's title and text without a service instance.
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

public class TcpForegroundService extends Service {
    public static final String CHANNEL_ID = "download_keepalive";
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() { super.onCreate(); createChannel(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification(this, "正在下载录像…", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground service type is passed explicitly, and it has to match
            // the type declared for this service in the manifest.
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which can call
        // onStartCommand again with a null intent; the intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() { stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }

    private void createChannel() {
        // Channels exist only from API 26; on older versions the channel id given to the builder
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(
                    CHANNEL_ID, "录像下载", NotificationManager.IMPORTANCE_LOW);
            nc.setDescription("下载录像期间保持后台运行的通知");
            // Low importance and disabled vibration keep the progress notice quiet.
            nc.enableVibration(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(nc);
        }
    }

    public static Notification buildNotification(Context ctx, String title, String text) {
        // The notification is ongoing so the user cannot swipe it away, and it alerts only once
        // when it is posted again. The stop action's PendingIntent comes from
        // NotificationActionReceiver, using request code 1001.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        "停止下载",
                        NotificationActionReceiver.stopIntent(
                                ctx,
                                NotificationActionReceiver.ACTION_STOP_DOWNLOAD,
                                1001
                        ));

        PendingIntent pi = NotificationActionReceiver.openAppIntent(ctx);
        // The tap action is optional: when no open-app intent is returned, the notification gets
        // no content intent.
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }

    /**
     * Binding is not supported, so the service can only be started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
