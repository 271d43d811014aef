/* Part of the Microsoft Live SDK stand-in (see LiveServer): a GET request. */
package com.microsoft.live;

public class GetRequest extends ApiRequest {
    public GetRequest(LiveConnectSession session, LiveServer server, String path) {
        super(session, server, "GET", path, null);
    }
}
