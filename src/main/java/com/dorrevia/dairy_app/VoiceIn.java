/*
 * Runs one speech-recognition request at a time for an activity and reports through a single
 * pending callback. listen stores the callback and requests RECORD_AUDIO if it is missing;
 * otherwise it calls start. The host must pass permission results to onPermission, which either
 * runs the stored PermissionAction or finishes with NO_PERMISSION. start builds a fresh
 * SpeechRecognizer whose listener turns each result or error into a small map, retrying once with
 * offline preference. Every outcome goes through finish, which clears the pending callback,
 * destroys the recognizer and calls the callback once.
 */
package com.dorrevia.dairy_app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import unnamed.DefaultMarker;
import unnamed.EmptyValues;
import unnamed.ListJoiner;
import unnamed.MapBuilders;
import unnamed.Pair;
import unnamed.PermissionAction;
import unnamed.PermissionCallback;
import unnamed.ResultCallback;
import unnamed.Unit;

/**
 * Voice input through SpeechRecognizer, without the system dialog.
 * The pending callback gets a map with either "heard" or "error" (plus "code" for FAILED).
 */
public final class VoiceIn {

    /**
     * Request code passed to requestPermissions; onPermission ignores results carrying any other
     * code.
     */
    public static final int PERM = 7205;
    public static final Companion Companion = new Companion(null);
    private final Activity activity;
    private SpeechRecognizer rec;
    /**
     * Non-null exactly while a request is open. finish clears it, and cancel also resolves through
     * finish.
     */
    private ResultCallback pending;
    /**
     * Holds only "hi-IN" or "en-IN", as set by listen.
     */
    private String lang = "hi-IN";

    public VoiceIn(Activity a) { this.activity = a; }

    /** Used by the permission action to continue listening once RECORD_AUDIO is granted. */
    public static Unit resumeAfterPermission(VoiceIn in) {
        // Continues as a first, online attempt.
        return resumeListen(in);
    }

    private static Unit resumeListen(VoiceIn in) {
        in.start(false);
        return Unit.INSTANCE;
    }

    public void listen(String appLang, ResultCallback cb) {
        // Only one request runs at a time. A second caller gets BUSY, and the first callback stays
        // pending with its own language.
        if (pending != null) { cb.success(single("error", "BUSY")); return; }
        // Only the exact string "en-IN" selects English; null or any other value, for example
        // "en-US", gives "hi-IN".
        this.lang = "en-IN".equals(appLang) ? "en-IN" : "hi-IN";
        pending = cb;

        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The stored action is what onPermission runs after a grant. cancel clears it so a
            // late grant starts nothing.
            permWait = new PermissionAction(8, this);
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERM);
            return;
        }
        start(false);
    }
    private PermissionCallback permWait;

    /**
     * Returns early once resolved, so late listener callbacks or a cancel after a result do
     * nothing. pending is cleared before calling cb, so a callback that calls listen again is
     * accepted rather than answered with BUSY.
     */
    private void finish(Map<String, ? extends Object> r) {
        if (pending == null) return;
        ResultCallback cb = pending;
        pending = null;
        if (rec != null) { rec.destroy(); rec = null; }
        cb.success(r);
    }

    private void start(boolean offline) {
        // Without a recognition service on the device, the request ends at once with
        // NO_RECOGNIZER.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            finish(single("error", "NO_RECOGNIZER")); return;
        }
        // On the offline retry the previous recognizer is still set, because start(true) is called
        // from its onError, so it is destroyed before a new one is made.
        if (rec != null) { rec.destroy(); }
        try {
            rec = SpeechRecognizer.createSpeechRecognizer(activity);
        } catch (Exception e) { finish(single("error", "NO_RECOGNIZER")); return; }

        rec.setRecognitionListener(new RecognitionListener() {
            public void onReadyForSpeech(Bundle p) {}
            public void onBeginningOfSpeech() {}
            public void onRmsChanged(float r) {}
            public void onBufferReceived(byte[] b) {}
            public void onEndOfSpeech() {}
            public void onPartialResults(Bundle r) {}
            public void onEvent(int t, Bundle p) {}

            public void onResults(Bundle results) {
                // A null bundle or a missing list becomes an empty list, so "heard" always carries
                // a list. For example, two alternatives come back as a two-element list in the
                // recognizer's order.
                ArrayList<String> list = results == null ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (list == null) list = new ArrayList<>();
                finish(single("heard", ListJoiner.toList(list)));
            }

            // The offline flag limits this to one retry: if the offline attempt fails with the
            // same code, it reaches the switch and ends as NO_NETWORK.
            public void onError(int code) {
                // Network, server and language errors: retry once preferring offline recognition.
                if (!offline && (code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                        || code == SpeechRecognizer.ERROR_NETWORK || code == SpeechRecognizer.ERROR_SERVER
                        || code == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                        || code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)) {
                    start(true);
                    return;
                }
                switch (code) {
                    // No match and silence count as hearing nothing, not as an error.
                    case SpeechRecognizer.ERROR_NO_MATCH:
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        finish(single("heard", EmptyValues.EMPTY_LIST)); break;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        finish(single("error", "NO_PERMISSION")); break;
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        finish(single("error", "BUSY")); break;
                    // These codes reach here only on the offline attempt, since the online attempt
                    // retries on them above.
                    case SpeechRecognizer.ERROR_NETWORK:
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    case SpeechRecognizer.ERROR_SERVER:
                    case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                    case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                        finish(single("error", "NO_NETWORK")); break;
                    default:
                        // For example, error code 5 yields {error=FAILED, code=5}.
                        finish(MapBuilders.mapOf(new Pair[]{
                                new Pair("error", "FAILED"), new Pair("code", code)}));
                        break;
                }
            }
        });

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        // Asks for up to five alternative transcriptions.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        // Offline preference is set only on the retry.
        if (offline) {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        try {
            rec.startListening(i);
        } catch (Exception e) {
            // A throw from startListening resolves the request with FAILED.
            finish(single("error", "FAILED"));
        }
    }

    /**
     * Asks the recognizer to stop capturing; the result still arrives through onResults or
     * onError. It does nothing when no recognizer exists and never resolves the request itself.
     */
    public void stop()   { if (rec != null) rec.stopListening(); }
    /**
     * Resolves a pending request with an empty "heard" list, whether or not a recognizer exists. A
     * permission answer that comes after the cancel starts nothing.
     */
    public void cancel() { permWait = null; if (rec != null) rec.cancel(); finish(single("heard", EmptyValues.EMPTY_LIST)); }

    public void onPermission(int req, int[] gres) {
        if (req != PERM) return;
        // The action is cleared before use, so a repeated delivery cannot run it twice.
        PermissionCallback pw = permWait; permWait = null;
        // An empty result array counts as a denial. If the request was already cancelled, finish
        // finds nothing pending and does nothing.
        if (gres.length == 0 || gres[0] != PackageManager.PERMISSION_GRANTED) {
            finish(single("error", "NO_PERMISSION"));
            return;
        }
        if (pw != null) pw.invoke();
    }

    private static Map<String, Object> single(String k, Object v) {
        // Single-entry map used for every one-key result.
        return Collections.singletonMap(k, v);
    }

    public static final class Companion {
        /**
         * The marker argument is ignored; this delegates to the private no-argument constructor.
         */
        public Companion(DefaultMarker marker) {
            this();
        }

        private Companion() {}
    }
}
