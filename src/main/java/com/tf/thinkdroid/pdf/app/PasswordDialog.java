/*
 * Asks for a document password, then either reloads the document with it or closes the document.
 * OK passes the entered text and the current file path to RenderView.loadDoc, and Cancel calls
 * closeDoc. OK starts disabled in onCreate, and a text watcher enables it only while the field is
 * not empty. Enter and Back are routed to the two buttons, and show() raises the keyboard shortly
 * after the dialog appears.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * PasswordDialog dialog
 */
public final class PasswordDialog extends AlertDialog
{
	private EditText passwordField;
	
	protected PasswordDialog(Context context, final RenderView renderView)
	{
		super(context);
		Resources res = context.getResources();
		
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(
				ResourceHelper.getResourceId("layout", "tfp_password"), null);
		
		passwordField = (EditText)textEntryView.findViewById(
			ResourceHelper.getResourceId("id", "tfp_password_edit"));
		setView(textEntryView);
		
		setButton(DialogInterface.BUTTON_POSITIVE,
				res.getString(ResourceHelper.getResourceId("string", "tfp_misc_ok")),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						renderView.loadDoc(renderView.getRenderState().filePath, passwordField.getText().toString());
					}
				});
		setButton(DialogInterface.BUTTON_NEGATIVE,
				res.getString(ResourceHelper.getResourceId("string", "tfp_misc_cancel")),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
							renderView.closeDoc(true);
					}
				});
		
		passwordField.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Enter acts on key release and Back on key press. Returning true consumes each
				// key so the field does not process it further.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_ENTER)
				{
					// Perform action on key press
					Button okButton = getButton(BUTTON_POSITIVE);
					if (okButton != null)
					{
						okButton.performClick();
					}
					return true;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK)
				{
					Button cancelButton = getButton(BUTTON_NEGATIVE);
					if (cancelButton != null)
					{
						cancelButton.performClick();
					}
					return true;
				}
				
				// The search key is consumed as well; every other key falls through to the field.
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		
		passwordField.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
			}
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				Button okButton = getButton(BUTTON_POSITIVE);
				// getButton returns null until the dialog has been created, so edits made before
				// that are skipped.
				if (okButton == null)
					return;
				okButton.setEnabled(s.length() > 0);
			}
			
			public void afterTextChanged(Editable s)
			{
			}
		});

		List<Pair<String, String>> views = new ArrayList<Pair<String, String>>();
		views.add(new Pair<String, String>("TextView", "tfp_password_label"));
		views.add(new Pair<String, String>("EditText", "tfp_password_edit"));
		// Passes the label and the field, each named by class and id name, to scaleTextSizes.
		ViewUtils.scaleTextSizes(getContext(), textEntryView, views);
		
		// Touching outside does not dismiss, so the dialog ends only through its buttons or the
		// keys routed to them.
		setCanceledOnTouchOutside(false);
	}
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// AlertDialog creates its buttons in super.onCreate, so button sizing and the initial
		// state of OK have to happen here.
		Button okButton = getButton(BUTTON_POSITIVE);
		if (okButton != null)
		{
			okButton.setTextSize(ViewUtils.scaleDimension(getContext(), okButton.getTextSize(), "px"));
			// Starts disabled because the field starts empty; the text watcher re-enables it.
			okButton.setEnabled(false);
		}
		Button cancelButton = getButton(BUTTON_NEGATIVE);
		if (cancelButton != null)
		{
			cancelButton.setTextSize(ViewUtils.scaleDimension(getContext(), cancelButton.getTextSize(), "px"));
		}
	}
	
	@Override public void show()
	{
		super.show();
		
		if (passwordField != null)
		{
			// Focus and keyboard are deferred 100 ms until after show() returns. SHOW_IMPLICIT
			// marks the keyboard request as not made explicitly by the user.
			passwordField.postDelayed(new Runnable()
			{
				public void run()
				{
					passwordField.requestFocus();
					
					InputMethodManager imm = (InputMethodManager) getContext().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(passwordField,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}, 100);
		}
	}
}
