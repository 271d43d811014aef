/*
 * Stand-in for Google's screen that asks the user to let an app use a Google account (part of the
 * Google API client stand-in, see services.drive.Drive). Allow keeps the consent and returns
 * RESULT_OK; Deny returns RESULT_CANCELED.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GoogleAuthConsentActivity extends Activity {
    static boolean isAllowed(Context context, String accountName) {
        return context.getSharedPreferences("google_consent", Context.MODE_PRIVATE).getBoolean(accountName, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String accountName = getIntent().getStringExtra("authAccount");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(this);
        question.setText("Let " + getPackageName() + " use the Google Drive of " + accountName + "?");
        layout.addView(question);
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSharedPreferences("google_consent", MODE_PRIVATE).edit().putBoolean(accountName, true).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(allow);
        Button deny = new Button(this);
        deny.setText("Deny");
        deny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(deny);
        setContentView(layout);
    }
}
