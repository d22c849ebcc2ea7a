/*
 * Holds the layout of a weight barcode mask: where the item code starts and how long it is, where
 * the weight digits start and how many there are, plus a multiplier and three flags. setParams
 * fills every field from a string map. isValidMaskConfig then accepts the layout only if the item
 * and weight parts fit the length constants and the weight begins right after the item code.
 */
package ru.vallera.pos.barcodeprocessing.processors;

import java.util.Map;

import ru.vallera.pos.catalog.MaskConfig;

public class WeightMaskConfig implements MaskConfig {

    // Если код маски это 29ххххHHHHHHHH, то максимальная длина кода вместе с цифрами в начале (xxxx) - не больше 8 символов

    public static final int MAX_CODE_OR_WEIGHT_LENGTH = 6;
    public static final int MIN_CODE_OR_WEIGHT_LENGTH = 4;
    public static final int FIXED_PREFIX_LENGTH = 2;
    public static final int MAX_CODE_WITH_PREFIX_LENGTH = 8;

    /**
     * Numeric fields start at -1, so a config whose keys were never supplied fails
     * isValidMaskConfig, since itemStartIndex must be at least 0 and itemLength at least 4.
     */
    private int itemStartIndex = -1;
    private int itemLength = -1;
    private int weightStartIndex = -1;
    private int weightLength = -1;
    private double multiplier = -1;
    private boolean generable = false;
    private boolean weightCheckOnScales = false;
    private boolean useFuzzySearch = false;

    @Override
    public void setParams(Map<String, String> params) {
        itemStartIndex = params.get("itemStartIndex") == null ? -1 : Integer.parseInt(params.get("itemStartIndex"));
        itemLength = params.get("itemLength") == null ? -1 : Integer.parseInt(params.get("itemLength"));
        weightStartIndex = params.get("weightStartIndex") == null ? -1 : Integer.parseInt(params.get("weightStartIndex"));
        weightLength = params.get("weightLength") == null ? -1 : Integer.parseInt(params.get("weightLength"));
        multiplier = params.get("multiplier") == null ? -1 : Double.parseDouble(params.get("multiplier"));
        generable = params.get("generable") != null && Boolean.parseBoolean(params.get("generable"));
        weightCheckOnScales = params.get("weightCheckOnScales") != null && Boolean.parseBoolean(params.get("weightCheckOnScales"));
        useFuzzySearch = params.get("useFuzzySearch") != null && Boolean.parseBoolean(params.get("useFuzzySearch"));
    }

    public boolean isValidMaskConfig() {
        return isItemMaskConfigured() && isWeightMaskConfigured();
    }

    private boolean isItemMaskConfigured() {
        // Worked example: itemStartIndex 2 and itemLength 5 give an end offset of 7, within the
        // limit of 8, so the item part passes; itemLength 3 would fail the minimum of 4.
        return getItemStartIndex() >= 0 && getItemLength() >= MIN_CODE_OR_WEIGHT_LENGTH
                && getItemWithPrefixLength() <= MAX_CODE_WITH_PREFIX_LENGTH;
    }

    private boolean isWeightMaskConfigured() {
        // Continuing that example, weightStartIndex must be exactly 7 and weightLength between 4
        // and 6, so any gap or overlap between the item and weight digits rejects the mask.
        return getWeightLength() >= MIN_CODE_OR_WEIGHT_LENGTH && getWeightLength() <= MAX_CODE_OR_WEIGHT_LENGTH
                && getWeightStartIndex() == getItemWithPrefixLength();
    }

    public int getItemStartIndex() {
        return itemStartIndex;
    }

    public boolean isGenerable() {
        return generable;
    }

    public void setGenerable(boolean generable) {
        this.generable = generable;
    }

    public void setItemStartIndex(int itemStartIndex) {
        this.itemStartIndex = itemStartIndex;
    }

    /**
     * End offset of the item code, used both for the length limit and as the required weight
     * start.
     */
    public int getItemWithPrefixLength() {
        return itemStartIndex + itemLength;
    }

    public int getItemLength() {
        return itemLength;
    }

    public void setItemLength(int itemLength) {
        this.itemLength = itemLength;
    }

    public int getWeightStartIndex() {
        return weightStartIndex;
    }

    public void setWeightStartIndex(int weightStartIndex) {
        this.weightStartIndex = weightStartIndex;
    }

    public int getWeightLength() {
        return weightLength;
    }

    public void setWeightLength(int weightLength) {
        this.weightLength = weightLength;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public boolean isWeightCheckOnScales() {
        return weightCheckOnScales;
    }

    public void setWeightCheckOnScales(boolean weightCheckOnScales) {
        this.weightCheckOnScales = weightCheckOnScales;
    }

    public boolean isUseFuzzySearch() {
        return useFuzzySearch;
    }

    @Override
    public String toString() {
        return "WeightMaskConfig [itemStartIndex=" + itemStartIndex + ", itemLength=" + itemLength + ", weightStartIndex="
                + weightStartIndex + ", weightLength=" + weightLength + ", multiplier=" + multiplier + ", generable=" + generable
                + ", weightCheckOnScales=" + weightCheckOnScales + ", useFuzzySearch=" + useFuzzySearch + "]";
    }

}
