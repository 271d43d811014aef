/* Part of the Microsoft Live SDK stand-in (see LiveServer): a POST request (a new folder). */
package com.microsoft.live;

public class PostRequest extends ApiRequest {
    public PostRequest(LiveConnectSession session, LiveServer server, String path, JsonBody body) {
        super(session, server, "POST", path, body);
    }
}
