/*
 * Lists named icons, each pairing a CSS class with the text character that draws it, and works
 * that character out once when the constant is built. For classes starting with "mdi-", the
 * constructor turns a five-digit hex code starting with F into the matching Unicode character. Any
 * other code for those classes stays as written, and a code that cannot be converted becomes an
 * empty string. Other classes, here the two "viki-" entries, store their character unchanged.
 * Callers read the result through getChar and the class through getCssClass.
 */
package ru.vallera.viki.gwt.core.client.dto;

public enum ExtendedIconType {
    /**
     * Each "mdi-" code is a hex code point above 0xFFFF. For example, "F0004" is 0xF0004, which is
     * 983044, so getChar returns a two-char surrogate pair rather than a single char.
     */
    ACCOUNT("mdi-account", "F0004"),
    ACCOUNT_CHECK("mdi-account-check", "F0008"),
    ACCOUNT_HEART("mdi-account-heart", "F0899"),
    ACCOUNT_MULTIPLE("mdi-account-multiple", "F000E"),
    ACCOUNT_PLUS("mdi-account-plus", "F0014"),

    ALARM_CHECK("mdi-alarm-check", "F0021"),
    ALERT("mdi-alert", "F0026"),
    ALERT_CIRCLE("mdi-alert-circle", "F0028"),
    ANCHOR("mdi-anchor", "F0031"),
    ANDROID_DEBUG_BRIDGE("mdi-android-debug-bridge", "F0033"),
    ARROW_LEFT("mdi-arrow-left", "F004D"),
    ARROW_RIGHT("mdi-arrow-right", "F0054"),

    BASKET_PLUS("mdi-basket-plus", "F1527"),
    BARCODE_SCAN("mdi-barcode-scan","F0072"),
    BUG("mdi-bug","F00E4"),

    CART("mdi-cart","F0110"),
    CASH_100("mdi-cash-100", "F0115"),
    CCTV("mdi-cctv","F07AE"),
    CELLPHONE_ARROW_DOWN("mdi-cellphone-arrow-down","F09D5"),
    CHECK_CIRCLE("mdi-check-circle","F05E0"),
    CHEVRON_LEFT("mdi-chevron-left", "F0141"),
    CHEVRON_RIGHT("mdi-chevron-right", "F0142"),
    CHECK_DECAGRAM("mdi-check-decagram","F0791"),
    CHECKBOX_MARKED_CIRCLE_OUTLINE("mdi-checkbox-marked-circle-outline","F0134"),
    CIRCLE("mdi-circle","F0765"),
    CIRCLE_OUTLINE("mdi-circle-outline","F0766"),
    CLOCK("mdi-clock","F0954"),
    CLOSE_CIRCLE("mdi-close-circle","F0159"),
    CLOSE_CIRCLE_OUTLINE("mdi-close-circle-outline","F015A"),
    CLOSE_OCTAGON("mdi-close-octagon","F015C"),
    CLOUD_CHECK("mdi-cloud-check","F0160"),
    CLOUD_DOWNLOAD("mdi-cloud-download","F0162"),
    CLOUD_OFF_OUTLINE("mdi-cloud-off-outline","F0164"),
    CLOUD_OUTLINE("mdi-cloud-outline","F0163"),
    CLOUD_PRINT_OUTLINE("mdi-cloud-print-outline","F0166"),
    CLOUD_SYNC("mdi-cloud-sync","F063F"),
    CLOUD_UPLOAD("mdi-cloud-upload","F0167"),

    COG("mdi-cog", "F0493"),
    COMMENT_QUESTION_OUTLINE("mdi-comment-question-outline", "F0186"),
    CREDIT_CARD_OUTLINE("mdi-credit-card-outline", "F019B"),

    DATABASE("mdi-database", "F01BC"),
    DATABASE_IMPORT("mdi-database-import", "F095D"),
    DATABASE_SYNC("mdi-database-sync", "F0CFF"),
    DATAMATRIX("mdi-data-matrix","F153C"),
    DATAMATRIX_SCAN("mdi-data-matrix-scan","F1541"),
    DEATH_STAR_VARIANT("mdi-death-star-variant","F08D9"),
    DELETE("mdi-delete", "F01B4"),
    DELETE_CIRCLE("mdi-delete-circle", "F0683"),
    DESKPHONE("mdi-deskphone", "F01C3"),
    DIALPAD("mdi-dialpad", "F061C"),
    DOTS_VERTICAL("mdi-dots-vertical", "F01D9"),

