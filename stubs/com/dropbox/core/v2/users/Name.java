/* Part of the Dropbox SDK stand-in (see android.AuthActivity): an account's name. */
package com.dropbox.core.v2.users;

public class Name {
    private final String displayName;

    Name(String displayName) {
        this.displayName = displayName;
    }

    /** The name as shown. */
    public String getDisplayName() {
        return displayName;
    }
}
