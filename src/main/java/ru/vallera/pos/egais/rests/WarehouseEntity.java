/*
 * Maps one row of the warehouse rests table. A row holds a product's catalog data, quantity and
 * producer, together with the form 1 and form 2 registration ids it is held under. Every setter
 * returns the entity, so a row can be built in one chained expression. SearchProductResultItem
 * reads a row through its getters; it takes the two form ids as well as the columns this class
 * shares with sales room rows. The unit type stays plain text until SearchProductResultItem
 * converts it to EgaisUnitType.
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
 * A row of the warehouse rests (register 1): a product under one form 1 / form 2 id.
 */
@Entity
@Table(name = "vs_egais_rests_warehouse")
public class WarehouseEntity {

	/**
	 * Generated by the JPA provider on insert. setId can also set it by hand.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "alccode")
	private String alcCode;

	/**
	 * Form 1 id. SearchProductResultItem copies it to form1 but leaves it out of equality.
	 */
	@Column(name = "informf1regid")
	private String informF1RegId;

	/**
	 * Form 2 id. SearchProductResultItem copies it to form2, one of the three fields that decide
	 * equality. So warehouse rows of one alc code under different form 2 ids stay separate search
	 * results.
	 */
	@Column(name = "informf2regid")
	private String informF2RegId;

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
	public WarehouseEntity setId(Long id) {
		this.id = id;
		return this;
	}

	public String getAlcCode() {
		return alcCode;
	}

	public WarehouseEntity setAlcCode(String alcCode) {
		this.alcCode = alcCode;
		return this;
	}

	public String getInformF1RegId() {
		return informF1RegId;
	}

	public WarehouseEntity setInformF1RegId(String informF1RegId) {
		this.informF1RegId = informF1RegId;
		return this;
	}

	public String getInformF2RegId() {
		return informF2RegId;
	}

	public WarehouseEntity setInformF2RegId(String informF2RegId) {
		this.informF2RegId = informF2RegId;
		return this;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public WarehouseEntity setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
		return this;
	}

	public String getUnitType() {
		return unitType;
	}

	public WarehouseEntity setUnitType(String unitType) {
		this.unitType = unitType;
		return this;
	}

	public String getProductType() {
		return productType;
	}

	public WarehouseEntity setProductType(String productType) {
		this.productType = productType;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public WarehouseEntity setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getShortName() {
		return shortName;
	}

	public WarehouseEntity setShortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public BigDecimal getAlcVolume() {
		return alcVolume;
	}

	public WarehouseEntity setAlcVolume(BigDecimal alcVolume) {
		this.alcVolume = alcVolume;
		return this;
	}

	public BigDecimal getCapacity() {
		return capacity;
	}

	public WarehouseEntity setCapacity(BigDecimal capacity) {
		this.capacity = capacity;
		return this;
	}

	public String getProductVCode() {
		return productVCode;
	}

	public WarehouseEntity setProductVCode(String productVCode) {
		this.productVCode = productVCode;
		return this;
	}

	public ProducerEntity getProducer() {
		return producer;
	}

	public WarehouseEntity setProducer(ProducerEntity producer) {
		this.producer = producer;
		return this;
	}

	@Override
	public String toString() {
		// Lists every column except the producer.
		return "WarehouseEntity{" + id + ", " + alcCode + ", " + informF1RegId + ", " + informF2RegId + ", " + quantity + ", " + unitType + ", " + productType + ", " + fullName + ", " + shortName + ", " + alcVolume + ", " + capacity + ", " + productVCode + '}';
	}
}
