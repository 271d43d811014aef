/*
 * The text search of the viewer: the search bar (in the layout's find bar) and its controls, the
 * matches of the text in the whole document, and which of them is shown. Previous and next step
 * through the renderer's FindManager, which goes on across pages; the result list jumps to any
 * match.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tf.thinkdroid.pdf.pdf.TextLayer;

import java.util.ArrayList;
import java.util.List;

public final class SearchManager
{
	private static final SearchManager instance = new SearchManager();

	int currentIndex = -1;
	private boolean active;
	private boolean caseSensitive;
	private boolean pendingSearch;
	private String text;
	/** Each match: its page, and where it starts and ends in the page's text. */
	final List<int[]> matches = new ArrayList<int[]>();
	private RenderView view;
	private SearchEditText edit;
	private ImageButton previous;
	private ImageButton next;

	public static SearchManager getInstance()
	{
		return instance;
	}

	/** Whether the activity's search bar is shown. */
	public static boolean isSearchActive(Activity activity)
	{
		return instance.active && instance.view != null && instance.view.getContext() == activity;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	private static RenderView viewOf(Activity activity)
	{
		return (RenderView) activity.findViewById(ResourceHelper.getResourceId("id", "tfp_render_view"));
	}

	/** Shows the search bar; with a text, searches it (once the document's text is ready). A new screen starts empty. */
	public void startSearch(Activity activity, String text, boolean caseSensitive, boolean orientationChanged)
	{
		if (view != viewOf(activity))
		{
			matches.clear();
			currentIndex = -1;
			updateControls();
		}
		view = viewOf(activity);
		this.caseSensitive = caseSensitive;
		active = true;
		view.getFindManager().active = true;
		if (view.getFindBar() != null)
		{
			view.getFindBar().show(true);
		}
		activity.invalidateOptionsMenu();
		if (text == null)
		{
			return;
		}
		if (edit != null)
		{
			edit.setText(text);
		}
		RenderState state = view.getRenderState();
		pendingSearch = state == null || !state.textReady;
		if (!pendingSearch)
		{
			search(activity, text);
		}
		else
		{
			this.text = text;
		}
	}

	public void setPendingSearch(boolean pending)
	{
		pendingSearch = pending;
	}

	/** Finds every match of text, and shows the first from the current page on. */
	void search(Context context, String text)
	{
		this.text = text;
		matches.clear();
		currentIndex = -1;
		FindManager finder = view.getFindManager();
		finder.caseSensitive = caseSensitive;
		finder.matchPage = 0;
		RenderState state = view.getRenderState();
		int first = -1;
		for (int page = 1; page <= state.getPageCount(); page++)
		{
			for (int[] hit : state.renderConfig.getTextLayer(page).find(text, caseSensitive))
			{
				if (first < 0 && page >= state.currentPage)
				{
					first = matches.size();
				}
				matches.add(new int[] { page, hit[0], hit[1] });
			}
		}
		updateControls();
		if (matches.isEmpty())
		{
			view.invalidate();
			Toast.makeText(context, context.getString(ResourceHelper.getResourceId("string", "tfp_search_not_found"), text),
					Toast.LENGTH_SHORT).show();
			return;
		}
		int[] match = matches.get(Math.max(first, 0));
		finder.showMatch(match[0], match[1], match[2]);
	}

	/** Goes to a match; one after or before the shown one is a step of the renderer's search. */
	public void goToMatch(int index)
	{
		if (matches.isEmpty() || view == null)
		{
			return;
		}
		FindManager finder = view.getFindManager();
		if (index == currentIndex + 1 && currentIndex >= 0)
		{
			finder.findNext(text);
		}
		else if (index == currentIndex - 1)
		{
			finder.findPrevious(text);
		}
		else
		{
			int[] match = matches.get((index % matches.size() + matches.size()) % matches.size());
			finder.showMatch(match[0], match[1], match[2]);
		}
	}

	/** The renderer shows a match: it becomes the current one. */
	void matchShown(int page, int start)
	{
		for (int i = 0; i < matches.size(); i++)
		{
			if (matches.get(i)[0] == page && matches.get(i)[1] == start)
			{
				currentIndex = i;
			}
		}
		updateControls();
	}

	private void updateControls()
	{
		if (previous != null)
		{
			previous.setEnabled(!matches.isEmpty());
			next.setEnabled(!matches.isEmpty());
		}
		if (edit != null)
		{
			TextView list = (TextView) ((View) edit.getParent()).findViewById(ResourceHelper.getResourceId("id", "tfp_btn_search_list"));
			if (list != null)
			{
				list.setText(matches.isEmpty() ? "0" : (currentIndex + 1) + "/" + matches.size());
			}
		}
	}

	/** Lists the matches with their pages and lines; picking one goes to it. */
	public void showResultList(Activity activity, Object results, boolean b1, boolean b2)
	{
		if (matches.isEmpty())
		{
			return;
		}
		String[] items = new String[matches.size()];
		for (int i = 0; i < items.length; i++)
		{
			int[] match = matches.get(i);
			TextLayer layer = view.getRenderState().renderConfig.getTextLayer(match[0]);
			int start = layer.text.lastIndexOf('\n', match[1]) + 1;
			int end = layer.text.indexOf('\n', match[2]);
			items[i] = activity.getString(ResourceHelper.getResourceId("string", "tfp_search_result"), match[0],
					layer.text.substring(start, end < 0 ? layer.text.length() : end).trim());
		}
		new AlertDialog.Builder(activity).setTitle(ResourceHelper.getResourceId("string", "tfp_menu_search"))
				.setItems(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						goToMatch(which);
					}
				}).show();
	}

	/** Hides the search bar and the match. */
	public void hideSearch(Activity activity, boolean keepText)
	{
		active = false;
		pendingSearch = false;
		matches.clear();
		currentIndex = -1;
		RenderView renderView = viewOf(activity);
		renderView.getFindManager().reset();
		if (renderView.getFindBar() != null)
		{
			renderView.getFindBar().show(false);
		}
		if (edit != null)
		{
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edit.getWindowToken(), 0);
			if (!keepText)
			{
				edit.setText("");
			}
		}
		updateControls();
		activity.invalidateOptionsMenu();
	}

	/** After a change of layout the match is shown again once its page is ready. */
	public void refresh(Activity activity, boolean orientationChanged)
	{
		FindManager finder = viewOf(activity).getFindManager();
		if (finder.matchPage > 0)
		{
			finder.resumePending = true;
			finder.findPage = finder.matchPage;
			viewOf(activity).gotoPage(finder.matchPage, null, true, true);
		}
	}

	/** Keeps the find bar below the action bar while that shows. */
	public void updateToolbar(Activity activity, boolean galleryVisible, int orientation, int actionBarHeight)
	{
		placeBar(viewOf(activity), galleryVisible ? actionBarHeight : 0);
	}

	/** Text selection in the search field shows an action mode over the action bar: keep clear of it. */
	public void showSearchMode(RenderScreen screen, boolean on, int orientation, int actionBarHeight)
	{
		placeBar(viewOf(screen), on ? actionBarHeight : 0);
	}

	private static void placeBar(RenderView view, int top)
	{
		if (view != null && view.getFindBar() != null)
		{
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getFindBar().getLayoutParams();
			params.topMargin = top;
			view.getFindBar().setLayoutParams(params);
		}
	}

	/** Enter in the field searches its text. */
	public void bindControls(SearchEditText edit, Object list, ImageButton previous, ImageButton next)
	{
		this.edit = edit;
		this.previous = previous;
		this.next = next;
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView field, int action, KeyEvent event)
			{
				if (event != null && event.getAction() != KeyEvent.ACTION_UP && action == 0)
				{
					return true;
				}
				if (view != null && field.getText().length() > 0)
				{
					search(field.getContext(), field.getText().toString());
				}
				return true;
			}
		});
		if (pendingSearch && text != null)
		{
			edit.setText(text);
		}
		updateControls();
	}

	public void unbind(View view)
	{
		if (view == edit)
		{
			edit.setOnEditorActionListener(null);
			edit = null;
		}
		else if (view == previous)
		{
			previous = null;
		}
		else if (view == next)
		{
			next = null;
		}
	}
}
