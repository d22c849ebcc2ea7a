/*
 * Payload of a bind-product task: an item id and a rem id, each set through chained setters and
 * null until set.
 */
package ru.cynelin.start.server.hub.task;

public class BindProductTaskData implements BaseTaskData {
    private String itemId;
    private String remId;

    public String getItemId() {
        return itemId;
    }

    public BindProductTaskData setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public String getRemId() {
        return remId;
    }

    public BindProductTaskData setRemId(String remId) {
        this.remId = remId;
        return this;
    }
}
