/*
 * A local file that also carries cloud id, rev and pid; getId returns the cloud id.
 */
package com.lordedor.androidpc.launcher.data;

public class CloudTempItem extends LocalFile
{
    public String id;
    public String rev;
    public String pid;
    
    public CloudTempItem(final String path) {
        super(path);
    }
    
    @Override
    public final String getId() {
        return this.id;
    }
}
