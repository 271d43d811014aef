/* Part of the Microsoft Live SDK stand-in (see LiveServer): told how a sign-in or token refresh ended. */
package com.microsoft.live;

public interface k {
    void a(LiveStatus status, l session);

    void a(LiveAuthException exception);
}
