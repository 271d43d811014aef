/*
 * The document's outline as a list to pick a place from. The pick goes back to RenderScreen as
 * the page and spot (points from the page's top left) or the link of the entry, with a cookie
 * (the entry's position) that brings the list back to it next time.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

import java.util.ArrayList;
import java.util.List;

public class BookmarksScreen extends ListActivity
{
	static PageRenderConfig document;
	private List<PageRenderConfig.OutlineEntry> entries;

	public static void init(PageRenderConfig doc)
	{
		document = doc;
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
		entries = document.getOutlineEntries();
		List<String> titles = new ArrayList<String>();
		for (PageRenderConfig.OutlineEntry entry : entries)
		{
			titles.add(new String(new char[entry.depth * 4]).replace('\0', ' ') + entry.title);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		String cookie = getIntent().getStringExtra("cookie");
		if (cookie != null)
		{
			getListView().setSelection(Integer.parseInt(cookie));
		}
	}

	@Override
	protected void onListItemClick(ListView list, View item, int position, long id)
	{
		PageRenderConfig.OutlineEntry entry = entries.get(position);
		Intent result = new Intent().putExtra("cookie", String.valueOf(position));
		if (entry.uri != null)
		{
			result.putExtra("uri", entry.uri);
		}
		else
		{
			result.putExtra("page_num", entry.page).putExtra("x_scroll", entry.x).putExtra("y_scroll", entry.y);
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
