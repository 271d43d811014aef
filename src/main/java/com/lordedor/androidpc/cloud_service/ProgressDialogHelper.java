/*
 * Builds ProgressDialogFragment instances for the cloud screens, handing the message text over in
 * the fragment's arguments bundle under the key "message" rather than through a constructor or
 * setter.
 */
package com.lordedor.androidpc.cloud_service;

import android.os.Bundle;

import com.tf.thinkdroid.drive.dialog.ProgressDialogFragment;

/** Makes the progress dialogs of the cloud screens. */
public final class ProgressDialogHelper {
    private ProgressDialogHelper() {
    }

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle arguments = new Bundle();
        // The arguments bundle is the place a fragment's settings survive the system recreating
        // it, so the dialog keeps its text after a configuration change.
        arguments.putString("message", message);
        fragment.setArguments(arguments);
        return fragment;
    }
}
