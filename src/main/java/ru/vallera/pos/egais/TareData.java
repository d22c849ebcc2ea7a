/*
 * Holds an opened tare from a tap, with its amounts as whole millilitres in longs. Every field
 * except the left amount is fixed at construction. The left amount can be changed through a fluent
 * setter as the tare is used up.
 */
package ru.vallera.pos.egais;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import ru.cynelin.start.catalog.TapData;
import ru.vallera.pos.start.CRPTProductGroup;

/**
 * An opened tare (keg) on a draught tap as the sale and the write-off of its rest see it. Amounts are in
 * millilitres (grams).
 */
public class TareData {

	/**
	 * Converts litres, as BigDecimal, to millilitres.
	 */
	private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);

	private final LocalDateTime dateInsert;
	private final String productItem;
	private final String productName;
	private final String markCode;
	private final long tareAmount;
	private long leftAmount;
	private final CRPTProductGroup group;
	private final LocalDateTime expire;

	public TareData(LocalDateTime dateInsert, String productItem, String productName, String markCode, long tareAmount,
			long leftAmount, String crptProductGroup, LocalDateTime expire) {
		this.dateInsert = dateInsert;
		this.productItem = productItem;
		this.productName = productName;
		this.markCode = markCode;
		this.tareAmount = tareAmount;
		this.leftAmount = leftAmount;
		// The product group is resolved once, from its name, in the constructor.
		this.group = CRPTProductGroup.ofName(crptProductGroup);
		this.expire = expire;
	}

	/**
	 * The tare of a tap, its amounts (litres) taken to millilitres.
	 */
	public TareData(TapData tap) {
		// A null amount becomes 0. longValue drops any fraction after scaling: for example 30.5
		// litres gives 30500, while 0.0005 litres gives 0.5 and then 0.
		this(tap.getDateInsert(), tap.getProductItem(), tap.getProductName(), tap.getMarkCode(),
				tap.getTareAmount() == null ? 0 : tap.getTareAmount().multiply(THOUSAND).longValue(),
				tap.getLeftAmount() == null ? 0 : tap.getLeftAmount().multiply(THOUSAND).longValue(),
				tap.getCrptProductGroup(), tap.getExpireDate());
	}

	public String getProductItem() {
		return productItem;
	}

	public String getMarkCode() {
		return markCode;
	}

	public Long getLeftAmount() {
		return leftAmount;
	}

	/**
	 * Only the left amount is mutable. It is returned boxed by getLeftAmount.
	 */
	public TareData setLeftAmount(long leftAmount) {
		this.leftAmount = leftAmount;
		return this;
	}

	public CRPTProductGroup getGroup() {
		return group;
	}

	public LocalDateTime getExpire() {
		return expire;
	}

	@Override
	public String toString() {
		// Amounts are printed in millilitres, the rest before the total.
		return "TareData{" + productItem + " " + productName + ", mark " + markCode + ", opened " + dateInsert + ", "
				+ leftAmount + " of " + tareAmount + '}';
	}
}
