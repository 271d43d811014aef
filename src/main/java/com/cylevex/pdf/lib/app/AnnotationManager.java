/*
 * Puts what the library's tools draw into the open document: a freehand stroke becomes an ink
 * annotation on the view's annotation page, in the freehand colour and width, and the page is
 * drawn again with it.
 */
package com.cylevex.pdf.lib.app;

import com.cylevex.pdf.lib.render.PaintManager;

import java.io.IOException;
import java.util.Vector;

final class AnnotationManager
{
    private final RenderView view;

    AnnotationManager(RenderView view)
    {
        this.view = view;
    }

    /** The annotations of the annotation page. */
    Vector<?> getAnnotations()
    {
        return view.getRenderState().document.getLines(view.annotationPage);
    }

    /** Adds a stroke, x, y pairs in hundredths of a point from the page's top left corner, as ink. */
    void addInk(int[] ink)
    {
        RenderState state = view.getRenderState();
        PaintManager paintManager = state.paintManager;
        try
        {
            state.document.addInk(view.annotationPage, ink, view.getFreehandColor(),
                    view.getFreehandWidth() * 72 / paintManager.docResX);
        }
        catch (IOException e)
        {
            MessageHelper.show(view.getContext(), ResourceHelper.getString("pdflib_err_add_ink"), false);
            return;
        }
        paintManager.forgetPage(view.annotationPage);
        paintManager.reset(true);
        view.invalidate();
    }
}
