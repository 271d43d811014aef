/*
 * One row of the file adapter, pairing an entry with its description, an optional icon and a lock
 * flag; file and description cannot change.
 */
package com.lordedor.androidpc.launcher.data;

import android.graphics.drawable.Drawable;

public class FileItem
{
    public final FileEntry file;
    public final String description;
    public int index;
    public Drawable icon;
    public boolean locked;

    public FileItem(final FileEntry file, final String description, int index, Drawable icon, boolean locked) {
        this.file = file;
        this.description = description;
        this.index = index;
        this.icon = icon;
        this.locked = locked;
    }
}
