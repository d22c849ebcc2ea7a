/*
 * Maps one row of the CH_Measure table, a unit of measure whose code string is the primary key,
 * assigned by the caller through setCode rather than generated.
 */
package ru.vallera.pos.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The unit of measure of a check position, keyed by its code.
 */
@Entity
@Table(name = "CH_Measure")
public class MeasurePositionEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A code holds at most 32 characters, and two measures with the same code are the same row.
	 */
	@Id
	@Column(name = "code", length = 32)
	private String code;

	@Column(name = "name")
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}
}
