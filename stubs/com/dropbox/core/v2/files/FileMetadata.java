/* Part of the Dropbox SDK stand-in: a file of a Dropbox listing. */
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata extends Metadata {
    private final String id;
    private final long size;
    private final Date modified;
    private final String rev;

    public FileMetadata(String pathDisplay, String id, long size, Date modified, String rev) {
        super(pathDisplay);
        this.id = id;
        this.size = size;
        this.modified = modified;
        this.rev = rev;
    }

    /** When the file was last changed on the server. */
    public Date getServerModified() {
        return modified;
    }

    /** The file's revision. */
    public String getRev() {
        return rev;
    }

    /** The file's size in bytes. */
    public long getSize() {
        return size;
    }

    /** The file's id. */
    public String getId() {
        return id;
    }
}
