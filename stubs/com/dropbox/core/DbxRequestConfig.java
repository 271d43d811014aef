/* Part of the Dropbox SDK stand-in (see android.AuthActivity): the settings of the app's requests. */
package com.dropbox.core;

public class DbxRequestConfig {
    /** The name the app's requests go out under. */
    public final String clientIdentifier;

    DbxRequestConfig(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder(clientIdentifier);
    }

    public static final class Builder {
        private final String clientIdentifier;

        Builder(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig(clientIdentifier);
        }
    }
}
