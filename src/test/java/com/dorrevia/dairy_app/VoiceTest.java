/*
 * Drives the voice channel. listen asks for RECORD_AUDIO, starts a speech recognizer in the
 * requested language, and replies with the heard alternatives or an error map; stop and cancel act
 * on a running listen. recognizerInstalled registers a fake recognition service so the app finds
 * one. rec idles the main looper, where the app starts the recognizer, and returns the newest
 * recognizer's shadow. listen answers success with a map either way, so tests compare value.
 */
package com.dorrevia.dairy_app;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.speech.RecognizerIntent.EXTRA_LANGUAGE;
import static android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * The value of a listen that ended with nothing heard: an empty heard list.
     */
    private static final Map<String, Object> NOTHING = Map.of("heard", List.of());
    private MainActivity act;

    @Before
    public void launch() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Without a service registered for the recognition interface, listen answers NO_RECOGNIZER.
     */
    private void recognizerInstalled() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "g";
        info.serviceInfo.name = "g.R";
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
    }

    private AppStart.Reply call(String method, String lang) {
        return AppStart.call(act, "voice", method, lang == null ? null : Map.of("lang", lang));
    }

    private ShadowSpeechRecognizer rec() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * The grant results are PERMISSION_DENIED (-1) or PERMISSION_GRANTED (0). The request must use
     * VoiceIn.PERM and ask for only RECORD_AUDIO.
     */
    private void answer(int grant) {
        String[] perms = {RECORD_AUDIO};
        assertEquals(VoiceIn.PERM, shadowOf(act).getLastRequestedPermission().requestCode);
        assertArrayEquals(perms, shadowOf(act).getLastRequestedPermission().requestedPermissions);
        act.onRequestPermissionsResult(VoiceIn.PERM, perms, new int[]{grant});
    }

    @Test
    public void listenAsksForTheMicrophoneThenRepliesWhatWasHeard() {
        recognizerInstalled();
        var denied = call("listen", "en-IN");
        // A denial comes back as a success whose value is the NO_PERMISSION error map.
        answer(-1);
        assertEquals(Map.of("error", "NO_PERMISSION"), denied.value);

        launch(); // an Activity takes one permission request at a time
        var r = call("listen", "en-IN");
        shadowOf(act.getApplication()).grantPermissions(RECORD_AUDIO);
        answer(0);
        var rec = rec();
        // The lang argument reaches the recognizer intent as EXTRA_LANGUAGE.
        assertEquals("en-IN", rec.getLastRecognizerIntent().getStringExtra(EXTRA_LANGUAGE));
        var heard = new ArrayList<>(List.of("दस लीटर", "10 लीटर"));
        Bundle results = new Bundle();
        results.putStringArrayList(RESULTS_RECOGNITION, heard);
        // Every alternative is passed through in order.
        rec.triggerOnResults(results);
        assertEquals(Map.of("heard", heard), r.value);
    }

    @Test
    public void listenRules() {
        shadowOf(act.getApplication()).grantPermissions(RECORD_AUDIO);
        // With no lang argument, and no recognizer installed yet, listen ends with NO_RECOGNIZER.
        assertEquals(Map.of("error", "NO_RECOGNIZER"), call("listen", null).value);
        recognizerInstalled();

        // No match and speech timeout count as nothing heard. Insufficient permissions and busy
        // map to their own errors, and any other code, such as audio, gives FAILED with the raw
        // code.
        int[] codes = {ERROR_NO_MATCH, ERROR_SPEECH_TIMEOUT, ERROR_INSUFFICIENT_PERMISSIONS, ERROR_RECOGNIZER_BUSY, ERROR_AUDIO};
        List<Map<String, Object>> expected = List.of(NOTHING, NOTHING, Map.of("error", "NO_PERMISSION"),
                Map.of("error", "BUSY"), Map.of("error", "FAILED", "code", ERROR_AUDIO));
        for (int i = 0; i < codes.length; i++) {
            var r = call("listen", null);
            rec().triggerOnError(codes[i]);
            assertEquals(expected.get(i), r.value);
        }

        var r = call("listen", null);
        var online = rec();
        // Without a lang argument, the recognizer is asked for hi-IN.
        assertEquals("hi-IN", online.getLastRecognizerIntent().getStringExtra(EXTRA_LANGUAGE));
        // A second listen while one is running is answered BUSY at once.
        assertEquals(Map.of("error", "BUSY"), call("listen", null).value);
        // The first network error destroys the online recognizer and starts a new one that prefers
        // offline, while the original reply stays pending.
        online.triggerOnError(ERROR_NETWORK);
        var offline = rec();
        assertNotSame(online, offline);
        assertTrue(online.isDestroyed());
        assertTrue(offline.getLastRecognizerIntent().getBooleanExtra(EXTRA_PREFER_OFFLINE, false));
        assertNull(r.kind);
        // A network error from the offline retry ends the listen with NO_NETWORK.
        offline.triggerOnError(ERROR_NETWORK);
        assertEquals(Map.of("error", "NO_NETWORK"), r.value);
    }

    @Test
    public void stopKeepsTheListenPendingAndCancelEndsIt() {
        shadowOf(act.getApplication()).grantPermissions(RECORD_AUDIO);
        recognizerInstalled();
        var r = call("listen", null);
        var rec = rec();
        // Robolectric's fake service drops stopListening: stop replies, the listen stays open
        assertEquals("success null", call("stop", null).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(r.kind);
        assertFalse(rec.isDestroyed());
        // cancel ends the pending listen with nothing heard and destroys the recognizer.
        assertEquals("success null", call("cancel", null).toString());
        assertEquals(NOTHING, r.value);
        assertTrue(rec.isDestroyed());
    }

    @Test
    public void aGrantAfterACancelStartsNoRecognizer() {
        recognizerInstalled();
        var r = call("listen", null);
        // A cancel during the permission prompt answers the listen with nothing heard. A later
        // grant must not start a recognizer, so none exists after idling.
        assertEquals("success null", call("cancel", null).toString());
        assertEquals(NOTHING, r.value);
        shadowOf(act.getApplication()).grantPermissions(RECORD_AUDIO);
        answer(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
