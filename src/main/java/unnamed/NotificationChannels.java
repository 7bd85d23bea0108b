package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.VibrationEffect;

/** The app-update notification channel, and the short key-press vibration. */
public final class NotificationChannels {

    static final String UPDATE_CHANNEL = "app_update";

    private static NotificationChannel channel;

    private NotificationChannels() {}

    /** Builds the update channel on the first call (API 26+). */
    public static synchronized void prepare() {
        if (channel == null) {
            channel = new NotificationChannel(UPDATE_CHANNEL, "ऐप अपडेट",
                    NotificationManager.IMPORTANCE_HIGH);
        }
    }

    public static synchronized NotificationChannel channel() {
        return channel;
    }

    /** A 30 ms buzz at the default strength (API 26+). */
    public static VibrationEffect vibrationEffect() {
        return VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
