/* Part of the Microsoft Live SDK stand-in (see LiveServer): a POST request (a new folder). */
package com.microsoft.live;

public class y extends ApiRequest {
    public y(l session, LiveServer server, String path, i body) {
        super(session, server, "POST", path, body);
    }
}
