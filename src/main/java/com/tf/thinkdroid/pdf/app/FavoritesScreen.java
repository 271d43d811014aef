/*
 * The pages marked as favourites, and their list.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

import java.util.TreeSet;

public class FavoritesScreen extends Activity
{
	static PageRenderConfig document;
	static RenderView renderView;
	static final TreeSet<Integer> pages = new TreeSet<Integer>();

	public static void init(PageRenderConfig doc, RenderView view)
	{
		document = doc;
		renderView = view;
	}

	public static void insertFavorite(int page)
	{
		pages.add(page);
	}

	public static void removeFavorite(int page)
	{
		pages.remove(page);
	}

	public static boolean isFavorites(int page)
	{
		return pages.contains(page);
	}
}
