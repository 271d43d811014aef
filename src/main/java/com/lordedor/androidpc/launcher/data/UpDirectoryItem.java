/*
 * The row that leads to the parent folder, shown first in a file list.
 */
package com.lordedor.androidpc.launcher.data;

public class UpDirectoryItem extends FileItem {

    public UpDirectoryItem(final FileEntry parent) {
        super(parent, null, -1, null, false);
    }
}
