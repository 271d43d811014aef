/* Part of the Microsoft Live SDK stand-in (see LiveServer): a DELETE request. */
package com.microsoft.live;

public class DeleteRequest extends ApiRequest {
    public DeleteRequest(LiveConnectSession session, LiveServer server, String path) {
        super(session, server, "DELETE", path, null);
    }
}
