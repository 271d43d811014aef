/*
 * Backs FileEntry with java.io.File: size and time come from File, the parent is a new LocalFile,
 * and getId returns null unless a subclass overrides it.
 */
package com.lordedor.androidpc.launcher.data;

import java.io.File;

public class LocalFile extends File implements FileEntry {

    public LocalFile(final String path) {
        super(path);
    }

    @Override
    public final long getSize() {
        return super.length();
    }


    @Override
    public final FileEntry getParentEntry() {
        // At the top of the path getParentFile gives null, so null is returned.
        final File parentFile = super.getParentFile();
        if (parentFile != null) {
            return new LocalFile(parentFile.getPath());
        }
        return null;
    }

    @Override
    public final long getLastModified() {
        return super.lastModified();
    }

    @Override
    public String getId() {
        return null;
    }

}
