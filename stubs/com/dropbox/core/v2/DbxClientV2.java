/* Part of the Dropbox SDK stand-in (see android.AuthActivity): the API client of a signed-in account. */
package com.dropbox.core.v2;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.users.UsersRequests;

public class DbxClientV2 {
    /** The account's access token. */
    public final String accessToken;
    /** The account's users requests. */
    public final UsersRequests users;

    public DbxClientV2(Context context, DbxRequestConfig requestConfig, String accessToken) {
        this.accessToken = accessToken;
        users = new UsersRequests(accessToken);
    }
}
