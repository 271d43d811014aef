/*
 * Stand-in for the Dropbox SDK's sign-in screen, part of the Dropbox SDK stand-in (com.dropbox.core,
 * under the names the code spells), whose server can't be had. It shows SignInForm; the name typed
 * comes back as the token "dropbox-access:<name>" (ACCESS_SECRET) with the account's uid, and
 * Cancel comes back as RESULT_CANCELED. Dropbox's accounts are LocalDrive's "dropbox" folders.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lordedor.androidpc.cloud_service.online.SignInForm;

import standin.LocalDrive;

public class AuthActivity extends Activity {
    /** Whether the app can sign in: it has an app key and declares this screen. */
    public static boolean checkAppBeforeAuth(Context context, String appKey, boolean alertUser) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, AuthActivity.class), 0);
            return appKey != null && !appKey.isEmpty();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Intent makeIntent(Context context, String appKey, String webHost, String apiType) {
        return new Intent(context, AuthActivity.class).putExtra("CONSUMER_KEY", appKey).putExtra("WEB_HOST", webHost).putExtra("API_TYPE", apiType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SignInForm.create(this, "Dropbox sign-in (" + getIntent().getStringExtra("WEB_HOST") + ")", accountName -> {
            setResult(RESULT_OK, new Intent().putExtra("ACCESS_SECRET", LocalDrive.accessToken("dropbox", accountName))
                    .putExtra("UID", LocalDrive.accountId(accountName)));
            finish();
        }, view -> {
            setResult(RESULT_CANCELED);
            finish();
        }));
    }
}
