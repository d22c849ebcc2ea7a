/*
 * Holds one node of the quick-tile tree that is exported to and imported from JSON by Jackson
 * through its annotated fields. The same class stands for a top-level tab, a group tile and a
 * product tile: the type field tells them apart and tiles holds the children. Fields left null are
 * dropped from the output because of NON_NULL. Each setter returns this, so FastTileData can build
 * a node in one chained expression.
 */
package ru.vallera.viki.catalog.exchange;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс для работы загрузки/выгрузки быстрых плиток
 * Используется {@link FastTileData}, конвертер в {@link ru.vallera.viki.catalog.tiles.CatalogTile}
 */
@JsonSerialize
@JsonInclude(JsonInclude.Include.NON_NULL)
class FastTile {

    @JsonProperty
    Integer orderNumber;
    @JsonProperty
    Integer row;
    @JsonProperty
    Integer column;
    @JsonProperty
    Integer group;
    @JsonProperty
    String name;
    @JsonProperty
    String image;
    @JsonProperty
    String url;
    @JsonProperty
    String item;
    @JsonProperty
    String remoteId;

    /**
     * Amount and price are stored as whole numbers; validatePrecision turns amount into a quantity
     * with BigDecimalConverter.convertQuantity before comparing it with the product's precision.
     */
    @JsonProperty
    Long amount;
    @JsonProperty
    Long price;

    /**
     * Written only for group tiles on save; load ignores it and hands out fresh sub-group ids.
     */
    @JsonProperty
    Integer groupId;
    /**
     * On import, any value other than PRODUCT, null included, makes the tile a group.
     */
    @JsonProperty
    FastTileType type;
    /**
     * Starts empty, so a node read from JSON without a "tiles" key still has a usable list;
     * NON_NULL does not drop empty lists, so it is written as [].
     */
    @JsonProperty
    List<FastTile> tiles = new ArrayList<>();

    /**
     * Jackson needs this no-argument constructor to create nodes while reading.
     */
    public FastTile() {
    }

    public FastTile setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
        return this;
    }

    public FastTile setRow(Integer row) {
        this.row = row;
        return this;
    }

    public FastTile setColumn(Integer column) {
        this.column = column;
        return this;
    }

    public FastTile setGroup(Integer group) {
        this.group = group;
        return this;
    }

    public FastTile setName(String name) {
        this.name = name;
        return this;
    }

    public FastTile setImage(String image) {
        this.image = image;
        return this;
    }

    public FastTile setUrl(String url) {
        this.url = url;
        return this;
    }

    public FastTile setItem(String item) {
        this.item = item;
        return this;
    }

    public FastTile setRemoteId(String remoteId) {
        this.remoteId = remoteId;
        return this;
    }

    public FastTile setGroupId(Integer groupId) {
        this.groupId = groupId;
        return this;
    }

    public FastTile setType(FastTileType type) {
        this.type = type;
        return this;
    }

    public FastTile setAmount(Long amount) {
        this.amount = amount;
        return this;
    }

    public FastTile setPrice(Long price) {
        this.price = price;
        return this;
    }

}
