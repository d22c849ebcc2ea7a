/*
 * Pairs a numeric fiscal tag with a value and caches the matching FNTag lookup. The FNTag field
 * and the derived getters are marked with @JsonIgnore, so JSON carries the tag and the value.
 */
package ru.cynelin.start.server.hub.domain.documents.purchases;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ru.vallera.pos.fiscalprinter.tlv.FNTag;

public class FFDTag {

    private int tag;

    @JsonIgnore
    private FNTag fnTag;

    private Object value;

    public FFDTag() {
    }

    public FFDTag(int tag, Object value) {
        this.tag = tag;
        // Unlike setTag, this constructor calls FNTag.ofTag directly, so a failure from that
        // lookup reaches the caller.
        this.fnTag = FNTag.ofTag(this.tag);
        this.value = value;
    }

    public FFDTag setTag(int tag) {
        this.tag = tag;
        this.fnTag = getFNTag(this.tag);
        return this;
    }

    public int getTag() {
        return tag;
    }

    @JsonIgnore
    public FNTag getFNTag() {
        if (fnTag == null) {
            // The lookup is lazy for instances built by the no-argument constructor. An unknown
            // tag leaves fnTag null, and the lookup is retried on every call.
            fnTag = getFNTag(tag);
        }
        return fnTag;
    }

    private FNTag getFNTag(int tag) {
        try {
            return FNTag.ofTag(tag);
        } catch (Exception e) {
            return null;
        }
    }

    public Object getValue() {
        return value;
    }

    @JsonIgnore
    public boolean isMarkedCode() {
        return tag == FNTag.TAG_1162.getTag();
    }
}
