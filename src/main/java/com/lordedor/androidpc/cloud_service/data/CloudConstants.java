package com.lordedor.androidpc.cloud_service.data;

import android.net.Uri;

/** Names shared by the cloud service, its provider and the programs that talk to it. */
public final class CloudConstants {
    private CloudConstants() {
    }

    /** The application package, in which CloudService runs. */
    public static final String PACKAGE_NAME = "com.lordedor.androidpc.common";
    /** Part of the local folder path after ".../Android/data/"; an account's files lie in APP_DATA_PATH + account id. */
    public static final String APP_DATA_PATH = PACKAGE_NAME + "/files/cloud/";

    public static final String AUTHORITY = "com.lordedor.androidpc.cloud_service.provider";
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");
    public static final Uri DOCUMENT_URI = Uri.parse("content://" + AUTHORITY + "/document");
    /** Rows of documents being loaded again; they live in the document table. */
    public static final Uri LOADING_DOCUMENT_URI = Uri.parse("content://" + AUTHORITY + "/document/loading");
    public static final Uri OPENED_DOCUMENT_URI = Uri.parse("content://" + AUTHORITY + "/opened_document");
    public static final Uri FILE_URI = Uri.parse("content://" + AUTHORITY + "/file");
    public static final Uri DOCUMENT_INFO_URI = Uri.parse("content://" + AUTHORITY + "/document_info");
    public static final Uri FOLDER_URI = Uri.parse("content://" + AUTHORITY + "/folder");
    public static final Uri CACHE_URI = Uri.parse("content://" + AUTHORITY + "/cache");

    private static final String ACTION = "com.lordedor.androidpc.cloud_service.action.";
    public static final String ACTION_EDIT_PACKAGE = ACTION + "EDIT_PACKAGE";
    public static final String ACTION_INIT_SERVICE = ACTION + "INIT_SERVICE";
    public static final String ACTION_LOAD_FOLDER = ACTION + "LOAD_FOLDER";
    public static final String ACTION_UPDATE_WIFI_CHECK = ACTION + "UPDATE_WIFI_CHECK";
    public static final String ACTION_RESUME_UPLOADS = ACTION + "RESUME_UPLOADS";
    public static final String ACTION_CANCEL_UPLOAD = ACTION + "CANCEL_UPLOAD";
    public static final String ACTION_CREATE_FOLDER = ACTION + "CREATE_FOLDER";
    public static final String ACTION_RENAME_ITEM = ACTION + "RENAME_ITEM";
    public static final String ACTION_DELETE_ITEMS = ACTION + "DELETE_ITEMS";
    public static final String ACTION_MOVE_ITEMS = ACTION + "MOVE_ITEMS";
    public static final String ACTION_ENQUEUE_UPLOADS = ACTION + "ENQUEUE_UPLOADS";
    public static final String ACTION_CANCEL_DOWNLOAD = ACTION + "CANCEL_DOWNLOAD";
    public static final String ACTION_SYNC_OPENED_FILE = ACTION + "SYNC_OPENED_FILE";
    public static final String ACTION_SEARCH = ACTION + "SEARCH";
    public static final String ACTION_CHECK_PERMISSION = ACTION + "CHECK_PERMISSION";
    public static final String ACTION_FETCH_LICENSE = ACTION + "FETCH_LICENSE";
    public static final String ACTION_RESTART_SERVICES = ACTION + "RESTART_SERVICES";
    /** The editor's focused page, with the extras of ACTION_SYNC_OPENED_FILE: the same request. */
    public static final String ACTION_FOCUS_PAGE = ACTION_SYNC_OPENED_FILE;
    /** A replayed upload start: the service takes up its upload queue again. */
    public static final String ACTION_START_SERVICE = ACTION_RESUME_UPLOADS;
    /** Broadcast when a folder or a search cannot be loaded. */
    public static final String ACTION_ERROR = ACTION + "ERROR";
    /** Broadcast when a change to the drive fails. */
    public static final String ACTION_FAILED = ACTION + "FAILED";
}
