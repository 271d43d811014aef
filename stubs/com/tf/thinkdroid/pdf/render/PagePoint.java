/*
 * Stand-in for the PDF engine (a renderer): a point in view or content pixels.
 */
package com.tf.thinkdroid.pdf.render;

public class PagePoint
{
	public int x;
	public int y;

	public PagePoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
