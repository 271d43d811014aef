/*
 * Stand-in for Google's screen that asks the user to let an app use a Google account (part of the
 * Google API client stand-in, see services.drive.Drive). Allow keeps the consent and returns
 * RESULT_OK; Deny returns RESULT_CANCELED.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.lordedor.androidpc.cloud_service.online.SignInForm;

public class GoogleAuthConsentActivity extends Activity {
    static boolean isAllowed(Context context, String accountName) {
        return context.getSharedPreferences("google_consent", Context.MODE_PRIVATE).getBoolean(accountName, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String accountName = getIntent().getStringExtra("authAccount");
        LinearLayout layout = SignInForm.form(this, "Let " + getPackageName() + " use the Google Drive of " + accountName + "?");
        SignInForm.button(layout, "Allow", view -> {
            getSharedPreferences("google_consent", MODE_PRIVATE).edit().putBoolean(accountName, true).commit();
            setResult(RESULT_OK);
            finish();
        });
        SignInForm.button(layout, "Deny", view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        setContentView(layout);
    }
}
