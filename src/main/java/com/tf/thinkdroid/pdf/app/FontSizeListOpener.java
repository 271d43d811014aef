/*
 * Hides the soft keyboard, opens the text view's suggestion drop-down and highlights the entry
 * last stored in renderView.selectedIndex by FontSizeItemListener.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

final class FontSizeListOpener implements android.view.View.OnClickListener
{

    public final void onClick(View view)
    {
        ((InputMethodManager)textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textView.getWindowToken(), 0);
        textView.showDropDown();
        // selectedIndex keeps its value between clicks, so reopening the list highlights the entry
        // chosen last.
        textView.setListSelection(renderView.selectedIndex);
    }

    FontSizeListOpener(RenderView renderview, AutoCompleteTextView autocompletetextview)
    {
        renderView = renderview;
        textView = autocompletetextview;
    }

    final RenderView renderView;
    final AutoCompleteTextView textView;
}
