/*
 * JPA entity for one row of cg_measure, keyed by a code of up to 32 characters and carrying a
 * display name.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Единица измерения товара (cg_measure).
 */
@Entity
@Table(name = "cg_measure")
public class MeasureEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "code", length = 32)
	private String code;

	@Column(name = "name")
	private String name;

	/**
	 * JPA builds loaded rows through this constructor.
	 */
	public MeasureEntity() {
	}

	public MeasureEntity(String code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * The code has no setter, so only the constructor or JPA sets it.
	 */
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
