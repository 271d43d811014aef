package com.lordedor.androidpc.cloud_service.util;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.lordedor.androidpc.cloud_service.CloudAlertDialogFragment;
import com.lordedor.androidpc.cloud_service.data.CloudConstants;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File, network and task helpers of the cloud service. An account's local files lie in
 * <external storage>/Android/data/CloudConstants.APP_DATA_PATH<account id>/<folder id>/<name>;
 * a task is a row of the document table.
 */
public final class CloudFileUtils {
    /** Whether dialogs take their 8-inch tablet layout (smallest width 600 to 719 dp). */
    public static boolean useLayout8(Context context) {
        int width = context.getResources().getConfiguration().smallestScreenWidthDp;
        return width >= 600 && width < 720;
    }

    /** Whether dialogs take their 10-inch tablet layout (smallest width 720 dp or more). */
    public static boolean useLayout10(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    /** Shows the dialog as a fragment; cancelling it tells the listener. */
    public static CloudAlertDialogFragment showDialog(FragmentManager manager, AlertDialog dialog, DialogInterface.OnCancelListener listener) {
        CloudAlertDialogFragment fragment = CloudAlertDialogFragment.newInstance(dialog, listener);
        fragment.show(manager, "cloud_dialog");
        return fragment;
    }

    private CloudFileUtils() {
    }

    /** The extensions of the documents the suite opens. */
    private static final List<String> SUPPORTED = Arrays.asList("hwp", "hwpx", "hwt", "doc", "docx", "dot", "dotx", "rtf", "odt", "xls",
            "xlsx", "xlt", "xltx", "csv", "ods", "ppt", "pptx", "pps", "ppsx", "pot", "potx", "odp", "hpt", "hcdt", "show", "cell",
            "pdf", "txt");

    /** The folder of every account's local files. */
    public static String getLocalRoot(Context context) {
        String path = new File(Environment.getExternalStorageDirectory(), "Android/data/" + CloudConstants.APP_DATA_PATH).getPath();
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The folder of downloaded copies: the accounts' local folders. */
    public static String getCacheRoot(Context context) {
        return getLocalRoot(context);
    }

    public static void initFolders(Context context) {
        new File(getLocalRoot(context)).mkdirs();
        new File(getCacheRoot(context)).mkdirs();
    }

    /** The account id of a local path (plain or file:// URI); 0 when the path lies outside the accounts' folders. */
    public static int getLocalId(String localPath) {
        String marker = "/Android/data/" + CloudConstants.APP_DATA_PATH;
        int index = localPath == null ? -1 : localPath.indexOf(marker);
        if (index < 0) {
            return 0;
        }
        String rest = localPath.substring(index + marker.length());
        int slash = rest.indexOf('/');
        try {
            return Integer.parseInt(slash < 0 ? rest : rest.substring(0, slash));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getParentDir(String localPath) {
        return new File(localPath).getParent();
    }

    /** Whether a folder holds temporary documents: those of a folder named "temp". */
    public static boolean isTempFile(String dirPath) {
        return dirPath != null && new File(dirPath).getName().equals("temp");
    }

    public static String getFileExtension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isSupportedFile(String extension) {
        return extension != null && SUPPORTED.contains(extension.toLowerCase(Locale.ROOT));
    }

    /** A file of the folder with the name, or the name with "-n" before its extension, that is free. */
    public static File getDestinationFile(File dir, String name) {
        dir.mkdirs();
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int count = 1; file.exists(); count++) {
            file = new File(dir, dot > 0 ? name.substring(0, dot) + "-" + count + name.substring(dot) : name + "-" + count);
        }
        return file;
    }

    /** Milliseconds of an ISO 8601 time such as 2013-02-01T10:20:30+0000 or 2013-02-01T10:20:30-08:00; 0 when unreadable. */
    public static long parseDateTime(String dateTime) {
        if (dateTime == null) {
            return 0;
        }
        for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX" }) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(dateTime).getTime();
            } catch (ParseException | IllegalArgumentException e) {
                // the next pattern
            }
        }
        return 0;
    }

    public static void deleteLocalFile(Context context, File file) {
        if (file != null && file.isFile()) {
            file.delete();
        }
    }

    public static void deleteLocalDirectory(Context context, String path) {
        clearDirectory(context, path);
        new File(path).delete();
    }

    /** Deletes everything in a folder, keeping the folder. */
    public static void clearDirectory(Context context, String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearDirectory(context, file.getPath());
            }
            file.delete();
        }
    }

    public static boolean isStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && new File(getLocalRoot(context)).getUsableSpace() > 0;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected();
    }

    public static boolean isNetworkReady(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static void updateTask(Context context, int taskId, ContentValues values) {
        context.getContentResolver().update(CloudConstants.DOCUMENT_URI, values, "_id = ?", new String[] { String.valueOf(taskId) });
    }

    public static void setLodingState(Context context, int rowId, int state) {
        ContentValues values = new ContentValues();
        values.put("loding_state", state);
        updateTask(context, rowId, values);
    }

    public static void setTaskState(Context context, int taskId, int state) {
        setLodingState(context, taskId, state);
    }

    /** Sets a task's local path, progress and state code. */
    public static void setTaskError(Context context, int taskId, String localPath, float progress, int code) {
        ContentValues values = new ContentValues();
        values.put("local_path", localPath);
        values.put("progress", progress);
        values.put("loding_state", code);
        updateTask(context, taskId, values);
    }

    public static void setTaskPageState(Context context, int taskId, int page, int state) {
        ContentValues values = new ContentValues();
        values.put("document_focused_page", page);
        values.put("loding_state", state);
        updateTask(context, taskId, values);
    }

    /** Progress of a task, 0 to 1000. */
    public static void setTaskProgress(Context context, int taskId, float progress) {
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        updateTask(context, taskId, values);
    }

    /** An upload task ended: its row leaves the queue. */
    public static void completeUploadTask(Context context, int taskId, String itemId) {
        context.getContentResolver().delete(CloudConstants.DOCUMENT_URI, "_id = ?", new String[] { String.valueOf(taskId) });
    }

    /** A document to open whose account has no running service: the task fails (state 7). */
    public static void handleMissingService(Context context, int rowId, String documentId) {
        setLodingState(context, rowId, 7);
    }

    /** The editor of a task: its rows take the editor's package. */
    public static void updateEditPackage(Context context, String editPackage, int taskId) {
        ContentValues values = new ContentValues();
        values.put("edit_packagename", editPackage);
        context.getContentResolver().update(CloudConstants.DOCUMENT_URI, values, "task_id = ?", new String[] { String.valueOf(taskId) });
    }

    /** Whether the file is still being loaded by a download row of another task. */
    public static boolean isFileBusy(Context context, String localPath, int taskId) {
        Cursor cursor = context.getContentResolver().query(CloudConstants.DOCUMENT_URI, new String[] { "_id" },
                "loding_type = 0 AND (loding_state = 0 OR loding_state = 1) AND task_id != ? AND local_path = ?",
                new String[] { String.valueOf(taskId), localPath }, null);
        boolean busy = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return busy;
    }
}
