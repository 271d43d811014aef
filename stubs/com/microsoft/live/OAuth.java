/* Part of the Microsoft Live SDK stand-in (see LiveServer): OAuth names. */
package com.microsoft.live;

public final class OAuth {
    private OAuth() {
    }

    public enum ResponseType {
        CODE, TOKEN
    }
}
