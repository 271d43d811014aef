/* Part of the Microsoft Live SDK stand-in (see LiveServer): argument checks. */
package com.microsoft.live;

public final class m {
    private m() {
    }

    /** Refuses a null argument, naming it. */
    public static void a(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
    }
}
