/*
 * The document's comments as a list, each with its page, kind and text; picking one edits its
 * text in a NoteDialog (refused when the document forbids comments).
 */
package com.tf.thinkdroid.pdf.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tf.thinkdroid.pdf.cpdf.Annotation;
import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

import java.util.ArrayList;
import java.util.List;

public class CommentsScreen extends ListActivity
{
	static PageRenderConfig document;
	static RenderView renderView;
	List<Annotation> comments;

	public static void init(PageRenderConfig doc, RenderView view)
	{
		document = doc;
		renderView = view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (document == null || !document.isOpen())
		{
			finish();
			return;
		}
		TextView empty = new TextView(this);
		empty.setText(ResourceHelper.getResourceId("string", "tfp_comments_none"));
		((ViewGroup) getListView().getParent()).addView(empty);
		getListView().setEmptyView(empty);
		fill();
	}

	private void fill()
	{
		comments = document.getComments();
		List<String> items = new ArrayList<String>();
		for (Annotation comment : comments)
		{
			String text = comment.getContents();
			items.add(getString(ResourceHelper.getResourceId("string", "tfp_comment_item"), comment.page,
					comment.getMarkup().getSubtype(), text == null ? "" : text));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}

	@Override
	protected void onListItemClick(ListView list, View item, int position, long id)
	{
		if (!document.canComment())
		{
			ViewUtils.showMessage(this, ResourceHelper.getResourceId("string", "tfp_security_comments"), false);
			return;
		}
		final Annotation comment = comments.get(position);
		new NoteDialog(this, comment.getContents(), false, new NoteDialog.NoteSaveListener()
		{
			@Override
			public void onSave(String text)
			{
				comment.setContents(text);
				renderView.redrawAnnotations();
				fill();
			}
		}).show();
	}
}
