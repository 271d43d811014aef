/*
 * Part of the Microsoft Live SDK stand-in (see LiveServer): the sign-in of a Microsoft account. Its
 * dialog shows SignInForm in place of the authorize page; the name typed is granted by LiveServer
 * (which refuses an account it doesn't hold) and the token reply goes to each observer. Cancel
 * reports a cancelled sign-in.
 */
package com.microsoft.live;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;

import com.lordedor.androidpc.cloud_service.online.SignInForm;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationRequest {
    /** The activity the dialog shows over. */
    public final Activity activity;
    private final LiveServer server;
    /** The client id. */
    public final String clientId;
    /** The redirect address. */
    public final String redirectUri;
    /** The scopes, joined by spaces. */
    public final String scope;
    private final List<TokenObserver> observers = new ArrayList<>();

    public AuthorizationRequest(Activity activity, LiveServer server, String clientId, String redirectUri, String scope) {
        this.activity = activity;
        this.server = server;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    public void addObserver(TokenObserver observer) {
        observers.add(observer);
    }

    private void grant(String accountName) {
        JSONObject reply = server.refresh(clientId, LiveServer.refreshToken(accountName), scope);
        for (TokenObserver observer : observers) {
            if (reply.has("error")) {
                observer.onError(new LiveAuthException(reply.optString("error") + ": " + reply.optString("error_description")));
            } else {
                observer.onTokens(reply);
            }
        }
    }

    private void cancelled() {
        for (TokenObserver observer : observers) {
            observer.onError(new LiveAuthException("access_denied: The user cancelled the login operation."));
        }
    }

    /** The sign-in dialog of an authorize address. */
    public class OAuthDialog extends Dialog {
        public OAuthDialog(Uri authorizeUri) {
            super(activity);
            setCancelable(false);
            setContentView(SignInForm.create(activity, "Microsoft account sign-in (" + authorizeUri.getQueryParameter("display") + ")", accountName -> {
                dismiss();
                grant(accountName);
            }, view -> {
                dismiss();
                cancelled();
            }));
        }
    }
}
