package com.lordedor.androidpc.cloud_service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.lordedor.androidpc.cloud_service.data.CloudConstants;

/**
 * Asks what to do with opened documents that changed on the server (the loading rows, state
 * 100): load the server's version (the rows go back to state 0, which loads them) or keep the
 * opened one as a new document (state 300).
 */
public class CloudContinutyConfirm extends Activity {
    private static final String SELECTION = "loding_type = 2 AND loding_state = 100";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder names = new StringBuilder();
        Cursor cursor = getContentResolver().query(CloudConstants.LOADING_DOCUMENT_URI, new String[] { "document_name" }, SELECTION, null, null);
        while (cursor != null && cursor.moveToNext()) {
            names.append('\n').append(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (names.length() == 0) {
            finish();
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.cloud_continuty_confirm_title)
                .setMessage(getString(R.string.cloud_continuty_confirm_message) + "\n" + names)
                .setPositiveButton(R.string.cloud_continuty_load_server, (dialog, which) -> setState(0))
                .setNegativeButton(R.string.cloud_continuty_keep_mine, (dialog, which) -> setState(300))
                .setOnCancelListener(dialog -> finish()).show();
    }

    private void setState(int state) {
        ContentValues values = new ContentValues();
        values.put("loding_state", state);
        getContentResolver().update(CloudConstants.LOADING_DOCUMENT_URI, values, SELECTION, null);
        finish();
    }
}
