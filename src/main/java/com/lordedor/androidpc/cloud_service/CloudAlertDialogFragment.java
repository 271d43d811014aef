/*
 * Wraps an AlertDialog built by the caller in a DialogFragment. newInstance keeps the dialog and a
 * cancel listener in fields, onCreateDialog gives the fragment that same dialog, and onCancel
 * passes a cancel on to the listener after the fragment's own handling.
 */
package com.lordedor.androidpc.cloud_service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/** Shows an alert dialog built by its caller as a fragment; cancelling it tells the caller's listener. */
public class CloudAlertDialogFragment extends DialogFragment {
    private AlertDialog dialog;
    private DialogInterface.OnCancelListener cancelListener;

    public static CloudAlertDialogFragment newInstance(AlertDialog dialog, DialogInterface.OnCancelListener cancelListener) {
        CloudAlertDialogFragment fragment = new CloudAlertDialogFragment();
        fragment.dialog = dialog;
        fragment.cancelListener = cancelListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the stored instance rather than building a new one, so the caller's buttons and
        // message stay as built.
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // With a null listener, a cancel gets only the fragment's default handling.
        if (cancelListener != null) {
            cancelListener.onCancel(dialogInterface);
        }
    }
}
