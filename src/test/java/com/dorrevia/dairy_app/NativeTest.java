/*
 * Covers the native channel's methods one by one. These are print settings, PDF printing through a
 * print job whose adapter copies the file, saving into downloads, text-to-speech with a queue held
 * until the engine starts, Hindi voice data, uncaught thread crashes, device info, key vibration,
 * and update install through a PackageInstaller session. The call helper awaits each reply and
 * fails unless it is success, so most failure paths here show up as false or null values. Only the
 * missing update file is read as an error code.
 */
package com.dorrevia.dairy_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The reply's text is the assertion message, so a failed call shows its error code.
     */
    private Object call(String method, Map<String, Object> arguments) throws Exception {
        AppStart.Reply reply = AppStart.await(AppStart.call(activity, "native", method, arguments));
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    /**
     * Writes the UTF-8 text into the cache directory, replacing any earlier file with that name.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void openPrintSettingsStartsThePrintSettingsScreen() throws Exception {
        assertEquals(true, call("openPrintSettings", null));
        assertEquals(Settings.ACTION_PRINT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void printPdfStartsAJobWhoseAdapterWritesTheFile() throws Exception {
        File pdf = file("r.pdf", "%PDF-1.4 report");
        // An existing file starts a job and gives true. A missing file gives false, still as a
        // success reply.
        assertEquals(true, call("printPdf", Map.of("path", pdf.getPath(), "name", "day")));
        assertEquals(false, call("printPdf", Map.of("path", pdf.getPath() + ".gone")));

        File out = new File(activity.getCacheDir(), "printed.pdf");
        // A one-cell array, so the anonymous callback can hand back the pages it was given.
        PageRange[][] written = new PageRange[1][];
        // Calls the adapter directly, outside the print framework. Given ALL_PAGES and a writable
        // descriptor, onWrite must copy the file's bytes and report ALL_PAGES to the callback.
        new ReportOut.PdfAdapter(pdf, "day").onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                null, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = pages;
                    }
                });
        assertEquals(PageRange.ALL_PAGES, written[0][0]);
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void saveDownloadsCopiesIntoTheDownloadsFolder() throws Exception {
        File pdf = file("r.pdf", "report body");
        // The reply is the relative downloads path joined with the given name.
        assertEquals("Download/Third Eye/day.pdf", call("saveDownloads", Map.of("path", pdf.getPath(), "name", "day.pdf")));
        try (Cursor c = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH},
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{"day.pdf"}, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(1), c.getString(1).startsWith("Download/Third Eye"));
            // The row's uri is rebuilt from its _ID to read back the stored bytes.
            Uri row = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0));
            assertEquals("report body", new String(activity.getContentResolver().openInputStream(row).readAllBytes(),
                    StandardCharsets.UTF_8));
        }
        // A missing source file gives a null value, not an error.
        assertEquals(null, call("saveDownloads", Map.of("path", pdf.getPath() + ".gone")));
    }

    @Test
    public void speakQueuesWhileTheEngineStartsThenSpeaksHindi() throws Exception {
        // Makes hi-IN available to the shadow engine so the app can select it once the engine
        // starts.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("hi", "IN"));
        // The first speak creates the engine and answers "starting" while the text waits in a
        // queue.
        assertEquals("starting", call("speak", Map.of("text", "पहला")));
        assertEquals("starting", call("speechStatus", null));
        // With flush false, the second text is appended and does not replace the first; both are
        // spoken later in order.
        assertEquals("starting", call("speak", Map.of("text", "दूसरा", "flush", false)));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Firing onInit with SUCCESS by hand drains the queue in order, sets hi-IN as the
        // language, and makes the status "ok".
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(java.util.List.of("पहला", "दूसरा"), shadowOf(tts).getSpokenTextList());
        assertEquals(new Locale("hi", "IN"), shadowOf(tts).getCurrentLanguage());
        assertEquals("ok", call("speechStatus", null));

        assertEquals(true, call("speechStop", null));
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void speechInstallHindiOpensTheVoiceDataInstaller() throws Exception {
        assertEquals(true, call("speechInstallHindi", null));
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void takeNativeCrashesReturnsAnUncaughtExceptionOnce() throws Exception {
        // The named thread dies with an uncaught exception. The crash report must carry both the
        // thread name and the exception text.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "milk-reader");
        crashing.start();
        crashing.join();
        String crashes = (String) call("takeNativeCrashes", null);
        assertTrue(crashes, crashes.contains("milk-reader") && crashes.contains("IllegalStateException: boom"));
        // Taking the crashes empties them, so a second take gives null.
        assertEquals(null, call("takeNativeCrashes", null));
    }

    @Test
    public void deviceInfoNamesMakerModelAndRelease() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        ShadowBuild.setVersionRelease("14");
        // The format is maker and model joined by a space, then a bar, then "Android" and the
        // release.
        assertEquals("Acme X1|Android 14", call("deviceInfo", null));
    }

    @Test
    public void keyFeedbackVibrates() throws Exception {
        // Vibration happens even with sound off, for 30 ms, and the call answers true.
        assertEquals(true, call("keyFeedback", Map.of("sound", false)));
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void installUpdateCommitsASessionThatReportsToUpdateResultReceiver() throws Exception {
        File apk = file("update.apk", "apk bytes");
        assertEquals(true, call("installUpdate", Map.of("path", apk.getPath())));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        // Marking the session successful makes Robolectric broadcast its status intent. That
        // intent must target UpdateResultReceiver.
        shadowOf(installer).setSessionSucceeds(session.getSessionId());
        Intent status = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(UpdateResultReceiver.class.getName(), status.getComponent().getClassName());

        // Read without await: a missing apk is already settled as NOT_FOUND when call returns.
        AppStart.Reply missing = AppStart.call(activity, "native", "installUpdate", Map.of("path", apk.getPath() + ".gone"));
        assertEquals("NOT_FOUND", missing.code);
    }
}
