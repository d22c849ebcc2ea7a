/*
 * Distinguishes three kinds of bingo ticket, each with its own validation and registration paths
 * and a one-character code read from the barcode. LotteryProduct calls detect with the barcode's
 * seventh character, and uses these paths when the product type defines none of its own.
 */
package ru.cynelin.lottery.domain.objects;

import java.util.stream.Stream;

/**
 * Используется для билетов Гослото продуктов Русское лото, 6/45, 7/49, которые именуются данным кашем как BINGO_LOTTERY
 */
public enum LotteryProductSubType {

    /**
     *  Традиционная
     */
    ELECTRONIC_TICKET("lottery/validateTicket" , "user/registerBingoTicketSlip", '1'),
    /**
     * Экспресс-лото
     */
    COUPON("lottery/bingoValidateCoupon", "user/registerBingoCouponSlip", '2'),
    /**
     * Печатная
     */
    TYPOGRAPHIC_DRAW("lottery/validateTicket", "user/registerPaperTicket", '3');

    private final String validateURL;
    private final String registrationURL;
    private final char detectChar;

    LotteryProductSubType(String validateURL, String registrationURL, char detectChar) {
        this.validateURL = validateURL;
        this.registrationURL = registrationURL;
        this.detectChar = detectChar;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument. '1' gives ELECTRONIC_TICKET, and any character other than '1', '2' or '3' gives
     * null.
     */
    public static LotteryProductSubType detect(char detectChar) {
        return Stream.of(LotteryProductSubType.values())
                .filter(v -> v.detectChar == detectChar)
                .findFirst()
                .orElse(null);
    }

    public String getValidateURL() {
        return validateURL;
    }

    public String getRegistrationURL() {
        return registrationURL;
    }
}
