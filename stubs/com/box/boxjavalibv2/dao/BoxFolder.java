/* Part of the Box SDK stand-in: a folder. */
package com.box.boxjavalibv2.dao;

public class BoxFolder extends BoxItem {
    public BoxFolder(String id, String modifiedAt, String name, BoxFolder parent) {
        super(id, modifiedAt, name, parent);
    }
}
