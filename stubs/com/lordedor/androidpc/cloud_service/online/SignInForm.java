/*
 * Part of the sign-in stand-ins (Dropbox, Box, Google, Microsoft Live, Netffice 24, Yandex), whose
 * servers can't be had: the plain form their sign-in screens show, a field for the account name
 * with Sign in and Cancel, and the accounts such a server holds. A service's accounts are the
 * folders <service>.drive/<name> on this machine (the system property, by default
 * target/<service>-drive), and its tokens are made from the name: "<service>-access:<name>" and
 * "<service>-refresh:<name>".
 */
package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public final class SignInForm {
    private SignInForm() {
    }

    public interface Listener {
        void onSignIn(String accountName);

        void onCancel();
    }

    /** The form: a title, the name field, Sign in (ignored while the name is empty) and Cancel. */
    public static View create(Context context, String title, final Listener listener) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(32, 32, 32, 32);
        TextView heading = new TextView(context);
        heading.setText(title);
        form.addView(heading);
        final EditText name = new EditText(context);
        name.setHint("Account name");
        name.setSingleLine();
        form.addView(name);
        Button signIn = new Button(context);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String accountName = name.getText().toString().trim();
                if (!accountName.isEmpty()) {
                    listener.onSignIn(accountName);
                }
            }
        });
        form.addView(signIn);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });
        form.addView(cancel);
        return form;
    }

    /** The drive folder of an account of the service. */
    public static File driveOf(String service, String accountName) {
        return new File(System.getProperty(service + ".drive", "target/" + service + "-drive"), accountName);
    }

    /** Whether the service holds the account. */
    public static boolean hasAccount(String service, String accountName) {
        return accountName != null && !accountName.isEmpty() && driveOf(service, accountName).isDirectory();
    }

    public static String accessToken(String service, String accountName) {
        return service + "-access:" + accountName;
    }

    public static String refreshToken(String service, String accountName) {
        return service + "-refresh:" + accountName;
    }

    /** The account an access token of the service was made for, when the service holds it; else null. */
    public static String accountOf(String service, String accessToken) {
        String prefix = service + "-access:";
        if (accessToken == null || !accessToken.startsWith(prefix)) {
            return null;
        }
        String accountName = accessToken.substring(prefix.length());
        return hasAccount(service, accountName) ? accountName : null;
    }

    /** The account's id at the service, made from its name. */
    public static String idOf(String accountName) {
        return Integer.toHexString(accountName.hashCode());
    }
}
