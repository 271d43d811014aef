/* Part of the Microsoft Live SDK stand-in (see LiveServer): told of an upload's progress and end. */
package com.microsoft.live;

public interface r {
    void a(p operation);

    void a(int total, int remaining, p operation);

    void a(LiveOperationException exception, p operation);
}
