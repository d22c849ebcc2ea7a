/*
 * JPA entity for table ch_legalentity, keyed by the inn string, holding kpp, name and address.
 * Setters return this, so values can be chained after the no-argument constructor or set all at
 * once through the four-argument one.
 */
package ru.vallera.pos.check;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "ch_legalentity")
public class LegalEntity {
	/**
	 * ИНН организации
	 * */
	@Id
	@Column(name = "inn")
	private String inn;

	/**
	 * КПП организации
	 * */
	@Column(name = "kpp")
	private String kpp;

	/**
	 * Название организации
	 * */
	@Column(name = "name")
	private String name;

	/**
	 * Адрес места расчета
	 * */
	@Column(name = "address")
	private String address;
	
	/**
	 * JPA needs a no-argument constructor to instantiate loaded rows.
	 */
	public LegalEntity() {}

	public LegalEntity(String inn, String kpp, String name, String address) {
		this.inn = inn;
		this.kpp = kpp;
		this.name = name;
		this.address = address;
	}

	public String getInn() {
		return inn;
	}

	public LegalEntity setInn(String inn) {
		this.inn = inn;
		return this;
	}

	public String getName() {
		return name;
	}
	
	public LegalEntity setName(String name) {
		this.name = name;
		return this;
	}

	public String getKpp() {
		return kpp;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Returns an empty string rather than null when the address is null, empty or whitespace;
	 * otherwise the address is prefixed with a fixed label.
	 */
	public String getDescription() {
		return StringUtils.isNotBlank(address) ? ("Адрес: " + address) : "";
	}

	public LegalEntity setKpp(String kpp) {
		this.kpp = kpp;
		return this;
	}

	public LegalEntity setAddress(String address) {
		this.address = address;
		return this;
	}
}
