/*
 * Stand-in for the PDF engine (a renderer): a position or size in view pixels.
 */
package com.tf.thinkdroid.pdf.render;

public class PageSize
{
	public int x;
	public int y;

	public PageSize(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
