/*
 * Stand-in for the PDF engine (a renderer): an annotation the editing tools create or change. Type 7
 * is a text box, 18 a freehand (ink) stroke; other types are drawn shapes. AnnotationWriter puts
 * it into its page when the document is saved.
 */
package com.tf.thinkdroid.pdf.cpdf;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.util.ArrayList;
import java.util.List;

public class Annotation
{
	protected final int type;
	protected int color;
	protected int fillColor;
	protected float lineWidth;
	/** The page, from 1. */
	public int page;
	/** Where it lies, in points from the page's top left corner; a line or arrow runs from left, top to right, bottom. */
	public final RectF rect = new RectF();
	/** The strokes of a freehand annotation, each x, y, x, y... in the same points. */
	public final List<float[]> strokes = new ArrayList<float[]>();
	/** The text of a note or text box. */
	public String contents;
	/** The annotation as written into the PDF at the last save. */
	PDAnnotation written;

	public Annotation(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public void setFillColor(int fillColor)
	{
		this.fillColor = fillColor;
	}

	public void setLineWidth(float lineWidth)
	{
		this.lineWidth = lineWidth;
	}
}
