/*
 * The document's comments as a list.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

public class CommentsScreen extends Activity
{
	static PageRenderConfig document;
	static RenderView renderView;

	public static void init(PageRenderConfig doc, RenderView view)
	{
		document = doc;
		renderView = view;
	}
}
