/* Part of the Microsoft Live SDK stand-in (see LiveServer): told of a token request's reply. */
package com.microsoft.live;

import org.json.JSONObject;

public interface TokenObserver {
    /** A reply that holds the tokens. */
    void onTokens(JSONObject reply);

    void onError(LiveAuthException exception);
}
