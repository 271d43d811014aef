/*
 * Converts directory entries from Dropbox, Google Drive, Box and a JSON object into CloudFileInfo
 * records. Each static method works alone: it makes a fresh record, copies what the source offers
 * into path, bytes, isDir, lastModified, rev, id and parentId, and leaves the rest at their
 * defaults. Only Dropbox supplies a real slash path. The other sources build path from parent ids
 * and a name, so getFileName still yields the name.
 */
package com.lordedor.androidpc.cloud_service.data;

import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;

import java.util.List;

import org.json.JSONObject;

public final class CloudFileInfoFactory
{
	/**
	 * Entries that are neither file nor folder metadata come back with only the record defaults:
	 * empty path and no id.
	 */
	public static CloudFileInfo fromDropboxMetadata(Metadata dropboxEntry)
	{
		CloudFileInfo cloudFileInfo = new CloudFileInfo();

		if (dropboxEntry instanceof FileMetadata)
		{
			FileMetadata dropboxFileEntry = (FileMetadata)dropboxEntry;
			cloudFileInfo.path = dropboxFileEntry.getPathDisplay();
			cloudFileInfo.bytes = dropboxFileEntry.getSize();
			cloudFileInfo.isDir = false;
			// A null timestamp leaves lastModified at 0.
			if (dropboxFileEntry.getServerModified() != null)
			{
				cloudFileInfo.lastModified = dropboxFileEntry.getServerModified().getTime();
			}						
			else
			{
				cloudFileInfo.lastModified = 0;				
			}		
			cloudFileInfo.rev = dropboxFileEntry.getRev();
			cloudFileInfo.id = dropboxFileEntry.getId();
			// The parent is the path up to its last slash: "/docs/a.hwp" gives "/docs", while a
			// top-level "/a.hwp" gives an empty string, which becomes "/".
			cloudFileInfo.parentId = cloudFileInfo.path.substring(0, cloudFileInfo.path.lastIndexOf("/"));
			if (cloudFileInfo.parentId.length() == 0)
			{
				cloudFileInfo.parentId = "/";
			}
		}
		else if (dropboxEntry instanceof FolderMetadata)
		{
			FolderMetadata dropboxFolderEntry = (FolderMetadata)dropboxEntry;
			cloudFileInfo.path = dropboxFolderEntry.getPathDisplay();
			cloudFileInfo.bytes = 0;
			cloudFileInfo.isDir = true;
			// Folders carry no size, time or revision, so these are set to 0 and an empty string.
			cloudFileInfo.lastModified = 0;
			cloudFileInfo.rev = "";
			cloudFileInfo.id = dropboxFolderEntry.getId();
			cloudFileInfo.parentId = cloudFileInfo.path.substring(0, cloudFileInfo.path.lastIndexOf("/"));
			if (cloudFileInfo.parentId.length() == 0)
			{
				cloudFileInfo.parentId = "/";
			}
		}

		return cloudFileInfo;
	}
	
	public static CloudFileInfo fromDriveFile(File googleDriveFileEntry)
	{
		CloudFileInfo cloudFileInfo = new CloudFileInfo();
		List<ParentReference> parentList = googleDriveFileEntry.getParents();
		cloudFileInfo.lastModified = googleDriveFileEntry.getModifiedDate().getValue();
		cloudFileInfo.id = googleDriveFileEntry.getId();
		cloudFileInfo.rev = googleDriveFileEntry.getHeadRevisionId();
		String mimeType = googleDriveFileEntry.getMimeType();
		
		// Folders are recognised by Drive's folder MIME type, and only files take a size.
		if (mimeType.equals("application/vnd.google-apps.folder") == true)
		{
			cloudFileInfo.isDir = true;
			cloudFileInfo.bytes = 0;
		}
		else
		{
			cloudFileInfo.bytes = googleDriveFileEntry.getFileSize();
		}
		
		if (parentList != null)
		{
			// Every parent id is written followed by a slash, so parents p1 and p2 give "p1/p2/"
			// before the title is added.
			for (int i = 0; i < parentList.size(); ++i)
			{
				cloudFileInfo.path += parentList.get(i).getId() + "/";
			}
		}

		// The last listed parent becomes parentId, and an entry with no parents is attached to the
		// "<root>" marker.
		if (parentList != null && parentList.size() > 0)
		{
			cloudFileInfo.parentId = parentList.get(parentList.size() - 1).getId();
		}
		else
		{
			cloudFileInfo.parentId = "<root>";
		}

		if (cloudFileInfo.isDir == true)
		{
			cloudFileInfo.path += googleDriveFileEntry.getTitle();
		}
		else
		{
			// The extension is appended only when the title lacks it: title "memo" with extension
			// "hwp" gives "memo.hwp", while "memo.hwp" stays as is.
			if (googleDriveFileEntry.getTitle().endsWith(googleDriveFileEntry.getFileExtension()) == true)
			{
				cloudFileInfo.path += googleDriveFileEntry.getTitle();
			}
			else
			{
				cloudFileInfo.path += googleDriveFileEntry.getTitle() + "." + googleDriveFileEntry.getFileExtension();
			}
		}

		return cloudFileInfo;
	}
	
