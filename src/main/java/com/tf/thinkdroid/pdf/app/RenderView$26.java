/*
 * The button gets no action of its own, so a click has only the effect the dialog itself gives it.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.DialogInterface;

final class RenderView$26 implements android.content.DialogInterface.OnClickListener
{
    final RenderView renderView;
    
    RenderView$26(RenderView renderview)
    {
        renderView = renderview;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
