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
			Intent intent = new Intent("com.lordedor.intent.action.FOLDER_CHOOSER");
			// Restricting the intent to this app's package means only its own chooser can answer;
			// if none is declared, false is returned.
			intent.setPackage(activity.getPackageName());
			intent.putExtra("dialog_title", activity.getResources().getString(R.string.IDS_Config_Dlg_Font_Path_Setting));
			intent.putExtra("sdcard_path", path);
			intent.putExtra("module_code", moduleCode);
			intent.putExtra("exportables", fontExtensions);

			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			return false;
		}

		return true;
	}

	public String readSavedFontPath() {
		FileReader infoFileReader = null;
		BufferedReader infoBufReader = null;
		File infoFile = null;
		File dir = null;

		try {
			if (!hncDirectory.exists()) {
				return "";
			} else {
				infoFile = new File(hncDirectory + "/UFInfo");
				if (!infoFile.exists())
					return "";

				infoFileReader = new FileReader(infoFile);
				infoBufReader = new BufferedReader(infoFileReader);
				String line = infoBufReader.readLine();
				if (line == null || line.isEmpty() && !line.startsWith("path")) {
					infoFile.delete();
					return "";
				}

				// Takes the second '='-separated piece, e.g. "path=/sdcard/Fonts" yields
				// "/sdcard/Fonts".
				String path = line.split("=")[1];
				dir = new File(path);
				if (!dir.exists()) {
					infoFile.delete();
					return "";
				}
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (infoBufReader != null)
					infoBufReader.close();
				if (infoFileReader != null) {
					infoFileReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean hasSavedFontPath() {
		// Only checks that the file exists; readSavedFontPath may still find it stale, delete it
		// and return an empty string.
		File infoFile = new File(hncDirectory + "/UFInfo");
		if (!infoFile.exists())
			return false;
		return true;
	}

	public void saveFontPath(String path) {
		if (!hncDirectory.exists()) {
			hncDirectory.mkdirs();
		}
		FileWriter infoFileWriter = null;
		BufferedWriter infoBufWriter = null;
		File infoFile = new File(hncDirectory + "/UFInfo");
		File root = new File(path);
		boolean saved = false;

		try {
			// FileWriter truncates any earlier UFInfo, so each save replaces the previous path and
			// list.
			infoFileWriter = new FileWriter(infoFile);
			infoBufWriter = new BufferedWriter(infoFileWriter);
			infoBufWriter.write("path=" + root.getAbsolutePath() + "\n");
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
			infoBufWriter.write(list);
			infoBufWriter.close();
			infoFileWriter.close();
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (infoBufWriter != null)
					infoBufWriter.close();
				if (infoFileWriter != null)
					infoFileWriter.close();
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
