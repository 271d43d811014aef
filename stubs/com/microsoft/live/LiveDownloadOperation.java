/* Part of the Microsoft Live SDK stand-in (see LiveServer): a running download. */
package com.microsoft.live;

public class LiveDownloadOperation {
    volatile boolean cancelled;

    /** Cancels the download; it stops and reports the cancel. */
    public void cancel() {
        cancelled = true;
    }
}
