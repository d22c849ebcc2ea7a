/*
 * JPA row linking one excise mark to its product code and form 2 id. The mark is the primary key,
 * so the table holds at most one row per mark. The setters return this for chaining.
 */
package ru.vallera.pos.egais.rests;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An excise mark on the warehouse rests, with its product and form 2 id.
 */
@Entity
@Table(name = "vs_egais_rests_excises")
public class ExciseEntity {

	/**
	 * The mark itself is the key, so storing a second row for the same mark targets the existing
	 * one.
	 */
	@Id
	@Column(name = "excise")
	private String excise;

	@Column(name = "alccode")
	private String alcCode;

	@Column(name = "form2")
	private String form2;

	/**
	 * JPA needs a no-argument constructor; all fields stay null.
	 */
	public ExciseEntity() {
	}

	public ExciseEntity(String excise, String alcCode, String form2) {
		this.excise = excise;
		this.alcCode = alcCode;
		this.form2 = form2;
	}

	public String getExcise() {
		return excise;
	}

	public ExciseEntity setExcise(String excise) {
		this.excise = excise;
		return this;
	}

	public String getAlcCode() {
		return alcCode;
	}

	public ExciseEntity setAlcCode(String alcCode) {
		this.alcCode = alcCode;
		return this;
	}

	public String getForm2() {
		return form2;
	}

	public ExciseEntity setForm2(String form2) {
		this.form2 = form2;
		return this;
	}

	/**
	 * Shows all three fields for logs.
	 */
	@Override
	public String toString() {
		return "ExciseEntity{" + excise + ", " + alcCode + ", " + form2 + '}';
	}
}
