/*
 * Stand-in for the PDF engine (a renderer): one open PDF document, read with Apache PDFBox. It opens
 * the file (asking for a password through event 4), rasterizes pages, extracts page text, reports
 * permissions, outline, info and annotations, keeps where the renderer laid each page out, and saves.
 */
package com.tf.thinkdroid.pdf.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.tf.thinkdroid.pdf.cpdf.AnnotationList;
import com.tf.thinkdroid.pdf.cpdf.AnnotationWriter;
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
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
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
	private final Map<Integer, PagePoint> origins = new HashMap<Integer, PagePoint>();
	/** The last layout the viewer reported: page, offsets, content and screen size, reflow. */
	public int[] lastLayout;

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
		lastLayout = new int[] { page, offsetX, offsetY, contentWidth, contentHeight, screenWidth, screenHeight, reflow ? 1 : 0 };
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
	 * Writes the document, with the edited annotations put into its pages, to target (through a
	 * temporary file beside it); own: target is the document's file, whose changes are then saved.
	 * A password document stays locked with the password it was opened with and its permissions.
	 */
	public void save(File target, boolean own) throws IOException
	{
		AnnotationWriter.write(document, annots);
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
