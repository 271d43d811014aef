/* Part of the Microsoft Live SDK stand-in (see LiveServer): told how an API request ended. */
package com.microsoft.live;

public interface LiveOperationListener {
    void onComplete(LiveOperation operation);

    void onError(LiveOperationException exception, LiveOperation operation);
}
