/*
 * Sends broadcasts straight to the two update receivers and checks what they post. An installer
 * status causes a notification and opens the confirm screen only when user action is pending. A
 * replaced-package broadcast posts a notification that opens the main activity. Other intents sent
 * to either receiver post nothing.
 */
package com.dorrevia.dairy_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the intent, idles the main looper so the receiver runs, and returns the notification
     * posted with that id, or null.
     */
    private Notification broadcast(Intent intent, int id) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void installerAskingForConfirmationPostsNotificationAndOpensConfirmScreen() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent status = new Intent(app, UpdateResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        // A success status with a confirm intent attached posts nothing and starts nothing.
        assertNull(broadcast(status, 4401));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same intent is reused with only its status changed to pending user action.
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        Notification shown = broadcast(status, 4401);
        assertEquals(confirm.getAction(), shadowOf(shown.contentIntent).getSavedIntent().getAction());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // A start from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, since there is no
        // activity task to join.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void packageReplacedPostsNotificationThatOpensTheApp() {
        // Without the ACTION_MY_PACKAGE_REPLACED action, the receiver posts nothing.
        assertNull(broadcast(new Intent(app, UpdatedReceiver.class), 4402));
        Notification shown = broadcast(
                new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, UpdatedReceiver.class), 4402);
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
