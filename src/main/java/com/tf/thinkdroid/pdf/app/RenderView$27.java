/*
 * On dialog dismissal, refreshes the render view only when its display state reports a change, so
 * unchanged dialogs cause no redraw.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.DialogInterface;

final class RenderView$27 implements DialogInterface.OnDismissListener
{
    final RenderView renderView;

    public final void onDismiss(DialogInterface dialog)
    {
        if(renderView.displayState.isChanged())
            renderView.refreshView();
    }

    RenderView$27(RenderView renderview)
    {
        renderView = renderview;
    }
}
