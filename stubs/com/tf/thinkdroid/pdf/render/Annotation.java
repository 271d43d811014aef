/*
 * Stand-in for the PDF engine (a renderer): an annotation found on a page, as the renderer lists it.
 */
package com.tf.thinkdroid.pdf.render;

public class Annotation
{
	public final int page;
	public final String subtype;
	public final String contents;

	public Annotation(int page, String subtype, String contents)
	{
		this.page = page;
		this.subtype = subtype;
		this.contents = contents;
	}
}
