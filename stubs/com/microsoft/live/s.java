/* Part of the Microsoft Live SDK stand-in (see LiveServer): a MOVE request. */
package com.microsoft.live;

public class s extends ApiRequest {
    public s(l session, LiveServer server, String path, i body) {
        super(session, server, "MOVE", path, body);
    }
}
