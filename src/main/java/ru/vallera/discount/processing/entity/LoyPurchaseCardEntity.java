/*
 * JPA entity for one row in loy_purchase_cards: a card presented in a loyalty transaction's check.
 */
package ru.vallera.discount.processing.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * A card presented in the check of a loyalty transaction.
 */
@Entity
@Table(name = "loy_purchase_cards")
public class LoyPurchaseCardEntity extends PKGenerated implements Serializable, Cloneable {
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
	public LoyPurchaseCardEntity clone() {
		try {
			// super.clone copies the card number.
			LoyPurchaseCardEntity result = (LoyPurchaseCardEntity) super.clone();
			// Only the copy's key is cleared, so this entity keeps its own.
			result.clearGeneratedPK();
			return result;
		} catch (CloneNotSupportedException e) {
			// The checked exception is rethrown unchecked, so clone() declares none.
			throw new IllegalStateException(e);
		}
	}
}