    EMOTICON("mdi-emoticon", "F0C68"),

    EYE("mdi-eye", "F0208"),
    EYE_OFF("mdi-eye-off", "F0209"),

    FILE_EXCEL("mdi-file-excel", "F021B"),
    FILE_UNDO("mdi-file-undo","F08DC"),
    FIRE_TRUCK("mdi-fire-truck", "F08AB"),
    FLOPPY("mdi-floppy", "F0249"),
    FLOWER_TULIP("mdi-flower-tulip","F09F1"),
    FOLDER("mdi-folder", "F024B"),

    GLASS_COCKTAIL("mdi-glass-cocktail","F0356"),

    HEART("mdi-heart", "F02D1"),

    IMAGE_MINUS("mdi-image-minus","F1419"),
    IMAGE_PLUS("mdi-image-plus","F087C"),
    IMAGE_REMOVE("mdi-image-remove","F1418"),
    INFORMATION_OUTLINE("mdi-information-outline", "F02FD"),

    KEY("mdi-key", "F0306"),

    LAN_PENDING("mdi-lan-pending","F031A"),
    LANGUAGE_JAVA("mdi-language-java", "F0B37"),
    LOCK("mdi-lock","F033E"),
    LOCK_OUTLINE("mdi-lock-outline","F0341"),

    MAGNIFY("mdi-magnify", "F0349"),
    MENU("mdi-menu", "F035C"),
    MINUS_CIRCLE("mdi-minus-circle","F0376"),
    MOTORBIKE("mdi-motorbike", "F037C"),

    PACKAGE("mdi-package", "F03D3"),
    PACKAGE_VARIANT("mdi-package-variant", "F03D6"),
    PAGE_FIRST("mdi-page-first", "F0600"),
    PAGE_LAST("mdi-page-last", "F0601"),
    PARACHUTE("mdi-parachute", "F0CB4"),
    PINE_TREE("mdi-pine-tree", "F0405"),
    PLAYLIST_PLUS("mdi-playlist-plus","F0412"),
    PLUS("mdi-plus", "F0415"),
    PLUS_CIRCLE("mdi-plus-circle","F0417"),
    PLUS_THICK("mdi-plus-thick","F11EC"),
    POLICE_BADGE("mdi-police-badge","F1167"),
    POLL("mdi-poll","F041F"),
    POWER("mdi-power", "F0425"),
    POWER_SETTINGS("mdi-power-settings","F0426"),
    PRINTER_ALERT("mdi-printer-alert", "F042C"),
    PRINTER_EYE("mdi-printer-eye", "F1458"),
    PRINTER_POS("mdi-printer-pos", "F1057"),
    PRINTER_SEARCH("mdi-printer-search", "F1457"),
    PROGRESS_WRENCH("mdi-progress-wrench", "F0CBD"),
    PUMPKIN("mdi-pumpkin","F0BBF"),

    QRCODE("mdi-qrcode","F0432"),
    QRCODE_SCAN("mdi-qrcode-scan","F0433"),

    RECEIPT("mdi-receipt", "F0449"),
    REFRESH("mdi-refresh","F0450"),
    RESTART("mdi-restart","F0709"),
    ROCKET("mdi-rocket", "F0463"),

    SCALE("mdi-scale", "F0472"),
    SCALE_OFF("mdi-scale-off", "F105A"),
    SCALE_BALANCE("mdi-scale-balance", "F05D1"),
    SERIAL("mdi-serial-port", "F065C"),
    SHIELD_AIRPLANE("mdi-shield-airplane","F06BB"),
    SHIP_WHEEL("mdi-ship-wheel", "F0833"),
    SHOE_FORMAL("mdi-shoe-formal", "F0B47"),
    SHOPPING("mdi-shopping","F049A"),
    SMOKING("mdi-smoking", "F04B4"),
    SNOWFLAKE("mdi-snowflake","F0717"),
    STAR("mdi-star", "F04CE"),
    STORE("mdi-store", "F04DC"),
    SUBMARINE("mdi-submarine","F156C"),
    SWAP_HORIZONTAL("mdi-swap-horizontal", "F04E1"),
    SWAP_VERTICAL_CIRCLE_OUTLINE("mdi-swap-vertical-circle-outline","F0FE4"),

