/*
 * A single shared FileEntry for the top of the hierarchy. It is a directory with a null name, path
 * and id, zero size and modification time, and no parent, so callers must handle these nulls.
 */
package com.lordedor.androidpc.launcher.data;

public final class RootEntry implements FileEntry
{
    private static RootEntry instance;
    
    private RootEntry() {
        super();
    }
    
    public static RootEntry getInstance() {
        // The instance is created on the first call and the same one is returned after that.
        if (RootEntry.instance == null) {
            RootEntry.instance = new RootEntry();
        }
        return RootEntry.instance;
    }
    
    @Override
    public final String getName() {
        return null;
    }
    
    @Override
    public final String getPath() {
        return null;
    }
    
    @Override
    public final long getSize() {
        return 0L;
    }
    
    @Override
    public final boolean isDirectory() {
        return true;
    }
    
    @Override
    public final FileEntry getParentEntry() {
        return null;
    }
    
    @Override
    public final long getLastModified() {
        return 0L;
    }
    
    @Override
    public final String getId() {
        return null;
    }
}
