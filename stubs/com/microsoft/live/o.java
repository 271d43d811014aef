/* Part of the Microsoft Live SDK stand-in (see LiveServer): told of a download's progress and end. */
package com.microsoft.live;

public interface o {
    void a(n operation);

    void a(LiveOperationException exception, n operation);

    void a(int total, int remaining, n operation);
}
