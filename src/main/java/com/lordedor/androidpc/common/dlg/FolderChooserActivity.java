/*
 * The in-app folder chooser that answers "com.lordedor.intent.action.FOLDER_CHOOSER". It starts in
 * the "sdcard_path" folder (or its nearest existing parent), titled "dialog_title", and lists ".."
 * then the subfolders (ending in '/') then the files whose extension is among "exportables".
 * Touching a folder opens it; the button returns RESULT_OK with the shown folder as a file URI and
 * the caller's "module_code".
 */
package com.lordedor.androidpc.common.dlg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FolderChooserActivity extends Activity {
	/**
	 * Row for the parent folder. open tells it apart from folder rows, which end in '/'.
	 */
	private static final String UP = "..";

	/**
	 * Folder now listed; the select button returns it.
	 */
	private File folder;
	private String[] exportables;
	private TextView pathView;
	private ArrayAdapter<String> entries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.getStringExtra("dialog_title") != null) {
			setTitle(intent.getStringExtra("dialog_title"));
		}
		// Matched against the lowercased file name, so only lowercase extensions can match. Null
		// lists no files at all.
		exportables = intent.getStringArrayExtra("exportables");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		layout.addView(pathView);
		ListView list = new ListView(this);
		entries = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(entries);
		list.setOnItemClickListener((parent, view, position, id) -> open(entries.getItem(position)));
		// Height 0 with weight 1 gives the list the space left between the path and the button.
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button select = new Button(this);
		select.setText(R.string.folder_chooser_select);
		select.setOnClickListener(v -> {
			// The caller's module_code is sent back, or 0 when it sent none.
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(folder)).putExtra("module_code", intent.getIntExtra("module_code", 0)));
			finish();
		});
		layout.addView(select);
		setContentView(layout);

		String start = intent.getStringExtra("sdcard_path");
		File dir = start != null ? new File(start) : Environment.getExternalStorageDirectory();
		// Walks up until an existing directory is found; a start of a/b/c.txt shows a/b if that
		// exists. If no parent exists, the root is shown.
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		show(dir != null ? dir : new File("/"));
	}

	private void open(String entry) {
		if (entry.equals(UP)) {
			show(folder.getParentFile());
		} else if (entry.endsWith("/")) {
			// Drops the trailing '/' that show added, to get the folder name back.
			show(new File(folder, entry.substring(0, entry.length() - 1)));
		}
	}

	private void show(File dir) {
		folder = dir;
		pathView.setText(dir.getPath());
		entries.clear();
		// A folder without a parent, such as the root, gets no '..' row.
		if (dir.getParentFile() != null) {
			entries.add(UP);
		}
		File[] files = dir.listFiles();
		// listFiles returns null for a folder it cannot read, which then shows only the '..' row.
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		// Files are held back so that all folders, in sorted order, come before them.
		ArrayList<String> shown = new ArrayList<>();
		for (File file : files) {
			if (file.isDirectory()) {
				entries.add(file.getName() + "/");
			} else if (isExportable(file.getName())) {
				shown.add(file.getName());
			}
		}
		entries.addAll(shown);
	}

	private boolean isExportable(String name) {
		if (exportables == null) {
			return false;
		}
		for (String extension : exportables) {
			// Each extension gets a leading dot and is checked against the lowercased name: "txt"
			// matches Notes.TXT, but "TXT" matches nothing.
			if (name.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}
}
