/*
 * Holds one product line of a rests act: product identity fields, the quantity entered for the act
 * next to the known rest, two excise-stamp lists and the state of an excise-rests request for this
 * line. A position is built empty, bound to an act, or copied from a WarehouseEntity or
 * SaleroomEntity. Setters store values as given and return this for chaining, while several
 * getters trim or cut text to fixed lengths only on read. getName, getHint, getIcon and
 * getExcisesLabel format this data for display, and getHint and getIcon read the linked act, so
 * the act must be set before either is called.
 */
package ru.vallera.pos.egais.rests;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.lang.V;

public class EgaisRestsActPosition {
	
	/**
	 * Formats capacity for getName with a space for grouping, a comma as the decimal mark and at
	 * most four fraction digits, none forced, so 0.5 gives "0,5" and 1234.5 gives "1 234,5".
	 */
	private final DecimalFormat descFormatter;

	private EgaisRestsAct act;
	private Long id;
	private String identity;
	private EgaisUnitType unitType;
	private String productType;
	private String alcCode;
	private String fullName;
	private String shortName;
	private BigDecimal alcVolume;
	private BigDecimal capacity;
	private String productVCode;
	private String informF1RegId;
	private String informF2RegId;
	private BigDecimal quantity;
	private BigDecimal restQuantity;
	private EgaisProducer producer;
	private final List<String> exciseBarcodes = new ArrayList<>();
	private final List<String> restExciseBarcodes = new ArrayList<>();
	private LocalDate bottlingDate;
	private BigDecimal ttnQuantity;
	private String ttnNumber;
	private LocalDate ttnDate;
	private LocalDate egaisFixDate;
	private String egaisFixNumber;
	private BigDecimal price;
	private WriteOffMeasureType writeOffMeasureType;
	private String barcode;
	private boolean excisesRestsComplete;
	private String excisesRestsError;
	private String excisesRestsReplyId;
	private LocalDateTime excisesRestsTime;

	/**
	 * Every other constructor chains here first, so descFormatter always exists. The minimum
	 * fraction digits is reset to 0 after the pattern is applied, since "0.0000" alone would force
	 * four digits, as in "0,5000".
	 */
	public EgaisRestsActPosition() {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator(',');
		otherSymbols.setGroupingSeparator(' ');
		this.descFormatter = new DecimalFormat("#,##0.0000", otherSymbols);
		this.descFormatter.setMinimumFractionDigits(0);
	}

	public EgaisRestsActPosition(EgaisRestsAct act) {
		this();
		this.act = act;
	}

	/**
	 * Copies product data from a warehouse rests record, including both registration ids. The act
	 * stays unset, so setAct is needed before getHint or getIcon.
	 */
	public EgaisRestsActPosition(WarehouseEntity entity) {
		this();

		this.unitType = EgaisUnitType.of(entity.getUnitType());
		this.productType = entity.getProductType();
		this.alcCode = entity.getAlcCode();
		this.fullName = entity.getFullName();
		this.shortName = entity.getShortName();
		this.alcVolume = entity.getAlcVolume();
		this.capacity = entity.getCapacity();
		this.productVCode = entity.getProductVCode();
		this.informF1RegId = entity.getInformF1RegId();
		this.informF2RegId = entity.getInformF2RegId();
		
		// The act's own quantity starts at zero while the entity's quantity becomes the known
		// rest, so a fresh position shows 0 against a rest of, say, 12.
		this.quantity = BigDecimal.ZERO;
		this.restQuantity = entity.getQuantity();
		
		this.producer = EgaisProducer.of(entity.getProducer());
	}
	
	/**
	 * Same copy as the warehouse constructor but without informF1RegId and informF2RegId, which
	 * stay null; getHint then shows "—" in place of the second id.
	 */
	public EgaisRestsActPosition(SaleroomEntity entity) {
		this();

		this.unitType = EgaisUnitType.of(entity.getUnitType());
		this.productType = entity.getProductType();
		this.alcCode = entity.getAlcCode();
		this.fullName = entity.getFullName();
		this.shortName = entity.getShortName();
		this.alcVolume = entity.getAlcVolume();
		this.capacity = entity.getCapacity();
		this.productVCode = entity.getProductVCode();
		
		this.quantity = BigDecimal.ZERO;
		this.restQuantity = entity.getQuantity();
		
		this.producer = EgaisProducer.of(entity.getProducer());
	}

	public String getIdentity() {
		return identity;
	}

