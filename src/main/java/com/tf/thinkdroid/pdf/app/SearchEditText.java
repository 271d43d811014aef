/*
 * A search input field that ties its text-selection action mode to the search UI. When that mode
 * starts or ends, SearchManager turns search mode on or off for the hosting RenderScreen, unless
 * the screen reports its gallery views visible. Input passes an emoticon filter and a length
 * filter built with 50, and a private IME option asks the keyboard to disable emoticon input.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class SearchEditText extends EditText
{
    public static interface OnSelectionListener
    {
    }

    /**
     * The context must be a RenderScreen, since both callbacks cast it. The orientation argument
     * is 2 in landscape and 1 otherwise, followed by the action bar height.
     */
    final class SelectionCallback
        implements android.view.ActionMode.Callback
    {

        public final boolean onActionItemClicked(ActionMode actionmode, MenuItem menuitem)
        {
            return false;
        }

        /**
         * Returning true lets the action mode start. onPrepareActionMode and onActionItemClicked
         * return false, so the menu is not updated and item clicks are left to default handling.
         */
        public final boolean onCreateActionMode(ActionMode actionmode, Menu menu)
        {
            RenderScreen renderscreen = (RenderScreen)context;
            int actionBarHeight = renderscreen.getActionBarHeight();
            int orientation;
            if(ViewUtils.isLandscape(context))
                orientation = 2;
            else
                orientation = 1;
            if(!renderscreen.areGalleryViewsVisible())
                SearchManager.getInstance().showSearchMode(renderscreen, true, orientation, actionBarHeight);
            return true;
        }

        public final void onDestroyActionMode(ActionMode actionmode)
        {
            RenderScreen renderscreen = (RenderScreen)context;
            int actionBarHeight = renderscreen.getActionBarHeight();
            int orientation;
            if(ViewUtils.isLandscape(context))
                orientation = 2;
            else
                orientation = 1;
            if(!renderscreen.areGalleryViewsVisible())
                SearchManager.getInstance().showSearchMode(renderscreen, false, orientation, actionBarHeight);
        }

        public final boolean onPrepareActionMode(ActionMode actionmode, Menu menu)
        {
            return false;
        }

        private SelectionCallback()
        {
            super();
        }
    }


    public SearchEditText(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        selectionListener = null;
        this.context = context;
        setCustomSelectionActionModeCallback(new SelectionCallback());
        setPrivateImeOptions("disableEmoticonInput=true;");
        InputFilter filters[] = new InputFilter[2];
        filters[0] = new ViewUtils.EmoticonCommentFilter(context);
        filters[1] = new ViewUtils.MaxLengthFilter(context, 50);
        setFilters(filters);
    }

    public OnSelectionListener getOnSelectionListener()
    {
        return selectionListener;
    }

    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
    }

    public void setOnSelectionListener(OnSelectionListener onselectionlistener)
    {
        selectionListener = onselectionlistener;
    }

    private Context context;
    private OnSelectionListener selectionListener;
}
