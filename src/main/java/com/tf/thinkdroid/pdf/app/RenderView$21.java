/*
 * Closes the render view's menu whenever the dialog it is attached to is dismissed, for any
 * reason.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.DialogInterface;

final class RenderView$21 implements DialogInterface.OnDismissListener
{

    public final void onDismiss(DialogInterface dialog)
    {
        renderView.closeMenu();
    }

    RenderView$21(RenderView renderview)
    {
        renderView = renderview;
    }

    final RenderView renderView;
}
