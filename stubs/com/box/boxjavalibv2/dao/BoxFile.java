/* Part of the Box SDK stand-in: a file, with its size and version. */
package com.box.boxjavalibv2.dao;

public class BoxFile extends BoxItem {
    private final Double size;
    private final String sequenceId;

    public BoxFile(String id, String modifiedAt, String name, BoxFolder parent, Double size, String sequenceId) {
        super(id, modifiedAt, name, parent);
        this.size = size;
        this.sequenceId = sequenceId;
    }

    public Double getSize() {
        return size;
    }

    public String getSequenceId() {
        return sequenceId;
    }
}
