/* Part of the Microsoft Live SDK stand-in (see LiveServer): a request or transfer that failed. */
package com.microsoft.live;

public class LiveOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    public LiveOperationException(String message) {
        super(message);
    }

    public LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
