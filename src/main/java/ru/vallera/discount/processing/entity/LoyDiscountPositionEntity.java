/*
 * JPA entity for the discount one action gave one check position, stored in
 * loy_discount_positions. It holds the amount, whether the amount is a share of a check-wide
 * discount, the good code, the quantity, the position order and the card number. A many-to-one
 * link points to the advertising action row. LoyTransactionEntity owns these rows through its
 * transaction_id join column and sorts them by positionOrder.
 */
package ru.vallera.discount.processing.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * The discount one action gave one position of a check, in a loyalty transaction.
 */
@Entity
@Table(name = "loy_discount_positions")
public class LoyDiscountPositionEntity extends PKGenerated implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Loaded together with the position. Many positions may point to one action row through
	 * adv_action_id.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "adv_action_id")
	private LoyAdvActionInPurchaseEntity advAction;

	/** discount, kopecks */
	@Column(name = "discount_amount")
	private long discountAmount;

	/** true when the discount is the position's share of a check-wide discount */
	@Column(name = "discount_purchase")
	private boolean discountPurchase;

	@Column(name = "good_code")
	private String goodCode;

	/**
	 * Boxed, so the quantity can be stored as NULL. The primitive amount and order default to 0
	 * instead.
	 */
	@Column(name = "qnty")
	private Long qnty;

	/** the position's number in the check */
	@Column(name = "position_order")
	private int positionOrder;

	@Column(name = "card_number")
	private String cardNumber;

	public LoyAdvActionInPurchaseEntity getAdvAction() {
		return advAction;
	}

	public void setAdvAction(LoyAdvActionInPurchaseEntity advAction) {
		this.advAction = advAction;
	}

	public long getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(long discountAmount) {
		this.discountAmount = discountAmount;
	}

	public boolean isDiscountPurchase() {
		return discountPurchase;
	}

	public void setDiscountPurchase(boolean discountPurchase) {
		this.discountPurchase = discountPurchase;
	}

	public String getGoodCode() {
		return goodCode;
	}

	public void setGoodCode(String goodCode) {
		this.goodCode = goodCode;
	}

	public Long getQnty() {
		return qnty;
	}

	public void setQnty(Long qnty) {
		this.qnty = qnty;
	}

	public int getPositionOrder() {
		return positionOrder;
	}

	public void setPositionOrder(int positionOrder) {
		this.positionOrder = positionOrder;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	@Override
	public LoyDiscountPositionEntity clone() {
		try {
			// Shallow copy: the clone shares the same LoyAdvActionInPurchaseEntity instance, so
			// both rows point to one action.
			LoyDiscountPositionEntity result = (LoyDiscountPositionEntity) super.clone();
			// Only the copy's key is cleared. The original keeps its own key.
			result.clearGeneratedPK();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Includes the action's own toString, which gives its guid and name.
		return "LoyDiscountPosition[order=" + positionOrder + ", good=" + goodCode + ", amount=" + discountAmount
				+ ", purchase=" + discountPurchase + ", action=" + advAction + "]";
	}
}
