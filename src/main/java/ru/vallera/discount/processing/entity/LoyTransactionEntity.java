/*
 * JPA entity for one loyalty transaction in loy_transaction: cash desk, shift and check numbers,
 * sale and transaction times, sale or return, total discount, check amount, and the discount
 * positions. The transaction owns its positions. They are loaded eagerly in position order and
 * saved or deleted along with it. A position dropped from the list is deleted. clone returns a
 * copy whose key and positions' keys are cleared and whose position list holds new position
 * objects.
 */
package ru.vallera.discount.processing.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * The discounts a check got: one loyalty transaction per calculation of a check (sale or return).
 */
@Entity
@Table(name = "loy_transaction")
public class LoyTransactionEntity extends PKGenerated implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * operation_type is a boolean column, and these constants name its two values. A new
	 * transaction starts as a sale.
	 */
	public static final boolean OPERATION_TYPE_SALE = true;
	public static final boolean OPERATION_TYPE_RETURN = false;

	@Column(name = "cash_number")
	private Long cashNumber;

	@Column(name = "shift_number")
	private Long shiftNumber;

	@Column(name = "purchase_number")
	private Long purchaseNumber;

	@Column(name = "sale_time")
	private Date saleTime;

	@Column(name = "transaction_time")
	private Date transactionTime;

	/** true: sale, false: return */
	@Column(name = "operation_type")
	private boolean operationType = OPERATION_TYPE_SALE;

	/**
	 * A primitive long, so it is 0 until set and can never be null.
	 */
	@Column(name = "discount_value_total")
	private long discountValueTotal;

	@Column(name = "purchase_amount")
	private long purchaseAmount;

	/**
	 * With cascade ALL and orphanRemoval, persisting or removing the transaction does the same to
	 * its positions. A position taken out of this list is deleted.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "transaction_id")
	@OrderBy("positionOrder")
	private List<LoyDiscountPositionEntity> discountPositions = new ArrayList<>();

	public Long getCashNumber() {
		return cashNumber;
	}

	public void setCashNumber(Long cashNumber) {
		this.cashNumber = cashNumber;
	}

	public Long getShiftNumber() {
		return shiftNumber;
	}

	public void setShiftNumber(Long shiftNumber) {
		this.shiftNumber = shiftNumber;
	}

	public Long getPurchaseNumber() {
		return purchaseNumber;
	}

	public void setPurchaseNumber(Long purchaseNumber) {
		this.purchaseNumber = purchaseNumber;
	}

	public Date getSaleTime() {
		return saleTime;
	}

	public void setSaleTime(Date saleTime) {
		this.saleTime = saleTime;
	}

	public Date getTransactionTime() {
		return transactionTime;
	}

	public void setTransactionTime(Date transactionTime) {
		this.transactionTime = transactionTime;
	}

	public boolean getOperationType() {
		return operationType;
	}

	public void setOperationType(boolean operationType) {
		this.operationType = operationType;
	}

	public long getDiscountValueTotal() {
		return discountValueTotal;
	}

	public void setDiscountValueTotal(long discountValueTotal) {
		this.discountValueTotal = discountValueTotal;
	}

	public long getPurchaseAmount() {
		return purchaseAmount;
	}

	public void setPurchaseAmount(long purchaseAmount) {
		this.purchaseAmount = purchaseAmount;
	}

	public List<LoyDiscountPositionEntity> getDiscountPositions() {
		return discountPositions;
	}

	public void setDiscountPositions(List<LoyDiscountPositionEntity> discountPositions) {
		this.discountPositions = discountPositions;
	}

	/**
	 * A new (unsaved) copy with copies of the discount positions.
	 */
	@Override
	public LoyTransactionEntity clone() {
		try {
			LoyTransactionEntity result = (LoyTransactionEntity) super.clone();
			result.clearGeneratedPK();
			// super.clone copies only the list reference. Without a new list, both transactions
			// would share one position collection.
			result.discountPositions = new ArrayList<>();
			for (LoyDiscountPositionEntity position : discountPositions) {
				// Each position copy has its key cleared too. The copies still share the original
				// advertising action rows.
				result.discountPositions.add(position.clone());
			}
			return result;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Lists every position together with its action, so the text grows with the check.
		return "LoyTransaction[id=" + getId() + ", purchase=" + purchaseNumber + ", shift=" + shiftNumber + ", cash=" + cashNumber
				+ ", sale=" + operationType + ", discount=" + discountValueTotal + ", positions=" + discountPositions + "]";
	}
}
