/*
 * Ends the whole process whenever the dialog it is attached to is dismissed, by any means.
 */
package com.lordedor.androidpc.common.utils;

import android.content.DialogInterface;

public final class DialogExitListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {

        System.exit(0);

    }
}
