/* Part of the Google Drive (API v2) stand-in: a file or folder of a Drive listing. */
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;

/**
 * Holds a Drive item's fields, each with a getter and a setter returning this object for chaining;
 * unlike the library's File, it is a plain class, not a GenericJson map.
 */
public class File {
    private String id;
    private String title;
    private String mimeType;
    private String fileExtension;
    private String headRevisionId;
    private Long fileSize;
    private DateTime modifiedDate;
    private List<ParentReference> parents;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public File setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public File setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
        return this;
    }

    public String getHeadRevisionId() {
        return headRevisionId;
    }

    public File setHeadRevisionId(String headRevisionId) {
        this.headRevisionId = headRevisionId;
        return this;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public File setFileSize(Long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public DateTime getModifiedDate() {
        return modifiedDate;
    }

    public File setModifiedDate(DateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
        return this;
    }

    public List<ParentReference> getParents() {
        return parents;
    }

    public File setParents(List<ParentReference> parents) {
        this.parents = parents;
        return this;
    }
}
