/* Part of the Google Drive (API v2) stand-in: a file's parent folder. */
package com.google.api.services.drive.model;

public class ParentReference {
    private String id;

    public String getId() {
        return id;
    }

    public ParentReference setId(String id) {
        this.id = id;
        return this;
    }
}
