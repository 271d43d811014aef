/*
 * Stand-in for the PDF engine (a renderer): a rectangle in content pixels.
 */
package com.tf.thinkdroid.pdf.render;

public class PageRect
{
	public int x;
	public int y;
	public int width;
	public int height;

	public PageRect(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean intersects(PageRect other)
	{
		return x < other.x + other.width && other.x < x + width
				&& y < other.y + other.height && other.y < y + height;
	}
}
