/* Part of the Microsoft Live SDK stand-in (see LiveServer): one API request of a signed-in session. */
package com.microsoft.live;

import org.json.JSONObject;

public class ApiRequest {
    final l session;
    final LiveServer server;
    private final String method;
    /** The request's path, such as "me" or "<id>/files". */
    public final String a;
    final i body;

    ApiRequest(l session, LiveServer server, String method, String path, i body) {
        this.session = session;
        this.server = server;
        this.method = method;
        this.a = path;
        this.body = body;
    }

    /** The HTTP method. */
    public String b() {
        return method;
    }

    /** Sends the request and returns the server's JSON reply. */
    public JSONObject execute() throws LiveOperationException {
        if (session == null || session.a == null) {
            throw new LiveOperationException("The session is not signed in.");
        }
        return server.handle(session.a, method, a, body == null ? null : body.a);
    }
}
