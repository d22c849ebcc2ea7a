package ru.vallera.pos.payments;

/**
 * Additional data of a payment by a payment system, read from its barcode as "KEY:value".
 */
public enum PaymentExtDataKey {
	/** The token of the sale, needed to refund it. */
	SALE_TOKEN;

	/** The key of the name, or null for an unknown one. */
	public static PaymentExtDataKey parse(String name) {
		for (PaymentExtDataKey key : values()) {
			if (key.name().equalsIgnoreCase(name)) {
				return key;
			}
		}
		return null;
	}
}
