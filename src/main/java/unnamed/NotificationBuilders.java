package unnamed;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class NotificationBuilders {

    private NotificationBuilders() {}

    /** Registers a receiver that only this app can reach (API 33+). */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** A notification builder on the update channel (API 26+). */
    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, NotificationChannels.UPDATE_CHANNEL);
    }
}
