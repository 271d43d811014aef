/*
 * Stand-in for the PDF engine (a renderer), the viewer's engine under the library's names: a
 * rectangle in content pixels.
 */
package com.cylevex.pdf.lib.render;

import com.tf.thinkdroid.pdf.render.PageRect;

public class IntRect extends PageRect
{
	public IntRect(int x, int y, int width, int height)
	{
		super(x, y, width, height);
	}
}
