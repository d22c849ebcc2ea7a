package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A payment of a receipt: the kind's name, its fiscal index and the sum in kopecks.
 */
public class Payment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fiscal indexes of the payment kinds, in the order of the ATOL payment kinds 1..5.
	 */
	private static final int[] FISCAL_INDEXES = {0, 1, 13, 14, 15};

	private static final List<Payment> AVAILABLE_PAYMENTS = Arrays.asList(
		new Payment("Наличные", 0, 0L),
		new Payment("Безналичными", 1, 0L),
		new Payment("Предоплата", 13, 0L),
		new Payment("Постоплата", 14, 0L),
		new Payment("Встречное предоставление", 15, 0L));

	private final String name;
	private final int indexPayment;
	private long sum;

	public Payment(String name, int indexPayment, long sum) {
		this.name = name;
		this.indexPayment = indexPayment;
		this.sum = sum;
	}

	public static List<Payment> getAvailablePayments() {
		return AVAILABLE_PAYMENTS;
	}

	public String getName() {
		return name;
	}

	public int getIndexPayment() {
		return indexPayment;
	}

	/**
	 * The ATOL payment kind (1 cash, 2 electronic, 3 prepayment, 4 postpayment, 5 barter), 0 for
	 * others.
	 */
	public int getAtolIndexPayment() {
		for (int i = 0; i < FISCAL_INDEXES.length; i++) {
			if (FISCAL_INDEXES[i] == indexPayment) {
				return i + 1;
			}
		}
		return 0;
	}

	public long getSum() {
		return sum;
	}

	public void setSum(long sum) {
		this.sum = sum;
	}
}
