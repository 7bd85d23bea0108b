/*
 * Speaks Hindi text through one process-wide TextToSpeech engine, created lazily on the
 * application context. Until the engine's init status arrives, speak queues requests in pending.
 * handleInit, reached through onInit, then either replays them in order or marks the engine
 * failed. All state is static, so every caller shares the same engine and queue. status turns the
 * engine and language state into short strings, and openInstall opens the TTS data installer.
 */
package com.dorrevia.dairy_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ListJoiner;
import unnamed.Trio;
import unnamed.TtsInitListener;

/** Hindi text-to-speech through the system TTS engine, queueing requests until the engine is ready. */
public final class Speech {

    public static final Speech INSTANCE = new Speech();

    private Speech() {}

    private static TextToSpeech tts;
    /**
     * ready and failed are both false until init. Afterwards exactly one of them is true.
     */
    private static boolean ready;

    private static boolean failed;

    private static final List<Trio> pending = new ArrayList<>();
    private static final Locale hindi = new Locale("hi", "IN");

    private final void ensure(Context ctx) {
        if (tts != null) return;
        // The application context keeps the long-lived engine from holding on to an activity. Once
        // created, the engine is never replaced, even if it failed.
        tts = new TextToSpeech(ctx.getApplicationContext(), new TtsInitListener());
    }

    private static final void handleInit(int status) {
        ready = (status == TextToSpeech.SUCCESS);
        failed = !ready;
        // On failure the queued requests stay unspoken, and later speak calls return "noengine".
        if (!ready) return;
        List<Trio> todo = ListJoiner.toList(pending);
        pending.clear();
        for (Trio item : todo) {
            INSTANCE.say((String) item.first, item.second, item.third);
        }
    }

    private final void say(String text, float rate, boolean flush) {
        TextToSpeech t = tts;
        if (t == null) return;
        int hi = t.isLanguageAvailable(hindi);
        // Hindi is set only when the engine reports at least LANG_AVAILABLE. Otherwise the engine
        // keeps its current language.
        if (hi >= TextToSpeech.LANG_AVAILABLE) {
            t.setLanguage(hindi);
        }
        t.setSpeechRate(rate);
        t.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null,
                "srcm-" + System.nanoTime());
    }

    public static void onInit(int status) {
        handleInit(status);
    }

    public void stop() {
        pending.clear();
        TextToSpeech t = tts;
        if (t != null) t.stop();
    }

    public String status(Context ctx) {
        ctx.getClass();
        ensure(ctx);
        // A failed init is checked first, so it wins over any language result.
        if (failed) return "noengine";
        TextToSpeech t = tts;
        if (t == null) return "noengine";
        if (!ready) return "starting";
        int av = t.isLanguageAvailable(hindi);
        if (av == TextToSpeech.LANG_NOT_SUPPORTED) return "unsupported";
        // Missing Hindi voice data reads "missing", and a language the engine cannot speak reads
        // "unsupported".
        return av == TextToSpeech.LANG_MISSING_DATA ? "missing" : "ok";
    }

    public boolean openInstall(Activity act) {
        act.getClass();
        String engine = null;
        TextToSpeech t = tts;
        if (t != null) engine = t.getDefaultEngine();
        Intent i = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        // The install request is aimed at the default engine when one is known. If it cannot
        // start, TTS settings are tried, and false means neither could open.
        if (engine != null) i.setPackage(engine);
        try {
            act.startActivity(i);
            return true;
        } catch (Exception e) {
            try {
                act.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    public String speak(Context context, String text, float rate, boolean flush) {
        context.getClass(); text.getClass();
        ensure(context);
        if (failed) return "noengine";
        if (!ready) {
            // A flush during start-up drops the earlier queued requests, just as QUEUE_FLUSH would
            // once the engine is ready.
            if (flush) pending.clear();
            pending.add(new Trio(text, Float.valueOf(rate), Boolean.valueOf(flush)));
            return "starting";
        }
        say(text, rate, flush);
        // The reply reflects the language state after speaking, for example "missing" when Hindi
        // data is absent.
        return status(context);
    }
}
