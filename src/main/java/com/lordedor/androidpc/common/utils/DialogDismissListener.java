/*
 * Click listener that dismisses its dialog no matter which button was pressed.
 */
package com.lordedor.androidpc.common.utils;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
