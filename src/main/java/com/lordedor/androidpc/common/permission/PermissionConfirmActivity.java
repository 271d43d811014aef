/*
 * Tells the user once which permissions the suite needs and why. OK records the confirmation in
 * "permission2.pref" and returns RESULT_OK; cancel or back returns RESULT_CANCELED.
 */
package com.lordedor.androidpc.common.permission;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lordedor.androidpc.common.R;

public class PermissionConfirmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_confirm);
        setResult(RESULT_CANCELED);
        findViewById(R.id.confirm_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSharedPreferences("permission2.pref", Context.MODE_PRIVATE).edit().putBoolean("permissionConfirm", true).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.confirm_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
