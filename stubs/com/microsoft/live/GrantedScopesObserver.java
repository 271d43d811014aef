/* Part of the Microsoft Live SDK stand-in (see LiveServer): keeps the scopes a sign-in was granted as the client's scopes. */
package com.microsoft.live;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class GrantedScopesObserver implements TokenObserver {
    private final LiveAuthClient client;

    public GrantedScopesObserver(LiveAuthClient client) {
        this.client = client;
    }

    @Override
    public void onTokens(JSONObject reply) {
        client.scopes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(reply.optString("scope").split(" "))));
    }

    @Override
    public void onError(LiveAuthException exception) {
    }
}
