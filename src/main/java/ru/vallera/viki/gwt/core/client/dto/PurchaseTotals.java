package ru.vallera.viki.gwt.core.client.dto;

/**
 * Totals of the purchase: the sum to pay, the sum before prepayment, prepayment, discount, and for a settlement other than full payment its kind and sum.
 */
public class PurchaseTotals extends Info {

	private Long total;
	private Long sum;
	private Long prepayment;
	private Long discount;
	private String settlementType;
	private Long settlement;

	public Long getTotal() {
		return total;
	}

	public PurchaseTotals setTotal(Long total) {
		this.total = total;
		return this;
	}

	public Long getSum() {
		return sum;
	}

	public PurchaseTotals setSum(Long sum) {
		this.sum = sum;
		return this;
	}

	public Long getPrepayment() {
		return prepayment;
	}

	public PurchaseTotals setPrepayment(Long prepayment) {
		this.prepayment = prepayment;
		return this;
	}

	public Long getDiscount() {
		return discount;
	}

	public PurchaseTotals setDiscount(Long discount) {
		this.discount = discount;
		return this;
	}

	public String getSettlementType() {
		return settlementType;
	}

	public PurchaseTotals setSettlementType(String settlementType) {
		this.settlementType = settlementType;
		return this;
	}

	/**
	 * The sum before the discount: the total with the discount added back.
	 */
	public Long getSumWithoutDiscount() {
		return total == null || discount == null ? total : Long.valueOf(total + discount);
	}

	public Long getSettlement() {
		return settlement;
	}

	public PurchaseTotals setSettlement(Long settlement) {
		this.settlement = settlement;
		return this;
	}
}
