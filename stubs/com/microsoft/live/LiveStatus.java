/* Part of the Microsoft Live SDK stand-in (see LiveServer): the state a sign-in ends in. */
package com.microsoft.live;

public enum LiveStatus {
    UNKNOWN, CONNECTED, NOT_CONNECTED
}
