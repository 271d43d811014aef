package com.lordedor.androidpc.cloud_service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.lordedor.androidpc.cloud_service.data.CloudConstants;

/**
 * Asks whether an upload held for want of Wi-Fi (state 3) may go over another network: yes puts
 * the row back in the queue and starts it without the Wi-Fi check; no leaves it held.
 */
public class CloudWifiConfirmDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra("_id", 0);
        new AlertDialog.Builder(this).setTitle(R.string.cloud_wifi_confirm_title).setMessage(R.string.cloud_wifi_confirm_message)
                .setPositiveButton(R.string.cloud_wifi_upload_now, (dialog, which) -> uploadNow(id))
                .setNegativeButton(R.string.cloud_wifi_wait, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish()).show();
    }

    private void uploadNow(int id) {
        ContentValues values = new ContentValues();
        values.put("loding_state", 0);
        getContentResolver().update(CloudConstants.DOCUMENT_URI, values, "_id = ?", new String[] { String.valueOf(id) });
        Intent intent = new Intent(CloudConstants.ACTION_UPDATE_WIFI_CHECK);
        intent.setClassName(CloudConstants.PACKAGE_NAME, "com.lordedor.androidpc.cloud_service.service.CloudService");
        intent.putExtra("_id", id);
        intent.putExtra("update_wificheck", false);
        startService(intent);
        finish();
    }
}
