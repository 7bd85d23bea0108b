/*
 * Exercises the files channel against Robolectric's MediaStore. The pick flow goes through the
 * system document picker and onActivityResult, copies the chosen file into the cache's import
 * folder, and clear empties that folder. saveBackup writes a backup into the downloads backup
 * folder and prunes older backups. Each test launches a fresh activity. The download helper seeds
 * MediaStore download rows with a name, folder, add time and content, so pruning has ages to
 * compare.
 */
package com.dorrevia.dairy_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * The relative path of the backup folder, with the trailing slash used when inserting rows;
     * the saveBackup reply names the folder without that slash.
     */
    private static final String BACKUPS = "Download/Third Eye Backup/";
    private MainActivity activity;
    private ContentResolver resolver;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        resolver = activity.getContentResolver();
    }

    /**
     * Inserts a text/csv download row, sets its DATE_ADDED in a separate update, writes the text
     * as UTF-8, and returns the row's uri.
     */
    private Uri download(String name, String folder, long dateAdded, String text) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.RELATIVE_PATH, folder);
        values.put(MediaStore.Downloads.MIME_TYPE, "text/csv");
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        // Clearing the values makes the update change DATE_ADDED alone; this timestamp is what
        // orders backups by age in the pruning test.
        values.clear();
        values.put(MediaStore.Downloads.DATE_ADDED, dateAdded);
        resolver.update(uri, values, null, null);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return uri;
    }

    @Test
    public void pickOpensOnePickerAndACancelRepliesNull() {
        // The first pick stays pending (kind null) until the picker's result arrives. A second
        // pick while the picker is open is refused with BUSY.
        AppStart.Reply first = AppStart.call(activity, "files", "pick", null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("BUSY", AppStart.call(activity, "files", "pick", null).code);
        assertNull(first.kind);

        // A cancel with no data completes the pending reply as success with a null value.
        activity.onActivityResult(FilePick.REQ, Activity.RESULT_CANCELED, null);
        assertEquals("success", first.kind);
        assertNull(first.value);
    }

    @Test
    public void pickCopiesTheChosenFileIntoTheImportFolderAndClearEmptiesIt() throws Exception {
        // The content is "code,litres\n" (12 bytes) plus "7,4.5\n" (6 bytes), which gives the size
        // of 18 in the reply.
        Uri chosen = download("my file(1)", "Download/", 1, "code,litres\n7,4.5\n");
        AppStart.Reply reply = AppStart.call(activity, "files", "pick", null);
        activity.onActivityResult(FilePick.REQ, Activity.RESULT_OK, new Intent().setData(chosen));
        Map<?, ?> info = (Map<?, ?>) AppStart.await(reply).value;

        // The copy's name replaces the space and both parentheses with underscores: "my file(1)"
        // becomes "my_file_1_", plus the .csv extension. The reply's name keeps the original
        // spelling.
        File copy = new File(activity.getCacheDir(), "import/my_file_1_.csv");
        assertEquals(Map.of("path", copy.getAbsolutePath(), "name", "my file(1).csv", "size", 18L), info);
        assertEquals("code,litres\n7,4.5\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        assertEquals("success", AppStart.call(activity, "files", "clear", null).kind);
        // clear deletes the folder's contents but keeps the folder: list() returns an empty array
        // rather than null.
        assertArrayEquals(new String[0], copy.getParentFile().list());
    }

    @Test
    public void saveBackupKeepsTheNewestThirdEyeFiles() throws Exception {
        // "notes" lacks the backup name prefix, so pruning must leave it alone even though it sits
        // in the same folder.
        download("notes", BACKUPS, 1, "not a backup");
        download("ThirdEye_1", BACKUPS, 1000, "oldest");
        download("ThirdEye_2", BACKUPS, 2000, "older, kept");
        File db = new File(activity.getCacheDir(), "dairy.db");
        Files.write(db.toPath(), "rows".getBytes(StandardCharsets.UTF_8));

        // With keep 2, the new backup makes three prefixed files. The oldest by DATE_ADDED
        // (ThirdEye_1 at 1000) is deleted, and ThirdEye_2 and ThirdEye_3 stay.
        AppStart.Reply reply = AppStart.await(AppStart.call(activity, "files", "saveBackup",
                Map.of("path", db.getPath(), "name", "ThirdEye_3", "keep", 2)));
        assertEquals(Map.of("where", "Download/Third Eye Backup", "survives", true), reply.value);

        List<String> left = new ArrayList<>();
        // The rows are sorted by display name, so the remaining list has a fixed order to compare.
        try (Cursor c = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, MediaStore.Downloads.DISPLAY_NAME)) {
            while (c.moveToNext()) left.add(c.getString(0));
        }
        // Robolectric's media provider adds the MIME type's extension to each name.
        assertEquals(List.of("ThirdEye_2.csv", "ThirdEye_3.bin", "notes.csv"), left);

        // A call with only a path, and no name or keep, is rejected with ARGS.
        assertEquals("ARGS", AppStart.call(activity, "files", "saveBackup", Map.of("path", db.getPath())).code);
    }
}
