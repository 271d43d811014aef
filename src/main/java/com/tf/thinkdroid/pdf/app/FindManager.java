/*
 * The search state inside the renderer: the text sought, its direction and the page it goes on
 * from, and the match shown. A step looks on the current page first; when the page holds no
 * further match it moves to the next (or previous) page, round the document, and RenderHandler
 * calls the step again once that page's data is ready.
 */
package com.tf.thinkdroid.pdf.app;

import com.tf.thinkdroid.pdf.pdf.TextLayer;

import java.util.List;

public final class FindManager
{
	boolean active;
	boolean searching;
	boolean resumePending;
	int findPage;
	String findText;
	/** 1 next, 2 previous. */
	int findDirection;
	boolean caseSensitive;
	/** The match shown: its page (0 when none), and where it starts and ends in the page's text. */
	int matchPage;
	int matchStart;
	int matchEnd;
	private int pagesLeft;
	private final RenderView view;

	FindManager(RenderView view)
	{
		this.view = view;
	}

	public void reset()
	{
		active = false;
		searching = false;
		resumePending = false;
		findText = null;
		matchPage = 0;
		view.invalidate();
	}

	/** Shows the match again, once its page is laid out anew. */
	public void resume()
	{
		resumePending = false;
		if (matchPage > 0)
		{
			view.showMatch();
		}
	}

	public void findNext(String text)
	{
		find(text, 1);
	}

	public void findPrevious(String text)
	{
		find(text, 2);
	}

	/** Shows a given match. */
	void showMatch(int page, int start, int end)
	{
		searching = false;
		matchPage = page;
		matchStart = start;
		matchEnd = end;
		findPage = page;
		view.showMatch();
		SearchManager.getInstance().matchShown(page, start);
	}

	private void find(String text, int direction)
	{
		RenderState state = view.getRenderState();
		if (!searching)
		{
			// a new step may look at every page, and at the page it starts from once more
			pagesLeft = state.getPageCount() + 1;
		}
		findText = text;
		findDirection = direction;
		int page = state.currentPage;
		TextLayer layer = state.renderConfig.getTextLayer(page);
		List<int[]> hits = layer.find(text, caseSensitive);
		int from = page == matchPage ? matchStart : (direction == 1 ? -1 : Integer.MAX_VALUE);
		int[] hit = null;
		for (int[] h : hits)
		{
			if (direction == 1 ? h[0] > from && hit == null : h[0] < from)
			{
				hit = h;
			}
		}
		if (hit != null)
		{
			showMatch(page, hit[0], hit[1]);
			return;
		}
		matchPage = 0;
		if (--pagesLeft <= 0)
		{
			searching = false;
			return;
		}
		int count = state.getPageCount();
		int next = direction == 1 ? page % count + 1 : (page + count - 2) % count + 1;
		searching = true;
		findPage = page;
		if (next == page)
		{
			find(text, direction);
			return;
		}
		view.gotoPage(next, null, true, true);
	}
}
