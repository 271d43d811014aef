/*
 * Stand-in for the Netffice 24 web sign-in page, whose server can't be had. It shows SignInForm;
 * a name Netffice 24 holds (LocalDrive's "netffice" folders) comes back with its session
 * ("netffice-access:<name>"), the server's address (-Dnetffice.server, by default
 * http://localhost/netffice) and its user id; another name as the failure result 1000, Cancel as
 * RESULT_CANCELED.
 */
package com.tf.thinkdroid.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lordedor.androidpc.cloud_service.online.SignInForm;

import standin.LocalDrive;

public class NetfficeWebLogin extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SignInForm.create(this, "Netffice 24 sign-in", "netffice", accountName -> new Intent().putExtra("account_name", accountName)
                .putExtra("session_id", LocalDrive.accessToken("netffice", accountName))
                .putExtra("server_url", System.getProperty("netffice.server", "http://localhost/netffice"))
                .putExtra("user_id", LocalDrive.accountId(accountName))));
    }
}
