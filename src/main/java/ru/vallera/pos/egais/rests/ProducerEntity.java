/*
 * JPA row of an EGAIS organization keyed by its clientRegId, with the type stored as the
 * EgaisProducerType constant name. of() delegates to RestsActEntity.toProducerEntity, and
 * EgaisProducer.of(ProducerEntity) turns a row back into a producer. Equality and hashing look
 * only at the key.
 */
package ru.vallera.pos.egais.rests;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An EGAIS organization of the rests tables, keyed by its FSRAR id.
 */
@Entity
@Table(name = "vs_egais_rests_producers")
public class ProducerEntity {

	@Id
	@Column(name = "clientregid")
	private String clientRegId;

	/**
	 * Written as the constant name, e.g. "UL", and read back through EgaisProducerType.forName,
	 * which ignores case and turns blank or unknown text into null.
	 */
	@Column(name = "producertype")
	private String type;

	@Column(name = "inn")
	private String inn;

	@Column(name = "kpp")
	private String kpp;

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

	/** The row of an EGAIS organization; null for none. */
	public static ProducerEntity of(EgaisProducer producer) {
		// Uses the same conversion as the act's consignee, so both paths store identical rows; a
		// null producer gives null.
		return RestsActEntity.toProducerEntity(producer);
	}

	public String getClientRegId() {
		return clientRegId;
	}

	public ProducerEntity setClientRegId(String clientRegId) {
		this.clientRegId = clientRegId;
		return this;
	}

	public String getType() {
		return type;
	}

	public ProducerEntity setType(String type) {
		this.type = type;
		return this;
	}

	public String getInn() {
		return inn;
	}

	public ProducerEntity setInn(String inn) {
		this.inn = inn;
		return this;
	}

	public String getKpp() {
		return kpp;
	}

	public ProducerEntity setKpp(String kpp) {
		this.kpp = kpp;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public ProducerEntity setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getShortName() {
		return shortName;
	}

	public ProducerEntity setShortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public String getCountry() {
		return country;
	}

	public ProducerEntity setCountry(String country) {
		this.country = country;
		return this;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public ProducerEntity setRegionCode(String regionCode) {
		this.regionCode = regionCode;
		return this;
	}

	public String getAddress() {
		return address;
	}

	public ProducerEntity setAddress(String address) {
		this.address = address;
		return this;
	}

	/** Producers are the same organization when their FSRAR ids match. */
	@Override
	public boolean equals(Object o) {
		// Only the reg id counts: two rows with the same id but different names are equal, and two
		// rows with null ids are equal too.
		return this == o || o instanceof ProducerEntity && Objects.equals(clientRegId, ((ProducerEntity) o).clientRegId);
	}

	@Override
	public int hashCode() {
		// Matches equals; a null id hashes to 0.
		return Objects.hashCode(clientRegId);
	}

	@Override
	public String toString() {
		// Lists every column for logs.
		return "ProducerEntity{" + clientRegId + ", " + type + ", " + inn + ", " + kpp + ", " + fullName + ", " + shortName + ", " + country + ", " + regionCode + ", " + address + '}';
	}
}
