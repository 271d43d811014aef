/*
 * The search state of the library's RenderView: the text sought, its direction (1 next, 2
 * previous) and the page it was found on. A search goes to the next page holding the text and waits
 * for that page (awaitingPage) until its image is done.
 */
package com.cylevex.pdf.lib.app;

public final class FindManager
{
    boolean searching;
    boolean awaitingPage;
    int searchPage;
    String searchText;
    int direction;

    private final RenderView view;

    FindManager(RenderView view)
    {
        this.view = view;
    }

    public void findNext(String text)
    {
        find(text, 1);
    }

    public void findPrevious(String text)
    {
        find(text, 2);
    }

    private void find(String text, int direction)
    {
        RenderState state = view.getRenderState();
        searchText = text;
        this.direction = direction;
        searching = true;
        int step = direction == 1 ? 1 : -1;
        for (int page = state.page + step; page >= 1 && page <= state.getPageCount(); page += step)
        {
            if (state.document.getPageText(page).contains(text))
            {
                searchPage = page;
                awaitingPage = true;
                view.goToPage(page, null, true, true);
                return;
            }
        }
        searching = false;
    }

    /** The page found is shown: the search ends there. */
    public void continueSearch()
    {
        awaitingPage = false;
        searching = false;
    }
}