	public EgaisRestsActPosition setIdentity(String identity) {
		this.identity = identity;
		return this;
	}
	
	/**
	 * Double.parseDouble also throws on a null identity, so null yields 0 as well: "12" gives
	 * 12.0, while "A-12" gives 0.
	 */
	public double getIdentityAsDouble() {
		try {
			return Double.parseDouble(identity);
		} catch (Exception e) {
			return 0; //Только так т.к. может быть нечисловой номер
		}
	}

	public EgaisUnitType getUnitType() {
		return unitType;
	}

	public EgaisRestsActPosition setUnitType(EgaisUnitType unitType) {
		this.unitType = unitType;
		return this;
	}

	public String getProductType() {
		return productType;
	}

	public EgaisRestsActPosition setProductType(String productType) {
		this.productType = productType;
		return this;
	}

	/**
	 * Trimmed and cut to 255 characters on read. A null name becomes an empty string, so getName
	 * never receives null from here.
	 */
	public String getFullName() {
		return StringUtils.left(StringUtils.trimToEmpty(fullName), 255);
	}

	public EgaisRestsActPosition setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	/**
	 * Unlike getFullName, a blank or null short name reads as null; any other value is trimmed and
	 * cut to 64 characters.
	 */
	public String getShortName() {
		return StringUtils.left(StringUtils.trimToNull(shortName), 64);
	}

	public EgaisRestsActPosition setShortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public BigDecimal getAlcVolume() {
		return alcVolume;
	}

	public EgaisRestsActPosition setAlcVolume(BigDecimal alcVolume) {
		this.alcVolume = alcVolume;
		return this;
	}

	public BigDecimal getCapacity() {
		return capacity;
	}

	public EgaisRestsActPosition setCapacity(BigDecimal capacity) {
		this.capacity = capacity;
		return this;
	}

	/**
	 * Cut to 5 characters on read. isExcise, equals and hashCode use the stored value, not this
	 * cut one.
	 */
	public String getProductVCode() {
		return StringUtils.left(productVCode, 5);
	}

	public EgaisRestsActPosition setProductVCode(String productVCode) {
		this.productVCode = productVCode;
		return this;
	}

	/**
	 * Cut to 50 characters on read; null stays null.
	 */
	public String getInformF1RegId() {
		return StringUtils.left(informF1RegId, 50);
	}

	public EgaisRestsActPosition setInformF1RegId(String informF1RegId) {
		this.informF1RegId = informF1RegId;
		return this;
	}

	public String getInformF2RegId() {
		return StringUtils.left(informF2RegId, 50);
	}

	public EgaisRestsActPosition setInformF2RegId(String informF2RegId) {
		this.informF2RegId = informF2RegId;
		return this;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public EgaisRestsActPosition setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
		return this;
	}

	public EgaisProducer getProducer() {
		return producer;
	}

	public EgaisRestsActPosition setProducer(EgaisProducer producer) {
		this.producer = producer;
		return this;
	}

	/**
	 * Cut to 64 characters on read. getItem, getHint, equals and hashCode use the full stored
	 * code.
	 */
	public String getAlcCode() {
		return StringUtils.left(alcCode, 64);
	}

	public EgaisRestsActPosition setAlcCode(String alcCode) {
		this.alcCode = alcCode;
		return this;
	}

	/**
	 * A missing rest reads as zero, so callers can do arithmetic without a null check, even though
	 * the setter accepts null.
	 */
	public BigDecimal getRestQuantity() {
		return restQuantity == null ? BigDecimal.ZERO : restQuantity;
	}

	public EgaisRestsActPosition setRestQuantity(BigDecimal restQuantity) {
		this.restQuantity = restQuantity;
		return this;
	}

	public Long getId() {
		return id;
	}

	public EgaisRestsActPosition setId(Long id) {
		this.id = id;
		return this;
	}

	/**
	 * Returns the live list, so changes made through it change this position.
	 */
	public List<String> getExciseBarcodes() {
		return exciseBarcodes;
	}

	/**
	 * Replaces the contents, not the list, and null leaves it empty. The same instance is kept, so
	 * a list obtained earlier from getExciseBarcodes sees the new contents.
	 */
	public EgaisRestsActPosition setExciseBarcodes(Collection<String> exciseBarcodes) {
		this.exciseBarcodes.clear();
		if (exciseBarcodes != null) {
			this.exciseBarcodes.addAll(exciseBarcodes);
		}
		return this;
	}

	public List<String> getRestExciseBarcodes() {
		return restExciseBarcodes;
	}

