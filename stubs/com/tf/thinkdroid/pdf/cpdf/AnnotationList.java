/*
 * Stand-in for the PDF engine (a renderer): whether the annotations of a document have a change
 * that is still unsaved.
 */
package com.tf.thinkdroid.pdf.cpdf;

public class AnnotationList
{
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
