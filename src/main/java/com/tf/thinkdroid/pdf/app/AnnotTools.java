/*
 * The panel of annotation tools above the page, shown with the action bar and hidden in reading mode.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AnnotTools extends LinearLayout
{
	RenderView renderView;
	boolean toolsShown;

	public AnnotTools(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void showTools(boolean show)
	{
		toolsShown = show;
		setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void refreshLayout()
	{
		requestLayout();
	}
}
