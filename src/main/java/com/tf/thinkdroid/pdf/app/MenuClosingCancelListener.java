/*
 * Closes the render view's menu when the dialog is cancelled, for example by the back key or an
 * outside tap.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.DialogInterface;

final class MenuClosingCancelListener implements android.content.DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialoginterface)
    {
        renderView.closeMenu();
    }

    MenuClosingCancelListener(RenderView renderview)
    {
        renderView = renderview;
    }

    final RenderView renderView;
}
