/*
 * Asks for a page number and goes to it; a number outside the document is refused with a message.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Builds an alert dialog with a numeric field whose hint shows the valid range, such as "1 - 20"
 * for a 20-page document. OK parses the trimmed text and, when the page is in range, sends the
 * render view there and updates its sibling views. Cancel has no listener, so it only closes the
 * dialog.
 */
public class GoToPageDialog extends AlertDialog
{
	final EditText pageField;

	public GoToPageDialog(final Context context, final RenderView renderView)
	{
		super(context);
		setTitle(ResourceHelper.getResourceId("string", "tfp_menu_go_to_page"));
		pageField = new EditText(context);
		pageField.setInputType(InputType.TYPE_CLASS_NUMBER);
		pageField.setHint("1 - " + renderView.getNumPages());
		setView(pageField);
		setButton(BUTTON_POSITIVE, context.getString(ResourceHelper.getResourceId("string", "tfp_misc_ok")),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int page;
						try
						{
							page = Integer.parseInt(pageField.getText().toString().trim());
						}
						catch (NumberFormatException e)
						{
							// Empty or overlong input fails to parse and becomes 0, which the
							// range check then rejects with a message naming the page count.
							page = 0;
						}
						if (page < 1 || page > renderView.getNumPages())
						{
							ViewUtils.showMessageText(context, context.getString(ResourceHelper.getResourceId("string",
									"tfp_err_invalid_page"), renderView.getNumPages()), false);
							return;
						}
						renderView.gotoPage(page, null, true, true);
						renderView.updateSiblingViews(false);
					}
				});
		setButton(BUTTON_NEGATIVE, context.getString(ResourceHelper.getResourceId("string", "tfp_misc_cancel")),
				(DialogInterface.OnClickListener) null);
	}
}
