/*
 * Keeps the position each document was last viewed at (page, layout, reading view, zoom and offset
 * in the page), by path, so that the library's RenderView reopens it there.
 */
package com.cylevex.pdf.lib.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class RecentFiles
{
    public static SharedPreferences load(Context context)
    {
        return context.getSharedPreferences("pdflib_recent_files", Context.MODE_PRIVATE);
    }

    public static Entry find(SharedPreferences files, String filePath)
    {
        String value = files.getString(filePath, null);
        if (value == null)
        {
            return null;
        }
        String[] parts = value.split(",");
        Entry entry = new Entry();
        entry.page = Integer.parseInt(parts[0]);
        entry.viewMode = Integer.parseInt(parts[1]);
        entry.reflow = Boolean.parseBoolean(parts[2]);
        entry.zoom = Integer.parseInt(parts[3]);
        entry.x = Integer.parseInt(parts[4]);
        entry.y = Integer.parseInt(parts[5]);
        return entry;
    }

    public static void save(Context context, String filePath, Entry entry)
    {
        load(context).edit().putString(filePath, entry.page + "," + entry.viewMode + "," + entry.reflow + ","
                + entry.zoom + "," + entry.x + "," + entry.y).commit();
    }

    public static final class Entry
    {
        public int page;
        public int viewMode;
        public boolean reflow;
        public int zoom;
        public int x;
        public int y;
    }
}
