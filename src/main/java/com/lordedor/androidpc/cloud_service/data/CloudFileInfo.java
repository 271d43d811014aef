/*
 * Serializable record of one cloud file's metadata, filled in field by field by
 * CloudFileInfoFactory.
 */
package com.lordedor.androidpc.cloud_service.data;

import java.io.Serializable;

public class CloudFileInfo implements Serializable
{
	private static final long serialVersionUID = -7723741644327141228L;

	public String path = "";
	public long bytes;
	public boolean isDir = false;
	public boolean isLocked = false;
	public long lastModified;
	public String rev;
	public int focusPage = -1;
	public String localPath;
	public String id;
	public String parentId;
	
	public final String getFileName()
	{
		// With no slash lastIndexOf returns -1, so the whole path comes back; "a/b.hwp" gives
		// "b.hwp".
		int index = path.lastIndexOf('/');
		return path.substring(index + 1, path.length());
	}
}
