/*
 * The button gets no action of its own, so a click has only the effect the dialog itself gives it.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.DialogInterface;

final class NoActionListener implements android.content.DialogInterface.OnClickListener
{
    final RenderView renderView;
    
    NoActionListener(RenderView renderview)
    {
        renderView = renderview;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
