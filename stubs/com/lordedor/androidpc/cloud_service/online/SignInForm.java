/*
 * Part of the sign-in stand-ins (Dropbox, Box, Google, Microsoft Live, Netffice 24, Yandex), whose
 * servers can't be had: the plain form their sign-in screens show, a field for the account name
 * with Sign in and Cancel. The accounts a service holds and the tokens made from their names are
 * standin.LocalDrive's.
 */
package com.lordedor.androidpc.cloud_service.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import standin.LocalDrive;

import java.util.function.Consumer;
import java.util.function.Function;

public final class SignInForm {
    private SignInForm() {
    }

    /** A plain screen: the heading over the views added below it. */
    public static LinearLayout form(Context context, String heading) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(heading);
        form.addView(text);
        return form;
    }

    public static void button(LinearLayout form, String text, View.OnClickListener listener) {
        Button button = new Button(form.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        form.addView(button);
    }

    /** The form: a title, the name field, Sign in (ignored while the name is empty) and Cancel. */
    public static View create(Context context, String title, Consumer<String> signIn, View.OnClickListener cancel) {
        LinearLayout form = form(context, title);
        form.setPadding(32, 32, 32, 32);
        EditText name = new EditText(context);
        name.setHint("Account name");
        name.setSingleLine();
        form.addView(name);
        button(form, "Sign in", view -> {
            String accountName = name.getText().toString().trim();
            if (!accountName.isEmpty()) {
                signIn.accept(accountName);
            }
        });
        button(form, "Cancel", cancel);
        return form;
    }

    /**
     * The form of a sign-in screen: a name the service holds closes it with RESULT_OK and the reply
     * made for the name, another name with the failure result 1000, Cancel with RESULT_CANCELED.
     */
    public static View create(Activity screen, String title, String service, Function<String, Intent> reply) {
        return create(screen, title, accountName -> {
            if (LocalDrive.hasAccount(service, accountName)) {
                screen.setResult(Activity.RESULT_OK, reply.apply(accountName));
            } else {
                screen.setResult(1000);
            }
            screen.finish();
        }, view -> {
            screen.setResult(Activity.RESULT_CANCELED);
            screen.finish();
        });
    }
}
