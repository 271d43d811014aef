/*
 * Stand-in for the PDF engine (a renderer): an annotation of the document that the editing tools
 * create or change, over the PDFBox annotation that draws it. Types: 1 note, 3 rectangle, 4 oval,
 * 5 line, 6 arrow, 7 text box, 18 freehand (ink) stroke; 0 any other kind of comment. Colours are
 * Android colour ints; a fully transparent one means none.
 */
package com.tf.thinkdroid.pdf.cpdf;

import android.graphics.Color;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

public class Annotation
{
	protected final int type;
	/** The page it lies on, from 1. */
	public final int page;
	protected final PDAnnotationMarkup markup;
	private final PDDocument document;
	private final AnnotationList owner;

	public Annotation(int type, int page, PDAnnotationMarkup markup, PDDocument document, AnnotationList owner)
	{
		this.type = type;
		this.page = page;
		this.markup = markup;
		this.document = document;
		this.owner = owner;
	}

	/** The type of a PDF annotation, as the editing tools number them. */
	public static int typeOf(PDAnnotationMarkup markup)
	{
		String subtype = markup.getSubtype();
		if (markup instanceof PDAnnotationLine)
			return PDAnnotationLine.LE_NONE.equals(((PDAnnotationLine) markup).getEndPointEndingStyle()) ? 5 : 6;
		if ("Text".equals(subtype))
			return 1;
		if ("Square".equals(subtype))
			return 3;
		if ("Circle".equals(subtype))
			return 4;
		if ("FreeText".equals(subtype))
			return 7;
		if ("Ink".equals(subtype))
			return 18;
		return 0;
	}

	public int getType()
	{
		return type;
	}

	public PDAnnotationMarkup getMarkup()
	{
		return markup;
	}

	/** Where it lies, in PDF user space. */
	public PDRectangle getRectangle()
	{
		return markup.getRectangle();
	}

	public String getContents()
	{
		return markup.getContents();
	}

	public void setContents(String text)
	{
		markup.setContents(text);
		update();
	}

	protected static PDColor toPdf(int color)
	{
		if (Color.alpha(color) == 0)
		{
			return null;
		}
		return new PDColor(new float[] { Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f },
				PDDeviceRGB.INSTANCE);
	}

	protected static int fromPdf(PDColor color)
	{
		if (color == null || color.getComponents().length < 3)
		{
			return Color.TRANSPARENT;
		}
		float[] c = color.getComponents();
		return Color.rgb(Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255));
	}

	/** The stroke colour (of a text box, its text and border). */
	public int getColor()
	{
		return fromPdf(markup.getColor());
	}

	public void setColor(int color)
	{
		setPdfColor(color);
		update();
	}

	private void setPdfColor(int color)
	{
		if (toPdf(color) == null)
			markup.getCOSObject().removeItem(COSName.C);
		else
			markup.setColor(toPdf(color));
	}

	public int getFillColor()
	{
		if (markup instanceof PDAnnotationFreeText)
			return fromPdf(markup.getColor());
		if (markup instanceof PDAnnotationSquareCircle)
			return fromPdf(((PDAnnotationSquareCircle) markup).getInteriorColor());
		return Color.TRANSPARENT;
	}

	public void setFillColor(int fillColor)
	{
		if (markup instanceof PDAnnotationSquareCircle)
		{
			((PDAnnotationSquareCircle) markup).setInteriorColor(toPdf(fillColor));
			if (toPdf(fillColor) == null)
				markup.getCOSObject().removeItem(COSName.IC);
		}
		else if (markup instanceof PDAnnotationFreeText)
		{
			setPdfColor(fillColor);
		}
		update();
	}

	public float getLineWidth()
	{
		PDBorderStyleDictionary border = markup.getBorderStyle();
		return border == null ? 1 : border.getWidth();
	}

	public void setLineWidth(float lineWidth)
	{
		PDBorderStyleDictionary border = markup.getBorderStyle();
		if (border == null)
		{
			border = new PDBorderStyleDictionary();
		}
		border.setWidth(lineWidth);
		markup.setBorderStyle(border);
		update();
	}

	/** Draws it again as it now is, and marks the document's annotations changed. */
	public void update()
	{
		// a rectangle or oval grew by its old border (RD) when last drawn: take that off first
		float[] inset = markup.getCOSObject().getCOSArray(COSName.RD) == null ? null
				: markup.getCOSObject().getCOSArray(COSName.RD).toFloatArray();
		if (inset != null && inset.length == 4)
		{
			PDRectangle rect = markup.getRectangle();
			markup.setRectangle(new PDRectangle(rect.getLowerLeftX() + inset[0], rect.getLowerLeftY() + inset[3],
					rect.getWidth() - inset[0] - inset[2], rect.getHeight() - inset[1] - inset[3]));
			markup.getCOSObject().removeItem(COSName.RD);
		}
		markup.constructAppearances(document);
		owner.changed();
	}
}
