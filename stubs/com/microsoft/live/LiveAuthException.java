/* Part of the Microsoft Live SDK stand-in (see LiveServer): a sign-in or token refresh that failed. */
package com.microsoft.live;

public class LiveAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public LiveAuthException(String message) {
        super(message);
    }
}
