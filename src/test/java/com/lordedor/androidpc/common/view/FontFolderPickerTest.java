/*
 * Drives FontFolderPickerExample through a whole folder choice: its button starts
 * FolderChooserActivity for a result with a custom action and the font extensions, the chooser
 * opens at the fonts folder, goes into a subfolder and back, and confirms. Handing the chooser's
 * result back to the example makes it write a UFInfo file holding the chosen path and the font
 * file names. A fresh FontFolderPicker then reads the path back, and returns an empty string once
 * the folder has been deleted.
 */
package com.lordedor.androidpc.common.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lordedor.androidpc.common.dlg.FolderChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FontFolderPickerTest {
	/**
	 * Looks only one level down: among the direct children of the activity's root layout, the
	 * first child of the content frame, it returns the first view of the given type, or null.
	 */
	private static <T extends View> T child(Activity activity, Class<T> type) {
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (type.isInstance(layout.getChildAt(i))) {
				return type.cast(layout.getChildAt(i));
			}
		}
		return null;
	}

	/**
	 * Clicks the list entry whose adapter item equals the text, passing its index as both position
	 * and id; an absent entry fails the test.
	 */
	private static void open(FolderChooserActivity chooser, String entry) {
		ListView list = child(chooser, ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(entry)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(entry + " not listed");
	}

	@Test
	public void chosenFolderIsSavedAndReadBack() throws Exception {
		File fonts = new File(Environment.getExternalStorageDirectory(), "fonts");
		new File(fonts, "sub").mkdirs();
		// Two font files whose extensions differ in case, plus one non-font file that must be left
		// out of the saved list.
		for (String name : new String[] {"a.ttf", "B.OTF", "c.txt"}) {
			new File(fonts, name).createNewFile();
		}
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FontFolderPickerExample.class)
				.putExtra("folder", new File(fonts, "missing").getPath());
		FontFolderPickerExample example = Robolectric.buildActivity(FontFolderPickerExample.class, start).setup().get();
		assertEquals("No font folder saved", child(example, TextView.class).getText().toString());

		child(example, Button.class).performClick();
		Intent request = shadowOf(example).getNextStartedActivityForResult().intent;
		assertEquals("com.lordedor.intent.action.FOLDER_CHOOSER", request.getAction());
		// Extensions are requested in lower case, yet "B.OTF" is saved later, so matching ignores
		// case.
		assertArrayEquals(new String[] {"ttf", "otf"}, request.getStringArrayExtra("exportables"));
		FolderChooserActivity chooser = Robolectric.buildActivity(FolderChooserActivity.class, request).setup().get();
		assertEquals("Font folder", chooser.getTitle().toString());
		assertEquals(fonts.getPath(), child(chooser, TextView.class).getText().toString());
		assertEquals(4, child(chooser, ListView.class).getAdapter().getCount());
		// Going into "sub/" and then ".." brings the chooser back to the fonts folder, which is
		// what the confirm button returns.
		open(chooser, "sub/");
		open(chooser, "..");
		child(chooser, Button.class).performClick();
		assertTrue(chooser.isFinishing());

		// Robolectric does not deliver results between these activities, so the chooser's result
		// intent is passed to onActivityResult directly.
		example.onActivityResult(FontFolderPickerExample.REQUEST_FONT_FOLDER, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		File info = new File(Environment.getExternalStorageDirectory(), "Lordedor/hnc/UFInfo");
		String saved = new String(Files.readAllBytes(info.toPath()));
		// Saved format: "path=" plus the folder, a newline, then "list=" followed by each font
		// file name ending in ";".
		assertTrue(saved.startsWith("path=" + fonts.getPath() + "\nlist="));
		assertTrue(saved.contains("a.ttf;") && saved.contains("B.OTF;") && !saved.contains("c.txt"));
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lordedor Office", shadowOf(box).getTitle().toString());
		assertEquals("Saved font folder: " + fonts.getPath(), child(example, TextView.class).getText().toString());

		FontFolderPicker picker = new FontFolderPicker(example, 1);
		assertEquals(fonts.getPath(), picker.readSavedFontPath());
		// The subfolder must go first, because File.delete does not remove a non-empty directory
		// and the folder itself is deleted last.
		new File(fonts, "sub").delete();
		for (File file : fonts.listFiles()) {
			file.delete();
		}
		fonts.delete();
		// Once the saved folder is gone, readSavedFontPath returns an empty string and
		// hasSavedFontPath is false.
		assertEquals("", picker.readSavedFontPath());
		assertFalse(picker.hasSavedFontPath());
		picker.saveFontPath(fonts.getPath());
		// Saving a path that no longer exists still writes the file, with an empty font list.
		assertTrue(new String(Files.readAllBytes(info.toPath())).endsWith("\nlist="));
	}
}
