/*
 * Shows an existing note in an editable alert dialog and hands the edited text to a
 * NoteSaveListener when OK is pressed. The constructor builds everything: it inflates the edit
 * layout, limits input with two filters, preloads the note and wires OK and Cancel. OK decides
 * from originalNote and alwaysSave whether the listener is called at all. show() then focuses the
 * editor and raises the soft keyboard once the window is up.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * CreateNote dialog
 */
public final class NoteDialog extends AlertDialog
{
	EditText editor;
	private String originalNote;
	private NoteSaveListener saveListener;
	/**
	 * When true, OK calls the listener even if the text was not changed.
	 */
	private boolean alwaysSave;
	
	public static interface NoteSaveListener
	{
		public void onSave(String text);
	}
	
	protected NoteDialog(Context context, String note, boolean alwaysSave,
			NoteSaveListener saveListener)
	{
		super(context);
		
		originalNote = note;
		this.alwaysSave = alwaysSave;
		this.saveListener = saveListener;
		
		setTitle(ResourceHelper.getResourceId("string", "tfp_misc_note"));
		
		Resources res = context.getApplicationContext().getResources();
		
		View textEntryView = getLayoutInflater().inflate(
				ResourceHelper.getResourceId("layout", "tfp_note_dialog_edit_text"), null);
		editor = (EditText)textEntryView.findViewById(
				ResourceHelper.getResourceId("id", "tfp_note_dialog_edit_text"));
		//disable insert emoticon
		editor.setPrivateImeOptions("disableEmoticonInput=true;");
		//set the apply Filter[EMOTICON_FILTER, MAX_LENGTH_FILTER(5000)]
		InputFilter filters[] = new InputFilter[2]; 
		filters[0] = new ViewUtils.EmoticonCommentFilter(context); 
		filters[1] = new ViewUtils.MaxLengthFilter(context, 5000); 
		// setFilters replaces any filters the layout already set on the field, so the 5000 length
		// limit is applied here.
		editor.setFilters(filters);
		
		if (originalNote != null)
		{
			editor.setText(originalNote);
			// Puts the cursor after the last character so typing appends to the existing note.
			editor.setSelection(editor.getText().length());
		}
		
		setView(textEntryView);
		
		setButton(DialogInterface.BUTTON_POSITIVE,
				res.getString(ResourceHelper.getResourceId("string", "tfp_misc_ok")),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String text = editor.getText().toString();
						
						if (NoteDialog.this.saveListener != null
								&& (NoteDialog.this.alwaysSave || text.equals(originalNote) == false)) {
							NoteDialog.this.saveListener.onSave(text);
						}
					}
				});
		setButton(DialogInterface.BUTTON_NEGATIVE,
				res.getString(ResourceHelper.getResourceId("string", "tfp_misc_cancel")),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						cancel();
					}
				});
	}
	
	@Override public void show()
	{
		super.show();
		
		if (editor != null)
		{
			// Focus and keyboard are deferred 100 ms on the editor's queue so they run after
			// super.show() has put the window on screen.
			editor.postDelayed(new Runnable()
			{
				public void run()
				{
					editor.requestFocus();
					
					InputMethodManager imm = (InputMethodManager) getContext().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editor, 0);
				}
			}, 100);
		}
	}
}
