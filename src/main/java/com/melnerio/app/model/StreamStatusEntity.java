/*
 * Marks a user or group mention inside a status text by its position. StreamItem turns each one
 * into a clickable, colored span.
 */
package com.melnerio.app.model;

import java.io.Serializable;

public class StreamStatusEntity implements Serializable {
    private static final long serialVersionUID = 2101438023678477979L;

    public static enum StatusEntityType {
        user, group
    }

    private StatusEntityType type;
    /**
     * Two elements: range[0] is the start offset within the status text, and range[1] is a length,
     * not an end index.
     */
    private int[] range;
    private StreamUser user;
    private StreamGroup group;

    public StatusEntityType getType() { return type; }
    public int getStartIndex() { return range[0]; }
    public int getLength() { return range[1]; }
    public StreamUser getUser() { return user; }
    public StreamGroup getGroup() { return group; }
}
