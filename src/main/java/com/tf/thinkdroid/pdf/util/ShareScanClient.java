/*
 * The media scanner client of a ShareTask: scans its file, then offers the file to send.
 */
package com.tf.thinkdroid.pdf.util;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class ShareScanClient implements MediaScannerConnection.MediaScannerConnectionClient
{
	private final ShareTask task;

	public ShareScanClient(ShareTask task)
	{
		this.task = task;
	}

	@Override
	public void onMediaScannerConnected()
	{
		task.scannerConnection.scanFile(task.path, task.mimeType);
	}

	/** Comes on the scanner's thread; the send goes from the main one. */
	@Override
	public void onScanCompleted(String path, final Uri uri)
	{
		task.scannerConnection.disconnect();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (task.progressDialog != null)
				{
					task.progressDialog.dismiss();
				}
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType(task.mimeType);
				send.putExtra(Intent.EXTRA_STREAM, uri != null ? uri : Uri.fromFile(new File(task.path)));
				Intent chooser = Intent.createChooser(send, task.fileName);
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				task.context.startActivity(chooser);
			}
		});
	}
}
