/*
 * Stand-in for Box's sign-in (OAuth) screen, whose server can't be had. It shows SignInForm; a
 * name Box holds (LocalDrive's "box" folders) comes back as the tokens "box-access:<name>" and
 * "box-refresh:<name>", another name as the failure result 1000, Cancel as RESULT_CANCELED.
 */
package com.lordedor.androidpc.cloud_service.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import standin.LocalDrive;

public class BoxOAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SignInForm.create(this, "Box sign-in", "box", accountName -> new Intent()
                .putExtra("access_token", LocalDrive.accessToken("box", accountName)).putExtra("refresh_token", LocalDrive.refreshToken("box", accountName))));
    }
}
