/*
 * Sends a document to another application once the media scanner knows it; RenderScreen fills it in.
 */
package com.tf.thinkdroid.pdf.util;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

public class ShareTask
{
	public ProgressDialog progressDialog;
	public Context context;
	public MediaScannerConnection scannerConnection;
	public MediaScannerConnection.MediaScannerConnectionClient scannerClient;
	public String path;
	public String fileName;
	public String extension;
	public String mimeType;

	public ShareTask(Context context)
	{
		this.context = context;
	}

	/** Records the file in the media store under uri. */
	public static void updateMediaStore(Context context, Uri uri, String path)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			context.getContentResolver().insert(uri, values);
		}
		catch (RuntimeException e)
		{
		}
	}
}