	/**
	 * Same in-place replacement as setExciseBarcodes, applied to the rest stamps.
	 */
	public EgaisRestsActPosition setRestExciseBarcodes(Collection<String> restExciseBarcodes) {
		this.restExciseBarcodes.clear();
		if (restExciseBarcodes != null) {
			this.restExciseBarcodes.addAll(restExciseBarcodes);
		}
		return this;
	}

	public EgaisRestsActPosition setBottlingDate(LocalDate bottlingDate) {
		this.bottlingDate = bottlingDate;
		return this;
	}

	public LocalDate getBottlingDate() {
		return bottlingDate;
	}

	public EgaisRestsActPosition setTTNQuantity(BigDecimal ttnQuantity) {
		this.ttnQuantity = ttnQuantity;
		return this;
	}

	public BigDecimal getTTNQuantity() {
		return ttnQuantity;
	}

	public EgaisRestsActPosition setTTNNumber(String ttnNumber) {
		this.ttnNumber = ttnNumber;
		return this;
	}

	public String getTTNNumber() {
		return StringUtils.left(ttnNumber, 50);
	}

	public EgaisRestsActPosition setTTNDate(LocalDate ttnDate) {
		this.ttnDate = ttnDate;
		return this;
	}

	public LocalDate getTTNDate() {
		return ttnDate;
	}

	public EgaisRestsActPosition setEGAISFixDate(LocalDate egaisFixDate) {
		this.egaisFixDate = egaisFixDate;
		return this;
	}

	public LocalDate getEGAISFixDate() {
		return egaisFixDate;
	}

	public EgaisRestsActPosition setEGAISFixNumber(String egaisFixNumber) {
		this.egaisFixNumber = egaisFixNumber;
		return this;
	}

	public String getEGAISFixNumber() {
		return StringUtils.left(egaisFixNumber, 50);
	}

	/**
	 * Adds a capacity suffix only for PACKED positions that have a capacity: 0.75 gives " (0,75
	 * л)" with a no-break space before the unit. UNPACKED or a null capacity gives no suffix.
	 */
	public String getName() {
		String capacity = "";
		// Any exception while formatting is swallowed and leaves the suffix empty, so a name is
		// still returned.
		try {
			capacity = unitType == EgaisUnitType.PACKED && getCapacity() != null ? 
					" (" + descFormatter.format(getCapacity().doubleValue()) + "\u00a0л)" : 
					"";
		} catch (Exception e) {
		}
		// The localized template receives the trimmed full name and the suffix as its arguments.
		return V.L("Acceptance.ItemDescription", getFullName(), capacity);
	}

	public EgaisRestsAct getAct() {
		return act;
	}

