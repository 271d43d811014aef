/* Part of the Google API client stand-in (see services.drive.Drive): the Drive account's details. */
package com.google.api.services.drive.model;

import java.util.HashMap;
import java.util.Map;

public class About {
    private final Map<String, Object> values = new HashMap<>();

    public About(String userName, String rootFolderId) {
        values.put("name", userName);
        values.put("rootFolderId", rootFolderId);
    }

    public void clear() {
        values.clear();
    }
}
