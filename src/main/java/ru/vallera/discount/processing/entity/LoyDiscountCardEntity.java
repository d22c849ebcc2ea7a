/*
 * JPA entity for one card number row in loy_discount_cards, with the key inherited from
 * PKGenerated.
 */
package ru.vallera.discount.processing.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * A discount card that gave a discount in a loyalty transaction.
 */
@Entity
@Table(name = "loy_discount_cards")
public class LoyDiscountCardEntity extends PKGenerated implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@Column(name = "card_number")
	private String cardNumber;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	@Override
	public LoyDiscountCardEntity clone() {
		try {
			// super.clone copies the card number.
			LoyDiscountCardEntity result = (LoyDiscountCardEntity) super.clone();
			// clearGeneratedPK is called only on the copy, so this entity keeps its key.
			result.clearGeneratedPK();
			return result;
		} catch (CloneNotSupportedException e) {
			// The checked exception is rethrown unchecked, so clone() declares none.
			throw new IllegalStateException(e);
		}
	}
}
