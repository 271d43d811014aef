/*
 * The document's outline as a list to pick a place from.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

public class BookmarksScreen extends Activity
{
	static PageRenderConfig document;

	public static void init(PageRenderConfig doc)
	{
		document = doc;
	}
}
