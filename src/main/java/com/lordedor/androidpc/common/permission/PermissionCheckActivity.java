/*
 * The in-app handler of "com.tf.intent.action.CHECK_PERMISSION": asks the system for those of the
 * "requirePermissions" extra that are not granted yet, records each one asked in
 * "permission2.pref" as LordedorActivity does, and returns the state of every required permission
 * in the extras "permissions", "grantResults" and "actionId".
 */
package com.lordedor.androidpc.common.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lordedor.androidpc.common.utils.CommonUtils;

import java.util.ArrayList;

public class PermissionCheckActivity extends Activity {
    private static final int REQUEST_CODE = 1;
    private String[] required;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        required = getIntent().getStringArrayExtra("requirePermissions");
        if (required == null) {
            required = new String[0];
        }
        int[] states = CommonUtils.checkSelfPermissions(this, required);
        ArrayList<String> denied = new ArrayList<String>();
        for (int i = 0; i < states.length; i++) {
            if (states[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(required[i]);
            }
        }
        if (denied.isEmpty()) {
            returnResult();
        } else {
            requestPermissions(denied.toArray(new String[denied.size()]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SharedPreferences.Editor editor = getSharedPreferences("permission2.pref", MODE_PRIVATE).edit();
        for (String permission : permissions) {
            editor.putBoolean(permission, false);
        }
        editor.commit();
        returnResult();
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("permissions", required);
        data.putExtra("grantResults", CommonUtils.checkSelfPermissions(this, required));
        data.putExtra("actionId", getIntent().getIntExtra("actionId", -1));
        setResult(RESULT_OK, data);
        finish();
    }
}
