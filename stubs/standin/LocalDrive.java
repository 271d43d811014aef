/*
 * Shared by the storage and sign-in stand-ins of Dropbox, Google Drive, Box, Yandex and Netffice
 * 24, whose servers can't be had: a service holds an account when its drive, the folder
 * <drive root>/<account name> on this machine, is there, the drive root being the system property
 * <service>.drive (by default target/<service>-drive). Every item keeps one id
 * through renames and moves (the index <drive root>/<account name>.ids); the root has the
 * provider's root id. Tokens are made from the account name, "<service>-access:<account name>"
 * and "<service>-refresh:<account name>"; an access token of no drive is refused.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public final class LocalDrive {
    private static final Object LOCK = new Object();

    public final File home;
    private final File indexFile;
    private final Properties index = new Properties();
    private final String rootId;
    private final String idPrefix;

    private LocalDrive(File home, String rootId, String idPrefix) {
        this.home = home;
        this.rootId = rootId;
        this.idPrefix = idPrefix;
        indexFile = new File(home.getPath() + ".ids");
    }

    /** How a service's API shows an item of the drive. */
    public interface Entry<T> {
        T of(LocalDrive drive, File file) throws IOException;
    }

    /** The drive folder of an account at a service. */
    public static File driveOf(String service, String account) {
        return new File(System.getProperty(service + ".drive", "target/" + service + "-drive"), account);
    }

    /** Whether the service holds the account. */
    public static boolean hasAccount(String service, String account) {
        return account != null && !account.isEmpty() && driveOf(service, account).isDirectory();
    }

    public static String accessToken(String service, String account) {
        return service + "-access:" + account;
    }

    public static String refreshToken(String service, String account) {
        return service + "-refresh:" + account;
    }

    /** The account an access token of the service was made for, when the service holds it; else null. */
    public static String accountOf(String service, String accessToken) {
        String head = service + "-access:";
        if (accessToken == null || !accessToken.startsWith(head)) {
            return null;
        }
        String account = accessToken.substring(head.length());
        return hasAccount(service, account) ? account : null;
    }

    /** The account's id at the service, made from its name. */
    public static String accountId(String account) {
        return Integer.toHexString(account.hashCode());
    }

    /** The drive of the account the token was made for; new items get ids idPrefix + a number. */
    public static LocalDrive open(String service, String token, String rootId, String idPrefix) throws IOException {
        String account = accountOf(service, token);
        if (account == null) {
            throw new IOException("401 The access token is not valid");
        }
        return new LocalDrive(driveOf(service, account), rootId, idPrefix);
    }

    private void load() throws IOException {
        index.clear();
        if (indexFile.exists()) {
            try (FileInputStream in = new FileInputStream(indexFile)) {
                index.load(in);
            }
        }
    }

    private void save() throws IOException {
        try (FileOutputStream out = new FileOutputStream(indexFile)) {
            index.store(out, "item id = path in the drive");
        }
    }

    /** The item's path below the drive, "" for the root. */
    public String relative(File file) {
        String path = file.getAbsolutePath().substring(home.getAbsolutePath().length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /** The item's id; an item met for the first time gets the next number. */
    public String idOf(File file) throws IOException {
        if (file.getAbsoluteFile().equals(home.getAbsoluteFile())) {
            return rootId;
        }
        synchronized (LOCK) {
            load();
            String path = relative(file);
            for (String key : index.stringPropertyNames()) {
                if (!key.equals("next") && index.getProperty(key).equals(path)) {
                    return key;
                }
            }
            int next = Integer.parseInt(index.getProperty("next", "1"));
            String id = idPrefix + next;
            index.setProperty("next", String.valueOf(next + 1));
            index.setProperty(id, path);
            save();
            return id;
        }
    }

    /** The item of an id. */
    public File find(String id) throws IOException {
        if (rootId.equals(id)) {
            return home;
        }
        synchronized (LOCK) {
            load();
            String path = id == null || id.equals("next") ? null : index.getProperty(id);
            File file = path == null ? null : new File(home, path);
            if (file == null || !file.exists()) {
                throw new FileNotFoundException("404 No item " + id);
            }
            return file;
        }
    }

    /** The item at a path below the drive ("" or "/" the root). */
    public File atPath(String path) throws IOException {
        File file = new File(home, path);
        if (!file.exists()) {
            throw new FileNotFoundException("404 No item at " + path);
        }
        return file;
    }

    public String parentId(File file) throws IOException {
        return idOf(file.getParentFile());
    }

    /** A revision, which changes with the content. */
    public String rev(File file) {
        return Long.toString(file.lastModified());
    }

    /** When the item was last changed, in ISO 8601. */
    public String modified(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(file.lastModified()));
    }

    /** A folder's items, by name; hidden files aside. */
    public List<File> list(File folder) throws IOException {
        File[] children = folder.listFiles();
        if (!folder.isDirectory() || children == null) {
            throw new FileNotFoundException("404 No folder " + relative(folder));
        }
        Arrays.sort(children);
        List<File> items = new ArrayList<>();
        for (File child : children) {
            if (!child.getName().startsWith(".")) {
                items.add(child);
            }
        }
        return items;
    }

    /** The items whose name holds the text, any case, all through the drive. */
    public List<File> search(String text) throws IOException {
        List<File> found = new ArrayList<>();
        search(home, text.toLowerCase(Locale.ROOT), found);
        return found;
    }

    private void search(File folder, String text, List<File> found) throws IOException {
        for (File child : list(folder)) {
            if (child.getName().toLowerCase(Locale.ROOT).contains(text)) {
                found.add(child);
            }
            if (child.isDirectory()) {
                search(child, text, found);
            }
        }
    }

    public File makeFolder(File parent, String name) throws IOException {
        File folder = new File(parent, name);
        if (!parent.isDirectory() || name.isEmpty() || folder.exists() || !folder.mkdir()) {
            throw new IOException("409 The folder " + name + " can't be made");
        }
        return folder;
    }

    /** Renames or moves an item, keeping its id and those of the items in it. */
    public File place(File item, File folder, String name) throws IOException {
        File target = new File(folder, name);
        if (!folder.isDirectory() || name.isEmpty() || item.equals(home) || (target.exists() && !target.equals(item))) {
            throw new IOException("409 An item named " + name + " is in the way");
        }
        synchronized (LOCK) {
            load();
            String from = relative(item);
            if (!item.renameTo(target)) {
                throw new IOException("409 The item could not be moved");
            }
            String to = relative(target);
            for (String key : index.stringPropertyNames()) {
                String path = index.getProperty(key);
                if (!key.equals("next") && (path.equals(from) || path.startsWith(from + "/"))) {
                    index.setProperty(key, to + path.substring(from.length()));
                }
            }
            save();
        }
        return target;
    }

    public void delete(File item) throws IOException {
        if (item.equals(home)) {
            throw new IOException("403 The root can't be deleted");
        }
        File[] children = item.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        synchronized (LOCK) {
            load();
            index.values().remove(relative(item));
            save();
        }
        item.delete();
    }

    /** Writes a file of the folder, in place of one of that name. */
    public File write(File folder, String name, InputStream in) throws IOException {
        if (!folder.isDirectory()) {
            throw new FileNotFoundException("404 No folder " + relative(folder));
        }
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) > 0;) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    public InputStream read(File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException("404 No file " + relative(file));
        }
        return new FileInputStream(file);
    }

    /** The items, each as the API shows it. */
    public <T> List<T> map(List<File> files, Entry<T> entry) throws IOException {
        List<T> items = new ArrayList<>();
        for (File file : files) {
            items.add(entry.of(this, file));
        }
        return items;
    }

    /** A listing as the JSON file APIs give it: {key: [the items' json]}. */
    public JSONObject listing(String key, List<File> files) throws IOException {
        try {
            return new JSONObject().put(key, new JSONArray(map(files, LocalDrive::json)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** An item as the JSON file APIs give it: id, name, parent_id (none for the root), type, size, updated_time. */
    public JSONObject json(File file) throws IOException {
        try {
            JSONObject item = new JSONObject();
            item.put("id", idOf(file));
            item.put("name", file.equals(home) ? "" : file.getName());
            if (!file.equals(home)) {
                item.put("parent_id", parentId(file));
            }
            item.put("type", file.isDirectory() ? "folder" : "file");
            item.put("size", file.isDirectory() ? 0 : file.length());
            item.put("updated_time", modified(file));
            return item;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
