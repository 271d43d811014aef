/*
 * Stand-in for Box's sign-in (OAuth) screen, whose server can't be had. It shows SignInForm; a
 * name Box holds (SignInForm's "box" folders) comes back as the tokens "box-access:<name>" and
 * "box-refresh:<name>", another name as the failure result 1000, Cancel as RESULT_CANCELED.
 */
package com.lordedor.androidpc.cloud_service.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BoxOAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SignInForm.create(this, "Box sign-in", new SignInForm.Listener() {
            @Override
            public void onSignIn(String accountName) {
                if (SignInForm.hasAccount("box", accountName)) {
                    setResult(RESULT_OK, new Intent().putExtra("access_token", SignInForm.accessToken("box", accountName))
                            .putExtra("refresh_token", SignInForm.refreshToken("box", accountName)));
                } else {
                    setResult(1000);
                }
                finish();
            }

            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }
        }));
    }
}
