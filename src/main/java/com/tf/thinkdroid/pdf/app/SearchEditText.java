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
            int i = renderscreen.getActionBarHeight();
            byte byte0;
            if(ViewUtils.isLandscape(context))
                byte0 = 2;
            else
                byte0 = 1;
            if(!renderscreen.areGalleryViewsVisible())
                SearchManager.getInstance().showSearchMode(renderscreen, true, byte0, i);
            return true;
        }

        public final void onDestroyActionMode(ActionMode actionmode)
        {
            RenderScreen renderscreen = (RenderScreen)context;
            int i = renderscreen.getActionBarHeight();
            byte byte0;
            if(ViewUtils.isLandscape(context))
                byte0 = 2;
            else
                byte0 = 1;
            if(!renderscreen.areGalleryViewsVisible())
                SearchManager.getInstance().showSearchMode(renderscreen, false, byte0, i);
        }

        public final boolean onPrepareActionMode(ActionMode actionmode, Menu menu)
        {
            return false;
        }

        private SelectionCallback()
        {
            super();
        }

        SelectionCallback(byte byte0)
        {
            this();
        }
    }


    public SearchEditText(Context context1, AttributeSet attributeset)
    {
        super(context1, attributeset);
        selectionListener = null;
        context = context1;
        setCustomSelectionActionModeCallback(new SelectionCallback((byte)0));
        setPrivateImeOptions("disableEmoticonInput=true;");
        InputFilter ainputfilter[] = new InputFilter[2];
        ainputfilter[0] = new ViewUtils.EmoticonCommentFilter(context);
        ainputfilter[1] = new ViewUtils.MaxLengthFilter(context, 50);
        setFilters(ainputfilter);
    }

    public OnSelectionListener getOnSelectionListener()
    {
        return selectionListener;
    }

    protected void onSelectionChanged(int i, int j)
    {
        super.onSelectionChanged(i, j);
    }

    public void setOnSelectionListener(OnSelectionListener onselectionlistener)
    {
        selectionListener = onselectionlistener;
    }

    private Context context;
    private OnSelectionListener selectionListener;
}
