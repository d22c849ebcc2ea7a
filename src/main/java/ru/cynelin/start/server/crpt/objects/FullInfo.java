/*
 * Holds a catalog card's name and attributes. getGoodAttrs never returns null.
 */
package ru.cynelin.start.server.crpt.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A national catalog product card: its name and attributes.
 */
public class FullInfo {
    private String goodName;
    /**
     * Starts empty, so a card without attributes gives an empty list.
     */
    private List<GoodsAttribute> goodAttrs = new ArrayList<>();

    public String getGoodName() {
        return goodName;
    }

    public List<GoodsAttribute> getGoodAttrs() {
        // An explicit null is answered with a fresh list that is not stored.
        return goodAttrs == null ? new ArrayList<>() : goodAttrs;
    }

    public FullInfo setGoodAttrs(List<GoodsAttribute> goodAttrs) {
        this.goodAttrs = goodAttrs;
        return this;
    }
}
