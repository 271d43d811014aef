/* Part of the Microsoft Live SDK stand-in (see LiveServer): a signed-in session and its tokens. */
package com.microsoft.live;

import org.json.JSONObject;

import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LiveConnectSession {
    /** Access token. */
    public String accessToken;
    /** Authentication token. */
    public String authenticationToken;
    /** Tells listeners of each token change. */
    public final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    /** When the access token expires. */
    public Date expiresAt;
    /** Refresh token. */
    public String refreshToken;
    /** Token type. */
    public String tokenType;
    private Set<String> scopes = Collections.emptySet();

    /** Whether the session was granted every one of the scopes. */
    public boolean hasScopes(Iterable<String> wanted) {
        for (String scope : wanted) {
            if (!scopes.contains(scope)) {
                return false;
            }
        }
        return true;
    }

    /** Sets the granted scopes; null grants none. */
    public void setScopes(Iterable<String> granted) {
        Set<String> old = scopes;
        Set<String> set = new HashSet<>();
        if (granted != null) {
            for (String scope : granted) {
                set.add(scope);
            }
        }
        scopes = Collections.unmodifiableSet(set);
        changes.firePropertyChange("scopes", old, scopes);
    }

    /** Takes the tokens of a token reply. */
    void update(JSONObject reply) {
        String old = accessToken;
        accessToken = reply.optString("access_token");
        changes.firePropertyChange("accessToken", old, accessToken);
        if (reply.has("authentication_token")) {
            authenticationToken = reply.optString("authentication_token");
        }
        if (reply.has("refresh_token")) {
            old = refreshToken;
            refreshToken = reply.optString("refresh_token");
            changes.firePropertyChange("refreshToken", old, refreshToken);
        }
        tokenType = reply.optString("token_type");
        expiresAt = new Date(System.currentTimeMillis() + reply.optLong("expires_in") * 1000L);
        setScopes(Arrays.asList(reply.optString("scope").split(" ")));
    }
}
