/*
 * JPA entity for one alcohol producer row in cg_productspirits_producers, keyed by its
 * registration id. All of its columns are plain strings except the producer type. Every setter
 * returns the entity itself, so a producer can be filled in a single chained expression.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import ru.vallera.pos.egais.rests.EgaisProducerType;

/**
 * Производитель алкогольной продукции (cg_productspirits_producers).
 */
@Entity
@Table(name = "cg_productspirits_producers")
public class ProductSpiritsProducerEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key comes from the regid column and is not generated, so it must be set before the
	 * entity is saved.
	 */
	@Id
	@Column(name = "regid")
	private String clientRegId;

	@Column(name = "type")
	private EgaisProducerType type;

	@Column(name = "inn")
	private String inn;

	@Column(name = "kpp")
	private String kpp;

	/**
	 * Full and short names are separate columns, and nothing here derives one from the other.
	 */
	@Column(name = "fullname")
	private String fullName;

	@Column(name = "shortname")
	private String shortName;

	@Column(name = "country")
	private String country;

	@Column(name = "regioncode")
	private String regionCode;

	@Column(name = "address")
	private String address;

	public String getClientRegId() {
		return clientRegId;
	}

	public EgaisProducerType getType() {
		return type;
	}

	public String getInn() {
		return inn;
	}

	public String getKpp() {
		return kpp;
	}

	public String getFullName() {
		return fullName;
	}

	public String getShortName() {
		return shortName;
	}

	public String getCountry() {
		return country;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Returns this for chaining, e.g. new
	 * ProductSpiritsProducerEntity().setClientRegId(id).setType(type).setInn(inn).
	 */
	public ProductSpiritsProducerEntity setClientRegId(String clientRegId) {
		this.clientRegId = clientRegId;
		return this;
	}

	/**
	 * Passing null leaves the type column null.
	 */
	public ProductSpiritsProducerEntity setType(EgaisProducerType type) {
		this.type = type;
		return this;
	}

	public ProductSpiritsProducerEntity setInn(String inn) {
		this.inn = inn;
		return this;
	}

	public ProductSpiritsProducerEntity setKpp(String kpp) {
		this.kpp = kpp;
		return this;
	}

	public ProductSpiritsProducerEntity setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public ProductSpiritsProducerEntity setShortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public ProductSpiritsProducerEntity setCountry(String country) {
		this.country = country;
		return this;
	}

	public ProductSpiritsProducerEntity setRegionCode(String regionCode) {
		this.regionCode = regionCode;
		return this;
	}

	public ProductSpiritsProducerEntity setAddress(String address) {
		this.address = address;
		return this;
	}
}
