/*
 * Picks a document through the system picker and copies it into the "import" cache folder, and
 * saves backup copies of a given file, then prunes older ThirdEye_ backups. handle dispatches the
 * calls. For "pick" it stores the callback in pending and launches the picker, and the host
 * activity must pass its activity results to onResult, which takes the callback back and copies
 * the file. Copies and backups run one after another on the io executor, and their results are
 * posted to the main looper. The import folder is emptied before each copy.
 */
package com.dorrevia.dairy_app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CopyException;
import unnamed.Streams;
import unnamed.MethodCall;
import unnamed.MkdirException;
import unnamed.ResultCallback;

/**
 * 📂 फ़ाइल पिकर और इम्पोर्ट, साथ में बैकअप फ़ाइल सेव करना।
 */
public final class FilePick {

    /**
     * Request code that onResult matches; results with any other code return false, so the host
     * can route them elsewhere.
     */
    public static final int REQ = 7101;

    private final Activity activity;
    /**
     * A single worker thread, so import copies and backup saves run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Callback of the pick in progress, doubling as the busy flag: set before the picker launches,
     * reset in onResult or when the launch fails.
     */
    private ResultCallback pending;

    public FilePick(Activity activity) { this.activity = activity; }

    /**
     * listFiles returns null if the folder can't be listed; a non-empty subfolder would not be
     * removed by delete.
     */
    private void clear() {
        File[] files = dir().listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
    }

    /**
     * "pick", "saveBackup" और "clear" कॉल संभालता है।
     */
    public void handle(MethodCall call, ResultCallback pending) {
        switch (call.method) {
            case "pick":
                // A second pick while one is open is refused, and the first callback is left
                // waiting for its own result.
                if (this.pending != null) {
                    pending.error("BUSY", "फ़ाइल चुनना पहले से खुला", null);
                    return;
                }
                // Stored before launching so onResult can find it when the picker returns.
                this.pending = pending;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type; CATEGORY_OPENABLE limits the choice to documents that can be
                // opened as a stream.
                intent.setType("*/*");
                try {
                    activity.startActivityForResult(intent, REQ);
                } catch (Exception e) {
                    // Reset here, or every later pick would be refused as BUSY.
                    this.pending = null;
                    pending.error("NO_PICKER", "फ़ाइल चुनने वाला नहीं खुला", null);
                }
                break;
            case "saveBackup": {
                String path = call.argument("path");
                String name = call.argument("name");
                Integer k = call.argument("keep");
                // keep defaults to 10 when the caller leaves it out.
                int keep = k != null ? k : 10;
                if (path == null || name == null) {
                    pending.error("ARGS", "path/name नहीं", null);
                    return;
                }
                // The copy runs off the calling thread; both outcomes are handed back on the main
                // looper.
                io.execute(() -> {
                    try {
                        Map<String, Object> result = saveBackup(new File(path), name, keep);
                        main.post(() -> pending.success(result));
                    } catch (Exception e) {
                        main.post(() -> pending.error("SAVE_FAIL", "backup फ़ाइल सेव नहीं हुई", null));
                    }
                });
                break;
            }
            case "clear":
                // Runs on the calling thread, not on io.
                clear();
                pending.success(null);
                break;
            default:
                pending.notImplemented();
        }
    }

    /**
     * Returns true for every REQ result, even one with no pick waiting, so the host treats it as
     * handled.
     */
    public boolean onResult(int request, int result, Intent data) {
        if (request != REQ) return false;
        ResultCallback cb = pending;
        if (cb == null) return true;
        // Cleared before the async copy starts, so a new pick is accepted while this copy is still
        // running.
        pending = null;
        Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            // रद्द होने या बिना फ़ाइल के लौटने पर बस success(null), कोई त्रुटि नहीं।
            cb.success(null);
            return true;
        }

        io.execute(() -> {
            try {
                ContentResolver cr = activity.getContentResolver();
                String name = "file";
                // The display name falls back to "file" when the cursor is null, the column is
                // missing, there is no row or the value is null.
                try (Cursor c = cr.query(uri, null, null, null, null)) {
                    if (c != null) {
                        int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (col >= 0 && c.moveToFirst()) {
                            String n = c.getString(col);
                            if (n != null) name = n;
                        }
                    }
                }
                // Emptying the folder first leaves only the new import in it.
                clear(); // पहले कॉपी की गई पुरानी फ़ाइलें हटाएँ
                // Each character outside the allowed set becomes "_": "Résumé 1.pdf" becomes
                // "R_sum__1.pdf".
                String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
                // Capped at 80 characters; it can only be empty when the display name itself was
                // empty, which then falls back to "file".
                if (safe.length() > 80) safe = safe.substring(0, 80);
                File out = new File(dir(), safe.isEmpty() ? "file" : safe);
                try (InputStream is = cr.openInputStream(uri)) {
                    // openInputStream may return null; this throw ends in READ_FAIL.
                    if (is == null) throw new IllegalStateException("फ़ाइल नहीं खुली");
                    try (FileOutputStream os = new FileOutputStream(out)) {
                        Streams.copy(is, os);
                    }
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("path", out.getAbsolutePath());
                // name is the original display name, while path points to the sanitized copy.
                info.put("name", name);
                info.put("size", out.length());
                main.post(() -> cb.success(info));
            } catch (Exception e) {
                main.post(() -> cb.error("READ_FAIL", "फ़ाइल पढ़ी नहीं गई", null));
            }
        });
        return true;
    }

