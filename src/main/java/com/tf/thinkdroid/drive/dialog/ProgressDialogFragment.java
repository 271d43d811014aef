/*
 * Builds an indeterminate progress dialog each time one is needed. Without an arguments bundle,
 * the message is set to null.
 */
package com.tf.thinkdroid.drive.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/** A spinning progress dialog with the message of its "message" argument. */
public class ProgressDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments() == null ? null : getArguments().getString("message"));
        return dialog;
    }
}
