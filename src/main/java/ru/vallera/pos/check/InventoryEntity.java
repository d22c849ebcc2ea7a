/*
 * JPA entity for one banknote value and its count in a withdrawal; compareTo sorts these rows by
 * banknote value.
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
 * One banknote value and its count in a cash-out document. Ordered by banknote value.
 */
@Entity
@Table(name = "CH_Inventory")
public class InventoryEntity extends PKGenerated implements Serializable, Comparable<InventoryEntity> {
	private static final long serialVersionUID = 1L;

	@Column(name = "bankNoteValue")
	private Long bankNoteValue;

	@Column(name = "count")
	private Long count;

	/**
	 * This side owns the link: the id_Withdrawal column is written from this field.
	 */
	@ManyToOne
	@JoinColumn(name = "id_Withdrawal")
	private WithdrawalEntity withdrawal;

	public Long getBankNoteValue() {
		return bankNoteValue;
	}

	public Long getCount() {
		return count;
	}

	@Override
	public int compareTo(InventoryEntity o) {
		// Both values are unboxed, so a null banknote value on either side throws
		// NullPointerException; e.g. 100 sorts before 500.
		return Long.compare(bankNoteValue, o.bankNoteValue);
	}
}
