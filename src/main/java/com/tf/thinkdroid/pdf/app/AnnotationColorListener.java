/*
 * Applies a color chosen in a color picker to one annotation, as its stroke color in mode 1 or its
 * fill color in mode 2, then marks the display state as updated and redraws the annotations.
 */
package com.tf.thinkdroid.pdf.app;

import com.tf.thinkdroid.pdf.cpdf.Annotation;
import com.tf.thinkdroid.pdf.cpdf.TextBoxAnnotation;

final class AnnotationColorListener implements ColorPicker.ValueChangeListener
{
    
    AnnotationColorListener(RenderView renderview, int mode, Annotation annotation)
    {
        renderView = renderview;
        this.mode = mode;
        this.annotation = annotation;
    }

    @Override
    public final void onValueChanged(int value)
    {
        if(mode == 1)
        {
            annotation.setColor(value);
            RenderView.setAnnotationValue(renderView, annotation.getType(), value);
        } else
        if(mode == 2)
        {
            annotation.setFillColor(value);
            // A fill color is saved as a preference only for TextBoxAnnotation instances. A stroke
            // color goes to the view together with the annotation type instead.
            if(annotation instanceof TextBoxAnnotation)
                PdfPrefs.setTextBoxFillColor(renderView.getContext(), value);
        }
        renderView.displayState.update();
        renderView.redrawAnnotations();
    }

    final RenderView renderView;
    final int mode;
    final Annotation annotation;
}
