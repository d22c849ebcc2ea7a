/*
 * Holds one card number and the action guids of its categories. Two cards are equal when their
 * numbers are equal, whatever their categories, so sets and list lookups of cards match by number
 * alone.
 */
package ru.vallera.loyal.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A card presented in the purchase and the card categories (action guids) it belongs to.
 */
public class CardInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String cardNumber;
	/**
	 * Returned and replaced as is, so callers fill this list in place.
	 */
	private List<String> applicableCategories = new ArrayList<>();

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public List<String> getApplicableCategories() {
		return applicableCategories;
	}

	public void setApplicableCategories(List<String> applicableCategories) {
		this.applicableCategories = applicableCategories;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CardInfo && Objects.equals(cardNumber, ((CardInfo) o).cardNumber);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(cardNumber);
	}
}
