/*
 * Part of the Google Drive (API v2) stand-in: the files calls of an account the device holds,
 * answered from its drive folder on this machine (standin.LocalDrive, service "google":
 * -Dgoogle.drive, by default target/google-drive/<account>). The account's credential is the
 * token made from its name. Items are named by id, "root" the root folder. Failures are
 * IOExceptions; a missing item, FileNotFoundException.
 */
package com.google.api.services.drive;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import standin.LocalDrive;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class DriveFiles {
    public static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

    private final String accountName;

    public DriveFiles(String accountName) {
        this.accountName = accountName;
    }

    private LocalDrive drive() throws IOException {
        return LocalDrive.open("google", LocalDrive.accessToken("google", accountName), "root", "0B");
    }

    private static File file(LocalDrive drive, java.io.File item) throws IOException {
        File file = new File().setId(drive.idOf(item)).setTitle(item.getName()).setModifiedDate(new DateTime(item.lastModified()));
        if (!item.equals(drive.home)) {
            file.setParents(Collections.singletonList(new ParentReference().setId(drive.parentId(item))));
        }
        if (item.isDirectory()) {
            return file.setMimeType(FOLDER_TYPE);
        }
        int dot = item.getName().lastIndexOf('.');
        return file.setMimeType("application/octet-stream").setFileExtension(dot < 0 ? "" : item.getName().substring(dot + 1))
                .setFileSize(item.length()).setHeadRevisionId(drive.rev(item));
    }

    /** The files whose parent is the folder. */
    public List<File> list(String folderId) throws IOException {
        LocalDrive drive = drive();
        return drive.map(drive.list(drive.find(folderId)), DriveFiles::file);
    }

    public File get(String fileId) throws IOException {
        LocalDrive drive = drive();
        return file(drive, drive.find(fileId));
    }

    /** The files whose title holds the text. */
    public List<File> search(String text) throws IOException {
        LocalDrive drive = drive();
        return drive.map(drive.search(text), DriveFiles::file);
    }

    public File insertFolder(String parentId, String title) throws IOException {
        LocalDrive drive = drive();
        return file(drive, drive.makeFolder(drive.find(parentId), title));
    }

    /** Gives the file a new title and, when newParentId is not null, a new parent. */
    public File patch(String fileId, String title, String newParentId) throws IOException {
        LocalDrive drive = drive();
        java.io.File item = drive.find(fileId);
        return file(drive, drive.place(item, newParentId == null ? item.getParentFile() : drive.find(newParentId), title));
    }

    public void delete(String fileId) throws IOException {
        LocalDrive drive = drive();
        drive.delete(drive.find(fileId));
    }

    public InputStream download(String fileId) throws IOException {
        LocalDrive drive = drive();
        return drive.read(drive.find(fileId));
    }

    /** Writes a file of the title into the folder, in place of one of that title. */
    public File insert(String parentId, String title, InputStream content) throws IOException {
        LocalDrive drive = drive();
        return file(drive, drive.write(drive.find(parentId), title, content));
    }
}
