/*
 * Stand-in for the PDF engine (a renderer): the annotations a document's editing tools have
 * changed, and whether any change is still unsaved.
 */
package com.tf.thinkdroid.pdf.cpdf;

import java.util.ArrayList;
import java.util.List;

public class AnnotationList
{
	public final List<Annotation> items = new ArrayList<Annotation>();
	private boolean modified;

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
}
