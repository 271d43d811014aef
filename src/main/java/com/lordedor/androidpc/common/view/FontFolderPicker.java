/*
 * Lets the user pick a font folder through this app's own folder-chooser activity and remembers
 * the choice in a UFInfo file inside the shared Hnc directory. saveFontPath writes two lines:
 * "path=<absolute folder>", then "list=" followed by each .ttf or .otf name plus ';'.
 * readSavedFontPath reads back only the first line and deletes the file once it is empty or points
 * to a missing folder. The chooser's answer is delivered to the activity under requestCode.
 */
package com.lordedor.androidpc.common.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Environment;

import com.lordedor.androidpc.common.control.container.MessageBox;
import com.lordedor.androidpc.common.dlg.R;
import com.lordedor.androidpc.common.frame.engine.FrameEngine;
import com.lordedor.androidpc.common.shared.suite.SharedSuite;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

public final class FontFolderPicker {
	String[] fontExtensions = {"ttf", "otf"};
	protected Activity activity;
	private int requestCode;
	private int moduleCode;
	/**
	 * Resolved once when the picker is built, so later changes to the shared Hnc path are not
	 * seen.
	 */
	private final File hncDirectory = new File(SharedSuite.invokeGetter("getHncPath"));

	public FontFolderPicker(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
		this.moduleCode = requestCode;
	}

	public boolean chooseFontFolder(String startFolder) {
		// An empty start folder falls back to the external storage root, e.g. /storage/emulated/0.
		String path = startFolder.isEmpty() ? Environment.getExternalStorageDirectory().getPath() : startFolder;
		try {
			Intent i = new Intent("com.lordedor.intent.action.FOLDER_CHOOSER");
			// Restricting the intent to this app's package means only its own chooser can answer;
			// if none is declared, false is returned.
			i.setPackage(activity.getPackageName());
			i.putExtra("dialog_title", activity.getResources().getString(R.string.IDS_Config_Dlg_Font_Path_Setting));
			i.putExtra("sdcard_path", path);
			i.putExtra("module_code", moduleCode);
			i.putExtra("exportables", fontExtensions);

			activity.startActivityForResult(i, requestCode);
		} catch (ActivityNotFoundException e) {
			return false;
		}

		return true;
	}

	public String readSavedFontPath() {
		FileReader edirFileReader = null;
		BufferedReader edirBufReader = null;
		File edir = null;
		File dir = null;

		try {
			if (!hncDirectory.exists()) {
				return "";
			} else {
				edir = new File(hncDirectory + "/UFInfo");
				if (!edir.exists())
					return "";

				edirFileReader = new FileReader(edir);
				edirBufReader = new BufferedReader(edirFileReader);
				String line = edirBufReader.readLine();
				if (line == null || line.isEmpty() && !line.startsWith("path")) {
					edir.delete();
					return "";
				}

				// Takes the second '='-separated piece, e.g. "path=/sdcard/Fonts" yields
				// "/sdcard/Fonts".
				String path = line.split("=")[1];
				dir = new File(path);
				if (!dir.exists()) {
					edir.delete();
					return "";
				}
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (edirBufReader != null)
					edirBufReader.close();
				if (edirFileReader != null) {
					edirFileReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean hasSavedFontPath() {
		// Only checks that the file exists; readSavedFontPath may still find it stale, delete it
		// and return an empty string.
		File edir = new File(hncDirectory + "/UFInfo");
		if (!edir.exists())
			return false;
		return true;
	}

	public void saveFontPath(String path) {
		if (!hncDirectory.exists()) {
			hncDirectory.mkdirs();
		}
		FileWriter dirFileWriter = null;
		BufferedWriter dirBufWriter = null;
		File dir = new File(hncDirectory + "/UFInfo");
		File root = new File(path);
		boolean saved = false;

		try {
			// FileWriter truncates any earlier UFInfo, so each save replaces the previous path and
			// list.
			dirFileWriter = new FileWriter(dir);
			dirBufWriter = new BufferedWriter(dirFileWriter);
			dirBufWriter.write("path=" + root.getAbsolutePath() + "\n");
			String[] files = root.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return (filename.toLowerCase().endsWith(".ttf") || (filename.toLowerCase().endsWith(".otf")));
				}
			});

			// list() gives null for a folder it cannot read; the list is then left empty.
			if (files == null)
				files = new String[0];

			// For Arial.TTF and b.otf this builds "list=Arial.TTF;b.otf;", in the order list()
			// returns them, with a trailing ';' and no final newline; the filter ignores case.
			String list = "list=";
            for (String file : files) {
                list += file + ";";
            }
			dirBufWriter.write(list);
			dirBufWriter.close();
			dirFileWriter.close();
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (dirBufWriter != null)
					dirBufWriter.close();
				if (dirFileWriter != null)
					dirFileWriter.close();
				// The confirmation box is shown only when the file was written whole.
				if (saved) {
					String message_confirm = activity.getResources().getString(R.string.IDS_Config_Dlg_Font_Path_Confirm_msg);
					new MessageBox.Builder(activity, FrameEngine.getInstance().getFrame(), MessageBox.MessageBoxCategory.OkCategory, MessageBox.MessageBoxIconType.WarningType, activity.getResources().getString(R.string.IDS_LordedorOffice), message_confirm).show();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
