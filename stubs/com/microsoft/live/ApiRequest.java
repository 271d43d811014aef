/* Part of the Microsoft Live SDK stand-in (see LiveServer): one API request of a signed-in session. */
package com.microsoft.live;

import org.json.JSONObject;

public class ApiRequest {
    final LiveConnectSession session;
    final LiveServer server;
    private final String method;
    /** The request's path, such as "me" or "<id>/files". */
    public final String path;
    final JsonBody body;

    ApiRequest(LiveConnectSession session, LiveServer server, String method, String path, JsonBody body) {
        this.session = session;
        this.server = server;
        this.method = method;
        this.path = path;
        this.body = body;
    }

    /** The HTTP method. */
    public String getMethod() {
        return method;
    }

    /** Sends the request and returns the server's JSON reply. */
    public JSONObject execute() throws LiveOperationException {
        if (session == null || session.accessToken == null) {
            throw new LiveOperationException("The session is not signed in.");
        }
        return server.handle(session.accessToken, method, path, body == null ? null : body.json);
    }
}
