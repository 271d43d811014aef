/* Part of the Microsoft Live SDK stand-in (see LiveServer): a MOVE request. */
package com.microsoft.live;

public class MoveRequest extends ApiRequest {
    public MoveRequest(LiveConnectSession session, LiveServer server, String path, JsonBody body) {
        super(session, server, "MOVE", path, body);
    }
}
