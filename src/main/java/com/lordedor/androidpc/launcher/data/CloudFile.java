/*
 * Represents an entry held in a cloud service as a FileEntry, with every field copied from a
 * CloudFileInfo when it is built. The name comes from the path, the id from the service, and there
 * is never a parent entry.
 */
package com.lordedor.androidpc.launcher.data;

import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;

import java.io.Serializable;

public class CloudFile implements FileEntry, Serializable
{
    private static final long serialVersionUID = -7723741644327141228L;
    public String path;
    public String id;
    public boolean isDir;
    public long bytes;
    public long lastModified;
    public String rev;
    public String parentId;
    public String localPath;
    public boolean isLocked;
    public int focusPage;
    
    /**
     * The defaults set first are all replaced by the copied values, so the result always matches
     * cloudFileInfo.
     */
    public CloudFile(final CloudFileInfo cloudFileInfo) {
        this.path = "";
        this.isDir = false;
        this.isLocked = false;
        this.focusPage = -1;
        this.path = cloudFileInfo.path;
        this.bytes = cloudFileInfo.bytes;
        this.lastModified = cloudFileInfo.lastModified;
        this.isDir = cloudFileInfo.isDir;
        this.id = cloudFileInfo.id;
        this.rev = cloudFileInfo.rev;
        this.parentId = cloudFileInfo.parentId;
        this.localPath = cloudFileInfo.localPath;
        this.focusPage = cloudFileInfo.focusPage;
        this.isLocked = cloudFileInfo.isLocked;
    }
    
    @Override
    public String getName() {
        // Takes everything after the last '/'; when it is absent,
        // lastIndexOf gives -1 and the whole path is returned.
        final int lastIndex = this.path.lastIndexOf('/');
        return this.path.substring(lastIndex + 1, this.path.length());
    }
    
    @Override
    public String getPath() {
        return this.path;
    }
    
    @Override
    public final long getSize() {
        return this.bytes;
    }
    
    @Override
    public boolean isDirectory() {
        return this.isDir;
    }
    
    /**
     * Always null, so callers cannot move upward from a cloud entry through this method.
     */
    @Override
    public final FileEntry getParentEntry() {
        return null;
    }
    
    @Override
    public final long getLastModified() {
        return this.lastModified;
    }
    
    @Override
    public final String getId() {
        return this.id;
    }
}
