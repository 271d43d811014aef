/*
 * Keeps the reading position of each document (page, layout, reading mode, zoom and offset in the
 * page), by path, so that a document reopens where it was left.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class LinkResolver
{
	public static SharedPreferences open(Context context)
	{
		return context.getSharedPreferences("tfp_positions", Context.MODE_PRIVATE);
	}

	public static LinkInfo lookup(SharedPreferences store, String path)
	{
		String value = store.getString(path, null);
		if (value == null)
		{
			return null;
		}
		String[] parts = value.split(",");
		LinkInfo info = new LinkInfo();
		info.page = Integer.parseInt(parts[0]);
		info.viewMode = Integer.parseInt(parts[1]);
		info.reflow = Boolean.parseBoolean(parts[2]);
		info.zoom = Integer.parseInt(parts[3]);
		info.positionX = Integer.parseInt(parts[4]);
		info.positionY = Integer.parseInt(parts[5]);
		return info;
	}

	public static void save(Context context, String path, LinkInfo info)
	{
		open(context).edit().putString(path, info.page + "," + info.viewMode + "," + info.reflow + ","
				+ info.zoom + "," + info.positionX + "," + info.positionY).commit();
	}

	public static final class LinkInfo
	{
		public int page;
		public int viewMode;
		public boolean reflow;
		public int zoom;
		public int positionX;
		public int positionY;
	}
}
