/* Part of the Microsoft Live SDK stand-in (see LiveServer): a request for new tokens from a refresh token. */
package com.microsoft.live;

import org.json.JSONObject;

public class RefreshTokenRequest {
    private final LiveServer server;
    private final String clientId;
    private final String refreshToken;
    private final String scope;

    public RefreshTokenRequest(LiveServer server, String clientId, String refreshToken, String scope) {
        this.server = server;
        this.clientId = clientId;
        this.refreshToken = refreshToken;
        this.scope = scope;
    }

    JSONObject execute() {
        return server.refresh(clientId, refreshToken, scope);
    }
}
