package com.example.uniplugin_jt808;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Routes the "stop" buttons of the download and intercom notifications to the Simba instance that
 * owns them, and builds the PendingIntents those notifications carry.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    public static final String ACTION_STOP_DOWNLOAD = "com.example.uniplugin_jt808.action.STOP_DOWNLOAD";
    public static final String ACTION_STOP_INTERCOM = "com.example.uniplugin_jt808.action.STOP_INTERCOM";

    /** A broadcast to this receiver with the given action. */
    public static PendingIntent stopIntent(Context ctx, String action, int requestCode) {
        Intent intent = new Intent(ctx, NotificationActionReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Opens the host app from the notification; null when the app has no launch intent. */
    public static PendingIntent openAppIntent(Context ctx) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) return null;
        return PendingIntent.getActivity(ctx, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP_DOWNLOAD.equals(action)) {
            Simba.onNotificationStopDownload();
        } else if (ACTION_STOP_INTERCOM.equals(action)) {
            Simba.onNotificationStopIntercom();
        }
    }
}
