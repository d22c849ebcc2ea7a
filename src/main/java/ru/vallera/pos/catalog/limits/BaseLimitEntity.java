/*
 * JPA root entity of sale limits, using JOINED inheritance. Each limit has one row in cg_limits
 * for its id, guid, name, flags, percent and dates, and each subclass adds a row of its own joined
 * to it by id. The discriminator column records which subclass a row belongs to. A limit can also
 * be built from an AlcoholLimitVO.
 */
package ru.vallera.pos.catalog.limits;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import ru.vallera.alcohol.ejb.AlcoholLimitVO;

/**
 * The common part of every sale limit (cg_limits); each kind keeps its own fields in its own table.
 */
@Entity
@Table(name = "cg_limits")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "discriminator")
public class BaseLimitEntity {

	/**
	 * The database assigns the id on insert, so it stays null until the entity is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "discriminator")
	private String discriminator;

	@Column(name = "guid")
	private String guid;

	@Column(name = "name")
	private String name;

	/**
	 * Base is a primitive flag and defaults to false.
	 */
	@Column(name = "base")
	private boolean base;

	@Column(name = "alcohol_percent")
	private BigDecimal alcoholPercent;

	@Column(name = "create_date")
	private Date createDate;

	@Column(name = "update_date")
	private Date updateDate;

	/**
	 * This is a flag column; setting it does not remove the row.
	 */
	@Column(name = "deleted")
	private boolean deleted;

	/**
	 * JPA creates loaded entities through this constructor.
	 */
	public BaseLimitEntity() {
	}

	/**
	 * Only guid and name come from the value object; the id, alcoholPercent and both dates stay
	 * null and the flags false.
	 */
	public BaseLimitEntity(AlcoholLimitVO vo) {
		guid = vo.getGuid();
		name = vo.getName();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isBase() {
		return base;
	}

	/**
	 * Unlike the other setters this one returns the entity, so it can be chained.
	 */
	public BaseLimitEntity setBase(boolean base) {
		this.base = base;
		return this;
	}

	public BigDecimal getAlcoholPercent() {
		return alcoholPercent;
	}

	public void setAlcoholPercent(BigDecimal alcoholPercent) {
		this.alcoholPercent = alcoholPercent;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
