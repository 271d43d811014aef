/*
 * Shows the library's messages in a dialog; with finish, the activity ends when it is dismissed.
 */
package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Resolves the string resource through the context and hands it to the text overload, so both
 * overloads show the same dialog.
 */
public final class MessageHelper
{
    public static void show(Context context, int messageId, boolean finish)
    {
        show(context, context.getString(messageId), finish);
    }

    public static void show(final Context context, String message, boolean finish)
    {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        // Finishing needs an Activity; with any other context the finish flag is ignored and the
        // dialog just closes.
        if (finish && context instanceof Activity)
        {
            // Dismissal covers OK, back and any cancel, so every way out of the dialog ends the
            // activity.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    ((Activity) context).finish();
                }
            });
        }
        dialog.show();
    }
}
