/*
 * On dialog dismissal, refreshes the render view only when its display state reports a change, so
 * unchanged dialogs cause no redraw.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.DialogInterface;

final class RefreshingDismissListener implements DialogInterface.OnDismissListener
{
    final RenderView renderView;

    public final void onDismiss(DialogInterface dialog)
    {
        if(renderView.displayState.isChanged())
            renderView.refreshView();
    }

    RefreshingDismissListener(RenderView renderview)
    {
        renderView = renderview;
    }
}
