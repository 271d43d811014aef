/*
 * Example of FontFolderPicker: shows the saved font folder and a button that opens the folder
 * chooser (in the "folder" extra's folder, else the saved one); the chosen folder is saved.
 */
package com.lordedor.androidpc.common.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordedor.androidpc.common.dlg.R;

public class FontFolderPickerExample extends Activity {
	/**
	 * Request code handed to the picker and checked in onActivityResult to pick out its answer.
	 */
	static final int REQUEST_FONT_FOLDER = 7;

	private FontFolderPicker picker;
	private TextView saved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.IDS_Config_Dlg_Font_Path_Setting);
		picker = new FontFolderPicker(this, REQUEST_FONT_FOLDER);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		saved = new TextView(this);
		layout.addView(saved);
		Button choose = new Button(this);
		choose.setText(R.string.font_picker_choose);
		choose.setOnClickListener(v -> {
			String folder = getIntent().getStringExtra("folder");
			picker.chooseFontFolder(folder != null ? folder : picker.readSavedFontPath());
		});
		layout.addView(choose);
		setContentView(layout);
		// Fills the label at start; onActivityResult refreshes it after each save.
		showSaved();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result that carries a URI is saved. Cancel, or a result without data, leaves
		// the saved path as it was.
		if (requestCode == REQUEST_FONT_FOLDER && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// The path of the returned file URI is the plain folder path that gets stored.
			picker.saveFontPath(data.getData().getPath());
			showSaved();
		}
	}

	private void showSaved() {
		String path = picker.readSavedFontPath();
		// An empty path counts as no folder saved and shows the font_picker_none text instead of a
		// blank path.
		saved.setText(path.isEmpty() ? getString(R.string.font_picker_none) : getString(R.string.font_picker_saved, path));
	}
}
