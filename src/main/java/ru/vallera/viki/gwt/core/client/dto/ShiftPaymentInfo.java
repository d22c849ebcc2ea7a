package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One kind of payment of the shift counters (its name) and its sum.
 */
public class ShiftPaymentInfo implements IsSerializable {

	private String name;
	private long sum;

	public ShiftPaymentInfo() {
	}

	public ShiftPaymentInfo(String name, long sum) {
		this.name = name;
		this.sum = sum;
	}

	public String getName() {
		return name;
	}

	public long getSum() {
		return sum;
	}
}
