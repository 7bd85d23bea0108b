/*
 * Gives key presses a short beep, a short vibration, or both. One shared instance lazily creates a
 * ToneGenerator and keeps reusing it, and picks the vibrator API by SDK level. Exceptions from
 * either path are swallowed, so feedback problems don't reach the caller.
 */
package com.dorrevia.dairy_app;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

import unnamed.NotificationChannels;

/**
 * 🔊 कुंजी दबाने पर आवाज़ और कंपन की प्रतिक्रिया।
 */
public final class KeyFeedback {

    public static final KeyFeedback INSTANCE = new KeyFeedback();

    private KeyFeedback() {}

    /**
     * Static and created on the first sound request, then reused; volume 60 on the 0–100 scale, on
     * the music stream.
     */
    private static ToneGenerator tone;

    public void play(Activity activity, boolean sound, boolean vibrate) {
        if (sound) {
            // मीडिया स्ट्रीम पर छोटी बीप
            try {
                if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
                // A 40 ms beep.
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 40);
            } catch (Exception ignored) { }
        }
        if (!vibrate) return;
        try {
            Vibrator v;
            // Android 12 (API 31) and newer get the vibrator through VibratorManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm =
                        (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm.getDefaultVibrator();
            } else {
                //noinspection deprecation
                v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // From API 26 the effect comes from NotificationChannels; older versions vibrate for a
            // fixed 30 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(NotificationChannels.vibrationEffect());
            } else {
                v.vibrate(30);
            }
        } catch (Exception ignored) { }
    }
}
