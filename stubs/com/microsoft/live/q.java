/* Part of the Microsoft Live SDK stand-in (see LiveServer): told how an API request ended. */
package com.microsoft.live;

public interface q {
    void a(p operation);

    void a(LiveOperationException exception, p operation);
}
