/*
 * The search state inside the renderer: the text sought, its direction and the page it goes on from.
 */
package com.tf.thinkdroid.pdf.app;

public final class FindManager
{
	boolean active;
	boolean searching;
	boolean resumePending;
	int findPage;
	String findText;
	/** 1 next, 2 previous. */
	int findDirection;

	public void reset()
	{
		active = false;
		searching = false;
		resumePending = false;
		findText = null;
	}

	public void resume()
	{
		resumePending = false;
	}

	public void findNext(String text)
	{
		findText = text;
		findDirection = 1;
	}

	public void findPrevious(String text)
	{
		findText = text;
		findDirection = 2;
	}
}
