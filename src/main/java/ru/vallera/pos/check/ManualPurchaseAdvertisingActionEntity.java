/*
 * A manual action applied to a whole purchase, kept in the shared single table and linked through
 * id_Purchase.
 */
package ru.vallera.pos.check;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class ManualPurchaseAdvertisingActionEntity extends ManualAdvertisingActionEntity {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "id_Purchase")
	private PurchaseEntity purchase;

	/**
	 * Returns this so the purchase can be set while the action is built.
	 */
	public ManualPurchaseAdvertisingActionEntity setPurchase(PurchaseEntity purchase) {
		this.purchase = purchase;
		return this;
	}

	/**
	 * A new (unsaved) copy of the action.
	 */
	@Override
	public ManualPurchaseAdvertisingActionEntity clone() {
		try {
			// The copy is shallow and keeps pointing at the same purchase until setPurchase is
			// called.
			ManualPurchaseAdvertisingActionEntity result = (ManualPurchaseAdvertisingActionEntity) super.clone();
			result.setId(null);
			return result;
		} catch (CloneNotSupportedException e) {
			// Unreachable in practice, since the base class is Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
