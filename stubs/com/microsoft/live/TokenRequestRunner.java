/* Part of the Microsoft Live SDK stand-in (see LiveServer): runs a token request and tells its observers. */
package com.microsoft.live;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TokenRequestRunner {
    private final RefreshTokenRequest request;
    private final List<TokenObserver> observers = new ArrayList<>();

    public TokenRequestRunner(RefreshTokenRequest request) {
        this.request = request;
    }

    public void addObserver(TokenObserver observer) {
        observers.add(observer);
    }

    /** Asks the server at once (it is on this machine) and tells each observer the reply. */
    public void execute(Void... params) {
        JSONObject reply = request.execute();
        for (TokenObserver observer : observers) {
            if (reply.has("error")) {
                observer.onError(new LiveAuthException(reply.optString("error") + ": " + reply.optString("error_description")));
            } else {
                observer.onTokens(reply);
            }
        }
    }
}
