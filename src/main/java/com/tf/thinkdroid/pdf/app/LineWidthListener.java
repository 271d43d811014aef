/*
 * Maps a tapped entry in a line width list to a width and saves it as the default for the
 * annotation's type. It then applies the width to the annotation, redraws and closes the menu.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.DialogInterface;

import com.tf.thinkdroid.pdf.cpdf.Annotation;

final class LineWidthListener implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialoginterface, int which)
    {
        // Only type 7 lists the zero width entry, so other types start one index later
        if(annotation.getType() != 7)
            which++;
        float width = 1.0F;
        // For type 7, positions 0 to 6 give 0, 0.5, 1, 2, 3, 5 and 9. For other types, a tap on
        // position 0 is shifted to 1 and gives 0.5, and any index outside the cases keeps 1.0.
        switch(which)
        {
        case 0:
            width = 0.0F;
            break;

        case 1:
            width = 0.5F;
            break;

        default:
            break;

        case 2:
            break;

        case 3:
            width = 2.0F;
            break;

        case 4:
            width = 3F;
            break;

        case 5:
            width = 5F;
            break;

        case 6:
            width = 9F;
            break;
        }
        // Type 7 stores a text box border width, type 18 a freehand width, and every other type a
        // drawing width.
        if(annotation.getType() == 7)
            PdfPrefs.setTextBoxBorderWidth(renderView.getContext(), width);
        else
        if(annotation.getType() == 18)
            PdfPrefs.setFreehandWidth(renderView.getContext(), width);
        else
            PdfPrefs.setDrawingWidth(renderView.getContext(), width);
        annotation.setLineWidth(width);
        renderView.displayState.update();
        renderView.redrawAnnotations();
        renderView.closeMenu();
    }

    LineWidthListener(RenderView renderview, Annotation annotation)
    {
        renderView = renderview;
        this.annotation = annotation;
    }

    final RenderView renderView;
    final Annotation annotation;
}