	public static CloudFileInfo fromJsonObject(JSONObject jsonObject)
	{
		CloudFileInfo cloudFileInfo = new CloudFileInfo();
		
		// optString yields an empty string for a missing key, so an entry without parent_id gets a
		// path like "/name" and parentId "<root>".
		cloudFileInfo.path = jsonObject.optString("parent_id") + "/" + jsonObject.optString("name");
		
		if (jsonObject.optString("parent_id") != null && jsonObject.optString("parent_id").length() > 0)
		{
			cloudFileInfo.parentId = jsonObject.optString("parent_id");
		}
		else
		{
			cloudFileInfo.parentId = "<root>";
		}
		
		cloudFileInfo.bytes = jsonObject.optLong("size");
		cloudFileInfo.lastModified = CloudFileUtils.parseDateTime(jsonObject.optString("updated_time"));
		
		if (jsonObject.optString("type").equals("folder") || jsonObject.optString("type").equals("album"))
		{
			cloudFileInfo.isDir = true;
		}
		else
		{
			cloudFileInfo.isDir = false;
		}
		
		cloudFileInfo.id = jsonObject.optString("id");
		// rev is the parsed update time as a decimal string, so it changes whenever updated_time
		// does.
		cloudFileInfo.rev = Long.toString(cloudFileInfo.lastModified);

		return cloudFileInfo;
	}
	
	public static CloudFileInfo fromBoxObject(BoxTypedObject boxTypedObject)
	{
		CloudFileInfo cloudFileInfo = new CloudFileInfo();
		
		cloudFileInfo.id = boxTypedObject.getId();
        
        if (boxTypedObject instanceof BoxFolder)
        {
        	BoxFolder boxFolder = (BoxFolder)boxTypedObject;        	
        	cloudFileInfo.isDir = true;
        	// The path uses the parent folder id rather than a real path: parent 0 and name
        	// "a.hwp" give "0/a.hwp".
        	cloudFileInfo.path = boxFolder.getParent().getId() + "/" +  boxFolder.getName();        	
        	cloudFileInfo.parentId = boxFolder.getParent().getId();
        }
        else if (boxTypedObject instanceof BoxFile)
        {
        	BoxFile boxFile = (BoxFile)boxTypedObject;        	
        	cloudFileInfo.isDir = false;
        	// The size is read as a double and truncated to a whole number of bytes.
        	cloudFileInfo.bytes = boxFile.getSize().longValue();
        	cloudFileInfo.path = boxFile.getParent().getId() + "/" +  boxFile.getName();        	
        	cloudFileInfo.parentId = boxFile.getParent().getId();
        	// Folders keep bytes 0 and rev null, and objects of any other type get only id and
        	// lastModified.
        	cloudFileInfo.rev = boxFile.getSequenceId();
        }
        
        cloudFileInfo.lastModified = CloudFileUtils.parseDateTime(boxTypedObject.getModifiedAt());
        
		return cloudFileInfo;
	}
}
