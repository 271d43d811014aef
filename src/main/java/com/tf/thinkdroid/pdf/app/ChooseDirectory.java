/*
 * Picks a folder to save into, under the default documents folder; returns it as "selected_dir".
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

public class ChooseDirectory extends Activity
{
	public static String getDefaultDirectory()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static Intent createIntent(Context context, String currentDir)
	{
		return new Intent(context, ChooseDirectory.class).putExtra("current_dir", currentDir);
	}
}
