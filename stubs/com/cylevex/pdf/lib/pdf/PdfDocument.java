/*
 * Stand-in for the PDF engine (a renderer), the viewer's engine under the library's names: one open
 * PDF document, the viewer's PageRenderConfig (engine) read with Apache PDFBox, plus what the library
 * asks of it: links and their destinations, and ink added to a page. Lengths the library exchanges
 * with it (page heights, ink points) are in hundredths of a point from a page's top left corner.
 */
package com.cylevex.pdf.lib.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cylevex.pdf.lib.render.RenderListener;
import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class PdfDocument
{
	public final PageRenderConfig engine;
	private final Set<Integer> failedPages = new HashSet<Integer>();
	private final Set<Integer> outOfMemoryPages = new HashSet<Integer>();

	public PdfDocument(String path)
	{
		engine = new PageRenderConfig(path, false)
		{
			@Override
			public Bitmap renderPage(int page, float scale) throws IOException
			{
				try
				{
					return super.renderPage(page, scale);
				}
				catch (IOException | RuntimeException e)
				{
					failedPages.add(page);
					throw e;
				}
				catch (OutOfMemoryError e)
				{
					outOfMemoryPages.add(page);
					throw e;
				}
			}
		};
	}

	/** Opens the file; the engine posts 2, then 3 (open), 4 (password needed) or 1 with failMessageId. */
	public boolean open(RenderListener listener, String password, int failMessageId)
	{
		return engine.open(listener, password, failMessageId);
	}

	public void close()
	{
		engine.close();
	}

	public int getPageCount()
	{
		return engine.getPageCount();
	}

	public boolean canComment()
	{
		return engine.canComment();
	}

	public String getPageText(int page)
	{
		return engine.getPageText(page);
	}

	/** Whether page images stream in with the file (a linearized file); else pages are drawn anew. */
	public boolean hasPageImage()
	{
		return engine.isLinearized();
	}

	/** The annotations of a page. */
	public Vector<?> getLines(int page)
	{
		return engine.getAnnotations(page);
	}

	public boolean isOutOfMemory(int page)
	{
		return outOfMemoryPages.contains(page);
	}

	public boolean hasRenderFailed(int page)
	{
		return failedPages.contains(page);
	}

	public void prepareLayout(int page, float docResX, float docResY, float screenResX, float screenResY,
			int widthPixels, int heightPixels, boolean reflow)
	{
		engine.updateLayout(page, Math.round(docResX), Math.round(docResY), Math.round(screenResX),
				Math.round(screenResY), widthPixels, heightPixels, reflow);
	}

	/** Extracts the text of count pages from page on, then posts 10 for the page. */
	public void requestTask(int count, int page, boolean reflow)
	{
		engine.prefetch(count, page, reflow);
	}

	private PDPage page(int page)
	{
		return engine.getDocument().getPage(page - 1);
	}

	/** The page height in hundredths of a point. */
	public int getPageHeight(int page)
	{
		return Math.round(engine.getPageHeight(page) * 100);
	}

	/** The number (from 1) of the page ref names, or -1 when it is not a page of this document. */
	public int getPageNumber(PdfRef ref)
	{
		int index = engine.getDocument().getPages().indexOf(ref.page);
		return index < 0 ? -1 : index + 1;
	}

	/** The destination a name stands for in the document's name tree, or null. */
	public Destination resolveDestination(String name)
	{
		try
		{
			return destination(engine.getDocument().getDocumentCatalog()
					.findNamedDestinationPage(new PDNamedDestination(name)));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static Destination destination(PDPageDestination target)
	{
		if (target == null)
		{
			return null;
		}
		Destination destination = new Destination();
		if (target.getPage() != null)
		{
			destination.pageRef = new PdfRef(target.getPage());
		}
		else
		{
			destination.pageNumber = target.getPageNumber() + 1;
		}
		if (target instanceof PDPageXYZDestination)
		{
			PDPageXYZDestination xyz = (PDPageXYZDestination) target;
			destination.width = Math.max(0, xyz.getLeft());
			destination.height = Math.max(0, xyz.getTop());
			destination.hasHeight = xyz.getTop() >= 0;
		}
		return destination;
	}

	/** The link of a page at x, y (hundredths of a point from its top left corner), or null. */
	public Link findLink(int page, int x, int y)
	{
		PDPage target = page(page);
		PDRectangle box = target.getCropBox();
		float px = box.getLowerLeftX() + x / 100f;
		float py = box.getUpperRightY() - y / 100f;
		try
		{
			for (PDAnnotation annotation : target.getAnnotations())
			{
				if (annotation instanceof PDAnnotationLink && annotation.getRectangle().contains(px, py))
				{
					PDAnnotationLink pdfLink = (PDAnnotationLink) annotation;
					PDDestination to = pdfLink.getDestination();
					PDAction action = pdfLink.getAction();
					if (to == null && action instanceof PDActionGoTo)
					{
						to = ((PDActionGoTo) action).getDestination();
					}
					Link link = new Link();
					if (to instanceof PDNamedDestination)
					{
						link.destinationName = ((PDNamedDestination) to).getNamedDestination();
					}
					else if (to instanceof PDPageDestination)
					{
						link.destination = destination((PDPageDestination) to);
					}
					return link;
				}
			}
		}
		catch (IOException e)
		{
		}
		return null;
	}

	/**
	 * Adds an ink annotation of one stroke to a page: ink holds x, y pairs, in hundredths of a point
	 * from the page's top left corner; width is in points.
	 */
	public void addInk(int page, int[] ink, int color, float width) throws IOException
	{
		PDPage target = page(page);
		PDRectangle box = target.getCropBox();
		float[] path = new float[ink.length];
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < ink.length; i += 2)
		{
			path[i] = box.getLowerLeftX() + ink[i] / 100f;
			path[i + 1] = box.getUpperRightY() - ink[i + 1] / 100f;
			minX = Math.min(minX, path[i]);
			maxX = Math.max(maxX, path[i]);
			minY = Math.min(minY, path[i + 1]);
			maxY = Math.max(maxY, path[i + 1]);
		}
		PDAnnotationInk annotation = new PDAnnotationInk();
		annotation.setInkList(new float[][] { path });
		annotation.setRectangle(new PDRectangle(minX - width, minY - width, maxX - minX + 2 * width, maxY - minY + 2 * width));
		annotation.setColor(new PDColor(new float[] { Color.red(color) / 255f, Color.green(color) / 255f,
				Color.blue(color) / 255f }, PDDeviceRGB.INSTANCE));
		PDBorderStyleDictionary border = new PDBorderStyleDictionary();
		border.setWidth(width);
		annotation.setBorderStyle(border);
		annotation.constructAppearances(engine.getDocument());
		List<PDAnnotation> annotations = target.getAnnotations();
		annotations.add(annotation);
		target.setAnnotations(annotations);
	}
}
