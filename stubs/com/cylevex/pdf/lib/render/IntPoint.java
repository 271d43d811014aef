/*
 * Stand-in for the PDF engine (a renderer), the viewer's engine under the library's names: a point,
 * position or width and height pair, passed to the engine where it takes a PageSize.
 */
package com.cylevex.pdf.lib.render;

import com.tf.thinkdroid.pdf.render.PageSize;

public class IntPoint extends PageSize
{
	public IntPoint(int x, int y)
	{
		super(x, y);
	}
}
