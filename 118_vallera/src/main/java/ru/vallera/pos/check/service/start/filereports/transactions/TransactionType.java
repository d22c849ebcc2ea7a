/*
 * Lists the transaction kinds written to the report file, each bound to a fixed numeric code
 * returned by getId. The codes do not follow declaration order, so callers must use getId rather
 * than ordinal().
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

public enum TransactionType {

	REGISTRATION_FREE_PRICE(1),
    REGISTRATION(11),
	POSITION_DISCOUNT_PERCENT(17),
    DOCUMENT_DISCOUNT_PERCENT(37),
	POSITION_DISCOUNT_SUM(15),
    DOCUMENT_DISCOUNT_SUM(35),
    PAYMENT_WITH_ENTERED_SUM(40),
    PAYMENT_WITHOUT_ENTERED_SUM(41),
    PAYMENT_DISTRIBUTION(43),
	OPEN_DOCUMENT(42),
	CLOSE_DOCUMENT(55),
	MONEY_IN(50),
    MONEY_OUT(51),
    X_REPORT(60),
    CLOSE_SHIFT(61),
    OPEN_SHIFT(62),
    OPEN_SHIFT_DOCUMENT(64),
	Z_REPORT(63);

    private int id;

	TransactionType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
