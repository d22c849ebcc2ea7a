/*
 * Payment packets that add no fields to DefaultPacket. Five factories each fix one mode: cash,
 * cashless, return surcharge, and card payment success or failure. Callers fill purchase and user
 * data afterwards, for example through fillDefaultsFields.
 */
package ru.vallera.pos.prismabridge.packets;

public class PaymentPacket extends DefaultPacket {

	private static final long CASH_PAYMENT_MODE = 37L;
	private static final long CASHLESS_PAYMENT_MODE = 38L;
	private static final long RETURN_SURCHARGE_MODE = 50L;

	private static final long CARD_PAYMENT_SUCCESS = 31L;
	private static final long CARD_PAYMENT_FAILED = 32L;

	public PaymentPacket(long mode) {
		super(mode);
	}

	public static PaymentPacket createCashlessPaymentPacket() {
		return new PaymentPacket(CASHLESS_PAYMENT_MODE);
	}

	public static PaymentPacket createCashPaymentPacket() {
		return new PaymentPacket(CASH_PAYMENT_MODE);
	}

	public static PaymentPacket createSurchargePacket() {
		return new PaymentPacket(RETURN_SURCHARGE_MODE);
	}

	public static PaymentPacket createSaleSuccessPacket() {
		return new PaymentPacket(CARD_PAYMENT_SUCCESS);
	}

	public static PaymentPacket createSaleFailedPacket() {
		return new PaymentPacket(CARD_PAYMENT_FAILED);
	}
}
