/*
 * Watches a document content provider for changes about one local file and turns them into
 * Listener callbacks. Each onChange re-queries the provider for loding_type 2 rows matching the
 * path, reads only the first row and acts on its loding_state: 200 reports the focused page and
 * clears the rows, 100 reports the file ready, and 300 turns the row into a new-document request.
 * The Handler made in the constructor binds to the creating thread's Looper, so the observer must
 * be built on a thread that has one. sendFocusedPage goes the other way and tells the cloud
 * service which page is shown.
 */
package com.lordedor.androidpc.cloud_service.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.io.File;

public final class LocalFileObserver extends ContentObserver
{
	public interface Listener
	{
		void onFileReady(String filePath);
		void onFileNew(String filePath);
		void onFocusPage(int focusPage);
	}
	private Activity activity;
	private Listener listener;
	private String localPath;
	
	
	public LocalFileObserver(Activity activity, String localPath, Listener listener)
	{
		super(new Handler());
		this.activity = activity;
		this.listener = listener;
		this.localPath = localPath;
	}
	
	public final void sendFocusedPage(String localPath, int focusedPage)
	{
		// A request for any other path is ignored, so one observer only reports pages for its own
		// file.
		if (localPath.equals(this.localPath) == true)
		{
			Intent intent = new Intent(CloudConstants.ACTION_FOCUS_PAGE);
			intent.setClassName(CloudConstants.PACKAGE_NAME, "com.lordedor.androidpc.cloud_service.service.CloudService");
			intent.putExtra("local_path", localPath);
			intent.putExtra("document_focused_page", focusedPage);
			activity.startService(intent);
		}
	}
	
	// Returns a not yet existing file in dir, appending "-1", "-2", ... before the extension if needed.
	private static File resolveUniqueFile(File dir, String name)
	{
        if (dir == null)
        {
            throw new NullPointerException();
        }
                
        if (dir.exists() == false)
        {
            // Returns null when the directory cannot be created.
            if (dir.mkdirs() == false)
            {
                return null;
            }
        }

        if (dir.isDirectory() == false)
        {
            throw new IllegalArgumentException("invalid directory: " + dir);
        }

        File file = new File(dir, name);

        if (file.exists() == false)
        {
            return file;
        }

        final String base;
        final String ext;

        final int index = name.lastIndexOf('.');

        // Requiring index > 0 keeps a leading dot in the base, so ".hwp" becomes ".hwp-1" rather
        // than "-1.hwp".
        if (index > 0)
        {
            base = name.substring(0, index);
            ext = name.substring(index);
        }
        else
        {
            base = name;
            ext = "";
        }

        final StringBuilder builder = new StringBuilder();
        builder.append(base).append('-');
        // capacity marks the end of "base-", and setLength rewinds to it on each pass, so the
        // tries run "a-1.txt", "a-2.txt" and so on until a free name turns up.
        final int capacity = builder.length();
        int count = 1;

        while (true)
        {
            builder.setLength(capacity);
            builder.append(count++).append(ext);
            file = new File(dir, builder.toString());

            if (file.exists() == false)
            {
                return file;
            }
        }
    }
		
	@Override
	public final void onChange(boolean selfChange)
	{
		ContentResolver contentResolver = activity.getContentResolver();
		Cursor cursor = contentResolver.query(CloudConstants.DOCUMENT_URI, 
				new String[] { "_id", "document_id", "document_focused_page", "is_locked", "loding_state" }, 
				"loding_type = 2 AND (loding_state = 200 OR loding_state = 100 OR loding_state = 300) AND local_path LIKE ?",
				new String[] { localPath }, null);

		// Only the first matching row is read. A null cursor or an empty result does nothing
		// beyond the final close.
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			int focusPage = cursor.getInt(cursor.getColumnIndex("document_focused_page"));
			cursor.getString(cursor.getColumnIndex("is_locked"));
			String documentId = cursor.getString(cursor.getColumnIndex("document_id"));
			int loadingState = cursor.getInt(cursor.getColumnIndex("loding_state"));
			int id = cursor.getInt(cursor.getColumnIndex("_id"));

			if (loadingState == 200)
			{
				listener.onFocusPage(focusPage);
				contentResolver.delete(CloudConstants.DOCUMENT_URI, 
						"local_path LIKE ?", new String[] { localPath });
				
				File file = new File(localPath);
				
				// The file row is matched by the file's URI string rather than the plain path, and
				// it gets the file's current modification time.
				Uri uri = Uri.fromFile(file);
				ContentValues fileValues = new ContentValues();
				fileValues.put("update_time", file.lastModified());				
				contentResolver.update(CloudConstants.FILE_URI, fileValues, 
						"local_path LIKE ? ", new String[] { uri.toString() });
			}
			else if (loadingState == 100)
			{
				listener.onFileReady(localPath);
			}
			else if (loadingState == 300)
			{
				// With no document id, the save target is a free sibling name: "/sdcard/a.hwp"
				// becomes "/sdcard/a-1.hwp" if the original exists.
				if (documentId == null)
				{
					File saveFilePath = new File(localPath);
					File saveFileDir = saveFilePath.getParentFile();
					String saveFileName = saveFilePath.getName();
					File cloudSaveFilePath = resolveUniqueFile(saveFileDir, saveFileName);
					documentId = cloudSaveFilePath.getAbsolutePath();					
				}
				ContentValues values = new ContentValues();
				listener.onFileNew(documentId);
				values.put("local_path", documentId);
				values.put("document_id", "new");
				values.put("document_name", new File(documentId).getName());
				// Setting loding_type to 1 and loding_state to 0 takes the row out of this
				// observer's loding_type 2 query, so the same state is not handled again.
				values.put("loding_type", 1);
				values.put("loding_state", 0);
				values.put("edit_packagename", activity.getPackageName());
				values.put("task_id", activity.getTaskId());
				// The match is by _id, so only the row read above is rewritten.
				contentResolver.update(CloudConstants.DOCUMENT_URI, values, 
						"_id = " + id, null);
				
			}
		}

		// The cursor is closed on every path, including when it has no rows.
		if (cursor != null)
		{
			cursor.close();
		}
	}
}
