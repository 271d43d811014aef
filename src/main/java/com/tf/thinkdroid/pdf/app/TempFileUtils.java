/*
 * Files the viewer makes for documents that come from content URIs or are sent.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class TempFileUtils
{
	/** A file of that name in the cache's temporary folder, replacing an older one. */
	public static File createTempFile(Context context, String name) throws IOException
	{
		return createFile(context, name, true, false);
	}

	/**
	 * A file of that name, in the cache's temporary folder or in the received files folder; with
	 * makeUnique, a number is added before the extension while the name is taken.
	 */
	public static File createFile(Context context, String name, boolean inTempDir, boolean makeUnique) throws IOException
	{
		File dir = inTempDir ? new File(context.getCacheDir(), "tfp_temp") : new File(context.getFilesDir(), "tfp_received");
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Cannot make " + dir);
		}
		if (name == null || name.isEmpty())
		{
			name = "document.pdf";
		}
		File file = new File(dir, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; makeUnique && file.exists(); i++)
		{
			file = new File(dir, base + "(" + i + ")" + extension);
		}
		if (file.exists() && !file.delete())
		{
			throw new IOException("Cannot replace " + file);
		}
		return file;
	}
}
