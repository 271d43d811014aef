/*
 * Part of the Google API client stand-in (see services.drive.Drive): the OAuth credential of a
 * device's Google account. An account Drive doesn't hold (no LocalDrive "google" folder) is
 * refused; one the user has not let the app use yet (the consent kept by GoogleAuthConsentActivity)
 * gets no token: requests then throw UserRecoverableAuthIOException.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import standin.LocalDrive;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential {
    private final Context context;
    private final Collection<String> scopes;
    private String accountName;

    private GoogleAccountCredential(Context context, Collection<String> scopes) {
        this.context = context;
        this.scopes = scopes;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, scopes);
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    /** The account's access token, "google-access:<name>". */
    public String getToken() throws IOException {
        if (!LocalDrive.hasAccount("google", accountName)) {
            throw new IOException("BadUsername: Google holds no account " + accountName);
        }
        if (!GoogleAuthConsentActivity.isAllowed(context, accountName)) {
            Intent consent = new Intent(context, GoogleAuthConsentActivity.class).putExtra("authAccount", accountName)
                    .putExtra("scopes", scopes.toArray(new String[0]));
            throw new UserRecoverableAuthIOException("NeedPermission", consent);
        }
        return LocalDrive.accessToken("google", accountName);
    }
}
