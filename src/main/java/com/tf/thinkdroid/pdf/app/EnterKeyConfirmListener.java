/*
 * Makes releasing Enter in a view act as a tap on the dialog's positive button (-1,
 * BUTTON_POSITIVE).
 */
package com.tf.thinkdroid.pdf.app;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

final class EnterKeyConfirmListener implements android.view.View.OnKeyListener
{
    final RenderView renderView;
    final AlertDialog dialog;

    public final boolean onKey(View view, int keycode, KeyEvent keyevent)
    {
        // Only the release (ACTION_UP, 1) of KEYCODE_ENTER (66) is consumed, and the key-down
        // returns false and passes on. If getButton finds no button yet, nothing is clicked, but
        // the key is still consumed.
        if(keyevent.getAction() == KeyEvent.ACTION_UP && keycode == KeyEvent.KEYCODE_ENTER)
        {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(button != null)
                button.performClick();
            return true;
        } else
        {
            return false;
        }
    }

    EnterKeyConfirmListener(RenderView renderview, AlertDialog alertdialog)
    {
        renderView = renderview;
        dialog = alertdialog;
    }
}
