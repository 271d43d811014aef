/* Part of the Microsoft Live SDK stand-in (see LiveServer): told how a sign-in or token refresh ended. */
package com.microsoft.live;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session);

    void onAuthError(LiveAuthException exception);
}
