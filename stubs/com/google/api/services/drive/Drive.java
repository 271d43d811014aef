/*
 * Stand-in for the Google Drive (v2) API client and the parts of Google's account libraries it
 * uses (com.google.api.client...), whose servers and Play services can't be had. Drive's accounts
 * are LocalDrive's "google" folders on this machine (-Dgoogle.drive, by default
 * target/google-drive/<account name>); requests are answered from the account's folder.
 */
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import standin.LocalDrive;

import java.io.IOException;

public class Drive {
    private final GoogleAccountCredential credential;
    private final String applicationName;

    Drive(Builder builder) {
        credential = builder.credential;
        applicationName = builder.applicationName;
    }

    public About about() {
        return new About();
    }

    /** The account's drive folder; refused for an account whose token the credential can't get or that Drive doesn't hold. */
    java.io.File drive() throws IOException {
        String accountName = LocalDrive.accountOf("google", credential.getToken());
        if (accountName == null) {
            throw new IOException("401 Unauthorized: no Google Drive for " + credential.getSelectedAccountName());
        }
        return LocalDrive.driveOf("google", accountName);
    }

    public class About {
        public Get get() {
            return new Get();
        }

        public class Get {
            public com.google.api.services.drive.model.About execute() throws IOException {
                drive();
                return new com.google.api.services.drive.model.About(credential.getSelectedAccountName(), "root");
            }
        }
    }

    public static final class Builder {
        private final GoogleAccountCredential credential;
        private String applicationName;

        public Builder(HttpTransport transport, GsonFactory jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder setSuppressAllChecks(boolean suppressAllChecks) {
            return this;
        }

        public Drive build() {
            return new Drive(this);
        }
    }
}