	public EgaisRestsActPosition setAct(EgaisRestsAct act) {
		this.act = act;
		return this;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public EgaisRestsActPosition setPrice(BigDecimal price) {
		this.price = price;
		return this;
	}

	public EgaisRestsActPosition setWriteOffMeasureType(WriteOffMeasureType writeOffMeasureType) {
		this.writeOffMeasureType = writeOffMeasureType;
		return this;
	}

	/**
	 * Reads getAct().getActType() to pick the warehouse or saleroom template, so the act must be
	 * set. The template gets the raw alcCode, the identity, and informF2RegId, with a blank id
	 * shown as "—".
	 */
	public String getHint() {
		return V.L(getAct().getActType().isWarehouse() ? "Egais.Rests.ActPosition.Warehouse.Hint" : 
				"Egais.Rests.ActPosition.Saleroom.Hint", alcCode, identity, StringUtils.defaultIfBlank(informF2RegId, "—"));
	}

	public EgaisRestsActPosition setBarcode(String barcode) {
		this.barcode = barcode;
		return this;
	}

	public String getBarcode() {
		return barcode;
	}
	
	/**
	 * Decided by EgaisUtils from the stored productVCode.
	 */
	public boolean isExcise() {
		return EgaisUtils.isExcise(productVCode);
	}
	
	/**
	 * For excise products, gives the exciseBarcodes size and the restExciseBarcodes size joined by
	 * a slash: 3 and 5 give "3/5". Non-excise products get null.
	 */
	public String getExcisesLabel() {
		return isExcise() ? getExciseBarcodes().size() + "/" + getRestExciseBarcodes().size() : null;
	}

	/**
	 * Null when price or quantity is missing. Otherwise the product is set to scale 2 with no
	 * rounding mode, so 2.5 × 3 gives 7.50, while a product with nonzero digits past two places,
	 * such as 0.125, throws ArithmeticException.
	 */
	public BigDecimal getSumSale() {
		return this.price != null && this.quantity != null ? this.price.multiply(this.quantity).setScale(2) : null;
	}
	
	/**
	 * Two positions are equal when their product data match: alcCode, productVCode, unitType,
	 * productType, alcVolume, capacity, informF2RegId and producer. Id, identity, quantities,
	 * names and excise lists are ignored. BigDecimal.equals also compares scale, so capacities 0.5
	 * and 0.50 differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EgaisRestsActPosition that = (EgaisRestsActPosition) o;

		if (!Objects.equals(alcCode, that.alcCode)) return false;
		if (!Objects.equals(productVCode, that.productVCode)) return false;
		if (unitType != that.unitType) return false;
		if (!Objects.equals(productType, that.productType)) return false;
		if (!Objects.equals(alcVolume, that.alcVolume)) return false;
		if (!Objects.equals(capacity, that.capacity)) return false;
		if (!Objects.equals(informF2RegId, that.informF2RegId)) return false;
		return Objects.equals(producer, that.producer);
	}
	
	/**
	 * Built from the same fields as equals except producer, so equal positions always hash alike,
	 * and positions that differ only in producer share a hash.
	 */
	@Override
	public int hashCode() {
		int result = unitType != null ? unitType.hashCode() : 0;
		result = 31 * result + (productType != null ? productType.hashCode() : 0);
		result = 31 * result + (alcCode != null ? alcCode.hashCode() : 0);
		result = 31 * result + (alcVolume != null ? alcVolume.hashCode() : 0);
		result = 31 * result + (capacity != null ? capacity.hashCode() : 0);
		result = 31 * result + (productVCode != null ? productVCode.hashCode() : 0);
		result = 31 * result + (informF2RegId != null ? informF2RegId.hashCode() : 0);
		return result;
	}
	
	public EgaisRestsActPosition setExcisesRestsComplete(boolean excisesRestsComplete) {
		this.excisesRestsComplete = excisesRestsComplete;
		return this;
	}
	
	public boolean isExcisesRestsComplete() {
		return excisesRestsComplete;
	}
	
	public EgaisRestsActPosition setExcisesRestsReplyId(String excisesRestsReplyId) {
		this.excisesRestsReplyId = excisesRestsReplyId;
		return this;
	}
	
	public String getExcisesRestsReplyId() {
		return excisesRestsReplyId;
	}
	
	public String getExcisesRestsError() {
		return excisesRestsError;
	}
	
	/**
	 * Stored cut to 255 characters; null stays null, which getIcon reads as having no error.
	 */
	public EgaisRestsActPosition setExcisesRestsError(String excisesRestsError) {
		this.excisesRestsError = StringUtils.substring(excisesRestsError, 0, 255);
		return this;
	}
	
	/**
	 * Returns one glyph built from a supplementary code point, checked in order. A stored error
	 * wins first. Next, while the act's request status is REQUESTED and this line is not complete,
	 * one glyph is used when a reply id exists and another when it does not. Next comes the
	 * completion glyph, and otherwise the result is null. The act must be set.
	 */
	public String getIcon() {
		if (excisesRestsError != null) {
			return String.valueOf(Character.toChars(0xF015A));
		}
		if (getAct().getExcisesRestRequestStatus() == ExcisesRestRequestStatus.REQUESTED && !excisesRestsComplete) {
			return excisesRestsReplyId != null ? 
					String.valueOf(Character.toChars(0xF0FE4)) :
					String.valueOf(Character.toChars(0xF051F));
		}
		if (excisesRestsComplete) {
			return String.valueOf(Character.toChars(0xF0134));
		}
		return null;
	}
	
	public LocalDateTime getExcisesRestsTime() {
		return excisesRestsTime;
	}
	
	public EgaisRestsActPosition setExcisesRestsTime(LocalDateTime excisesRestsTime) {
		this.excisesRestsTime = excisesRestsTime;
		return this;
	}
	
	/**
	 * UNPACKED gives "дал"; any other value, including a null unitType, gives "шт".
	 */
	public String getMeasureCode() {
		return isKeg() ? "дал" : "шт";
	}

	/**
	 * Passes the full stored alcCode, not the 64-character cut from getAlcCode.
	 */
	public String getItem() {
		return StartCatalogService.makeProductItem(alcCode);
	}

	public boolean isKeg() {
		return unitType == EgaisUnitType.UNPACKED;
	}
}
