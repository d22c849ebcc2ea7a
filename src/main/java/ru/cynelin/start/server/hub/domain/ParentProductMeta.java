/*
 * Holds a product group's remote id and name. The setters return this so they can be chained, and
 * toString prints both fields, showing unset ones as null.
 */
package ru.cynelin.start.server.hub.domain;

/**
 * The parent (group) of a cabinet product: its remote id and name.
 */
public class ParentProductMeta {
    private String remId;
    private String name;

    public String getRemId() {
        return remId;
    }

    public ParentProductMeta setRemId(String remId) {
        this.remId = remId;
        return this;
    }

    public String getName() {
        return name;
    }

    public ParentProductMeta setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return "ParentProductMeta{remId='" + remId + "', name='" + name + "'}";
    }
}
