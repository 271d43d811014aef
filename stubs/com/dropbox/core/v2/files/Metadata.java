/* Part of the Dropbox SDK stand-in: an entry of a Dropbox listing, named by its path. */
package com.dropbox.core.v2.files;

public class Metadata {
    protected final String pathDisplay;

    public Metadata(String pathDisplay) {
        this.pathDisplay = pathDisplay;
    }

    /** The entry's path, such as "/docs/a.hwp". */
    public String getPathDisplay() {
        return pathDisplay;
    }
}
