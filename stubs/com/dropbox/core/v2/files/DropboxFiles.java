/*
 * Part of the Dropbox SDK stand-in: the files calls of a signed-in account, answered from its
 * drive folder on this machine (standin.LocalDrive, service "dropbox": -Ddropbox.drive, by
 * default target/dropbox-drive/<account>). Items are named by path ("/Reports/q1.docx", "" the
 * root) or by id ("id:3"). Failures are IOExceptions; a missing item, FileNotFoundException.
 */
package com.dropbox.core.v2.files;

import standin.LocalDrive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class DropboxFiles {
    private final String accessToken;

    public DropboxFiles(String accessToken) {
        this.accessToken = accessToken;
    }

    private LocalDrive drive() throws IOException {
        return LocalDrive.open("dropbox", accessToken, "id:0", "id:");
    }

    private static File item(LocalDrive drive, String path) throws IOException {
        return path.startsWith("id:") ? drive.find(path) : drive.atPath(path);
    }

    /** The folder of an item at a path below the drive. */
    private static File folderOf(LocalDrive drive, File target) throws IOException {
        return item(drive, target.getParentFile().getPath().substring(drive.home.getPath().length()));
    }

    private static Metadata metadata(LocalDrive drive, File file) throws IOException {
        String path = "/" + drive.relative(file);
        if (file.isDirectory()) {
            return new FolderMetadata(path, drive.idOf(file));
        }
        return new FileMetadata(path, drive.idOf(file), file.length(), new Date(file.lastModified()), drive.rev(file));
    }

    public List<Metadata> listFolder(String path) throws IOException {
        LocalDrive drive = drive();
        return drive.map(drive.list(item(drive, path)), DropboxFiles::metadata);
    }

    public Metadata getMetadata(String path) throws IOException {
        LocalDrive drive = drive();
        return metadata(drive, item(drive, path));
    }

    public List<Metadata> search(String query) throws IOException {
        LocalDrive drive = drive();
        return drive.map(drive.search(query), DropboxFiles::metadata);
    }

    public FolderMetadata createFolder(String path) throws IOException {
        LocalDrive drive = drive();
        File target = new File(drive.home, path);
        return (FolderMetadata) metadata(drive, drive.makeFolder(folderOf(drive, target), target.getName()));
    }

    /** Moves or renames the item to the path. */
    public Metadata move(String fromPath, String toPath) throws IOException {
        LocalDrive drive = drive();
        File target = new File(drive.home, toPath);
        return metadata(drive, drive.place(item(drive, fromPath), folderOf(drive, target), target.getName()));
    }

    public void delete(String path) throws IOException {
        LocalDrive drive = drive();
        drive.delete(item(drive, path));
    }

    public InputStream download(String path) throws IOException {
        LocalDrive drive = drive();
        return drive.read(item(drive, path));
    }

    /** Writes the file at the path, in place of one there. */
    public FileMetadata upload(String path, InputStream in) throws IOException {
        LocalDrive drive = drive();
        File target = new File(drive.home, path);
        return (FileMetadata) metadata(drive, drive.write(folderOf(drive, target), target.getName(), in));
    }
}
