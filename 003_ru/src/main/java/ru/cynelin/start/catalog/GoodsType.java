/*
 * Lists marked goods kinds, each with an old and a new mark code and a number; getMarkCode(true)
 * returns the new code and false the old one, so TOBACCO gives "444D" or "0005". ALCO yields null
 * from both getters.
 */
package ru.cynelin.start.catalog;

public enum GoodsType {
    TOBACCO("0005", "444D", 17485),
    ALCO(null, null, null),
    SHOES("1520", "444D", 21512),
    FURS("5246", "5246", 21062),
    ITF("490E", "490E", 18702);

    private final String markCode;
    private final String newMarkCode;
    private final Integer shtrihNumber;

    GoodsType (String markCode, String newMarkCode, Integer shtrihNumber) {
        this.markCode = markCode;
        this.newMarkCode = newMarkCode;
        this.shtrihNumber = shtrihNumber;
    }

    public String getMarkCode (boolean optionInfoActivated) {
        return optionInfoActivated ? newMarkCode : markCode;
    }

    public Integer getShtrihNumber() {
        return shtrihNumber;
    }
}
