/*
 * Stand-in for the PDF engine (a renderer): where a link goes. The page is pageRef, or pageNumber
 * (from 1) when the destination names none; width and height are the destination's left and top in
 * points (PDF space, y up), hasHeight telling whether it gives a top.
 */
package com.cylevex.pdf.lib.pdf;

public class Destination
{
	public PdfRef pageRef;
	public int pageNumber;
	public float width;
	public float height;
	public boolean hasHeight;
}
