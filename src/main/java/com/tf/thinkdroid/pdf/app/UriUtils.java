/*
 * Reads the file path and the display name a content URI's provider gives.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

public final class UriUtils
{
	private static String query(Context context, Uri uri, String column)
	{
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst())
			{
				int index = cursor.getColumnIndex(column);
				return index < 0 ? null : cursor.getString(index);
			}
		}
		catch (RuntimeException e)
		{
		}
		return null;
	}

	/** The file path of a media store entry, or null. */
	public static String getPath(Context context, Uri uri)
	{
		return query(context, uri, MediaStore.MediaColumns.DATA);
	}

	/** The name the provider shows, else the URI's last segment. */
	public static String getDisplayName(Context context, Uri uri)
	{
		String name = query(context, uri, OpenableColumns.DISPLAY_NAME);
		return name != null ? name : uri.getLastPathSegment();
	}
}
