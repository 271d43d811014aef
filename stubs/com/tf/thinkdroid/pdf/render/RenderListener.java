/*
 * Stand-in for the PDF engine (a renderer), backed by Apache PDFBox: the receiver of the engine's
 * page events. Codes: 1 load failed (data: a string resource id), 2 progress reset, 3 document open,
 * 4 password needed, 5 page failed, 6 progress, 7 page complete, 9 finish, 10 page data (text)
 * ready, 15 layout ready, 16 page rendered, 17 links ready, 19 sibling views; data is the page.
 */
package com.tf.thinkdroid.pdf.render;

public interface RenderListener
{
	void postPageEvent(int eventType, int data);

	boolean isRenderReady();
}
