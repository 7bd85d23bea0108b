/*
 * After the app's own package has been replaced, posts a notification titled with the installed
 * version name. Tapping it opens the app's launch activity. Any exception while building or
 * posting it is logged rather than thrown.
 */
package com.dorrevia.dairy_app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import unnamed.NotificationBuilders;
import unnamed.NotificationChannels;

/**
 * On MY_PACKAGE_REPLACED (the new APK is installed) shows a notification with the
 * new version that opens the app when tapped.
 */
public final class UpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (!"android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) return;
        try {
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.prepare();
                nm.createNotificationChannel(NotificationChannels.channel());
            }
            Intent launch = ctx.getPackageManager()
                    .getLaunchIntentForPackage(ctx.getPackageName());
            // Without a launch activity there is nothing for the tap to open, so no notification
            // is posted.
            if (launch == null) return;
            // Request code 1 keeps this PendingIntent apart from code 2, which the confirm-screen
            // notice uses.
            PendingIntent pi = PendingIntent.getActivity(ctx, 1, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // If the lookup throws or versionName is null, the version stays empty and the title
            // ends with just the check mark and a space.
            String ver = "";
            try {
                String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                if (name != null) ver = name;
            }
            catch (Exception e) { ver = ""; }
            Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationBuilders.builder(ctx) : new Notification.Builder(ctx))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("ऐप अपडेट हो गया ✓ " + ver)
                .setContentText("दबाकर खोलें — आपका सारा डेटा सुरक्षित है")
                .setContentIntent(pi).setAutoCancel(true).build();
            // Id 4402 differs from the 4401 used for the confirm notice, so posting this one does
            // not overwrite that one.
            nm.notify(4402, n);
        } catch (Exception e) {
            Log.w("dairy-update", "सूचना नहीं", e);
        }
    }
}
