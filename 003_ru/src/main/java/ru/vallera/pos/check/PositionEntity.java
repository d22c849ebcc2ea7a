/*
 * Models one line of a sales check as a JPA entity. It holds quantity, start and end prices, sum
 * and discount, tax and catalog data copied from a product, plus transient state that lives only
 * while the check is open. Prices and the sum are held as Long values and turned into BigDecimal
 * through BigDecimalConverter and CurrencyUtil. The end price follows the start price while no
 * discount sum is set, and a null sum is recomputed from start price and quantity. setProduct
 * fills the catalog fields, cloneSplitted builds an unsaved copy of a line, and collapse merges
 * another line's quantity and manual actions into this one, while subclasses such as
 * PositionSpiritsEntity add their own tables and override cloning, barcode and nomenclature
 * methods.
 */
package ru.vallera.pos.check;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.PKGenerated;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductServiceEntity;
import ru.vallera.pos.catalog.ProductTags;
import ru.vallera.pos.catalog.ProductType;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "CH_Position")
@DiscriminatorColumn(name = "productType", discriminatorType = DiscriminatorType.STRING)
public class PositionEntity extends PKGenerated implements Serializable, Cloneable {
	private static final long serialVersionUID = -8478207185282840752L;

	/**
	 * Read once when the class is loaded and used only by setProduct, to choose the goods
	 * attribute of the "FREE" item.
	 */
	private static final CashSettings cashSettings;

	static {
		cashSettings = SettingsManager.getSettings(CashSettings.class);
	}

	/**
	 * Starts as PIECE_PRODUCT, so getGoodsAttribute derives a value only after this has been set
	 * to null; stored by ordinal, so reordering the GoodsAttribute constants changes the meaning
	 * of rows already saved.
	 */
	@Column(name = "goods_attribute")
	@Enumerated(EnumType.ORDINAL)
	public GoodsAttribute goodsAttribute = GoodsAttribute.PIECE_PRODUCT;
	@Column(name = "numberField")
	private Long number;
	@Column(name = "qnty")
	private Long qnty;
	/**
	 * Quantity step copied from the product in setProduct; getScale and getPartialAmount derive
	 * the number of decimal places from it.
	 */
	@Column(name = "precision", nullable = false)
	private double precision;
	/**
	 * priceStart is the price before discounts and priceEnd the price after them; setPriceStart
	 * copies its value into priceEnd while sumDiscount is 0.
	 */
	@Column(name = "priceStart")
	private Long priceStart;
	@Column(name = "priceEnd")
	private Long priceEnd;
	@Column(name = "sumdiscount", nullable = false)
	private long sumDiscount;
	/**
	 * Null means no stored sum: getSum then falls back to start price times quantity, and collapse
	 * and clearDiscounts set it to null to force that recalculation.
	 */
	@Column(name = "sumField")
	private Long sum;
	@Column(name = "tax")
	@Enumerated
	private Tax tax;
	@Column(name = "insertType")
	@Enumerated
	private InsertType insertType;
	@Column(name = "calculateDiscount")
	private Boolean calculateDiscount;
	@Column(name = "deleted")
	private Boolean deleted;
	@Column(name = "dateCommit")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateTime;

	@ManyToOne
	@JoinColumn(name = "id_Purchase")
	private PurchaseEntity purchase;

	@Column(name = "barCode", length = 30)
	private String barCode;

	@Column(name = "article", length = 30)
	private String article;

	@Column(name = "item", length = 30)
	private String item;
	@Column(name = "product_type", length = 32)
	private String productType;

	@Column(name = "name")
	private String name;

	/**
	 * Persist and merge cascade here, so a new measure built in setProduct is saved together with
	 * the position.
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumns({ @JoinColumn(name = "measure_code", referencedColumnName = "code") })
	private MeasurePositionEntity measure;

	/**
	 * Not stored, so a loaded position has no product until setProduct is called again;
	 * getTag_2106, getValidationMessage and isMarked then fall back to null or false.
	 */
	@Transient
	/* Не persistent */
	private ProductEntity product;

	@Transient
	/* Не persistent */
	private ProductType productSettings;

	/**
	 * Every action is saved and removed with the position and must point back to it through its
	 * position field, which cloneSplitted and collapse keep up.
	 */
	@OneToMany(mappedBy = "position", cascade = CascadeType.ALL)
	private List<ManualPositionAdvertisingActionEntity> manualAdvertisingActions;

