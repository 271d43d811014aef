/*
 * Starts the CloudContinutyToast screen under Robolectric with a document id and an opened type,
 * then checks the toast it shows, whether it finishes, and what it does to an upload row for that
 * document.
 */
package com.lordedor.androidpc.cloud_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.lordedor.androidpc.cloud_service.data.CloudConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudContinutyToastTest {

    /**
     * Only onCreate is run, so every assertion sees the state the activity reaches during
     * creation.
     */
    private Activity open(String documentId, int openedType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudContinutyToast.class).putExtra("document_id", documentId)
                .putExtra("opened_type", openedType);
        return Robolectric.buildActivity(CloudContinutyToast.class, intent).create().get();
    }

    @Test
    public void anUploadOfTheChangedDocumentBecomesANewDocument() {
        ContentValues values = new ContentValues();
        // Seeds one upload row for file.7 with loding_type 1 and loding_state 0, the row the
        // activity is expected to rewrite.
        values.put("loding_type", 1);
        values.put("loding_state", 0);
        values.put("document_id", "file.7");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CloudConstants.DOCUMENT_URI, values);

        // Opened type 1 must give that row the document_id "new", show the delete message and
        // finish the activity.
        Activity activity = open("file.7", 1);
        Cursor cursor = activity.getContentResolver().query(CloudConstants.DOCUMENT_URI, new String[] { "document_id" }, null, null, null);
        cursor.moveToFirst();
        assertEquals("new", cursor.getString(0));
        cursor.close();
        assertEquals(activity.getString(R.string.cloud_continuty_delete), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Opened type 2 shows the change message even though no row exists for file.8.
        open("file.8", 2);
        assertEquals(activity.getString(R.string.cloud_continuty_change), ShadowToast.getTextOfLatestToast());
    }
}
