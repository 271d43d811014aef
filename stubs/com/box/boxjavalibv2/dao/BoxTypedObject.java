/* Part of the Box SDK stand-in: an item of a Box listing. */
package com.box.boxjavalibv2.dao;

public class BoxTypedObject {
    private final String id;
    private final String modifiedAt;

    public BoxTypedObject(String id, String modifiedAt) {
        this.id = id;
        this.modifiedAt = modifiedAt;
    }

    public String getId() {
        return id;
    }

    /** When the item was last changed, in ISO 8601. */
    public String getModifiedAt() {
        return modifiedAt;
    }
}
