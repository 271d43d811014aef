/* Part of the Microsoft Live SDK stand-in (see LiveServer): the sign-in addresses. */
package com.microsoft.live;

import android.net.Uri;

public final class Config {
    public static final Config INSTANCE = new Config();

    /** Where the sign-in page sends its answer. */
    public Uri oAuthDesktopUri = Uri.parse("http://localhost/live/oauth20_desktop.srf");
    /** The sign-in page. */
    public Uri oAuthAuthorizeUri = Uri.parse("http://localhost/live/oauth20_authorize.srf");
    public Uri oAuthLogoutUri = Uri.parse("http://localhost/live/oauth20_logout.srf");
}
