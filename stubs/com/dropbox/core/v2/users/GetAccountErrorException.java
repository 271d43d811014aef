/* Part of the Dropbox SDK stand-in (see android.AuthActivity): the account asked for doesn't exist. */
package com.dropbox.core.v2.users;

import com.dropbox.core.DbxException;

public class GetAccountErrorException extends DbxException {
    public GetAccountErrorException(String message) {
        super(message);
    }
}
