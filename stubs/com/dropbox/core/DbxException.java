/* Part of the Dropbox SDK stand-in (see android.AuthActivity): a failed request to Dropbox. */
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }
}
