/*
 * Wraps one slot of a tile grid. The slot shows either an add stub when the tile is empty or a
 * product card with a clear button. reset rebuilds the content from a Tile and records the slot's
 * index and emptiness. A mouse-down followed by a mouse-up on the wrapper runs the handler given
 * to addTileHandler. The canAction flag links those two events.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.ClickHandler;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.constants.IconPosition;
import gwt.material.design.client.constants.IconSize;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLink;

import ru.vallera.viki.gwt.core.client.dto.Tile;

public class VikiTile extends MaterialWidget {

    private ClickHandler clearTileListener;
    private boolean isEmpty;
    /**
     * Copied from the Tile on each reset, so it always matches the tile currently shown.
     */
    private int positionIndex;
    private Runnable handler;
    private boolean canAction;

    public VikiTile(Tile tile, ClickHandler clearTileListener) {
        super(Document.get().createDivElement(), "viki-tile-wrapper");
        this.clearTileListener = clearTileListener;
        reset(tile);
        registerHandlers();
    }

    /**
     * Only cards built by later reset calls get the new listener; a card already shown keeps the
     * listener attached when it was built.
     */
    public void setClearTileListener(ClickHandler clearTileListener) {
        this.clearTileListener = clearTileListener;
    }

    // the tile action fires only when press and release both happen on this tile
    private void registerHandlers() {
        addMouseDownHandler(event -> {
            canAction = true;
        });
        // handler must be set through addTileHandler before the first press and release, since it
        // is run without a null check. canAction is cleared after every release, so each action
        // needs a fresh press.
        addMouseUpHandler(event -> {
            if (canAction) {
                handler.run();
            }
            canAction = false;
        });
    }

    /**
     * Lets outside code cancel a pending press; setting it to false between mouse-down and
     * mouse-up stops the handler from running.
     */
    public void setCanAction(boolean canAction) {
        this.canAction = canAction;
    }

    public void reset(Tile tile) {
        // Removes the previous stub or card so that reset replaces the content instead of stacking
        // it.
        clear();
        this.positionIndex = tile.getIndex();
        this.isEmpty = tile.isEmpty();
        if (isEmpty) {
            add(new VikiTileStub());
            return;
        }
        VikiTileProduct productTile = new VikiTileProduct(tile);
        productTile.getBtnClear().addClickHandler(clearTileListener);
        add(productTile);
    }

    public void addTileHandler(Runnable handler) {
        this.handler = handler;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public int getPositionIndex() {
        return positionIndex;
    }

    /**
     * Placeholder for an empty slot: an add icon with a light ripple effect and no handlers of its
     * own.
     */
    private static class VikiTileStub extends MaterialWidget {

        VikiTileStub() {
            super(Document.get().createDivElement());
            this.setWaves(WavesType.LIGHT);
            this.setStyleName("viki-tile-stub");
            MaterialLink addBtn = new MaterialLink(IconType.ADD);
            addBtn.setIconSize(IconSize.MEDIUM);
            addBtn.setIconPosition(IconPosition.NONE);
            this.add(addBtn);
        }
    }
}
