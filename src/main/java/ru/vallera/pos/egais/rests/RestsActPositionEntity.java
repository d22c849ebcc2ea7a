/*
 * Maps one position of a rests act between the domain object EgaisRestsActPosition and a table
 * row: the constructor flattens a position into columns, and toPosition rebuilds it under a given
 * owning act. Dates move between LocalDate and java.sql.Date, the reply time between LocalDateTime
 * and Timestamp, the unit type is stored as its enum name, and the excise barcode list is stored
 * as one comma-joined string. restQuantity and restExciseBarcodes are not stored. They are set
 * through their setters after loading and passed on by toPosition, so they must be set before that
 * call to reach the rebuilt position.
 */
package ru.vallera.pos.egais.rests;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

/**
 * A stored position of a rests act (vs_egais_rests_act_positions). Excise marks are kept as one
 * comma-separated text.
 */
@Entity
@Table(name = "vs_egais_rests_act_positions")
public class RestsActPositionEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	/**
	 * Owning act. The constructor links it only through an entity built from the act id, and
	 * setAct can replace it.
	 */
	@Column(name = "id_act")
	private RestsActEntity act;

	@Column(name = "identity")
	private String identity;

	/**
	 * Unit type enum name, or null. toPosition turns it back with EgaisUnitType.of.
	 */
	@Column(name = "unittype")
	private String unitType;

	@Column(name = "producttype")
	private String productType;

	@Column(name = "alccode")
	private String alcCode;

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

	@Column(name = "informf1regid")
	private String informF1RegId;

	@Column(name = "informf2regid")
	private String informF2RegId;

	@Column(name = "quantity")
	private BigDecimal quantity;

	@Column(name = "producer")
	private ProducerEntity producer;

	@Column(name = "bottling_date")
	private Date bottlingDate;

	@Column(name = "ttn_quantity")
	private BigDecimal ttnQuantity;

	@Column(name = "ttn_number")
	private String ttnNumber;

	@Column(name = "ttn_date")
	private Date ttnDate;

	@Column(name = "egais_fix_date")
	private Date egaisFixDate;

	@Column(name = "egais_fix_number")
	private String egaisFixNumber;

	@Column(name = "price")
	private BigDecimal price;

	@Column(name = "barcode")
	private String barcode;

	/**
	 * Excise barcodes joined with commas, so marks A and B are stored as "A,B". An empty list is
	 * stored as an empty string.
	 */
	@Column(name = "excise_barcodes")
	private String exciseBarcodes;

	/**
	 * A primitive, so it is never null and reads false unless set.
	 */
	@Column(name = "excises_rests_complete")
	private boolean excisesRestsComplete;

	@Column(name = "excises_rests_error")
	private String excisesRestsError;

	@Column(name = "excises_rests_replyid")
	private String excisesRestsReplyId;

	@Column(name = "excises_rests_time")
	private Timestamp excisesRestsTime;

	/**
	 * Not stored. It is null on a loaded row until setRestQuantity fills it.
	 */
	@Transient
	private BigDecimal restQuantity;

	/**
	 * Not stored. It starts empty and setRestExciseBarcodes always replaces it with a copy, so it
	 * is never null.
	 */
	@Transient
	private List<String> restExciseBarcodes = new ArrayList<>();

	/**
	 * No-argument constructor for JPA, which fills the fields when a row is loaded.
	 */
	public RestsActPositionEntity() {
	}

	/**
	 * Copies every field of the position; dates go through toDate and the producer goes through
	 * RestsActEntity.toProducerEntity. The position's excise barcode list must not be null,
	 * because String.join throws on a null list.
	 */
	public RestsActPositionEntity(EgaisRestsActPosition position) {
		this.id = position.getId();
		this.identity = position.getIdentity();
		this.unitType = position.getUnitType() == null ? null : position.getUnitType().name();
		this.productType = position.getProductType();
		this.alcCode = position.getAlcCode();
		this.fullName = position.getFullName();
		this.shortName = position.getShortName();
		this.alcVolume = position.getAlcVolume();
		this.capacity = position.getCapacity();
		this.productVCode = position.getProductVCode();
		this.informF1RegId = position.getInformF1RegId();
		this.informF2RegId = position.getInformF2RegId();
		this.quantity = position.getQuantity();
		this.producer = RestsActEntity.toProducerEntity(position.getProducer());
		this.bottlingDate = toDate(position.getBottlingDate());
		this.ttnQuantity = position.getTTNQuantity();
		this.ttnNumber = position.getTTNNumber();
		this.ttnDate = toDate(position.getTTNDate());
		this.egaisFixDate = toDate(position.getEGAISFixDate());
		this.egaisFixNumber = position.getEGAISFixNumber();
		this.price = position.getPrice();
		this.barcode = position.getBarcode();
		this.exciseBarcodes = String.join(",", position.getExciseBarcodes());
		this.excisesRestsComplete = position.isExcisesRestsComplete();
		this.excisesRestsError = position.getExcisesRestsError();
		this.excisesRestsReplyId = position.getExcisesRestsReplyId();
		// Timestamp.valueOf keeps the local date and time as they are, and a null reply time stays
		// null.
		this.excisesRestsTime = position.getExcisesRestsTime() == null ? null : Timestamp.valueOf(position.getExcisesRestsTime());
		// The act is linked only when the position's act has an id. Otherwise act stays null here,
		// and setAct can link it later.
		if (position.getAct() != null && position.getAct().getId() != null) {
			this.act = new RestsActEntity(position.getAct().getId());
		}
	}

	/**
	 * Null-safe LocalDate to java.sql.Date. Date.valueOf keeps the same year, month and day.
	 */
	private static Date toDate(LocalDate date) {
		return date == null ? null : Date.valueOf(date);
	}

	/**
	 * Accepts any java.util.Date and rebuilds a java.sql.Date from its milliseconds so that
	 * toLocalDate can be used. The day is read in the JVM's default time zone.
	 */
	private static LocalDate toLocalDate(java.util.Date date) {
		return date == null ? null : new Date(date.getTime()).toLocalDate();
	}

	/**
	 * The act position this row stores, in the given act.
	 */
	EgaisRestsActPosition toPosition(EgaisRestsAct owner) {
		// A null or empty barcode text gives an empty immutable list. Otherwise split gives a
		// fixed-size list and drops trailing empty parts, so "A,B," becomes [A, B]. The two
		// transient rest fields are handed over with the values they hold at this moment.
		return new EgaisRestsActPosition(owner)
				.setId(id)
				.setIdentity(identity)
				.setUnitType(EgaisUnitType.of(unitType))
				.setProductType(productType)
				.setAlcCode(alcCode)
				.setFullName(fullName)
				.setShortName(shortName)
				.setAlcVolume(alcVolume)
				.setCapacity(capacity)
				.setProductVCode(productVCode)
				.setInformF1RegId(informF1RegId)
				.setInformF2RegId(informF2RegId)
				.setQuantity(quantity)
				.setRestQuantity(restQuantity)
				.setProducer(EgaisProducer.of(producer))
				.setBottlingDate(toLocalDate(bottlingDate))
				.setTTNQuantity(ttnQuantity)
				.setTTNNumber(ttnNumber)
				.setTTNDate(toLocalDate(ttnDate))
				.setEGAISFixDate(toLocalDate(egaisFixDate))
				.setEGAISFixNumber(egaisFixNumber)
				.setPrice(price)
				.setBarcode(barcode)
				.setExciseBarcodes(StringUtils.isEmpty(exciseBarcodes) ? List.of() : Arrays.asList(exciseBarcodes.split(",")))
				.setRestExciseBarcodes(restExciseBarcodes)
				.setExcisesRestsComplete(excisesRestsComplete)
				.setExcisesRestsError(excisesRestsError)
				.setExcisesRestsReplyId(excisesRestsReplyId)
				.setExcisesRestsTime(excisesRestsTime == null ? null : excisesRestsTime.toLocalDateTime());
	}

	public Long getId() {
		return id;
	}

	public String getIdentity() {
		return identity;
	}

	/**
	 * Package-private and chainable, so it can link a position to its act before the position is
	 * saved.
	 */
	RestsActPositionEntity setAct(RestsActEntity act) {
		this.act = act;
		return this;
	}

	public String getAlcCode() {
		return alcCode;
	}

	public String getInformF2RegId() {
		return informF2RegId;
	}

	public ProducerEntity getProducer() {
		return producer;
	}

	public RestsActPositionEntity setProducer(ProducerEntity producer) {
		this.producer = producer;
		return this;
	}

	public RestsActPositionEntity setRestQuantity(BigDecimal restQuantity) {
		this.restQuantity = restQuantity;
		return this;
	}

	/**
	 * Copies the collection, so later changes to the caller's collection don't reach this entity.
	 * A null argument throws.
	 */
	public RestsActPositionEntity setRestExciseBarcodes(Collection<String> restExciseBarcodes) {
		this.restExciseBarcodes = new ArrayList<>(restExciseBarcodes);
		return this;
	}

	@Override
	public String toString() {
		// Shows only id, identity, alc code, form 2 id and quantity.
		return "RestsActPositionEntity{" + id + ", " + identity + ", " + alcCode + ", " + informF2RegId + ", " + quantity + '}';
	}
}
