/* Part of the Microsoft Live SDK stand-in (see LiveServer): a DELETE request. */
package com.microsoft.live;

public class d extends ApiRequest {
    public d(l session, LiveServer server, String path) {
        super(session, server, "DELETE", path, null);
    }
}
