/*
 * Tells a mouse's right click from other input: a back key sent by a mouse makes the mouse active,
 * and a generic motion with the secondary button then is a right click.
 */
package com.tf.thinkdroid.pdf.app;

public final class TouchState
{
	boolean inGenericMotion;
	boolean mouseActive;
	boolean rightClick;
	int x;
	int y;
	private final RenderScreen screen;

	TouchState(RenderScreen screen)
	{
		this.screen = screen;
	}

	void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	boolean isRightClick()
	{
		return mouseActive && inGenericMotion && rightClick;
	}

	void reset()
	{
		inGenericMotion = false;
		mouseActive = false;
		rightClick = false;
	}
}