    /**
     * Called on each use so the folder exists after a cache wipe; a failed mkdirs shows up later
     * as a write error.
     */
    private File dir() {
        File d = new File(activity.getCacheDir(), "import");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /**
     * बैकअप फ़ाइल सेव करता है और सबसे नई {@code keep} ThirdEye_ फ़ाइलों के अलावा
     * पुरानी फ़ाइलें हटाता है।
     * <p>
     * Android 10+ पर शेयर्ड Downloads में ("survives" = true), पुराने पर ऐप के अपने
     * फ़ोल्डर में ("survives" = false)।
     */
    private Map<String, Object> saveBackup(File src, String name, int keep) throws IOException {
        // Android 10 (API 29) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = activity.getContentResolver();
            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            // The same relative path is used for the insert and for the rotation query, so only
            // this folder is pruned.
            String rel = "Download/Third Eye Backup/";

            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            v.put(MediaStore.Downloads.RELATIVE_PATH, rel);
            v.put(MediaStore.Downloads.IS_PENDING, 1);

            Uri uri = cr.insert(collection, v);
            if (uri == null) throw new IOException("insert");
            try (OutputStream os = cr.openOutputStream(uri)) {
                if (os == null) throw new IOException("open");
                try (InputStream is = new FileInputStream(src)) {
                    Streams.copy(is, os);
                }
            } catch (IOException | RuntimeException e) {
                // A row whose copy failed is deleted, so no hidden, partial backup stays behind.
                cr.delete(uri, null, null);
                throw e;
            }
            v.clear();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            cr.update(uri, v, null, null);

            // रोटेशन: सबसे नई keep फ़ाइलें रखें, बाकी हटाएँ।
            java.util.ArrayList<Uri> stale = new java.util.ArrayList<>();
            // Lists this folder's ThirdEye_ entries newest first by DATE_ADDED; the underscore is
            // escaped because in LIKE a bare "_" matches any single character.
            try (Cursor c = cr.query(collection,
                    new String[]{MediaStore.Downloads._ID},
                    MediaStore.Downloads.RELATIVE_PATH + "=? AND "
                            + MediaStore.Downloads.DISPLAY_NAME + " LIKE 'ThirdEye\\_%' ESCAPE '\\'",
                    new String[]{rel},
                    MediaStore.Downloads.DATE_ADDED + " DESC")) {
                if (c != null) {
                    int i = 0;
                    while (c.moveToNext()) {
                        // With keep = 3 and five rows, rows 0–2 are skipped and rows 3 and 4 are
                        // collected for deletion.
                        if (i++ < keep) continue;
                        // A row's content URI is the collection URI with its _ID appended.
                        stale.add(Uri.withAppendedPath(collection, String.valueOf(c.getLong(0))));
                    }
                }
            }
            // Deletion happens after the cursor is closed, and each failure is ignored, so pruning
            // cannot turn a completed save into an error.
            for (Uri u : stale) {
                try { cr.delete(u, null, null); } catch (Throwable ignored) { }
            }

            Map<String, Object> r = new LinkedHashMap<>();
            r.put("where", "Download/Third Eye Backup");
            r.put("survives", true);
            return r;
        }
        // एंड्रॉइड 9 और पुराने: ऐप के अपने फ़ोल्डर में कॉपी
        File external = activity.getExternalFilesDir(null);
        File dir = new File(external != null ? external : activity.getFilesDir(),
                "Third Eye Backup");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File dest = new File(dir, name);
        // मौजूदा फ़ाइल को बदलते हुए कॉपी
        if (!src.exists()) {
            throw new CopyException(src, null, "The source file doesn't exist.");
        }
        // An existing file with the same name is replaced; a failed delete aborts before any copy.
        if (dest.exists() && !dest.delete()) {
            throw new CopyException(src, dest, "Tried to overwrite the destination, but failed to delete it.");
        }
        // For a directory source only an empty directory is created at dest; its contents are not
        // copied.
        if (src.isDirectory()) {
            if (!dest.mkdirs()) {
                throw new MkdirException(src, dest, "Failed to create target directory.");
            }
        } else {
            File parent = dest.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            try (InputStream is = new FileInputStream(src)) {
                try (FileOutputStream os = new FileOutputStream(dest)) {
                    Streams.copy(is, os);
                }
            }
        }
        // Sorted by lastModified, newest first; with keep = 10 and 12 matches, indexes 10 and 11
        // (the two oldest) are deleted.
        File[] old = dir.listFiles((d, n) -> n.startsWith("ThirdEye_"));
        if (old != null) {
            java.util.Arrays.sort(old, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int i = keep; i < old.length; i++) old[i].delete();
        }
        Map<String, Object> r = new LinkedHashMap<>();
        // Here "where" is an absolute path, while on Android 10+ it is the Downloads-relative
        // label.
        r.put("where", dir.getAbsolutePath());
        r.put("survives", false);
        return r;
    }
}
