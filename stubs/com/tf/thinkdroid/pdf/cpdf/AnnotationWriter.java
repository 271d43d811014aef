/*
 * Stand-in for the PDF engine (a renderer): when a document is saved, puts the annotations its
 * editing tools made into their pages as PDF annotations with appearances, or updates the ones put
 * there at an earlier save. Types: 1 a note, 3 a rectangle, 4 an oval, 5 a line, 6 an arrow (the
 * draw modes that make them), 18 a freehand stroke; a TextBoxAnnotation (7) is a text box.
 */
package com.tf.thinkdroid.pdf.cpdf;

import android.graphics.Color;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import java.io.IOException;
import java.util.Calendar;

public final class AnnotationWriter
{
	public static void write(PDDocument document, AnnotationList list) throws IOException
	{
		for (Annotation annotation : list.items)
		{
			PDPage page = document.getPage(annotation.page - 1);
			if (annotation.written == null)
			{
				annotation.written = create(annotation);
				page.getAnnotations().add(annotation.written);
			}
			update(annotation, annotation.written, page.getCropBox());
			annotation.written.constructAppearances(document);
		}
	}

	private static PDAnnotation create(Annotation annotation)
	{
		if (annotation instanceof TextBoxAnnotation)
		{
			return new PDAnnotationFreeText();
		}
		switch (annotation.getType())
		{
		case 1:
			return new PDAnnotationText();
		case 4:
			return new PDAnnotationCircle();
		case 5:
		case 6:
			return new PDAnnotationLine();
		case 18:
			return new PDAnnotationInk();
		default:
			return new PDAnnotationSquare();
		}
	}

	/** Sets the PDF annotation from the engine's, turning page points from the top left into PDF space. */
	private static void update(Annotation annotation, PDAnnotation written, PDRectangle box)
	{
		float left = box.getLowerLeftX();
		float top = box.getUpperRightY();
		float x1 = left + annotation.rect.left;
		float y1 = top - annotation.rect.top;
		float x2 = left + annotation.rect.right;
		float y2 = top - annotation.rect.bottom;
		written.setRectangle(new PDRectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
		written.setContents(annotation.contents);
		written.setModifiedDate(Calendar.getInstance());
		written.setColor(color(annotation.color));
		PDBorderStyleDictionary border = new PDBorderStyleDictionary();
		border.setWidth(annotation.lineWidth);
		if (written instanceof PDAnnotationMarkup)
		{
			((PDAnnotationMarkup) written).setBorderStyle(border);
		}
		if (written instanceof PDAnnotationSquareCircle && Color.alpha(annotation.fillColor) != 0)
		{
			((PDAnnotationSquareCircle) written).setInteriorColor(color(annotation.fillColor));
		}
		else if (written instanceof PDAnnotationLine)
		{
			PDAnnotationLine line = (PDAnnotationLine) written;
			line.setLine(new float[] { x1, y1, x2, y2 });
			if (annotation.getType() == 6)
			{
				line.setEndPointEndingStyle(PDAnnotationLine.LE_OPEN_ARROW);
			}
		}
		else if (written instanceof PDAnnotationInk)
		{
			float[][] paths = new float[annotation.strokes.size()][];
			for (int i = 0; i < paths.length; i++)
			{
				float[] stroke = annotation.strokes.get(i);
				paths[i] = new float[stroke.length];
				for (int j = 0; j + 1 < stroke.length; j += 2)
				{
					paths[i][j] = left + stroke[j];
					paths[i][j + 1] = top - stroke[j + 1];
				}
			}
			((PDAnnotationInk) written).setInkList(paths);
		}
		else if (written instanceof PDAnnotationFreeText)
		{
			// A text box's stroke colour is its text's, its fill the box's background.
			float[] text = color(annotation.color).getComponents();
			((PDAnnotationFreeText) written).setDefaultAppearance("/Helv " + ((TextBoxAnnotation) annotation).fontSize
					+ " Tf " + text[0] + " " + text[1] + " " + text[2] + " rg");
			if (Color.alpha(annotation.fillColor) != 0)
				written.setColor(color(annotation.fillColor));
			else
				written.getCOSObject().removeItem(COSName.C);
		}
	}

	private static PDColor color(int argb)
	{
		return new PDColor(new float[] { Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f },
				PDDeviceRGB.INSTANCE);
	}
}
