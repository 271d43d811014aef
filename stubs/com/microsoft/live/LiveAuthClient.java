/* Part of the Microsoft Live SDK stand-in (see LiveServer): the sign-in client of one app, holding its session. */
package com.microsoft.live;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;

public class LiveAuthClient {
    /** The app's context. */
    public final Context applicationContext;
    /** The app's client id. */
    public final String clientId;
    /** Whether a sign-in is running. */
    public boolean loginInProgress;
    /** The server the requests go to. */
    public final LiveServer server = LiveServer.get();
    /** The scopes asked for. */
    public Set<String> scopes = Collections.emptySet();
    /** The session. */
    public final LiveConnectSession session = new LiveConnectSession();

    public LiveAuthClient(Context context, String clientId) {
        Checks.notNull(context, "context");
        Checks.notNull(clientId, "clientId");
        applicationContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.clientId = clientId;
    }

    /** Forgets the stored refresh token. */
    public boolean forgetRefreshToken() {
        return preferences().edit().remove("refresh_token").commit();
    }

    /** The sign-in client's stored settings. */
    public SharedPreferences preferences() {
        return applicationContext.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE);
    }

    /** Puts a token reply into the session and tells the listener the outcome. */
    public class SessionObserver implements TokenObserver {
        private final LiveAuthListener listener;
        final Object userState;

        public SessionObserver(LiveAuthListener listener, Object userState) {
            this.listener = listener;
            this.userState = userState;
        }

        @Override
        public void onTokens(JSONObject reply) {
            session.update(reply);
            loginInProgress = false;
            listener.onAuthComplete(LiveStatus.CONNECTED, session);
        }

        @Override
        public void onError(LiveAuthException exception) {
            loginInProgress = false;
            listener.onAuthError(exception);
        }
    }

    /** Stores the refresh token of a token reply. */
    public class RefreshTokenSaver implements TokenObserver {
        public RefreshTokenSaver() {
        }

        @Override
        public void onTokens(JSONObject reply) {
            if (reply.has("refresh_token")) {
                preferences().edit().putString("refresh_token", reply.optString("refresh_token")).apply();
            }
        }

        @Override
        public void onError(LiveAuthException exception) {
        }
    }
}
