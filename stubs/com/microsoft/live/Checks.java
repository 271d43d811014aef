/* Part of the Microsoft Live SDK stand-in (see LiveServer): argument checks. */
package com.microsoft.live;

public final class Checks {
    private Checks() {
    }

    /** Refuses a null argument, naming it. */
    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
    }
}
