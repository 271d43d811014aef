/*
 * The text search of the viewer: whether a search is on, its bar's controls and its matches.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

public final class SearchManager
{
	private static final SearchManager instance = new SearchManager();

	int currentIndex;
	private boolean active;
	private boolean caseSensitive;
	private boolean pendingSearch;
	private String text;

	public static SearchManager getInstance()
	{
		return instance;
	}

	public static boolean isSearchActive(Activity activity)
	{
		return instance.active;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public void startSearch(Activity activity, String text, boolean caseSensitive, boolean orientationChanged)
	{
		if (text != null)
		{
			this.text = text;
		}
		this.caseSensitive = caseSensitive;
		active = true;
		activity.invalidateOptionsMenu();
	}

	public void hideSearch(Activity activity, boolean keepText)
	{
		active = false;
		activity.invalidateOptionsMenu();
	}

	public void refresh(Activity activity, boolean orientationChanged)
	{
	}

	public void updateToolbar(Activity activity, boolean galleryVisible, int orientation, int actionBarHeight)
	{
	}

	public void setPendingSearch(boolean pending)
	{
		pendingSearch = pending;
	}

	public void goToMatch(int index)
	{
		currentIndex = index;
	}

	public void showResultList(Activity activity, Object results, boolean b1, boolean b2)
	{
	}

	public void bindControls(SearchEditText edit, Object list, ImageButton previous, ImageButton next)
	{
	}

	public void unbind(View view)
	{
	}

	public void showSearchMode(RenderScreen screen, boolean on, int orientation, int actionBarHeight)
	{
	}
}
