/*
 * The MIME type of a file extension.
 */
package com.tf.thinkdroid.pdf.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeUtils
{
	public static String getMimeType(String extension)
	{
		// Lower-cased with Locale.US so the lookup matches in every locale; MimeTypeMap takes the
		// extension without its dot.
		String type = extension == null ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		return type != null ? type : "application/octet-stream";
	}
}
