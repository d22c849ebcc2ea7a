/*
 * Carries a flat summary of one product for search results: item code, name, price data, and
 * alcohol and marking attributes. Barcodes, articles and price entities sit in sets that the class
 * creates and callers fill through the getters. Identity rests on the item alone, so summaries for
 * the same item collapse into one entry in hash-based collections whatever their other fields
 * hold. Setters return this for chaining.
 */
package ru.vallera.pos.catalog;

import java.util.HashSet;
import java.util.Set;

/**
 * Класс используется для упрощённого представления информации по товару, 
 * например, для поиска товара по какому-либо свойству
 */
public class ProductBaseInfo {
    
    private double precision;
    private boolean isWeight;
    private String item;
    private String name;
    // Одному товару может соответствовать несколько штрихкодов
    private final Set<String> barcodes = new HashSet<>();
    private final Set<String> articles = new HashSet<>();
    /**
     * PriceEntity equality is by object identity while its hash is the amount, so this set keeps
     * two distinct price objects even when they carry the same value.
     */
    private final Set<PriceEntity> prices = new HashSet<>(); 
    private long price;
    private String measureCode;
    private boolean isAlcohol;
    private String alcCode;
    private String alcTypeCode;
    private double volume;
    private Double alcoholicContent;
    private boolean marked;
    private boolean excise;

    public String getItem() {
        return item;
    }

    public ProductBaseInfo setItem(String item) {
        this.item = item;
        return this;
    }

    public String getName() {
        return name;
    }

    public ProductBaseInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getArticle() {
        // With no articles registered, the item code doubles as the article.
        if(articles.isEmpty())
            return item;
        // HashSet order is unspecified, so when there are several articles, which one comes back
        // is not fixed.
        return articles.iterator().next();
    }

    public String getBarcode() {
        // Unlike getArticle, there is no fallback here: an empty set gives null.
        if(barcodes.isEmpty()) 
            return null;
        return barcodes.iterator().next();
    }

    /**
     * Returns the field itself, so callers add barcodes directly through it.
     */
    public Set<String> getBarcodes() {
        return barcodes;
    }

    public Set<String> getArticles() {
        return articles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductBaseInfo that = (ProductBaseInfo) o;

        // Only item takes part: two summaries with the same item are equal, and two with a null
        // item are equal too.
        if (item != null ? !item.equals(that.item) : that.item != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return item != null ? item.hashCode() : 0;
    }

    public long getPrice() {
        return price;
    }

    public ProductBaseInfo setPrice(long price) {
        this.price = price;
        return this;
    }

    public Set<PriceEntity> getPrices() {
        return prices;
    }

    public double getPrecision() {
        return precision;
    }

    public boolean isWeight() {
        return isWeight;
    }

    public ProductBaseInfo setPrecision(double precision) {
        this.precision = precision;
        return this;
    }

    public ProductBaseInfo setIsWeight(boolean isWeight) {
        this.isWeight = isWeight;
        return this;
    }

    public String getMeasureCode() {
        return measureCode;
    }

    public ProductBaseInfo setMeasureCode(String measureCode) {
        this.measureCode = measureCode;
        return this;
    }

    /**
     * setIsAlcohol and setAlcohol write the same field.
     */
    public ProductBaseInfo setIsAlcohol(boolean isAlcohol) {
        this.isAlcohol = isAlcohol;
        return this;
    }

    public boolean isAlcohol() {
        return isAlcohol;
    }

    public ProductBaseInfo setAlcohol(boolean alcohol) {
        isAlcohol = alcohol;
        return this;
    }

    public ProductBaseInfo setAlcCode(String alcCode) {
        this.alcCode = alcCode;
        return this;
    }

    public String getAlcCode() {
        return alcCode;
    }

    public String getAlcTypeCode() {
        return alcTypeCode;
    }

    public ProductBaseInfo setAlcTypeCode(String alcTypeCode) {
        this.alcTypeCode = alcTypeCode;
        return this;
    }

    public double getVolume() {
        return volume;
    }

    public ProductBaseInfo setVolume(double volume) {
        this.volume = volume;
        return this;
    }

    public Double getAlcoholicContent() {
        return alcoholicContent;
    }

    public ProductBaseInfo setAlcoholicContent(Double alcoholicContent) {
        this.alcoholicContent = alcoholicContent;
        return this;
    }

    public ProductBaseInfo setMarked(boolean marked) {
        this.marked = marked;
        return this;
    }

    public ProductBaseInfo setExcise(boolean excise) {
        this.excise = excise;
        return this;
    }
}
