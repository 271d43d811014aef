/*
 * Stand-in for the PDF engine (a renderer): a link of a page, going to a destination given directly
 * or by name.
 */
package com.cylevex.pdf.lib.pdf;

public class Link
{
	public Destination destination;
	public String destinationName;
}
