/* Part of the Microsoft Live SDK stand-in (see LiveServer): a running download. */
package com.microsoft.live;

public class n {
    volatile boolean cancelled;

    /** Cancels the download; it stops and reports the cancel. */
    public void a() {
        cancelled = true;
    }
}
