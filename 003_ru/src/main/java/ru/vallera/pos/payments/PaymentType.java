package ru.vallera.pos.payments;

/**
 * Describes one kind of payment: its class, the name shown on the cash register, its fiscal
 * number, and whether it opens the cash drawer.
 */
public class PaymentType {

    private final String paymentTypeName;
    private final Class<? extends PaymentEntity> paymentTypeClass;
	private final int paymentTypeFiscalNum;
	private final boolean useCashDrawer;

    /**
     * Конструктор
     * @param paymentTypeClass класс для платежа.
     * @param paymentTypeName строка для отображения типа платежа на кассе.
     * @param fiscalNum фискальный номер типа платежа.
     * @param useCashDrawer при печати у данного типа оплаты срабатывает денежный ящик.
     */
    public PaymentType(Class<? extends PaymentEntity> paymentTypeClass, String paymentTypeName, int fiscalNum, boolean useCashDrawer) {
        this.paymentTypeClass = paymentTypeClass;
        this.paymentTypeName = paymentTypeName;
		this.paymentTypeFiscalNum = fiscalNum;
		this.useCashDrawer = useCashDrawer;
    }

    /**
     * Equality depends only on the payment class; the name, fiscal number and drawer flag are
     * ignored.
     */
    @Override
    public boolean equals(Object obj) {
        // A null or non-PaymentType argument fails instanceof and yields false.
        if (obj instanceof PaymentType && paymentTypeClass.equals(((PaymentType) obj).getPaymentType())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getUseCashDrawer() {
    	return useCashDrawer;
	}

    /**
     * @return Представление типа платежа для показа на кассе
     */
    public String getName() {
        return paymentTypeName;
    }

    /**
     * @return класс платежа типом которого и является данный платёж
     */
    public Class<? extends PaymentEntity> getPaymentType() {
        return paymentTypeClass;
    }

	/**
	 * @return Фискальный номер типа платежа.
	 * */
    public int getPaymentTypeFiscalNum() {
     	return paymentTypeFiscalNum;
    }


}
