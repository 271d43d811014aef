/*
 * A strip of page thumbnails: along the bottom in portrait, down the side in landscape. Tapping a
 * thumbnail goes to its page; the selected page is framed. Collapsed, the strip hides.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

import java.io.IOException;

/**
 * Shows one thumbnail per page in a scrolling strip over a translucent dark background; the strip
 * runs horizontally when init is given portrait and vertically otherwise. init must run first,
 * since the other methods use the scroller and strip it builds. setSelection refills the
 * thumbnails through fill only when the render view holds a different document config than at the
 * last fill, then frames one child and scrolls it into view. Tapping a thumbnail sends the render
 * view to its page and refreshes the sibling views. setExpanded only hides or shows the scroller
 * and leaves the thumbnails in place.
 */
public class GalleryView extends FrameLayout
{
	private RenderView renderView;
	private boolean portrait;
	private boolean expanded = true;
	private FrameLayout scroller;
	private LinearLayout strip;
	private PageRenderConfig filledFrom;

	public GalleryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void init(RenderView renderView, boolean portrait)
	{
		this.renderView = renderView;
		this.portrait = portrait;
		scroller = portrait ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
		strip = new LinearLayout(getContext());
		strip.setOrientation(portrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		scroller.addView(strip);
		addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scroller.setBackgroundColor(Color.argb(0xcc, 0x30, 0x30, 0x30));
	}

	public void toggleLayout()
	{
		setExpanded(!expanded);
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		scroller.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	/** Frames the thumbnail at index (page - 1), making the thumbnails of a new document first. */
	public void setSelection(int index)
	{
		fill();
		for (int i = 0; i < strip.getChildCount(); i++)
		{
			// The index is zero-based, so page 5 is child 4; an index outside the children frames
			// nothing and leaves selected null below.
			strip.getChildAt(i).setBackgroundColor(i == index ? Color.rgb(0x21, 0x96, 0xf3) : Color.TRANSPARENT);
		}
		final View selected = strip.getChildAt(index);
		if (selected != null)
		{
			// Posted so the scroll runs after the pending layout, when the child's left and top
			// are set.
			scroller.post(new Runnable()
			{
				@Override
				public void run()
				{
					scroller.scrollTo(portrait ? selected.getLeft() : 0, portrait ? 0 : selected.getTop());
				}
			});
		}
	}

	private void fill()
	{
		RenderState state = renderView.getRenderState();
		// The config is compared by identity with the last one filled, so a new document is built
		// once and later selections reuse its thumbnails.
		if (state == null || state.renderConfig == null || state.renderConfig == filledFrom)
		{
			return;
		}
		filledFrom = state.renderConfig;
		strip.removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		// 72 dp thumbnails; at density 2 that is 144 pixels, with 6 pixels of padding on each
		// side.
		int size = Math.round(72 * density);
		int pad = Math.round(3 * density);
		for (int page = 1; page <= state.renderConfig.getPageCount(); page++)
		{
			ImageView thumb = new ImageView(getContext());
			thumb.setPadding(pad, pad, pad, pad);
			thumb.setContentDescription(String.valueOf(page));
			try
			{
				thumb.setImageBitmap(state.renderConfig.getThumbnail(page, size));
			}
			catch (IOException | RuntimeException e)
			{
				// A page whose thumbnail fails still gets an empty, clickable view, so child
				// indexes stay aligned with pages.
				thumb.setImageDrawable(null);
			}
			final int target = page;
			thumb.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					renderView.gotoPage(target, null, true, true);
					renderView.updateSiblingViews(false);
				}
			});
			strip.addView(thumb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}
