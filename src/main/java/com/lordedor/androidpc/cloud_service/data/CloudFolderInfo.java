package com.lordedor.androidpc.cloud_service.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** An account's folder cache: the root id, the listings, each folder's ancestors and names. */
public class CloudFolderInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String rootFolder;
    /** Server id of the shared document-data file, when one was found. */
    public String documentDataId;
    /** Folder id to its listing. */
    public Map<String, List<CloudFileInfo>> folders;
    /** Folder id to its ancestors, the immediate parent first. */
    public Map<String, List<String>> parents;
    /** Folder id to its name. */
    public Map<String, String> names;
}
