/*
 * Stand-in for the PDF engine (a renderer): a text box annotation (type 7) with its font size.
 */
package com.tf.thinkdroid.pdf.cpdf;

public class TextBoxAnnotation extends Annotation
{
	protected float fontSize;

	public TextBoxAnnotation()
	{
		super(7);
	}

	public void setFontSize(float fontSize)
	{
		this.fontSize = fontSize;
	}
}
