/*
 * Stand-in for the PDF engine (a renderer): an annotation the editing tools create or change. Type 7
 * is a text box, 18 a freehand (ink) stroke; other types are drawn shapes.
 */
package com.tf.thinkdroid.pdf.cpdf;

public class Annotation
{
	protected final int type;
	protected int color;
	protected int fillColor;
	protected float lineWidth;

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
