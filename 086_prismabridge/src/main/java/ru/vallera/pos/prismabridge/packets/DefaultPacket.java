/*
 * Concrete packet whose only own state is a numeric mode returned by getMode; the other fields
 * live in PrismaBasePacket. Static factories create one packet per event kind. Some only set the
 * mode and leave filling to the caller, while others take DefaultFields and fill purchase, user
 * and cash number in one chained call. The package-private mode constants are shared with the
 * other packet classes in this package.
 */
package ru.vallera.pos.prismabridge.packets;

import ru.vallera.pos.check.PurchaseEntity;

public class DefaultPacket extends PrismaBasePacket {

	static final long CASHIER_ACCESS_DENIED = 2L;

	static final long CASHIER_LOGIN_MODE = 3L;
	static final long ADMIN_LOGIN_MODE = 203L;

	static final long CASHIER_LOGOUT_MODE = 63L;
	static final long ADMIN_LOGOUT_MODE = 64L;

	static final long PURCHASE_ANNUL_MODE = 25L;
	static final long PURCHASE_PRINT_MODE = 39L;
	static final long PRINT_PURCHASE_COPY = 58L;

	static final long CASH_DRAWER_OPEN_MANUAL = 40L;
	static final long CASH_DRAWER_OPEN_AUTO = 49L;
	static final long CASH_DRAWER_CLOSE = 88L;

	static final long POSITION_DISCOUNT = 22L;

	static final long CASHIER_CASHOUT_START = 41L;
	static final long CASHIER_CASHOUT_FINISHED = 79L;

	static final long CASHIER_CASHIN_START = 77L;
	static final long CASHIER_CASHIN_FINISHED = 78L;

	static final long PRINT_X = 209L;
	static final long PRINT_Z = 210L;
    /**
     * Private, unlike the shared constants above, so only factories in this class can use it.
     */
    private static final long SUBTOTAL_CANSELED = 81L;
	private static final long SHOW_PRODUCT_INFO = 92L;

	private long mode;


    /**
     * Leaves mode at 0.
     */
    public DefaultPacket() {
	}

    public void setCheckSumEnd(Long sum) {
        checkSumEnd = sum != null ? sum : 0;
    }

	public DefaultPacket(long mode) {
		this.mode = mode;
	}

	@Override
	public long getMode() {
		return mode;
	}

	@Override
	public void fillFromPurchase(PurchaseEntity purchase) {
		super.fillFromPurchase(purchase);
		if(purchase!=null) {
            // Refunds are sent with a negative total: a refund with check sum 1500 gives -1500,
            // and a sale gives 1500. This runs after super.fillFromPurchase, so its value replaces
            // any the base set.
            int sign = purchase.isRefund() ? -1 : 1;
		    setCheckSumEnd(sign*purchase.getCheckSumEnd());
        }
	}

	/**
	 * Returns this so factories can create and fill a packet in one expression. The cash number is
	 * always overwritten with the bundle's value.
	 */
	public DefaultPacket fillDefaultsFields(DefaultFields defaultFields) {
		fillFromPurchase(defaultFields.getPurchase());
		fillFromUser(defaultFields.getUser());
		setCashNumber(defaultFields.getCashNumber());
		return this;
	}

	public static DefaultPacket createAccessDenied() {
		return new DefaultPacket(CASHIER_ACCESS_DENIED);
	}

	public static DefaultPacket createCashierLoginPacket() {
		return new DefaultPacket(CASHIER_LOGIN_MODE);
	}

	public static DefaultPacket createCashierLogoutPacket() {
		return new DefaultPacket(CASHIER_LOGOUT_MODE);
	}

	public static DefaultPacket createPurchasePrintPacket(DefaultFields defaultFields) {
		return new DefaultPacket(PURCHASE_PRINT_MODE).fillDefaultsFields(defaultFields);
	}

	public static DefaultPacket createPurchaseAnnulPacket() {
		return new DefaultPacket(PURCHASE_ANNUL_MODE);
	}

	public static DefaultPacket createCashDrawerOpenPacket() {
		return new DefaultPacket(CASH_DRAWER_OPEN_AUTO);
	}

	public static DefaultPacket createCashDrawerClosePacket() {
		return new DefaultPacket(CASH_DRAWER_CLOSE);
	}

	public static DefaultPacket createPositionDiscountPacket() {
		return new DefaultPacket(POSITION_DISCOUNT);
	}

	public static DefaultPacket createCashOutStartPacket() {
		return new DefaultPacket(CASHIER_CASHOUT_START);
	}

	public static DefaultPacket createCashOutFinishedPacket() {
		return new DefaultPacket(CASHIER_CASHOUT_FINISHED);
	}


	public static DefaultPacket createCashInStartPacket() {
		return new DefaultPacket(CASHIER_CASHIN_START);
	}

	public static DefaultPacket createCashInFinishedPacket() {
		return new DefaultPacket(CASHIER_CASHIN_FINISHED);
	}

	public static DefaultPacket createPrintXPacketAndFill(DefaultFields defaultFields) {
		return new DefaultPacket(PRINT_X).fillDefaultsFields(defaultFields);
	}

	public static DefaultPacket createPrintZPacketAndFill(DefaultFields defaultFields) {
		return new DefaultPacket(PRINT_Z).fillDefaultsFields(defaultFields);
	}

    public static DefaultPacket createSubtotalCanceledPacket(DefaultFields defaultFields) {
		return new DefaultPacket(SUBTOTAL_CANSELED).fillDefaultsFields(defaultFields);
    }
	public static DefaultPacket createPrintPurchaseCopyPacket(DefaultFields defaultFields) {
		return new DefaultPacket(PRINT_PURCHASE_COPY).fillDefaultsFields(defaultFields);
	}
}
