/*
 * Handles a package-installer status broadcast, and acts only when the status says the user must
 * confirm. It posts a notification whose tap opens the confirmation activity carried in the
 * broadcast. It then also tries to open that activity directly. A failure while building or
 * posting the notification is logged and does not stop the direct launch.
 */
package com.dorrevia.dairy_app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import unnamed.NotificationBuilders;
import unnamed.NotificationChannels;

/**
 * Receives the installer session status. When the user has to confirm the update,
 * shows a notification for the system confirm screen and opens that screen.
 */
public final class UpdateResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status extra falls back to -999, which does not match
        // STATUS_PENDING_USER_ACTION, so such a broadcast is ignored.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm == null) return;
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // from an activity.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26, so older devices skip creating one and
            // use a plain builder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.prepare();
                nm.createNotificationChannel(NotificationChannels.channel());
            }
            // Request code 2 keeps this PendingIntent distinct from the one UpdatedReceiver makes
            // with code 1. FLAG_UPDATE_CURRENT puts the latest confirm intent into an existing
            // match.
            PendingIntent pi = PendingIntent.getActivity(ctx, 2, confirm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationBuilders.builder(ctx) : new Notification.Builder(ctx))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("\u0905\u092A\u0921\u0947\u091F \u0924\u0948\u092F\u093E\u0930 \u2014 \u0926\u092C\u093E\u0915\u0930 \u091A\u0922\u093C\u093E\u090F\u0901")
                .setContentText("\u090F\u0915 \u092C\u093E\u0930 \u0926\u092C\u093E\u090F\u0901 \u2014 \u0906\u092A\u0915\u093E \u0938\u093E\u0930\u093E \u0921\u0947\u091F\u093E \u0938\u0941\u0930\u0915\u094D\u0937\u093F\u0924 \u0939\u0948")
                .setContentIntent(pi).setAutoCancel(true).build();
            // The fixed id 4401 makes a repeated pending status replace the earlier notice instead
            // of stacking a second one.
            nm.notify(4401, n);
        } catch (Exception e) {
            Log.w("dairy-update", "सूचना नहीं", e);
        }
        // This launch is tried even if the notification failed. If it throws, the error is logged
        // and the notification, when posted, remains the way to the confirm screen.
        try { ctx.startActivity(confirm); }
        catch (Exception e) { Log.w("dairy-update", "confirm नहीं खुला", e); }
    }
}
