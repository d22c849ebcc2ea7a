package ru.vallera.pos.check;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A cash-in or cash-out document; the amount is in kopecks.
 */
@Entity
public abstract class MoneyEntity extends DocumentEntity {
	private static final long serialVersionUID = 1L;

	@Column(name = "value")
	private Long value;

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}
}
