/*
 * Lists four product types. Each carries a description pattern and the service paths used to
 * validate a ticket, register it and check it for a win. The two-argument constructor leaves the
 * validate and registration paths null. That null is what makes LotteryProduct fall back to the
 * bingo sub-type paths, or to an empty string.
 */
package ru.cynelin.lottery.domain.objects;

import ru.vallera.viki.lang.V;

/**
 * Структура "Типы продуктов"
 */
public enum LotteryProductType {

    KENO_LOTTERY(V.L("Purchase.Lottery.Keno.Name"), "lottery/verifyTicketWin"),
    BINGO_LOTTERY(V.L("Purchase.Lottery.Bingo.Name"), "lottery/verifyTicketWin"),
    NUMBER_LOTTERY(
            V.L("Purchase.Lottery.Numeric.Name"),
            "lottery/numericValidateCoupon",
            "user/registerNumericTicketSlip",
            "lottery/verifyTicketWin"
    ),
    INSTANTLY_LOTTERY(
            V.L("Purchase.Lottery.Instantly.Name"),
            "lottery/instantValidateTicket",
            "user/registerInstantTicket",
            "lottery/verifyInstantTicketWin"
    )
    ;

    private final String description;
    private final String validateURL;
    private final String registrationURL;
    private final String verifyWinURL;

    LotteryProductType(String description, String verifyWinURL) {
        this (description, null, null, verifyWinURL);
    }

    LotteryProductType(String description, String validateURL, String registrationURL, String verifyWinURL) {
        this.description = description;
        this.validateURL = validateURL;
        this.registrationURL = registrationURL;
        this.verifyWinURL = verifyWinURL;
    }

    /**
     * Treats the stored description as a String.format pattern and substitutes the given text for
     * its first placeholder. If the pattern has no placeholder, the argument is ignored.
     */
    public String getDescription(String documentNumber) {
        return String.format(description, documentNumber);
    }

    public String getValidateURL() {
        return validateURL;
    }

    public String getRegistrationURL() {
        return registrationURL;
    }

    public String getVerifyWinURL() {
        return verifyWinURL;
    }
}
