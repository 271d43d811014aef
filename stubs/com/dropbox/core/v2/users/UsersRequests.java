/* Part of the Dropbox SDK stand-in (see android.AuthActivity): the users requests of a signed-in account. */
package com.dropbox.core.v2.users;

import com.dropbox.core.DbxException;

import standin.LocalDrive;

public class UsersRequests {
    private final String accessToken;

    public UsersRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The current account; refused for a token that is not Dropbox's or an account Dropbox doesn't hold. */
    public FullAccount getCurrentAccount() throws DbxException {
        if (accessToken == null || !accessToken.startsWith("dropbox-access:")) {
            throw new DbxException("invalid_access_token");
        }
        String accountName = LocalDrive.accountOf("dropbox", accessToken);
        if (accountName == null) {
            throw new GetAccountErrorException("no_account: " + accessToken.substring("dropbox-access:".length()));
        }
        return new FullAccount("dbid:" + LocalDrive.accountId(accountName), new Name(accountName));
    }
}
