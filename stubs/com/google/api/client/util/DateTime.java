/* Part of the Google API client stand-in: a point in time. */
package com.google.api.client.util;

public final class DateTime {
    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    /** Milliseconds since 1970. */
    public long getValue() {
        return value;
    }
}
