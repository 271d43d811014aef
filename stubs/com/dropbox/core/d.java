/* Part of the Dropbox SDK stand-in (see android.AuthActivity): the settings of the app's requests. */
package com.dropbox.core;

public class d {
    /** The name the app's requests go out under. */
    public final String clientIdentifier;

    d(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public static Builder a(String clientIdentifier) {
        return new Builder(clientIdentifier);
    }

    public static final class Builder {
        private final String clientIdentifier;

        Builder(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        public d a() {
            return new d(clientIdentifier);
        }
    }
}