	@Column(name = "number_in_original")
	private Long numberInOriginal;

	@Transient
	@Deprecated
	private Long qntyForReturn;

	/**
	 * Bit set of product categories; the excise bit is tested by isExcise and added by setProduct
	 * for excise products.
	 */
	@Column(name = "category_mask")
	private short categoryMask;

	@Column(name = "can_change_qnty")
	private boolean canChangeQnty = true;

	@Transient
	private Long enteredQuantity;

	@Transient
	private boolean addedToCheckManually = true;

	@Column(name = "group_name")
	private String rootGroupName;

	@Column(name = "remote_id")
	private String remoteId;

	@Column(name = "parent_id")
	private Long parentId;

	@Column(name = "min_retail_price")
	private Long minRetailPrice;

	@Column(name = "agent_id")
	private String agentId;

	@Column(name = "excise_barcode")
	private String exciseBarcode;

	@Column(name = "partial_content")
	private Integer partialContent;

	public String getRootGroupName() {
		return rootGroupName;
	}

	/**
	 * Returns the parent's group name when this position's own name is null, empty or only
	 * whitespace.
	 */
	public String getRootGroupName(String parentGroupName) {
		if (StringUtils.isBlank(rootGroupName))
			return parentGroupName;
		return rootGroupName;
	}

	@Transient
	private boolean collapsible = true;
	/**
	 * The draft tap the position was poured from, and what is left in its tare; not stored.
	 */
	@Transient
	private Integer tap;
	@Transient
	private BigDecimal leftAmount;
	/**
	 * The rest of the opened tare this position replaces is written off (its mark codes are reported); not stored.
	 */
	@Transient
	private boolean writeOffRest;
	/**
	 * Additional data of the position while the check is open; not stored.
	 */
	@Transient
	private Map<PositionExtDataKey, String> extData = new EnumMap<>(PositionExtDataKey.class);

	public void setRootGroupName(String rootGroupName) {
		this.rootGroupName = rootGroupName;
	}

	public PositionEntity clearExciseBarcode() {
		return setExciseBarcode(null);
	}

	/**
	 * Shallow copy through Object.clone: the id is kept and references such as product, purchase,
	 * measure and the extData map are shared with the source.
	 */
	public PositionEntity cloneLight() throws CloneNotSupportedException {
		return (PositionEntity) this.clone();
	}

	/**
	 * Builds a copy meant to be saved as a new position: the id is cleared, and manual actions are
	 * cloned one by one and pointed at the copy, so the two positions share neither the list nor
	 * its entries. The field-by-field copy also fills the plain new PositionEntity used when clone
	 * fails, and subclasses extend this method with their own fields.
	 */
	public PositionEntity cloneSplitted() {
		PositionEntity positionEntity;
		try {
			positionEntity = cloneLight();
		} catch (CloneNotSupportedException e) {
			positionEntity = new PositionEntity();
		}
		positionEntity.setBarCode(getBarCode());
		positionEntity.setCalculateDiscount(getCalculateDiscount());
		positionEntity.setDateTime(getDateTime());
		positionEntity.setDeleted(getDeleted());
		// Clearing the id keeps the copy from carrying the source's identity.
		positionEntity.setId(null);
		positionEntity.setInsertType(getInsertType());
		positionEntity.setItem(getItem());
		positionEntity.setRootGroupName(getRootGroupName());
		positionEntity.setMeasure(getMeasure());
		positionEntity.setName(getName());
		positionEntity.setTax(getTax());
		positionEntity.setNumber(getNumber());
		positionEntity.setNumberInOriginal(getNumberInOriginal());
		positionEntity.setPriceStart(getPriceStart());
		// setPriceStart just above may overwrite priceEnd when the copy's sumDiscount is 0, so
		// priceEnd is set right after it to keep a discounted price.
		positionEntity.setPriceEnd(getPriceEnd());
		positionEntity.setProduct(getProduct());
		positionEntity.setProductSettings(getProductSettings());
		positionEntity.setProductType(getProductType());
		positionEntity.setPurchase(getPurchase());
		positionEntity.setQnty(getQnty());
		positionEntity.setCanChangeQnty(isCanChangeQnty());
		positionEntity.setEnteredQuantity(getEnteredQuantity());
		positionEntity.setSum(getSum());
		positionEntity.setSumDiscount(getSumDiscount());
		positionEntity.setCategoryMask(getCategoryMask());
		positionEntity.setAddedToCheckManually(positionEntity.isAddedToCheckManually());
		positionEntity.setRemoteId(positionEntity.getRemoteId());
		if (getManualAdvertisingActions() != null) {
			positionEntity.setManualAdvertisingActions(new ArrayList<ManualPositionAdvertisingActionEntity>());
			for (ManualPositionAdvertisingActionEntity eachManual : getManualAdvertisingActions()) {
				ManualPositionAdvertisingActionEntity clone = eachManual.clone();
				clone.setPosition(positionEntity);
				positionEntity.getManualAdvertisingActions().add(clone);
			}
		}
		return positionEntity;
	}

