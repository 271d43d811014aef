/* Part of the Dropbox SDK stand-in (see android.AuthActivity): the API client of a signed-in account. */
package com.dropbox.core.v2;

import android.content.Context;

import com.dropbox.core.d;
import com.dropbox.core.v2.users.UsersRequests;

public class a {
    /** The account's access token. */
    public final String accessToken;
    /** The account's users requests. */
    public final UsersRequests c_3;

    public a(Context context, d requestConfig, String accessToken) {
        this.accessToken = accessToken;
        c_3 = new UsersRequests(accessToken);
    }
}
