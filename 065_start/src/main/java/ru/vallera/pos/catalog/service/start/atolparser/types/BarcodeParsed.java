/*
 * Holds one parsed barcode record: the goods code, the barcode and a ratio that defaults to 1000,
 * with validate enforcing presence and length limits.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import ru.vallera.pos.catalog.service.start.CatalogParserException;

public class BarcodeParsed implements ParsedDataType {
    private static final long DEFAULT_RATIO = 1000L;
    private static final int MAX_LENGTH = 30;
    private Long barcodeRatio = DEFAULT_RATIO;
    private String barcode;
    private String code;

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public Long getBarcodeRatio() {
        return barcodeRatio;
    }

    /**
     * Ignoring null keeps the ratio at its last value, so it is never null; an absent field leaves
     * 1000.
     */
    public void setBarcodeRatio(Long barcodeRatio) {
        if (barcodeRatio != null) {
            this.barcodeRatio = barcodeRatio;
        }
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @Override public void validate() {
        if (getCode() == null) {
            throw new CatalogParserException("Goods with null code");
        }
        // The goods code is capped at 20 characters, tighter than the 30 allowed for the barcode.
        if (getCode().length() > 20) {
            throw new CatalogParserException("Goods code longer 20 chars");
        }
        validateBarcodeLength(getBarcode());
    }

    /**
     * Static so the same barcode rule can be applied outside a parsed record; null fails before
     * length, and exactly 30 characters passes.
     */
    public static void validateBarcodeLength(String barcode) throws CatalogParserException {
        if (barcode == null) {
            throw new CatalogParserException("Goods with null barcode");
        }
        if (barcode.length() > MAX_LENGTH) {
            throw new CatalogParserException("Barcode length greater " + MAX_LENGTH);
        }
    }
}
