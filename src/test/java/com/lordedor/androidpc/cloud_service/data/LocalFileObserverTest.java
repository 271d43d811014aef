/*
 * Feeds document-table rows with loding_type 2 to LocalFileObserver, registered as a content
 * observer, and records each listener callback as a string so a test can compare the whole event
 * sequence. A second test checks that sendFocusedPage starts CloudService only for the file the
 * observer was built with.
 */
package com.lordedor.androidpc.cloud_service.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalFileObserverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private File file;
    private LocalFileObserver observer;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        file = folder.newFile("a.hwp");
        observer = new LocalFileObserver(activity, file.getPath(), new LocalFileObserver.Listener() {
            @Override
            public void onFileReady(String filePath) {
                events.add("ready " + filePath);
            }

            @Override
            public void onFileNew(String filePath) {
                events.add("new " + filePath);
            }

            @Override
            public void onFocusPage(int focusPage) {
                events.add("focus " + focusPage);
            }
        });
        // Registered with notifyForDescendants true, so inserts under DOCUMENT_URI reach the
        // observer.
        activity.getContentResolver().registerContentObserver(CloudConstants.DOCUMENT_URI, true, observer);
    }

    private void put(int state) {
        ContentValues values = new ContentValues();
        values.put("loding_type", 2);
        values.put("loding_state", state);
        values.put("local_path", file.getPath());
        // Every row carries focused page 5, which only the state-200 case reports.
        values.put("document_focused_page", 5);
        activity.getContentResolver().insert(CloudConstants.DOCUMENT_URI, values);
        // Idling the main looper delivers the change to the observer before the caller asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private String value(Uri uri, String column, String selection) {
        Cursor cursor = activity.getContentResolver().query(uri, new String[] { column }, selection, null, null);
        // An empty result gives null, which the tests use to assert that a row was deleted.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void eachLoadingStateReachesTheListener() throws Exception {
        put(100);
        assertEquals(Arrays.asList("ready " + file.getPath()), events);

        // The state-100 row is deleted so the next row is the only one, and a file row with the
        // file's URI and update_time 0 is added for the observer to update.
        activity.getContentResolver().delete(CloudConstants.DOCUMENT_URI, null, null);
        ContentValues fileRow = new ContentValues();
        fileRow.put("local_path", Uri.fromFile(file).toString());
        fileRow.put("update_time", 0L);
        activity.getContentResolver().insert(CloudConstants.FILE_URI, fileRow);
        events.clear();
        put(200);
        assertEquals(Arrays.asList("focus 5"), events);
        assertNull(value(CloudConstants.DOCUMENT_URI, "_id", null));
        // value() reads columns as text, so the file's lastModified is compared as a string.
        assertEquals(String.valueOf(file.lastModified()), value(CloudConstants.FILE_URI, "update_time", null));

        events.clear();
        put(300);
        // State 300 reports a free name beside the original, a-1.hwp for a.hwp, and queues an
        // upload row for it with document_id "new".
        String saved = new File(folder.getRoot(), "a-1.hwp").getPath();
        assertEquals(Arrays.asList("new " + saved), events);
        assertEquals(saved, value(CloudConstants.DOCUMENT_URI, "local_path", "loding_type = 1 AND loding_state = 0 AND document_id = 'new'"));
    }

    @Test
    public void sendFocusedPageAsksTheServiceToSyncOnlyItsOwnFile() {
        // A path other than the observed file must not start any service.
        observer.sendFocusedPage(new File(folder.getRoot(), "b.hwp").getPath(), 3);
        assertNull(Shadows.shadowOf(activity).getNextStartedService());

        observer.sendFocusedPage(file.getPath(), 3);
        Intent intent = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(CloudConstants.ACTION_SYNC_OPENED_FILE, intent.getAction());
        assertEquals("com.lordedor.androidpc.cloud_service.service.CloudService", intent.getComponent().getClassName());
        assertEquals(file.getPath(), intent.getStringExtra("local_path"));
        assertEquals(3, intent.getIntExtra("document_focused_page", -1));
    }
}
