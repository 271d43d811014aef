/*
 * A find bar that a layout may place over the page; shown and hidden around a search.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FindBar extends LinearLayout
{
	public FindBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void show(boolean show)
	{
		setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
