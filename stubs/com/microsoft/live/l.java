/* Part of the Microsoft Live SDK stand-in (see LiveServer): a signed-in session and its tokens. */
package com.microsoft.live;

import org.json.JSONObject;

import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class l {
    /** Access token. */
    public String a;
    /** Authentication token. */
    public String b;
    /** Tells listeners of each token change. */
    public final PropertyChangeSupport c = new PropertyChangeSupport(this);
    /** When the access token expires. */
    public Date e;
    /** Refresh token. */
    public String f;
    /** Token type. */
    public String h;
    private Set<String> scopes = Collections.emptySet();

    /** Whether the session was granted every one of the scopes. */
    public boolean a(Iterable<String> wanted) {
        for (String scope : wanted) {
            if (!scopes.contains(scope)) {
                return false;
            }
        }
        return true;
    }

    /** Sets the granted scopes; null grants none. */
    public void b(Iterable<String> granted) {
        Set<String> old = scopes;
        Set<String> set = new HashSet<>();
        if (granted != null) {
            for (String scope : granted) {
                set.add(scope);
            }
        }
        scopes = Collections.unmodifiableSet(set);
        c.firePropertyChange("scopes", old, scopes);
    }

    /** Takes the tokens of a token reply. */
    void update(JSONObject reply) {
        String old = a;
        a = reply.optString("access_token");
        c.firePropertyChange("accessToken", old, a);
        if (reply.has("authentication_token")) {
            b = reply.optString("authentication_token");
        }
        if (reply.has("refresh_token")) {
            old = f;
            f = reply.optString("refresh_token");
            c.firePropertyChange("refreshToken", old, f);
        }
        h = reply.optString("token_type");
        e = new Date(System.currentTimeMillis() + reply.optLong("expires_in") * 1000L);
        b(Arrays.asList(reply.optString("scope").split(" ")));
    }
}
