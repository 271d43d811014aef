/*
 * Stores the position of a tapped list item in renderView.selectedIndex. The click handler in
 * FontSizeListOpener reads it back to restore the drop-down selection.
 */
package com.tf.thinkdroid.pdf.app;

import android.view.View;
import android.widget.AdapterView;

final class FontSizeItemListener implements AdapterView.OnItemClickListener
{

    FontSizeItemListener(RenderView renderview)
    {
        renderView = renderview;
    }

    public final void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        renderView.selectedIndex = position;
    }

    final RenderView renderView;
}
