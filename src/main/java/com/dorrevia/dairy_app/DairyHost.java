/*
 * Builds one FilePick, MachineLink, SmsLink and VoiceIn per activity and installs the crash log as
 * soon as the host exists. The parts get no calls until configure registers their channels on an
 * engine's messenger. Voice and native calls are sorted here before they reach a part, and a
 * native call goes to ReportOut first and reaches the APK installer only when ReportOut declines
 * it. Activity results go only to FilePick, while permission answers go to both SmsLink and
 * VoiceIn.
 */
package com.dorrevia.dairy_app;

import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.DartMessenger;
import unnamed.EventChannel;
import unnamed.FlutterEngine;
import unnamed.MethodCall;
import unnamed.MethodChannel;
import unnamed.ResultCallback;
import unnamed.Streams;

/**
 * Builds the app's native parts, joins them to their Flutter channels, and hands them the
 * activity's results, permission answers and end.
 */
public final class DairyHost {

    /**
     * Each channel name is this prefix plus a suffix, e.g. "com.dorrevia.dairy_app/files", and a
     * call arrives only when the Dart side uses the same full name.
     */
    private static final String CHANNEL = "com.dorrevia.dairy_app/";

    private final MainActivity activity;
    private final FilePick files;
    private final MachineLink machine;
    private final SmsLink sms;
    private final VoiceIn voice;

    public DairyHost(MainActivity activity) {
        this.activity = activity;
        this.files = new FilePick(activity);
        // The adapter is looked up each time MachineLink calls this supplier, and the supplier
        // gives null when the system returns no BluetoothManager.
        this.machine = new MachineLink(activity, () -> {
            BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
            return manager != null ? manager.getAdapter() : null;
        });
        this.sms = new SmsLink(activity);
        this.voice = new VoiceIn(activity);
        // install only re-points the crash file when CrashLog is already the default handler, so a
        // second host does not chain CrashLog to itself.
        CrashLog.INSTANCE.install(activity);
    }

    public void configure(FlutterEngine engine) {
        DartMessenger messenger = engine.messenger;
        new MethodChannel(messenger, CHANNEL + "files").setMethodCallHandler(files::handle);
        new MethodChannel(messenger, CHANNEL + "machine").setMethodCallHandler(machine::handle);
        // The same MachineLink object answers method calls and serves as the stream handler, so
        // both channels share its state.
        new EventChannel(messenger, CHANNEL + "machine_events").setStreamHandler(machine);
        new MethodChannel(messenger, CHANNEL + "sms").setMethodCallHandler(sms::handle);
        new MethodChannel(messenger, CHANNEL + "voice").setMethodCallHandler(this::onVoiceCall);
        new MethodChannel(messenger, CHANNEL + "native").setMethodCallHandler(this::onNativeCall);
    }

    /**
     * "listen" hands the result to VoiceIn, which must reply itself; "stop" and "cancel" reply
     * success(null) at once, and any other method gets notImplemented.
     */
    private void onVoiceCall(MethodCall call, ResultCallback result) {
        switch (call.method) {
            case "listen":
                voice.listen(call.argument("lang"), result);
                return;
            case "stop":
                voice.stop();
                result.success(null);
                return;
            case "cancel":
                voice.cancel();
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    private void onNativeCall(MethodCall call, ResultCallback result) {
        // A true return means ReportOut has already replied, so stopping here keeps the call from
        // being answered twice.
        if (ReportOut.INSTANCE.handle(activity, call, result)) return;
        if ("installUpdate".equals(call.method)) {
            installUpdate(call.argument("path"), result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Writes the APK into an installer session and commits it; the installer's status goes to
     * UpdateResultReceiver, which asks the user to confirm.
     */
    private void installUpdate(String path, ResultCallback result) {
        File apk = path != null ? new File(path) : null;
        // A null path, a missing file or a directory all end in NOT_FOUND before any installer
        // session is opened.
        if (apk == null || !apk.isFile()) {
            result.error("NOT_FOUND", "अपडेट फ़ाइल नहीं मिली", null);
            return;
        }
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // createSession only returns an id; MODE_FULL_INSTALL makes the session carry a whole
            // APK instead of split parts.
            int id = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    Streams.copy(in, out);
                    // fsync flushes the written bytes to storage, and the inner try closes both
                    // streams before commit, because the installer requires the session's write
                    // streams to be closed at commit time.
                    session.fsync(out);
                }
                // Mutable, because the installer adds its status extras to the broadcast.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                // The fixed request code 3 with FLAG_UPDATE_CURRENT makes every update reuse one
                // PendingIntent and refresh its extras.
                PendingIntent status = PendingIntent.getBroadcast(activity, 3,
                        new Intent(activity, UpdateResultReceiver.class), flags | PendingIntent.FLAG_UPDATE_CURRENT);
                session.commit(status.getIntentSender());
            }
            // success(true) only means the commit was handed off; the outcome reaches
            // UpdateResultReceiver later.
            result.success(true);
        } catch (Exception e) {
            // Any failure while opening, writing or committing, such as an IOException or a
            // SecurityException, becomes INSTALL_FAIL with the exception's message.
            result.error("INSTALL_FAIL", "अपडेट शुरू नहीं हुआ: " + e.getMessage(), null);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The return value tells the activity whether FilePick recognised the request code.
        return files.onResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Both parts see every answer; only VoiceIn also receives the grant results.
        sms.onPermissionResult(requestCode);
        voice.onPermission(requestCode, grantResults);
    }

    public void onNewIntent(Intent intent) {
        // Replacing the intent makes later getIntent calls return the newest launch intent instead
        // of the first one.
        activity.setIntent(intent);
    }

    public void onDestroy() {
        // Closes machine connections and cancels any voice listening so nothing outlives the
        // activity.
        machine.closeAll();
        voice.cancel();
    }
}
