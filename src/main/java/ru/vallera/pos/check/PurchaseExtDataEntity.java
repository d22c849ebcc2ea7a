/*
 * Stores one key and value of a check's extended data as a row of CH_PurchaseExtData, linked to
 * the purchase through id_Purchase.
 */
package ru.vallera.pos.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * One extended data value of a check, under a key of {@link PurchaseExtDataKey}.
 */
@Entity
@Table(name = "CH_PurchaseExtData")
public class PurchaseExtDataEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "id_Purchase")
	private PurchaseEntity purchase;

	/**
	 * Written as the enum constant's name, not its ordinal, so reordering PurchaseExtDataKey is
	 * harmless, but renaming a constant leaves rows stored under the old name without a matching
	 * constant.
	 */
	@Column(name = "key", length = 64)
	@Enumerated(EnumType.STRING)
	private PurchaseExtDataKey extDataKey;

	@Column(name = "value")
	private String value;

	public PurchaseExtDataEntity() {
	}

	/**
	 * The only way to set the purchase, key and value, because the class has no setters for them.
	 */
	public PurchaseExtDataEntity(PurchaseEntity purchase, PurchaseExtDataKey extDataKey, String value) {
		this.purchase = purchase;
		this.extDataKey = extDataKey;
		this.value = value;
	}

	public PurchaseExtDataKey getExtDataKey() {
		return extDataKey;
	}

	public String getValue() {
		return value;
	}
}
