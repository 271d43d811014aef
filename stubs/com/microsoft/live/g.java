/* Part of the Microsoft Live SDK stand-in (see LiveServer): a GET request. */
package com.microsoft.live;

public class g extends ApiRequest {
    public g(l session, LiveServer server, String path) {
        super(session, server, "GET", path, null);
    }
}
