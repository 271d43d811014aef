/*
 * A bar of viewer commands that a layout may place; RenderView holds it.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ToolBar extends LinearLayout
{
	public ToolBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
