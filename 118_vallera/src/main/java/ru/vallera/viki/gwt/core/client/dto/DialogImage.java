/*
 * Lists the images a dialog can show, each mapped to a lowercase name string that getName returns.
 */
package ru.vallera.viki.gwt.core.client.dto;

public enum DialogImage {
    PASSPORT("passport"),
    CAT("cat"),
    CAT_HALF_BAG("cat_half_bag"),
    BARCODE("barcode"),
    BARCODE_ALERT("barcode_alert"),
    TOBACCO("tobacco"),
    /**
     * NONE is the only constant with a null name, so callers of getName must handle null for it.
     */
    NONE(null),
    BAD("bad"),
    CYNELIN_KEY("cynelin_key"),
    PRINTER("printer"),
    CHANGE("change"),
    BANK("bank"),
    CARD_AND_SLIPS("card_and_slips"),
    NOT_FOUND("not_found"),
    VODKA("vodka"),
    BUBBLY("bubbly"),
    COGNAC("cognac"),
    WINE("wine"),
    TEQUILA("tequila"),
    ALCOHOL("alcohol"),
    ALCO("alco"),
    ALCO_RESTRICTION("alco_restriction"),
    INTERNET_BANKING_HINT("internet_banking_hint"),
    INTERNET_BANKING("internet_banking"),
    SCAN("scan"),
    SCAN_QR("scan_qr"),
    USB_STORAGE("usb_storage"),
    USB_STORAGE_WHITE("usb_storage_white"),
    WIFI_ALERT("wifi_alert"),
    WIFI_ALERT_WHITE("wifi_alert_white"),
    OK("ok"),
    DELETE_USER("delete_user"),
    MARKED_CODES("marked_codes"),
    PRODUCTS("products"),
    PRODUCTS_WARN("products_warn"),
    UPDATE("update"),
    UPDATE_OK("update_ok"),
    UPDATE_BAD("update_bad"),
    CASH_DEAD("cash_dead"),
    SCALES("scales"),
    SCALES_NOT_FOUND("scales_not_found"),
    FN("fn"),
    DEFER("defer"),
    OFFICERS("officers"),
    TARA("tara"),
    ZERO("zero"),
    ZERO_LITTLE("zero_little"),
    SCALES_EMPTY("scales_empty"),
    SCALES_SCREAM("scales_scream"),
    PLATE("plate"),
    /**
     * Uses the same name as the -fools_day banner subclass in BannerType, without the leading
     * dash.
     */
    FOOLS_DAY("fools_day");

    /**
     * Fixed for each constant when it is declared, and the enum offers no lookup from this name
     * string back to a constant.
     */
    private final String name;

    DialogImage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
