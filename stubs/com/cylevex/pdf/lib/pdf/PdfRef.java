/*
 * Stand-in for the PDF engine (a renderer), backed by Apache PDFBox: a reference to a page object of
 * the document, as a destination names its page.
 */
package com.cylevex.pdf.lib.pdf;

import org.apache.pdfbox.pdmodel.PDPage;

public class PdfRef
{
	final PDPage page;

	PdfRef(PDPage page)
	{
		this.page = page;
	}
}
