/*
 * Part of the Box SDK stand-in: the client of a signed-in Box account. Box's accounts are
 * LocalDrive's "box" folders on this machine and its tokens are made from the account name.
 */
package com.box.boxjavalibv2;

import com.box.boxjavalibv2.dao.BoxUser;

import standin.LocalDrive;

import java.io.IOException;

public class BoxClient {
    private final String accessToken;

    public BoxClient(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
    }

    /** The signed-in user; refused for a token of an account Box doesn't hold. */
    public BoxUser getCurrentUser() throws IOException {
        String accountName = LocalDrive.accountOf("box", accessToken);
        if (accountName == null) {
            throw new IOException("401 Unauthorized: the access token is not valid");
        }
        return new BoxUser(LocalDrive.accountId(accountName), accountName);
    }
}
