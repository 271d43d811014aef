/*
 * Stand-in for the PDF engine (a renderer): one open PDF document, read with Apache PDFBox. It opens
 * the file (asking for a password through event 4), rasterizes pages, extracts page text, reports
 * permissions, outline, info and annotations, keeps where the renderer laid each page out, and saves.
 */
package com.tf.thinkdroid.pdf.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.tf.thinkdroid.pdf.cpdf.AnnotationList;
import com.tf.thinkdroid.pdf.cpdf.TextBoxAnnotation;
import com.tf.thinkdroid.pdf.render.Annotation;
import com.tf.thinkdroid.pdf.render.PagePoint;
import com.tf.thinkdroid.pdf.render.RenderListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class PageRenderConfig
{
	/** The document's own annotations as the editing tools change them. */
	public final AnnotationList annots = new AnnotationList();

	private final File file;
	private final boolean temporary;
	private PDDocument document;
	private PDFRenderer pdfRenderer;
	private RenderListener listener;
	private int rotation;
	private String password;
	private boolean showAnnotations = true;
	private final Map<Integer, String> texts = new HashMap<Integer, String>();
	private final Map<Integer, TextLayer> textLayers = new HashMap<Integer, TextLayer>();
	private final Map<Integer, PagePoint> origins = new HashMap<Integer, PagePoint>();

	public PageRenderConfig(String path, boolean temporary)
	{
		this.file = new File(path);
		this.temporary = temporary;
	}

	/**
	 * Opens the file with the password. Posts 2 (progress reset), then 3 when open, 4 when the
	 * password is missing or wrong, or 1 with failMessageId when the file cannot be read as a PDF.
	 */
	public boolean open(RenderListener listener, String password, int failMessageId)
	{
		this.listener = listener;
		listener.postPageEvent(2, 0);
		try
		{
			document = Loader.loadPDF(file, password == null ? "" : password);
			this.password = password;
		}
		catch (InvalidPasswordException e)
		{
			listener.postPageEvent(4, 0);
			return false;
		}
		catch (IOException e)
		{
			listener.postPageEvent(1, failMessageId);
			return false;
		}
		pdfRenderer = new PDFRenderer(document);
		pdfRenderer.setAnnotationsFilter(a -> showAnnotations || a instanceof PDAnnotationWidget);
		listener.postPageEvent(3, 0);
		return true;
	}

	public boolean isOpen()
	{
		return document != null;
	}

	public void close()
	{
		if (document != null)
		{
			try
			{
				document.close();
			}
			catch (IOException e)
			{
			}
			document = null;
		}
	}

	public int getPageCount()
	{
		return document == null ? 0 : document.getNumberOfPages();
	}

	private PDPage page(int page)
	{
		return document.getPage(page - 1);
	}

	private boolean isTurned(int page)
	{
		return ((page(page).getRotation() + rotation) / 90) % 2 != 0;
	}

	/** Page width in points as shown, after the page's own rotation and the viewer's. */
	public float getPageWidth(int page)
	{
		PDRectangle box = page(page).getCropBox();
		return isTurned(page) ? box.getHeight() : box.getWidth();
	}

	public float getPageHeight(int page)
	{
		PDRectangle box = page(page).getCropBox();
		return isTurned(page) ? box.getWidth() : box.getHeight();
	}

	/** Rasterizes a page, scale pixels per point, turned by the viewer's rotation. */
	public Bitmap renderPage(int page, float scale) throws IOException
	{
		BufferedImage image = pdfRenderer.renderImage(page - 1, scale, ImageType.RGB);
		int w = image.getWidth();
		int h = image.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
		if (rotation != 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		}
		return bitmap;
	}

	/** A small picture of a page whose longer side is maxSide pixels. */
	public Bitmap getThumbnail(int page, int maxSide) throws IOException
	{
		float scale = maxSide / Math.max(getPageWidth(page), getPageHeight(page));
		return renderPage(page, scale);
	}

	/** Turns every page by degrees (a multiple of 90) more. */
	public void rotate(int degrees)
	{
		rotation = ((rotation + degrees) % 360 + 360) % 360;
	}

	public int getRotation()
	{
		return rotation;
	}

	public void setAnnotationsShown(boolean shown)
	{
		showAnnotations = shown;
	}

	public boolean areAnnotationsShown()
	{
		return showAnnotations;
	}

	/** The text of a page in reading order, extracted once. */
	public String getPageText(int page)
	{
		String text = texts.get(page);
		if (text == null)
		{
			try
			{
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(page);
				stripper.setEndPage(page);
				text = stripper.getText(document);
			}
			catch (IOException e)
			{
				text = "";
			}
			texts.put(page, text);
		}
		return text;
	}

	/** Extracts the text of the page and the next count - 1 pages, then posts 10 for the page. */
	public void prefetch(int count, int page, boolean reflow)
	{
		for (int i = page; i < page + count && i <= getPageCount(); i++)
		{
			getPageText(i);
		}
		listener.postPageEvent(10, page);
	}

	public boolean canCopy()
	{
		return document.getCurrentAccessPermission().canExtractContent();
	}

	public boolean canPrint()
	{
		return document.getCurrentAccessPermission().canPrint();
	}

	public boolean canComment()
	{
		return document.getCurrentAccessPermission().canModifyAnnotations();
	}

	public boolean isEncrypted()
	{
		return document.isEncrypted();
	}

	/** The outline (bookmarks), or null when the document has none. */
	public PDDocumentOutline getOutline()
	{
		PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
		return (outline != null && outline.hasChildren()) ? outline : null;
	}

	public PDDocumentInformation getInfo()
	{
		return document.getDocumentInformation();
	}

	public float getVersion()
	{
		return document.getVersion();
	}

	public boolean isLinearized()
	{
		return document.getDocument().getLinearizedDictionary() != null;
	}

	public boolean isTemporary()
	{
		return temporary;
	}

	public String getFilePath()
	{
		return file.getPath();
	}

	public long getFileSize()
	{
		return file.length();
	}

	/** A date of the document's info dictionary, such as "ModDate", or null. */
	public GregorianCalendar getInfoDate(String key)
	{
		Calendar date = getInfo().getCOSObject().getDate(COSName.getPDFName(key));
		if (date == null)
		{
			return null;
		}
		GregorianCalendar calendar = new GregorianCalendar(date.getTimeZone());
		calendar.setTimeInMillis(date.getTimeInMillis());
		return calendar;
	}

	/** The office document type of a PDF, as the suite numbers its types. */
	public int getDocType()
	{
		return 6;
	}

	/** The page's text with the box of each character, extracted once. */
	public TextLayer getTextLayer(int page)
	{
		TextLayer layer = textLayers.get(page);
		if (layer != null)
		{
			return layer;
		}
		final StringBuilder text = new StringBuilder();
		final List<Float> boxes = new ArrayList<Float>();
		try
		{
			PDFTextStripper stripper = new PDFTextStripper()
			{
				private void add(String chars, float left, float top, float right, float bottom)
				{
					for (int i = 0; i < chars.length(); i++)
					{
						text.append(chars.charAt(i));
						boxes.add(left);
						boxes.add(top);
						boxes.add(right);
						boxes.add(bottom);
					}
				}

				@Override
				protected void writeString(String string, List<TextPosition> positions)
				{
					for (TextPosition p : positions)
					{
						add(p.getUnicode(), p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
								p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
					}
				}

				@Override
				protected void writeWordSeparator()
				{
					add(" ", Float.NaN, Float.NaN, Float.NaN, Float.NaN);
				}

				@Override
				protected void writeLineSeparator()
				{
					add("\n", Float.NaN, Float.NaN, Float.NaN, Float.NaN);
				}
			};
			stripper.setStartPage(page);
			stripper.setEndPage(page);
			stripper.getText(document);
		}
		catch (IOException e)
		{
			text.setLength(0);
			boxes.clear();
		}
		float[] array = new float[boxes.size()];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = boxes.get(i);
		}
		layer = new TextLayer(text.toString(), array);
		textLayers.put(page, layer);
		return layer;
	}

	private int turn(int page)
	{
		return ((page(page).getRotation() + rotation) % 360 + 360) % 360;
	}

	/** A point of the page as shown (points from its top left, turned) on the unturned page. */
	public float[] fromShown(int page, float x, float y)
	{
		PDRectangle box = page(page).getCropBox();
		switch (turn(page))
		{
		case 90:
			return new float[] { y, box.getHeight() - x };
		case 180:
			return new float[] { box.getWidth() - x, box.getHeight() - y };
		case 270:
			return new float[] { box.getWidth() - y, x };
		default:
			return new float[] { x, y };
		}
	}

	/** A point of the unturned page (points from its top left) as shown. */
	public float[] toShown(int page, float u, float v)
	{
		PDRectangle box = page(page).getCropBox();
		switch (turn(page))
		{
		case 90:
			return new float[] { box.getHeight() - v, u };
		case 180:
			return new float[] { box.getWidth() - u, box.getHeight() - v };
		case 270:
			return new float[] { v, box.getWidth() - u };
		default:
			return new float[] { u, v };
		}
	}

	/** A point as shown in PDF user space. */
	private float[] shownToUser(int page, float x, float y)
	{
		PDRectangle box = page(page).getCropBox();
		float[] u = fromShown(page, x, y);
		return new float[] { box.getLowerLeftX() + u[0], box.getUpperRightY() - u[1] };
	}

	/** The bounds of an annotation as shown: left, top, right, bottom in points. */
	public float[] getShownBounds(com.tf.thinkdroid.pdf.cpdf.Annotation annotation)
	{
		PDRectangle box = page(annotation.page).getCropBox();
		PDRectangle rect = annotation.getRectangle();
		float[] a = toShown(annotation.page, rect.getLowerLeftX() - box.getLowerLeftX(), box.getUpperRightY() - rect.getLowerLeftY());
		float[] b = toShown(annotation.page, rect.getUpperRightX() - box.getLowerLeftX(), box.getUpperRightY() - rect.getUpperRightY());
		return new float[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]) };
	}

	private com.tf.thinkdroid.pdf.cpdf.Annotation wrap(int page, PDAnnotationMarkup markup)
	{
		if (markup instanceof PDAnnotationFreeText)
		{
			return new TextBoxAnnotation(page, (PDAnnotationFreeText) markup, document, annots);
		}
		return new com.tf.thinkdroid.pdf.cpdf.Annotation(com.tf.thinkdroid.pdf.cpdf.Annotation.typeOf(markup), page, markup,
				document, annots);
	}

	/**
	 * Puts a new annotation of a type on a page, through points as shown (x, y pairs): a note at
	 * the first, a rectangle, oval or text box between the first and the last, a line or arrow
	 * from the first to the last, a freehand stroke through all. Its look is set afterwards.
	 */
	public com.tf.thinkdroid.pdf.cpdf.Annotation addAnnotation(int page, int type, float[] points)
	{
		float[] user = new float[points.length];
		float left = Float.MAX_VALUE, bottom = Float.MAX_VALUE, right = -Float.MAX_VALUE, top = -Float.MAX_VALUE;
		for (int i = 0; i + 1 < points.length; i += 2)
		{
			float[] p = shownToUser(page, points[i], points[i + 1]);
			user[i] = p[0];
			user[i + 1] = p[1];
			left = Math.min(left, p[0]);
			right = Math.max(right, p[0]);
			bottom = Math.min(bottom, p[1]);
			top = Math.max(top, p[1]);
		}
		PDAnnotationMarkup markup;
		float pad = 0;
		switch (type)
		{
		case 1:
			PDAnnotationText note = new PDAnnotationText();
			note.setName(PDAnnotationText.NAME_COMMENT);
			markup = note;
			right = left + 20;
			bottom = top - 20;
			break;
		case 3:
			markup = new PDAnnotationSquare();
			break;
		case 4:
			markup = new PDAnnotationCircle();
			break;
		case 5:
		case 6:
			PDAnnotationLine line = new PDAnnotationLine();
			line.setLine(new float[] { user[0], user[1], user[user.length - 2], user[user.length - 1] });
			if (type == 6)
				line.setEndPointEndingStyle(PDAnnotationLine.LE_OPEN_ARROW);
			markup = line;
			pad = 12;
			break;
		case 7:
			markup = new PDAnnotationFreeText();
			break;
		default:
			PDAnnotationInk ink = new PDAnnotationInk();
			ink.setInkList(new float[][] { user });
			markup = ink;
			pad = 12;
			break;
		}
		markup.setRectangle(new PDRectangle(left - pad, bottom - pad, right - left + 2 * pad, top - bottom + 2 * pad));
		markup.setPrinted(true);
		try
		{
			page(page).getAnnotations().add(markup);
		}
		catch (IOException e)
		{
			return null;
		}
		com.tf.thinkdroid.pdf.cpdf.Annotation annotation = wrap(page, markup);
		annotation.update();
		return annotation;
	}

	/** The comments of every page (the annotations that are not links, fields or pop-ups). */
	public List<com.tf.thinkdroid.pdf.cpdf.Annotation> getComments()
	{
		List<com.tf.thinkdroid.pdf.cpdf.Annotation> list = new ArrayList<com.tf.thinkdroid.pdf.cpdf.Annotation>();
		for (int page = 1; page <= getPageCount(); page++)
		{
			try
			{
				for (PDAnnotation a : page(page).getAnnotations())
				{
					if (a instanceof PDAnnotationMarkup)
					{
						list.add(wrap(page, (PDAnnotationMarkup) a));
					}
				}
			}
			catch (IOException e)
			{
			}
		}
		return list;
	}

	/** The topmost comment at a point of a page as shown, or null. */
	public com.tf.thinkdroid.pdf.cpdf.Annotation annotationAt(int page, float x, float y)
	{
		com.tf.thinkdroid.pdf.cpdf.Annotation found = null;
		for (com.tf.thinkdroid.pdf.cpdf.Annotation a : getComments())
		{
			float[] b = a.page == page ? getShownBounds(a) : null;
			if (b != null && x >= b[0] - 4 && x <= b[2] + 4 && y >= b[1] - 4 && y <= b[3] + 4)
			{
				found = a;
			}
		}
		return found;
	}

	/** One entry of the outline: its title, depth, and the page and spot (points) or link it leads to. */
	public static final class OutlineEntry
	{
		public String title;
		public int depth;
		public int page;
		public int x;
		public int y;
		public String uri;
	}

	/** The outline's entries in reading order, each after its parent. */
	public List<OutlineEntry> getOutlineEntries()
	{
		List<OutlineEntry> entries = new ArrayList<OutlineEntry>();
		if (getOutline() != null)
		{
			addEntries(getOutline(), 0, entries);
		}
		return entries;
	}

	private void addEntries(PDOutlineNode node, int depth, List<OutlineEntry> entries)
	{
		for (PDOutlineItem item : node.children())
		{
			OutlineEntry entry = new OutlineEntry();
			entry.title = item.getTitle();
			entry.depth = depth;
			try
			{
				PDDestination destination = item.getDestination();
				PDAction action = item.getAction();
				if (destination == null && action instanceof PDActionGoTo)
					destination = ((PDActionGoTo) action).getDestination();
				if (action instanceof PDActionURI)
					entry.uri = ((PDActionURI) action).getURI();
				PDPage target = item.findDestinationPage(document);
				entry.page = target == null ? 0 : document.getPages().indexOf(target) + 1;
				if (destination instanceof PDPageXYZDestination && entry.page > 0)
				{
					PDPageXYZDestination xyz = (PDPageXYZDestination) destination;
					PDRectangle box = target.getCropBox();
					entry.x = Math.max(0, Math.round(xyz.getLeft() - box.getLowerLeftX()));
					entry.y = xyz.getTop() < 0 ? 0 : Math.max(0, Math.round(box.getUpperRightY() - xyz.getTop()));
				}
			}
			catch (IOException e)
			{
				entry.page = 0;
			}
			entries.add(entry);
			addEntries(item, depth + 1, entries);
		}
	}

	public Vector<Annotation> getAnnotations(int page)
	{
		Vector<Annotation> list = new Vector<Annotation>();
		try
		{
			for (PDAnnotation a : page(page).getAnnotations())
			{
				list.add(new Annotation(page, a.getSubtype(), a.getContents()));
			}
		}
		catch (IOException e)
		{
		}
		return list;
	}

	private boolean hasSubtype(int page, String subtype)
	{
		for (Annotation a : getAnnotations(page))
		{
			if (subtype.equals(a.subtype))
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasFormFields(int page)
	{
		return hasSubtype(page, PDAnnotationWidget.SUB_TYPE);
	}

	public boolean hasHighlights(int page)
	{
		return hasSubtype(page, "Highlight");
	}

	public void updateLayout(int page, int offsetX, int offsetY, int contentWidth, int contentHeight,
			int screenWidth, int screenHeight, boolean reflow)
	{
	}

	/** Where the renderer put a page's top left corner, in content pixels. */
	public void setPageOrigin(int page, int x, int y)
	{
		origins.put(page, new PagePoint(x, y));
	}

	/** A page's top left corner in the view, given the view's offset into the content. */
	public PagePoint pageToView(int page, int offsetX, int offsetY)
	{
		PagePoint origin = origins.get(page);
		if (origin == null)
		{
			return new PagePoint(-offsetX, -offsetY);
		}
		return new PagePoint(origin.x - offsetX, origin.y - offsetY);
	}

	/**
	 * Writes the document, with its annotations, to target (through a temporary file beside it);
	 * own: target is the document's file, whose changes are then saved. A password document stays
	 * locked with the password it was opened with and its permissions.
	 */
	public void save(File target, boolean own) throws IOException
	{
		if (document.isEncrypted())
		{
			StandardProtectionPolicy policy = new StandardProtectionPolicy(UUID.randomUUID().toString(),
					password == null ? "" : password, document.getCurrentAccessPermission());
			policy.setEncryptionKeyLength(document.getEncryption().getLength());
			document.protect(policy);
		}
		File temp = new File(target.getPath() + ".tmp");
		document.save(temp);
		if (!temp.renameTo(target))
		{
			temp.delete();
			throw new IOException("Cannot write " + target);
		}
		if (own)
		{
			annots.setModified(false);
		}
	}

	public PDDocument getDocument()
	{
		return document;
	}
}
