/*
 * The common view of local, cloud and root entries held by FileItem.
 */
package com.lordedor.androidpc.launcher.data;

public interface FileEntry
{
    String getName();
    
    String getPath();
    
    long getSize();
    
    boolean isDirectory();
    
    FileEntry getParentEntry();
    
    long getLastModified();
    
    String getId();
}
