/*
 * Stores one excise bottle scanned into a check as a row of CH_PurchaseExciseBottle, tied to the
 * purchase through id_Purchase. cloneLight copies only the bottle's value fields into a new
 * instance and leaves the purchase unset, so setPurchase can attach the copy to another purchase
 * without touching the original.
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
 * An excise bottle scanned into a check (EGAIS), with its product, price and volume.
 */
@Entity
@Table(name = "CH_PurchaseExciseBottle")
public class PurchaseExciseBottleEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "id_Purchase")
	private PurchaseEntity purchase;

	/**
	 * The item and barcode columns hold at most 30 characters each, while the excise barcode
	 * column has no length given, so the provider's default length applies to it.
	 */
	@Column(name = "item", length = 30)
	private String item;

	@Column(name = "barcode", length = 30)
	private String barcode;

	@Column(name = "excise_barcode")
	private String exciseBarcode;

	/**
	 * A boxed Long, so the price may be null, unlike volume, a primitive double that reads 0.0
	 * when never set.
	 */
	@Column(name = "price")
	private Long price;

	@Column(name = "volume")
	private double volume;

	/**
	 * A copy of the bottle's own values, without id and purchase.
	 */
	public PurchaseExciseBottleEntity cloneLight() {
		// A new instance is built instead of calling clone, so no persistent identity carries
		// over; the strings and the Long are shared references, which cannot change because they
		// are immutable.
		PurchaseExciseBottleEntity result = new PurchaseExciseBottleEntity();
		result.item = item;
		result.barcode = barcode;
		result.exciseBarcode = exciseBarcode;
		result.price = price;
		result.volume = volume;
		return result;
	}

	/**
	 * The only way to link a bottle, including a cloneLight copy, to a check.
	 */
	public void setPurchase(PurchaseEntity purchase) {
		this.purchase = purchase;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getExciseBarcode() {
		return exciseBarcode;
	}

	public void setExciseBarcode(String exciseBarcode) {
		this.exciseBarcode = exciseBarcode;
	}

	public Long getPrice() {
		return price;
	}

	public void setPrice(Long price) {
		this.price = price;
	}

	public double getVolume() {
		return volume;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}
}
