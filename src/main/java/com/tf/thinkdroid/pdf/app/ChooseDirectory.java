/*
 * Picks a folder to save into, under the default folder (external storage): it starts in
 * "current_dir", lists ".." (above the default folder's level, none) then the subfolders; touching
 * one opens it, and the button returns the shown folder as "selected_dir".
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class ChooseDirectory extends Activity
{
	private static final String UP = "..";

	private File folder;
	private TextView pathView;
	private ArrayAdapter<String> entries;

	public static String getDefaultDirectory()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static Intent createIntent(Context context, String currentDir)
	{
		return new Intent(context, ChooseDirectory.class).putExtra("current_dir", currentDir);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(ResourceHelper.getResourceId("string", "tfp_choose_directory"));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		layout.addView(pathView);
		ListView list = new ListView(this);
		entries = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(entries);
		list.setOnItemClickListener((parent, view, position, id) -> open(entries.getItem(position)));
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button select = new Button(this);
		select.setText(ResourceHelper.getResourceId("string", "tfp_choose_directory_select"));
		select.setOnClickListener(v -> {
			// Returns whichever folder is shown at the moment the button is pressed.
			setResult(RESULT_OK, new Intent().putExtra("selected_dir", folder.getPath()));
			finish();
		});
		layout.addView(select);
		setContentView(layout);

		String current = getIntent().getStringExtra("current_dir");
		// The start folder is used only when it begins with the default folder's path and is an
		// existing directory. Otherwise, for example when current_dir is absent, the list opens at
		// the default folder.
		File dir = current != null && current.startsWith(getDefaultDirectory()) ? new File(current) : null;
		show(dir != null && dir.isDirectory() ? dir : new File(getDefaultDirectory()));
	}

	private void open(String entry)
	{
		// ".." moves to the parent folder; any other entry is a subfolder name inside the shown
		// folder.
		show(entry.equals(UP) ? folder.getParentFile() : new File(folder, entry));
	}

	private void show(File dir)
	{
		folder = dir;
		pathView.setText(dir.getPath());
		entries.clear();
		// At the default folder itself no ".." entry is offered, so browsing cannot climb above it
		// by that route.
		if (!dir.getPath().equals(getDefaultDirectory()))
		{
			entries.add(UP);
		}
		// listFiles returns null when the folder cannot be read, and then only the ".." entry
		// remains.
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		// Sorts by File's natural order, which compares the paths.
		Arrays.sort(files);
		for (File file : files)
		{
			if (file.isDirectory())
			{
				entries.add(file.getName());
			}
		}
	}
}
