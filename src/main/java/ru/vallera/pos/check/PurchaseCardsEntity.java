/*
 * Stores one card number entered into a check as a row of CH_PurchaseCards, tied to its purchase
 * through the id_Purchase column, with the id inherited from PKGenerated.
 */
package ru.vallera.pos.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * A card number entered into a check.
 */
@Entity
@Table(name = "CH_PurchaseCards")
public class PurchaseCardsEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "number", length = 64)
	private String number;

	/**
	 * This side owns the link, so id_Purchase is written from this field and is left null if no
	 * purchase was set.
	 */
	@ManyToOne
	@JoinColumn(name = "id_Purchase")
	private PurchaseEntity purchase;

	/**
	 * No-argument constructor needed by JPA to build rows when loading.
	 */
	public PurchaseCardsEntity() {
	}

	public PurchaseCardsEntity(String number, PurchaseEntity purchase) {
		this.number = number;
		this.purchase = purchase;
	}

	public String getNumber() {
		return number;
	}

	public void setPurchase(PurchaseEntity purchase) {
		this.purchase = purchase;
	}
}
