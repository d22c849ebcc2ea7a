/*
 * Maps one row of the sales room rests table. A row holds a product's catalog data, quantity and
 * producer, and has no form 1 or form 2 ids. Every setter returns the entity, so a row can be
 * built in one chained expression. SearchProductResultItem reads a row through its getters to make
 * a search result. The unit type is kept as plain text and is converted to EgaisUnitType only in
 * that class.
 */
package ru.vallera.pos.egais.rests;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A row of the sales room rests (register 2): a product by its alc code.
 */
@Entity
@Table(name = "vs_egais_rests_saleroom")
public class SaleroomEntity {

	/**
	 * Generated by the JPA provider on insert. setId can also set it by hand.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "alccode")
	private String alcCode;

	@Column(name = "quantity")
	private BigDecimal quantity;

	/**
	 * Unit type as text. SearchProductResultItem converts it with EgaisUnitType.of.
	 */
	@Column(name = "unittype")
	private String unitType;

	@Column(name = "producttype")
	private String productType;

	@Column(name = "fullname")
	private String fullName;

	@Column(name = "shortname")
	private String shortName;

	@Column(name = "alcvolume")
	private BigDecimal alcVolume;

	@Column(name = "capacity")
	private BigDecimal capacity;

	@Column(name = "productvcode")
	private String productVCode;

	/**
	 * Producer of the product. SearchProductResultItem turns it into an EgaisProducer with
	 * EgaisProducer.of.
	 */
	@Column(name = "producer")
	private ProducerEntity producer;

	public Long getId() {
		return id;
	}

	/**
	 * Like every setter here, it returns this so that calls can be chained.
	 */
	public SaleroomEntity setId(Long id) {
		this.id = id;
		return this;
	}

	public String getAlcCode() {
		return alcCode;
	}

	public SaleroomEntity setAlcCode(String alcCode) {
		this.alcCode = alcCode;
		return this;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public SaleroomEntity setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
		return this;
	}

	public String getUnitType() {
		return unitType;
	}

	public SaleroomEntity setUnitType(String unitType) {
		this.unitType = unitType;
		return this;
	}

	public String getProductType() {
		return productType;
	}

	public SaleroomEntity setProductType(String productType) {
		this.productType = productType;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public SaleroomEntity setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getShortName() {
		return shortName;
	}

	public SaleroomEntity setShortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public BigDecimal getAlcVolume() {
		return alcVolume;
	}

	public SaleroomEntity setAlcVolume(BigDecimal alcVolume) {
		this.alcVolume = alcVolume;
		return this;
	}

	public BigDecimal getCapacity() {
		return capacity;
	}

	public SaleroomEntity setCapacity(BigDecimal capacity) {
		this.capacity = capacity;
		return this;
	}

	public String getProductVCode() {
		return productVCode;
	}

	public SaleroomEntity setProductVCode(String productVCode) {
		this.productVCode = productVCode;
		return this;
	}

	public ProducerEntity getProducer() {
		return producer;
	}

	public SaleroomEntity setProducer(ProducerEntity producer) {
		this.producer = producer;
		return this;
	}

	/**
	 * Lists every column except the producer.
	 */
	@Override
	public String toString() {
		return "SaleroomEntity{" + id + ", " + alcCode + ", " + quantity + ", " + unitType + ", " + productType + ", " + fullName + ", " + shortName + ", " + alcVolume + ", " + capacity + ", " + productVCode + '}';
	}
}
