/*
 * The pages marked as favourites, kept for each document in the preferences, and their list:
 * picking a page goes to it.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class FavoritesScreen extends ListActivity
{
	static PageRenderConfig document;
	static RenderView renderView;
	static final TreeSet<Integer> pages = new TreeSet<Integer>();
	private static String path;

	/** Takes the open document, and its favourites from the preferences. */
	public static void init(PageRenderConfig doc, RenderView view)
	{
		document = doc;
		renderView = view;
		path = doc.getFilePath();
		pages.clear();
		String saved = PreferenceManager.getDefaultSharedPreferences(view.getContext()).getString("tfp_favorites:" + path, "");
		for (String page : TextUtils.split(saved, ","))
		{
			pages.add(Integer.valueOf(page));
		}
	}

	private static void save()
	{
		if (path == null)
		{
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(renderView.getContext()).edit()
				.putString("tfp_favorites:" + path, TextUtils.join(",", pages)).commit();
	}

	public static void insertFavorite(int page)
	{
		pages.add(page);
		save();
	}

	public static void removeFavorite(int page)
	{
		pages.remove(page);
		save();
	}

	public static boolean isFavorites(int page)
	{
		return pages.contains(page);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (document == null || !document.isOpen())
		{
			finish();
			return;
		}
		List<String> items = new ArrayList<String>();
		for (int page : pages)
		{
			String text = document.getPageText(page).trim();
			items.add(getString(ResourceHelper.getResourceId("string", "tfp_favorite_item"), page,
					text.contains("\n") ? text.substring(0, text.indexOf('\n')).trim() : text));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		TextView empty = new TextView(this);
		empty.setText(ResourceHelper.getResourceId("string", "tfp_favorites_none"));
		((ViewGroup) getListView().getParent()).addView(empty);
		getListView().setEmptyView(empty);
	}

	@Override
	protected void onListItemClick(ListView list, View item, int position, long id)
	{
		renderView.gotoPage(new ArrayList<Integer>(pages).get(position), null, true, true);
		renderView.updateSiblingViews(false);
		finish();
	}
}
