/* Part of the Box SDK stand-in: a file or folder, with its name and parent folder. */
package com.box.boxjavalibv2.dao;

public class BoxItem extends BoxTypedObject {
    private final String name;
    private final BoxFolder parent;

    public BoxItem(String id, String modifiedAt, String name, BoxFolder parent) {
        super(id, modifiedAt);
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public BoxFolder getParent() {
        return parent;
    }
}
