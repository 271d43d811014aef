/* Part of the Dropbox SDK stand-in: a folder of a Dropbox listing. */
package com.dropbox.core.v2.files;

public class FolderMetadata extends Metadata {
    private final String id;

    public FolderMetadata(String pathDisplay, String id) {
        super(pathDisplay);
        this.id = id;
    }

    /** The folder's id. */
    public String getId() {
        return id;
    }
}
