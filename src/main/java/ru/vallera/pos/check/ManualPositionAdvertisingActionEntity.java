/*
 * A manual action applied to a single position, kept in the shared single table with its position
 * link and a quantity.
 */
package ru.vallera.pos.check;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class ManualPositionAdvertisingActionEntity extends ManualAdvertisingActionEntity {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "id_Position")
	private PositionEntity position;

	@Column(name = "qnty")
	private Long qnty;

	public void setPosition(PositionEntity position) {
		this.position = position;
	}

	public Long getQnty() {
		return qnty;
	}

	public void setQnty(Long qnty) {
		this.qnty = qnty;
	}

	@Override
	public ManualPositionAdvertisingActionEntity clone() {
		try {
			// Object.clone is shallow, so the copy shares the position and action objects.
			ManualPositionAdvertisingActionEntity result = (ManualPositionAdvertisingActionEntity) super.clone();
			// Clearing the id makes persistence treat the copy as a new row.
			result.setId(null);
			return result;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the base class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
