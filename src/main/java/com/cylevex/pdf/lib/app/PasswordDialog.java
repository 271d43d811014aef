/*
 * The library's password dialog: asks for the password of the document the RenderView opens. OK
 * opens the document again with the entered text (a wrong one brings the dialog back); Cancel
 * closes the document and its activity.
 */
package com.cylevex.pdf.lib.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

public final class PasswordDialog extends AlertDialog
{
    PasswordDialog(Context context, final RenderView view)
    {
        super(context);
        final EditText passwordField = new EditText(context);
        passwordField.setId(android.R.id.edit);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint(ResourceHelper.getString("pdflib_password_hint"));
        setTitle(ResourceHelper.getString("pdflib_password_title"));
        setView(passwordField);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                view.loadDoc(passwordField.getText().toString());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                view.closeDocument(true);
            }
        });
        setCanceledOnTouchOutside(false);
    }
}
