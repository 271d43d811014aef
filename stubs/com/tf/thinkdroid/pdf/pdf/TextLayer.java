/*
 * Stand-in for the PDF engine (a renderer): the text of one page with the box of each character,
 * in points from the top left of the unturned page, for the search and the text selection.
 * Word and line breaks are characters without a box.
 */
package com.tf.thinkdroid.pdf.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextLayer
{
	public final String text;
	/** left, top, right, bottom of each character; NaN for a break. */
	private final float[] boxes;

	public TextLayer(String text, float[] boxes)
	{
		this.text = text;
		this.boxes = boxes;
	}

	/** Where each occurrence of what starts and ends in the text. */
	public List<int[]> find(String what, boolean caseSensitive)
	{
		List<int[]> found = new ArrayList<int[]>();
		if (what == null || what.isEmpty())
		{
			return found;
		}
		String in = caseSensitive ? text : text.toLowerCase(Locale.ROOT);
		String sought = caseSensitive ? what : what.toLowerCase(Locale.ROOT);
		for (int i = in.indexOf(sought); i >= 0; i = in.indexOf(sought, i + sought.length()))
		{
			found.add(new int[] { i, i + sought.length() });
		}
		return found;
	}

	/** The character nearest to a point, or -1 when the page has no text. */
	public int indexAt(float x, float y)
	{
		int best = -1;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < text.length(); i++)
		{
			if (Float.isNaN(boxes[4 * i]))
			{
				continue;
			}
			float dx = Math.max(0, Math.max(boxes[4 * i] - x, x - boxes[4 * i + 2]));
			// a line is nearer than any character of another line
			float dy = Math.max(0, Math.max(boxes[4 * i + 1] - y, y - boxes[4 * i + 3])) * 1000;
			if (dx + dy < bestDistance)
			{
				bestDistance = dx + dy;
				best = i;
			}
		}
		return best;
	}

	/** The boxes that cover the characters from start to end, one per line. */
	public List<float[]> lineBoxes(int start, int end)
	{
		List<float[]> lines = new ArrayList<float[]>();
		float[] line = null;
		for (int i = Math.max(0, start); i < Math.min(end, text.length()); i++)
		{
			if (Float.isNaN(boxes[4 * i]))
			{
				continue;
			}
			if (line != null && Math.abs(boxes[4 * i + 3] - line[3]) < 1)
			{
				line[0] = Math.min(line[0], boxes[4 * i]);
				line[1] = Math.min(line[1], boxes[4 * i + 1]);
				line[2] = Math.max(line[2], boxes[4 * i + 2]);
			}
			else
			{
				line = new float[] { boxes[4 * i], boxes[4 * i + 1], boxes[4 * i + 2], boxes[4 * i + 3] };
				lines.add(line);
			}
		}
		return lines;
	}
}
