/*
 * Stand-in for the PDF engine (a renderer), the viewer's engine under the library's names: the
 * receiver of the engine's page events. It is the viewer's RenderListener, so the one engine posts
 * to it; the event codes are the same (see com.tf.thinkdroid.pdf.render.RenderListener).
 */
package com.cylevex.pdf.lib.render;

public interface RenderListener extends com.tf.thinkdroid.pdf.render.RenderListener
{
	void onRenderEvent(int code, int arg);

	boolean isCancelled();

	@Override
	default void postPageEvent(int eventType, int data)
	{
		onRenderEvent(eventType, data);
	}

	@Override
	default boolean isRenderReady()
	{
		return !isCancelled();
	}
}