    TANK("mdi-tank","F0D3A"),
    TEACH("mdi-teach","F0890"),
    THUMB_DOWN_OUTLINE("mdi-thumb-down-outline","F0512"),
    TICKET_PERCENT("mdi-ticket-percent", "F0724"),
    TIMER_SAND_EMPTY("mdi-timer-sand-empty","F06AD"),

    USB("mdi-usb", "F0553"),
    USB_FLASH_DRIVE("mdi-usb-flash-drive","F129E"),
    USB_FLASH_DRIVE_OUTLINE("mdi-usb-flash-drive-outline","F129F"),

    VIDEO_VINTAGE("mdi-video-vintage","F0A1C"),
    VIRUS("mdi-virus","F13B6"),

    WALLET_MEMBERSHIP("mdi-wallet-membership", "F0586"),
    WEB("mdi-web", "F059F"),
    WIFI("mdi-wifi", "F05A9"),
    WIFI_STRENGTH_1("mdi-wifi-strength-1","F091F"),
    WIFI_STRENGTH_1_LOCK("mdi-wifi-strength-1-lock","F0921"),
    WIFI_STRENGTH_2("mdi-wifi-strength-2","F0922"),
    WIFI_STRENGTH_2_LOCK("mdi-wifi-strength-2-lock","F0924"),
    WIFI_STRENGTH_3("mdi-wifi-strength-3","F0925"),
    WIFI_STRENGTH_3_LOCK("mdi-wifi-strength-3-lock","F0927"),
    WIFI_STRENGTH_4("mdi-wifi-strength-4","F0928"),
    WIFI_STRENGTH_4_ALERT("mdi-wifi-strength-4-alert","F0929"),
    WIFI_STRENGTH_4_LOCK("mdi-wifi-strength-4-lock","F092A"),
    WIFI_STRENGTH_LOCK_OUTLINE("mdi-wifi-strength-lock-outline","F092C"),
    WIFI_STRENGTH_OFF("mdi-wifi-strength-off","F092D"),
    WIFI_STRENGTH_OUTLINE("mdi-wifi-strength-outline","F092F"),
    WRENCH("mdi-wrench", "F05B7"),

    /**
     * These classes do not start with "mdi-", so the escaped characters below are stored exactly
     * as written and are not run through the hex conversion.
     */
    ORDER("viki-order","\ue5d5"),
    WEBMONEY("viki-webmoney","\ue5d6");

    private final String cssClass;
    /**
     * This field is not final because the constructor can assign it in the try block and again in
     * the catch block, which Java forbids for a final field.
     */
    private String character;



    ExtendedIconType(String cssClass, String character) {
        this.cssClass = cssClass;
        // Only the "mdi-" prefix sends the code through conversion, and the check is
        // case-sensitive.
        if (this.cssClass.startsWith("mdi-")){
            try {
                // The code is converted only when it is exactly five chars long and starts with F
                // or f. For example, "F0004" is decoded as "0xF0004" and Character.toChars yields
                // its surrogate pair. A code of any other length, or one starting with another
                // letter, is kept unchanged.
                this.character = character.length() == 5 && character.toUpperCase().startsWith("F")?
                        String.valueOf(Character.toChars(Integer.decode("0x"+character))) : character;
            } catch (Exception e) {
                // Any failure yields an empty string rather than an error, including bad hex
                // digits (for example "FZZZZ" makes Integer.decode throw) and a null code, which
                // throws at character.length().
                this.character = "";
            }
        } else
            this.character = character;
    }

    /**
     * The result may be a surrogate pair, the raw code, an empty string for an "mdi-" constant
     * whose conversion failed, or null for a non-"mdi-" constant built with a null code.
     */
    public String getChar() {
        return character;
    }

    public String getCssClass() {
        return cssClass;
    }
}
