/*
 * Confirms a font size dialog: parses the typed text with the given NumberFormat and checks it
 * against 8 to 96. A valid size is stored as the text box font size preference and applied to the
 * annotation before a redraw, and any failure shows the invalid size message instead.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;

import com.tf.thinkdroid.pdf.cpdf.Annotation;
import com.tf.thinkdroid.pdf.cpdf.TextBoxAnnotation;

import java.text.NumberFormat;

final class FontSizeConfirmListener implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        try
        {
            // NumberFormat.parse throws ParseException when the text has no leading number, and
            // that exception lands in the same catch as a size out of range.
            float size = format.parse(input.getText().toString()).floatValue();
            // Written with negations so that NaN also fails. For example, 12 passes, 7.5 and 100
            // are rejected, and both ends, 8 and 96, are accepted.
            if(!(size >= 8F) || !(size <= 96F))
                throw new Exception();
            PreferenceManager.getDefaultSharedPreferences(renderView.getContext()).edit().putFloat("tfp_text_box_font_size", size).commit();
            ((TextBoxAnnotation)annotation).setFontSize(size);
            renderView.displayState.update();
            renderView.redrawAnnotations();
        }
        catch(Exception exception)
        {
            ViewUtils.showMessageDialogById(renderView.context, ResourceHelper.getIdentifier("string", "tfp_err_invalid_font_size"), false);
        }
    }

    FontSizeConfirmListener(RenderView renderview, NumberFormat numberformat, AutoCompleteTextView autocompletetextview, Annotation annotation)
    {
        renderView = renderview;
        format = numberformat;
        input = autocompletetextview;
        this.annotation = annotation;
    }

    final RenderView renderView;
    final NumberFormat format;
    final AutoCompleteTextView input;
    final Annotation annotation;
}
