/*
 * Closes the render view's menu whenever the dialog it is attached to is dismissed, for any
 * reason.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.DialogInterface;

final class MenuClosingDismissListener implements DialogInterface.OnDismissListener
{

    public final void onDismiss(DialogInterface dialog)
    {
        renderView.closeMenu();
    }

    MenuClosingDismissListener(RenderView renderview)
    {
        renderView = renderview;
    }

    final RenderView renderView;
}
