/*
 * Runs without a layout: it reads document_id and opened_type from its intent, finds a document
 * row with loding_type 1 and loding_state 0 whose document_id matches the given id, and sets that
 * row's document_id to "new". It then shows one of two toasts and closes. finish() runs on every
 * path, including when the intent is null.
 */
package com.lordedor.androidpc.cloud_service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.lordedor.androidpc.cloud_service.data.CloudConstants;
import com.lordedor.androidpc.common.LordedorActivity;

/**
 * 로딩 중인 문서의 document_id를 "new"로 바꾸고 안내 toast를 띄운 뒤 종료한다.
 */
public class CloudContinutyToast extends LordedorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            String documentId = getIntent().getStringExtra("document_id");
            int openedType = getIntent().getIntExtra("opened_type", 0);

            ContentResolver resolver = getContentResolver();
            // Only the _id column is requested, and only the first matching row is used, even if
            // several rows match.
            Cursor cursor = resolver.query(CloudConstants.DOCUMENT_URI, new String[] { "_id" },
                    "loding_type = 1 AND loding_state = 0 AND document_id = ? ", new String[] { documentId }, null);

            // id stays 0 when the cursor is null or empty, and 0 means no update below. The update
            // therefore relies on matched _id values being positive.
            int id = 0;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            if (cursor != null)
                cursor.close();

            if (id > 0) {
                ContentValues values = new ContentValues();
                values.put("document_id", "new");
                resolver.update(CloudConstants.DOCUMENT_URI, values, "_id = " + String.valueOf(id), null);
            }

            // opened_type 1 selects the delete message. Any other value, including the default 0
            // when the extra is absent, selects the change message.
            if (openedType == 1)
                Toast.makeText(this, R.string.cloud_continuty_delete, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, R.string.cloud_continuty_change, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
