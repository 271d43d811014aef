/*
 * Stand-in for the PDF engine (a renderer): a text box annotation (type 7). Its text colour and
 * font size live in the PDF's default appearance string; its fill is the annotation colour.
 */
package com.tf.thinkdroid.pdf.cpdf;

import android.graphics.Color;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;

import java.util.Locale;

public class TextBoxAnnotation extends Annotation
{
	protected float fontSize = 12;
	private int textColor = Color.BLACK;

	public TextBoxAnnotation(int page, PDAnnotationFreeText markup, PDDocument document, AnnotationList owner)
	{
		super(7, page, markup, document, owner);
		String[] parts = markup.getDefaultAppearance() == null ? new String[0] : markup.getDefaultAppearance().trim().split("\\s+");
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].equals("Tf") && i >= 1)
				fontSize = Float.parseFloat(parts[i - 1]);
			if (parts[i].equals("rg") && i >= 3)
				textColor = Color.rgb(Math.round(Float.parseFloat(parts[i - 3]) * 255),
						Math.round(Float.parseFloat(parts[i - 2]) * 255), Math.round(Float.parseFloat(parts[i - 1]) * 255));
		}
	}

	public float getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(float fontSize)
	{
		this.fontSize = fontSize;
		update();
	}

	/** The text colour. */
	@Override
	public int getColor()
	{
		return textColor;
	}

	@Override
	public void setColor(int color)
	{
		textColor = color;
		update();
	}

	@Override
	public void update()
	{
		((PDAnnotationFreeText) markup).setDefaultAppearance(String.format(Locale.ROOT, "/Helv %s Tf %.3f %.3f %.3f rg",
				fontSize, Color.red(textColor) / 255f, Color.green(textColor) / 255f, Color.blue(textColor) / 255f));
		super.update();
	}
}
