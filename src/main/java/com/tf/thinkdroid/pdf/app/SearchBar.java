/*
 * Builds a search toolbar from a layout inflated into itself and wires its buttons to the shared
 * SearchManager singleton. Previous and next step the current match index, the list button opens
 * the result list, and close hides search. The bar's own id picks the variant: it hides the search
 * field on the phone bar, the spacer otherwise, and the list button on tablet bars. The field and
 * step buttons are bound to SearchManager here and unbound again when the bar leaves its window.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class SearchBar extends LinearLayout
{

    /**
     * context must be an Activity, since the list and close handlers cast it. Any other Context
     * fails with ClassCastException on click.
     */
    public SearchBar(final Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceHelper.getIdentifier("layout", "tfp_search_bar"), this, true);
        searchEdit = (SearchEditText)findViewById(ResourceHelper.getIdentifier("id", "tfp_edit_search"));
        // getId() already holds the id from the XML attributes, applied by the superclass
        // constructor, which is why the variant can be chosen here.
        if(getId() == ResourceHelper.getIdentifier("id", "tfp_search_bar_phone"))
            searchEdit.setVisibility(View.GONE);
        else
        {
            View view = findViewById(ResourceHelper.getIdentifier("id", "tfp_view_spacer"));
            if(view != null)
                view.setVisibility(View.GONE);
        }
        prevButton = (ImageButton)findViewById(ResourceHelper.getIdentifier("id", "tfp_btn_search_prev"));
        // Each icon button is scaled on both axes by the same ViewUtils factor.
        prevButton.setScaleX(ViewUtils.getScaleFactor(context));
        prevButton.setScaleY(ViewUtils.getScaleFactor(context));
        prevButton.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                SearchManager searchmanager = SearchManager.getInstance();
                // Steps relative to SearchManager's currentIndex, so from match 3, previous
                // requests 2 and next requests 4. Handling at the first and last match is left to
                // goToMatch.
                searchmanager.goToMatch(-1 + searchmanager.currentIndex);
            }
        });
        nextButton = (ImageButton)findViewById(ResourceHelper.getIdentifier("id", "tfp_btn_search_next"));
        nextButton.setScaleX(ViewUtils.getScaleFactor(context));
        nextButton.setScaleY(ViewUtils.getScaleFactor(context));
        nextButton.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                SearchManager searchmanager = SearchManager.getInstance();
                searchmanager.goToMatch(1 + searchmanager.currentIndex);
            }
        });
        listButton = (Button)findViewById(ResourceHelper.getIdentifier("id", "tfp_btn_search_list"));
        if(listButton != null)
        {
            if(getId() == ResourceHelper.getIdentifier("id", "tfp_search_bar_tablet_land") || getId() == ResourceHelper.getIdentifier("id", "tfp_search_bar_tablet_port"))
            {
                listButton.setVisibility(View.GONE);
            } else
            {
                listButton.setOnClickListener(new android.view.View.OnClickListener() {

                    public void onClick(View view)
                    {
                        SearchManager.getInstance().showResultList((Activity)context, null, false, false);
                    }
                });
            }
        }
        closeButton = (ImageButton)findViewById(ResourceHelper.getIdentifier("id", "tfp_btn_search_close"));
        closeButton.setScaleX(ViewUtils.getScaleFactor(context));
        closeButton.setScaleY(ViewUtils.getScaleFactor(context));
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view)
            {
                SearchManager.getInstance().hideSearch((Activity)context, false);
            }
        });
        // Binds the field and both step buttons, with null in the second slot. The close and list
        // buttons are not bound.
        SearchManager.getInstance().bindControls(searchEdit, null, prevButton, nextButton);
        ArrayList arraylist = new ArrayList();
        arraylist.add(new Pair("EditText", "tfp_edit_search"));
        ViewUtils.scaleTextSizes(context, searchEdit, arraylist);
    }

    /**
     * Unbinds exactly the three views bound in the constructor, before the superclass detaches.
     */
    protected void onDetachedFromWindow()
    {
        SearchManager searchmanager = SearchManager.getInstance();
        searchmanager.unbind(searchEdit);
        searchmanager.unbind(prevButton);
        searchmanager.unbind(nextButton);
        super.onDetachedFromWindow();
    }

    private SearchEditText searchEdit;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton closeButton;
    private Button listButton;

}