	/**
	 * True only when that is non-null and has a non-null item equal to this item; a null item on
	 * this position never matches.
	 */
	public boolean isGoodsEquals(PositionEntity that) {
		return that != null && that.getItem() != null && that.getItem().equals(this.item);
	}

	/**
	 * Two null end prices count as equal; one null and one set end price do not.
	 */
	public boolean isDiscountPriceEquals(PositionEntity that) {
		if (this.getPriceEnd() == null && that.getPriceEnd() == null)
			return true;

		if (this.getPriceEnd() != null && that.getPriceEnd() != null && this.getPriceEnd().equals(that.getPriceEnd()))
			return true;

		return false;
	}

	public PositionEntity() {

	}

	public Long getNumber() {
		return this.number;
	}

	public void setNumber(Long number) {
		this.number = number;
	}

	/**
	 * A null flag is replaced by false in the field itself, so after the first call the field is
	 * never null.
	 */
	public boolean getDeleted() {

		if (deleted == null)
			deleted = false;

		return this.deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Date getDateTime() {
		return this.dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public void setPurchase(PurchaseEntity purcheseEntity) {
		this.purchase = purcheseEntity;
	}

	public PurchaseEntity getPurchase() {
		return this.purchase;
	}	

	public PositionEntity setSum(Long sum) {
		this.sum = sum;
		return this;
	}

	/**
	 * Start sum minus current sum, or 0 when either is null; because getSum falls back to the
	 * start sum, a position without a stored sum gives 0. Example: start sum 15000 and stored sum
	 * 13500 give 1500.
	 */
	public Long calculateSumDiscount() {
		Long positionSumWithoutDiscount = calculateStartPositionSum();
		Long positionSumWithDiscount = getSum();
		if ((positionSumWithDiscount != null) && (positionSumWithoutDiscount != null))
			return positionSumWithoutDiscount - positionSumWithDiscount;
		else
			return 0L;
	}

	/**
	 * Null unless both start price and quantity are set; multiplication and rounding are left to
	 * CurrencyUtil.getPositionSum.
	 */
	public Long calculateStartPositionSum() {
		if ((getPriceStart() != null) && (getQnty() != null))
			return CurrencyUtil.getPositionSum(getPriceStart(), getQnty());
		else
			return null;
	}
	
	/**
	 * Can still return null when no sum is stored and the price or quantity is missing.
	 */
	public Long getSum() {
		if (sum == null) {
			return calculateStartPositionSum();
		}
		return this.sum;
	}
	
	/**
	 * Computed from end price and quantity, not from the stored sum; a null end price counts as 0,
	 * while a null quantity is passed on as null.
	 */
	public BigDecimal getSumBigDecimal() {
		return CurrencyUtil.getPositionSum(getPriceEndBigDecimal(), getQntyBigDecimal());
	}
	
	public BigDecimal getPriceEndBigDecimal() {
		return BigDecimalConverter.convertMoney(Optional.ofNullable(getPriceEnd()).orElse(0L));
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String getItem() {
		return this.item;
	}

	public PositionEntity setItem(String item) {
		this.item = item;
		return this;
	}

	public String getProductType() {
		return this.productType;
	}

	public PositionEntity setProductType(String productType) {
		this.productType = productType;
		return this;
	}

	public void setGoodsAttribute(GoodsAttribute goodsAttribute) {
		this.goodsAttribute = goodsAttribute;
	}

	public GoodsAttribute getGoodsAttribute() {
		if (goodsAttribute != null)
			return goodsAttribute;
		// Fallback order: a product type equal to "ProductServiceEntity" in any letter case gives
		// SERVICE_PRODUCT, then the excise bit gives EXCISE_PRODUCT, otherwise PIECE_PRODUCT.
		return StringUtils.equalsIgnoreCase(getProductType(), "ProductServiceEntity")
						? GoodsAttribute.SERVICE_PRODUCT
						: isExcise() ? GoodsAttribute.EXCISE_PRODUCT : GoodsAttribute.PIECE_PRODUCT;
	}

	/**
	 * While sumDiscount is 0 the end price follows the start price, so when no discount sum is
	 * set, a different end price must be set after the start price or it is overwritten.
	 */
	public PositionEntity setPriceStart(Long priceStart) {

		this.priceStart = priceStart;
		if (getSumDiscount() == 0) {
			this.setPriceEnd(priceStart);
		}
		return this;
	}

	public Long getPriceStart() {
		return priceStart;
	}

	public PositionEntity setQnty(Long qnty) {
		this.qnty = qnty;
		return this;
	}

	public Long getQnty() {
		return this.qnty;
	}

	public double getPrecision() {
		return this.precision;

	}

	public void setPrecision(double precision) {
		this.precision = precision;
	}

	public PositionEntity setPriceEnd(Long priceEnd) {
		this.priceEnd = priceEnd;
		return this;
	}

	public Long getPriceEnd() {
		return this.priceEnd;
	}

	/**
	 * Derives the return end price from the current sum, or the start sum when none is stored, and
	 * the quantity through CurrencyUtil.roundEndPriceForReturn.
	 */
	public void setReturnPriceEnd() {
		this.setPriceEnd(CurrencyUtil.roundEndPriceForReturn(getSum(), getQnty()));
	}

	public void setInsertType(InsertType insertType) {
		this.insertType = insertType;
	}

	public InsertType getInsertType() {
		return this.insertType;
	}

	public void setCalculateDiscount(Boolean calculateDiscount) {
		this.calculateDiscount = calculateDiscount;
	}

	public Boolean getCalculateDiscount() {
		return this.calculateDiscount;
	}

	public PositionEntity setName(String name) {
		this.name = name;
		return this;
	}

	public String getName() {
		return this.name;
	}

	public long getSumDiscount() {
		return this.sumDiscount;
	}

	public PositionEntity setSumDiscount(long sumDiscount) {
		this.sumDiscount = sumDiscount;
		return this;
	}

	public MeasurePositionEntity getMeasure() {
		return this.measure;
	}

	public PositionEntity setMeasure(MeasurePositionEntity measure) {
		this.measure = measure;
		return this;
	}

	public ProductEntity getProduct() {
		return product;
	}

	/**
	 * Copies type, item, precision, name, tax, settings, category mask and root group from the
	 * product. The measure is replaced by a new MeasurePositionEntity only when the product has
	 * one, otherwise the old measure stays. Passing null clears only the product reference and
	 * keeps every copied field.
	 */
	public void setProduct(ProductEntity product) {
		this.product = product;
		if (this.product != null) {
			this.productType = product.getDiscriminator();
			this.item = product.getItem();
			this.precision = product.getPrecision();
			this.name = product.getName();
			if (product.getMeasure() != null) {
				measure = new MeasurePositionEntity();
				measure.setCode(product.getMeasure().getCode());
				measure.setName(product.getMeasure().getName());
			}
			this.tax = product.getTax();
			this.productSettings = product.getProductConfig();
			// The excise bit is forced into the mask so isExcise and getGoodsAttribute treat
			// excise products as such even when the catalog mask lacks the bit.
			categoryMask = product.isExcise()
							? (short) (product.getCategoryMask() | ProductTags.EXCISE_TAG_BITMASK)
							: product.getCategoryMask();
			rootGroupName = product.getRootGroupName();
			// Service products always become SERVICE_PRODUCT, the "FREE" item takes the default
			// from cash settings, and any other product keeps its own attribute.
			if (this.product instanceof ProductServiceEntity) {
				setGoodsAttribute(GoodsAttribute.SERVICE_PRODUCT);
			} else if ("FREE".equals(this.product.getItem()))
				setGoodsAttribute(cashSettings.getDefaultGoodsAttribute());
			else {
				setGoodsAttribute(product.getGoodsAttribute());
			}
		}
	}

	public ProductType getProductSettings() {
		return productSettings;
	}

	public void setProductSettings(ProductType productSettings) {
		this.productSettings = productSettings;
	}

	public Long getNumberInOriginal() {
		return numberInOriginal;
	}

	public void setNumberInOriginal(Long numberInOriginal) {
		this.numberInOriginal = numberInOriginal;
	}

	@Deprecated
	public Long getQntyForReturn() {
		// Falls back to qnty when no separate return quantity was set.
		return qntyForReturn == null ? qnty : qntyForReturn;
	}

	@Deprecated
	public BigDecimal getQntyForReturnBigDecimal() {
		return getQntyForReturn() == null ? null : BigDecimalConverter.convertQuantity(getQntyForReturn());
	}

	@Deprecated
	public void setQntyForReturn(Long qntyForReturn) {
		this.qntyForReturn = qntyForReturn;
	}

	/**
	 * Undoes every discount: the end price goes back to the start price, the discount sum to 0,
	 * and with the sum null getSum returns start price times quantity.
	 */
	public void clearDiscounts() {
		this.setSum(null);
		this.setPriceEnd(getPriceStart());
		this.setSumDiscount(0L);

	}

	public void setPriceStartBigDecimal(BigDecimal priceStart) {
		setPriceStart(BigDecimalConverter.convertMoney(priceStart));
	}

	public BigDecimal getQntyBigDecimal() {
		return getQnty() == null ? null : BigDecimalConverter.convertQuantity(getQnty());
	}

	public List<ManualPositionAdvertisingActionEntity> getManualAdvertisingActions() {
		// Never returns null: a missing list is replaced by an empty one kept in the field.
		if (manualAdvertisingActions == null)
			manualAdvertisingActions = new ArrayList<ManualPositionAdvertisingActionEntity>();
		return manualAdvertisingActions;
	}

	public void setManualAdvertisingActions(List<ManualPositionAdvertisingActionEntity> manualAdvertisingActions) {
		this.manualAdvertisingActions = manualAdvertisingActions;
	}

	@Override
	public String toString() {
		return "id: " + this.getId() + "; number: " + this.getNumber() + "; item: " + this.getItem() + "; count: "
				+ this.getQnty() + "; sum: " + this.getSum() + "; sumDiscount: " + this.getSumDiscount()
				+ "; dateTime: " + this.getDateTime() + "; num-in-original: " + this.getNumberInOriginal();
	}

	public void setCategoryMask(short categoryMask) {
		this.categoryMask = categoryMask;
	}

	public short getCategoryMask() {
		return categoryMask;
	}

	public boolean isCanChangeQnty() {
		return canChangeQnty;
	}

	public void setCanChangeQnty(boolean canChangeQnty) {
		this.canChangeQnty = canChangeQnty;
	}

	public boolean isExcise() {
		// Reads the excise bit set by setProduct or through setCategoryMask.
		return (categoryMask & ProductTags.EXCISE_TAG_BITMASK) != 0;
	}

	public String toStringQuantity(long quantity) {
		// Formats a raw quantity with the scale getScale derives from precision, rounding half to
		// even.
		return BigDecimalConverter.convertQuantity(quantity).setScale(getScale(), RoundingMode.HALF_EVEN).toString();
	}

	public int getScale() {
		return CurrencyUtil.getScale(getPrecision());
	}

	public Long getEnteredQuantity() {
		return enteredQuantity;
	}

	public void setEnteredQuantity(Long enteredQuantity) {
		this.enteredQuantity = enteredQuantity;
	}

	public boolean isAddedToCheckManually() {
		return addedToCheckManually;
	}

	public void setAddedToCheckManually(boolean addedToCheckManually) {
		this.addedToCheckManually = addedToCheckManually;
	}

	public boolean isCollapsible() {
		return collapsible;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public PositionEntity setTax(Tax tax) {
		this.tax = tax;
		return this;
	}

	public Tax getTax() {
		return tax;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public String getArticle() {
		return article;
	}

	public PositionEntity setArticle(String article) {
		this.article = article;
		return this;
	}

	/**
	 * Merges another position into this one: quantities are added, so both must be non-null, and
	 * the sum is nulled so getSum recomputes it for the new quantity. Only the first manual action
	 * on each side is used: if this position has none it takes over the other's list and points
	 * its first action here, otherwise the other's first action quantity is added to this
	 * position's first action.
	 */
	public void collapse(PositionEntity position) {
		qnty += position.getQnty();
		sum = null;
		if (CollectionUtils.isNotEmpty(position.getManualAdvertisingActions())) {
			if (CollectionUtils.isEmpty(manualAdvertisingActions)) {
				manualAdvertisingActions = position.getManualAdvertisingActions();
				manualAdvertisingActions.get(0).setPosition(this);
			} else {
				ManualPositionAdvertisingActionEntity action = manualAdvertisingActions.get(0);
				action.setQnty(action.getQnty() + position
						.getManualAdvertisingActions()
						.get(0)
						.getQnty());
			}
		}
	}

	public Long getParentId() {
		return parentId;
	}

	public PositionEntity setParentId(Long parentId) {
		this.parentId = parentId;
		return this;
	}

	/** A null value removes the key. */
	public PositionEntity addExtData(PositionExtDataKey key, String value) {
		if (value == null) {
			extData.remove(key);
		} else {
			// extData is an EnumMap, so put with a null key throws NullPointerException.
			extData.put(key, value);
		}
		return this;
	}

	public String getExtData(PositionExtDataKey key) {
		return extData.get(key);
	}

	public Integer getTap() {
		return tap;
	}

	/**
	 * The mark code check result (tag 2106) and its message, carried by the position's product.
	 */
	public Integer getTag_2106() {
		return product != null ? product.getTag_2106() : null;
	}

	public String getValidationMessage() {
		return product != null ? product.getValidationMessage() : null;
	}

	public boolean isWriteOffRest() {
		return writeOffRest;
	}

	public PositionEntity setWriteOffRest(boolean writeOffRest) {
		this.writeOffRest = writeOffRest;
		return this;
	}

	public BigDecimal getLeftAmount() {
		return leftAmount;
	}

	public String getExciseBarcode() {
		return exciseBarcode;
	}

	public PositionEntity setExciseBarcode(String exciseBarcode) {
		this.exciseBarcode = exciseBarcode;
		return this;
	}

	public BigDecimal getMinRetailPriceBigDecimal() {
		// The stored value is divided by 100 to two decimals, rounding half up, so 12345 gives
		// 123.45; null, zero or negative values give null.
		return minRetailPrice != null && minRetailPrice > 0L
						? BigDecimal
										.valueOf(minRetailPrice)
										.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
						: null;
	}

	public void setMinRetailPrice(Long minRetailPrice) {
		this.minRetailPrice = minRetailPrice;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	
	public String getNomenclatureType() {
		return "0"; // Для алкогольных позиций переопределяется
	}

	public String getProductCode(boolean optionInfoActivated) {
		// The flag is ignored here; the excise barcode is returned as it is, possibly null.
		return getExciseBarcode(); // Для алкогольных позиций переопределяется
	}

	public boolean isSummarize() {
		// True only for the "FREE" item; noneProduct below also accepts "CORRECTION".
		return StringUtils.equals(getItem(), "FREE");
	}

	public boolean noneProduct() {
		return StringUtils.equalsAny(getItem(), "FREE", "CORRECTION");
	}

	public Integer getPartialContent() {
		return partialContent;
	}

	public void setPartialContent(Integer partialContent) {
		this.partialContent = partialContent;
	}

	public Integer getPartialAmount() {
		// The scale is the count of significant decimals in precision written as a double: 0.001
		// gives "001" and 3, 1.0 gives an empty string and 0. The decimal quantity is then
		// multiplied by 10 to that power and truncated to int, so 1.25 at scale 3 becomes 1250; a
		// null quantity gives null.
		int scale = StringUtils.stripEnd(String.valueOf(precision).split("\\.")[1], "0").length();
		return Optional.ofNullable(getQntyBigDecimal())
										.map(b -> b.multiply(BigDecimal.TEN.pow(scale)).intValue())
										.orElse(null);
	}

	public boolean isMarked() {
		// Marked when the position is a PositionMarkedEntity or its product reports marking;
		// without a product only the subclass counts.
		return this instanceof PositionMarkedEntity
						|| Optional.ofNullable(product)
										.map(ProductEntity::isMarked)
										.orElse(false);
	}
}
