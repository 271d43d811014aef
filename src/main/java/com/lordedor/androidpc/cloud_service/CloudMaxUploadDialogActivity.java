/*
 * Tells that a file is too large to upload, giving the limit in megabytes. OK and cancel both lead
 * to dropUpload, which deletes the upload row by its id, starts the cloud service with the update
 * action and that id, and closes the activity.
 */
package com.lordedor.androidpc.cloud_service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.lordedor.androidpc.cloud_service.data.CloudConstants;
import com.lordedor.androidpc.cloud_service.online.OnlineService;

import java.io.File;

/**
 * Tells that a document is too large to upload: its upload row leaves the queue, and the queue
 * goes on with the next row.
 */
public class CloudMaxUploadDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without "_id" gives 0, and dropUpload then deletes by id 0.
        int id = getIntent().getIntExtra("_id", 0);
        String localPath = getIntent().getStringExtra("local_path");
        // Uses the last path segment as the title, e.g. "/sdcard/docs/report.pdf" gives
        // "report.pdf"; a missing path gives an empty title.
        String name = localPath == null ? "" : new File(localPath).getName();
        // Integer division rounds down, so a limit of 20971520 bytes shows as 20.
        new AlertDialog.Builder(this).setTitle(name)
                .setMessage(getString(R.string.cloud_max_upload_message, OnlineService.MAX_FILE_SIZE / (1024 * 1024)))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dropUpload(id))
                .setOnCancelListener(dialog -> dropUpload(id)).show();
    }

    private void dropUpload(int id) {
        getContentResolver().delete(CloudConstants.DOCUMENT_URI, "_id = ?", new String[] { String.valueOf(id) });
        Intent intent = new Intent(CloudConstants.ACTION_UPDATE_WIFI_CHECK);
        // setClassName makes the intent explicit, so the service is named by package and class.
        intent.setClassName(CloudConstants.PACKAGE_NAME, "com.lordedor.androidpc.cloud_service.service.CloudService");
        intent.putExtra("_id", id);
        startService(intent);
        finish();
    }
}
