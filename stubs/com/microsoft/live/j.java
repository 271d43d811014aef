/* Part of the Microsoft Live SDK stand-in (see LiveServer): the sign-in client of one app, holding its session. */
package com.microsoft.live;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;

public class j {
    /** The app's context. */
    public final Context b;
    /** The app's client id. */
    public final String c;
    /** Whether a sign-in is running. */
    public boolean d;
    /** The server the requests go to. */
    public final LiveServer e = LiveServer.get();
    /** The scopes asked for. */
    public Set<String> f = Collections.emptySet();
    /** The session. */
    public final l g = new l();

    public j(Context context, String clientId) {
        m.a(context, "context");
        m.a(clientId, "clientId");
        b = context.getApplicationContext() == null ? context : context.getApplicationContext();
        c = clientId;
    }

    /** Forgets the stored refresh token. */
    public boolean b() {
        return c().edit().remove("refresh_token").commit();
    }

    /** The sign-in client's stored settings. */
    public SharedPreferences c() {
        return b.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE);
    }

    /** Puts a token reply into the session and tells the listener the outcome. */
    public class d implements TokenObserver {
        private final k listener;
        final Object userState;

        public d(k listener, Object userState) {
            this.listener = listener;
            this.userState = userState;
        }

        @Override
        public void onTokens(JSONObject reply) {
            g.update(reply);
            j.this.d = false;
            listener.a(LiveStatus.CONNECTED, g);
        }

        @Override
        public void onError(LiveAuthException exception) {
            j.this.d = false;
            listener.a(exception);
        }
    }

    /** Stores the refresh token of a token reply. */
    public class e implements TokenObserver {
        public e(byte unused) {
        }

        @Override
        public void onTokens(JSONObject reply) {
            if (reply.has("refresh_token")) {
                c().edit().putString("refresh_token", reply.optString("refresh_token")).apply();
            }
        }

        @Override
        public void onError(LiveAuthException exception) {
        }
    }
}
