/*
 * Part of the Box SDK stand-in: the folder and file calls of a signed-in account, answered from
 * its drive folder on this machine (standin.LocalDrive, service "box": -Dbox.drive, by default
 * target/box-drive/<account>). Items are named by id, "0" the root folder. Failures are
 * IOExceptions; a missing item, FileNotFoundException.
 */
package com.box.boxjavalibv2;

import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxItem;

import standin.LocalDrive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BoxFiles {
    private final String accessToken;

    public BoxFiles(String accessToken) {
        this.accessToken = accessToken;
    }

    private LocalDrive drive() throws IOException {
        return LocalDrive.open("box", accessToken, "0", "");
    }

    private static BoxItem item(LocalDrive drive, File file) throws IOException {
        BoxFolder parent = file.equals(drive.home) ? null : (BoxFolder) item(drive, file.getParentFile());
        if (file.isDirectory()) {
            return new BoxFolder(drive.idOf(file), drive.modified(file), file.getName(), parent);
        }
        return new BoxFile(drive.idOf(file), drive.modified(file), file.getName(), parent, (double) file.length(), drive.rev(file));
    }

    public List<BoxItem> getFolderItems(String folderId) throws IOException {
        LocalDrive drive = drive();
        return drive.map(drive.list(drive.find(folderId)), BoxFiles::item);
    }

    public BoxItem getItem(String id) throws IOException {
        LocalDrive drive = drive();
        return item(drive, drive.find(id));
    }

    public List<BoxItem> search(String query) throws IOException {
        LocalDrive drive = drive();
        return drive.map(drive.search(query), BoxFiles::item);
    }

    public BoxFolder createFolder(String parentId, String name) throws IOException {
        LocalDrive drive = drive();
        return (BoxFolder) item(drive, drive.makeFolder(drive.find(parentId), name));
    }

    /** Gives the item a new name and parent folder. */
    public BoxItem updateItem(String id, String name, String parentId) throws IOException {
        LocalDrive drive = drive();
        return item(drive, drive.place(drive.find(id), drive.find(parentId), name));
    }

    public void deleteItem(String id) throws IOException {
        LocalDrive drive = drive();
        drive.delete(drive.find(id));
    }

    public InputStream downloadFile(String id) throws IOException {
        LocalDrive drive = drive();
        return drive.read(drive.find(id));
    }

    /** Writes a file of the name into the folder, as a new version of one of that name. */
    public BoxFile uploadFile(String parentId, String name, InputStream content) throws IOException {
        LocalDrive drive = drive();
        return (BoxFile) item(drive, drive.write(drive.find(parentId), name, content));
    }
}
