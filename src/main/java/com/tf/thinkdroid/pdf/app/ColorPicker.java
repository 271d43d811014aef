/*
 * A colour choice for annotations; its listener hears the chosen colour.
 */
package com.tf.thinkdroid.pdf.app;

public class ColorPicker
{
	public interface ValueChangeListener
	{
		void onValueChanged(int value);
	}
}
