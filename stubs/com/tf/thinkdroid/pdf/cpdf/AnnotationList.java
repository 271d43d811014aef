/*
 * Stand-in for the PDF engine (a renderer): the annotations a document's editing tools have
 * created, and whether any change is still unsaved.
 */
package com.tf.thinkdroid.pdf.cpdf;

import java.util.ArrayList;
import java.util.List;

public class AnnotationList
{
	public final List<Annotation> items = new ArrayList<Annotation>();
	private boolean modified;
	private int revision;

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/** Counts each change, so that pages drawn before it are drawn again. */
	public int getRevision()
	{
		return revision;
	}

	public void changed()
	{
		modified = true;
		revision++;
	}
}
