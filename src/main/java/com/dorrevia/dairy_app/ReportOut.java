/*
 * Routes method-channel calls by method name to native actions and replies through the result
 * callback. It returns true when it handled the call and false for an unknown name, so the caller
 * can try another handler. Printing passes a PdfAdapter to the system PrintManager, which later
 * copies the PDF into the print framework's descriptor. Saving inserts a MediaStore Downloads
 * entry and copies the file into it. Speech, crash-log and key-feedback calls go to their
 * singletons, and failures reply false or null rather than an error.
 */
package com.dorrevia.dairy_app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import unnamed.MethodCall;
import unnamed.ResultCallback;
import unnamed.Streams;

/** Handles report printing and saving to Downloads, plus speech, key feedback, crash log and device info calls. */
public final class ReportOut {
    public static final ReportOut INSTANCE = new ReportOut();

    private ReportOut() {}

    public final boolean handle(Activity activity, MethodCall call, ResultCallback result) {
        // Calling getClass on each argument throws NullPointerException at once if any of them is
        // null, before any reply is sent.
        activity.getClass(); call.getClass(); result.getClass();
        switch (call.method) {
            case "openPrintSettings":
                try {
                    // If no activity can handle the print-settings intent, startActivity throws
                    // and the reply is false instead of an error.
                    activity.startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS));
                    result.success(true);
                } catch (Exception e) { result.success(false); }
                return true;
            case "printPdf": {
                String path = call.argument("path");
                String name = call.argument("name");
                if (name == null) name = "report";
                // A missing path, or a file that does not exist yet, replies false without opening
                // the print UI. A missing name falls back to "report", which becomes both the
                // print job name and the document name.
                if (path == null || !new File(path).exists()) { result.success(false); return true; }
                try {
                    PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    // A4 is preset in the attributes handed to the print job.
                    PrintAttributes attrs = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
                    // The file is only opened later, when the framework calls onWrite, so it must
                    // still exist at that point.
                    pm.print(name, new PdfAdapter(new File(path), name), attrs);
                    result.success(true);
                } catch (Exception e) { result.success(false); }
                return true;
            }
            case "saveDownloads": {
                String path = call.argument("path");
                String name = call.argument("name");
                if (name == null) name = "report.pdf";
                String mime = call.argument("mime");
                if (mime == null) mime = "application/pdf";
                // The MediaStore Downloads collection and RELATIVE_PATH need Android 10 (API Q).
                // Older versions, and a null path, reply null and save nothing.
                if (path == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { result.success(null); return true; }
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                    // The entry is placed in a fixed subfolder under Download, and the success
                    // reply repeats that same relative folder.
                    cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Third Eye");
                    Uri u = activity.getContentResolver()
                            .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    // insert returns null when the provider cannot create the row. That case also
                    // replies null.
                    if (u == null) { result.success(null); return true; }
                    OutputStream out = activity.getContentResolver().openOutputStream(u);
                    if (out != null) {
                        try {
                            FileInputStream in = new FileInputStream(new File(path));
                            // The input is closed before the output. On a copy error, closeFinally
                            // closes the stream, the entry is deleted and the error rethrown, and
                            // the outer catch turns that into a null reply.
                            try { Streams.copy(in, out); } catch (Throwable t) {
                                Streams.closeFinally(in, t);
                                throw t;
                            }
                            in.close();
                        } catch (Throwable t) {
                            Streams.closeFinally(out, t);
                            activity.getContentResolver().delete(u, null, null);
                            throw t;
                        }
                        // The output is closed only after the input has closed cleanly, so the
                        // provider sees a finished file before the reply.
                        out.close();
                    }
                    // The reply is the relative path, not a file URI. For example, the name
                    // "report.pdf" gives a string that ends in "/report.pdf".
                    result.success("Download/Third Eye/" + name);
                } catch (Exception e) { result.success(null); }
                return true;
            }
            case "speak": {
                String text = call.argument("text");
                if (text == null) text = "";
                Double rd = call.argument("rate");
                // Numbers from the channel arrive as Double and are narrowed to float. A missing
                // rate means 0.9, and a missing flush means true, so by default the new text
                // replaces anything already queued.
                float rate = (float) (rd != null ? rd.doubleValue() : 0.9);
                Boolean fl = call.argument("flush");
                // The reply is the status string from Speech.speak, for example "starting" while
                // the engine is still initialising.
                result.success(Speech.INSTANCE.speak(activity, text, rate, fl != null ? fl.booleanValue() : true));
                return true;
            }
            case "speechStop":
                Speech.INSTANCE.stop();
                result.success(true);
                return true;
            case "speechStatus":
                result.success(Speech.INSTANCE.status(activity));
                return true;
            case "speechInstallHindi":
                result.success(Speech.INSTANCE.openInstall(activity));
                return true;
            case "takeNativeCrashes":
                result.success(CrashLog.INSTANCE.take(activity));
                return true;
            case "deviceInfo":
                // The reply packs the maker and model, then a bar, then the release, for example
                // "maker model|Android 13".
                result.success(Build.MANUFACTURER + ' ' + Build.MODEL + "|Android " + Build.VERSION.RELEASE);
                return true;
            case "keyFeedback": {
                Boolean s = call.argument("sound");
                // Sound and vibration each default to true when their argument is absent.
                boolean sound = s != null ? s.booleanValue() : true;
                Boolean vb = call.argument("vibrate");
                KeyFeedback.INSTANCE.play(activity, sound, vb != null ? vb.booleanValue() : true);
                result.success(true);
                return true;
            }
            default:
                // false tells the caller that this handler does not know the method.
                return false;
        }
    }

    /** Streams a PDF file to the print framework. */
    public static final class PdfAdapter extends PrintDocumentAdapter {
        /**
         * The PDF is sent as-is on every write. Layout never reads it.
         */
        private final File file;

        private final String name;

        public PdfAdapter(File file, String name) {
            super();
            file.getClass(); name.getClass();
            this.file = file;
            this.name = name;
        }

        public final File getFile() {
            return file;
        }

        public final String getName() {
            return name;
        }

        /**
         * No page count is set, and true marks the content as changed, so the framework goes on to
         * call onWrite. A request that is already cancelled ends with onLayoutCancelled.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle extras) {
            callback.getClass();
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
            callback.onLayoutFinished(info, true);
        }

        /**
         * The whole file is copied whatever page ranges are requested, and ALL_PAGES is reported
         * on success. Any exception, including a missing file, goes to onWriteFailed with its
         * message.
         */
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            destination.getClass(); callback.getClass();
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    // On a copy error closeFinally closes the output and the error is rethrown.
                    // The outer catch then closes the input and rethrows, and the final catch
                    // turns that into onWriteFailed.
                    try { Streams.copy(in, out); } catch (Throwable t) {
                        Streams.closeFinally(out, t);
                        throw t;
                    }
                    out.close();
                } catch (Throwable t) {
                    Streams.closeFinally(in, t);
                    throw t;
                }
                in.close();
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
