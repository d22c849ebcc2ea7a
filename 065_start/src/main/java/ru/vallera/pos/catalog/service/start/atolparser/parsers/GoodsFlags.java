/*
 * Decodes a comma-separated flag string in which each position matches the ordinal of one
 * constant, so the declaration order of the constants is the input order. Each constant has a
 * default, used when its position is present but not numeric.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public enum GoodsFlags {

    WEIGHT(false), SALE, REFUND, NEGATIVE_LEFTOVER, WITHOUT_QUANTITY_INPUT, WRITE_OFF_LEFTOVER, EDITABLE_PRICE, MANUAL_QUANTITY_INPUT_ALLOWED, PRINT_IN_DOCUMENT, FILLING(false),
    DISCOUNTS, PRICE_INPUT_REQUIRE(false), BARCODE_INPUT_REQUIRE(false), ROUNDING, DIVISION_PACK, ALCOHOLIC(false), COUNT_IN_ALCOHOL_REPORT(false);

    /**
     * True unless the constant was declared with false.
     */
    private boolean defaultValue = true;

    GoodsFlags(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    GoodsFlags() {

    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public static void main(String[] args) {
        String flags = "1,1,1,0,0,0,0,1,1,0,1,0,0,1";
        System.out.println(parse(flags));
    }

    public static EnumSet<GoodsFlags> parse(String flags) {
        EnumSet<GoodsFlags> values = EnumSet.noneOf(GoodsFlags.class);
        if (StringUtils.isNotBlank(flags)) {
            // Empty tokens are kept so that positions stay aligned: "1,,0" gives three tokens, not
            // two.
            String parsedFlags[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(flags, ",");
            for (GoodsFlags flag : GoodsFlags.values()) {
                // Positions beyond the string are skipped and their defaults are not applied, so a
                // short string sets only flags it covers.
                if (flag.ordinal() < parsedFlags.length) {
                    String value = StringUtils.trimToNull(parsedFlags[flag.ordinal()]);
                    // Only exactly 1 sets a flag, and 0 or 2 do not. A blank token takes the
                    // default: with "1,,0", WEIGHT is set, SALE is set by its default, REFUND is
                    // not.
                    if (StringUtils.isNumeric(value)) {
                        if (Integer.parseInt(value) == 1) {
                            values.add(flag);
                        }
                    } else if (flag.defaultValue) {
                        values.add(flag);
                    }
                }
            }
        }
        return values;
    }

}
