/*
 * Maps a catalog product to the cg_product table as the root of a joined inheritance hierarchy,
 * where subclasses are told apart by the string in the discriminator column. Persistent fields
 * hold the item key, names, parent and child links, barcodes, prices, measure, status, sync flags
 * and marking data. Transient fields carry per-lookup context: the barcode or article the product
 * was found by, the chosen price and config, and mark check results. Most setters return this for
 * chaining. Equality and hashing rest only on item, precision is kept non-zero by its setters, and
 * isExcise and isUnpacked derive flags from the category mask and precision.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jetbrains.annotations.Nullable;

import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;
import ru.vallera.pos.start.CRPTProductGroup;

/**
 * Товар
 *
 */
@Entity
@Table(name = "cg_product")
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.STRING)
@Inheritance(strategy = InheritanceType.JOINED)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProductEntity implements Serializable {

	private static final long serialVersionUID = 9221465261313816915L;

	/**
	 * Cap applied by setName through StringUtils.left, so a 300-character name keeps only its
	 * first 255 characters.
	 */
	private static final int NAME_LEN = 255;

	/**
	 * Весовой по умолчанию
	 */
	private static final double WEIGHT_DEFAULT_PRECISION = 0.001D;

	/**
	 * Primary key of up to 30 characters; equals and hashCode use only this field, so it must be
	 * set before a product goes into a hash-based set or map.
	 */
	@Id
	@Column(name = "item", length = 30)
	private String item;

	/**
	 * Lazily loaded parent; CascadeType.ALL also cascades remove, so removing a product through
	 * JPA cascades the removal to its parent as well.
	 */
	@ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_item")
	private ProductEntity parent;

	/**
	 * Children are owned through their parent field; orphanRemoval deletes a child row once it is
	 * taken out of this list, and the list is final, so it must be changed in place, never
	 * replaced.
	 */
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private final List<ProductEntity> childProducts = new ArrayList<>();

	/**
	 * Required column; setName truncates to NAME_LEN before it is stored.
	 */
	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "short_name")
	private String shortName;

	/**
	 * May be null in storage; getSortOrder reads null as 0.
	 */
	@Column(name = "sort_order")
	private Integer sortOrder;

	/**
	 * Holds both barcodes and articles; getArticles, getValidBarcodes and getFirstBarcode split it
	 * by entry kind.
	 */
	@OneToMany(mappedBy = "product", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
	private final Set<BarcodeEntity> barCodes = new HashSet<>();

	/**
	 * Eagerly loaded but may still be null on an instance built in memory; getPrices creates an
	 * empty set on first call.
	 */
	@OneToMany(mappedBy = "product", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
	private Set<PriceEntity> prices;

	/**
	 * New products start with Tax.DEFAULT until setTax is called.
	 */
	private Tax tax = Tax.DEFAULT;

	/**
	 * Package-private so ProductMarkedEntity can set it together with its maximum price;
	 * getMinRetailPriceLong returns it times 100 as a long.
	 */
	@Nullable
	@Transient
	BigDecimal minRetailPrice;

	@Column(name = "discriminator", length = 32)
	private String discriminator;

	/**
	 * Required timestamp, written here only through setLastImportTime.
	 */
	@Column(name = "lastimporttime", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastImportTime;


	/**
	 * Quantity step of the product; the setters turn 0 into 0.001, and any value below 1 makes
	 * isUnpacked true.
	 */
	@Column(name = "precision", nullable = false)
	private double precision;

	/**
	 * Bit flags; the ProductTags.EXCISE_TAG_BITMASK bit is read by isExcise and written by
	 * setExcise, while other bits pass through unchanged.
	 */
	@Column(name = "category_mask")
	private short categoryMask;

	/**
	 * Единица измерения
	 */
	@ManyToOne(cascade = {CascadeType.MERGE, CascadeType.PERSIST})
	@JoinColumns({@JoinColumn(name = "measure_code", referencedColumnName = "code")})
	private MeasureEntity measure;

	/**
	 * Цена
	 */
	@Transient
	private PriceEntity price;

	/**
	 * Параметры заведенные для конкретного товара
	 */
	@Transient
	private ProductConfig productConfig;

	/**
	 * ШК по которому был найден товар
	 */
	@Transient
	private transient BarcodeEntity barCode;

	/**
	 * Артикул по которому был найден товар
	 */
	@Transient
	private transient String article;

	/**
	 * Признак, что товар найден по штрихкоду
	 */
	@Transient
	private boolean foundByBarcode;

	/**
	 * Holds a Status ordinal, 0 for SALE and 1 for BAN, as written by the setStatus overloads.
	 */
	@Column(name = "status")
	private int status;

	@Column(name = "amount_in_package")
	private Integer amountInPackage;

	/**
	 * Код ERP системы
	 */
	@Column(name = "erpCode")
	private String erpCode;

	@Column(name = "group_name")
	private String rootGroupName;

	@Column(name = "remote_id")
	private String remoteId;

	/**
	 * Delivery flag and attempt count for sending to the hub; this class only writes them.
	 */
	@Column(name = "hub_sent")
	private boolean hubSent;
	@Column(name = "hub_try_count")
	private int hubTryCount;

	/**
	 * Sources of the first insert and of the last update; both start as DataSource.UNKNOWN.
	 */
	@Column(name = "insert_source")
	private DataSource insertSource = DataSource.UNKNOWN;

	@Column(name = "update_source")
	private DataSource updateSource = DataSource.UNKNOWN;

	/**
	 * Код страны производства
	 */
	@Column(name = "origin_country_code")
	private String originCountryCode;

	/**
	 * Номер ГТД
	 */
	@Column(name = "custom_entry_num")
	private String customEntryNum;

	/**
	 * Акциз
	 */
	@Column(name = "excise_duty")
	private Long exciseDuty;

	/**
	 * Stored by ordinal, so reordering GoodsAttribute constants changes the meaning of stored
	 * rows; the spirits and tobacco constructors replace the PIECE_PRODUCT default with
	 * EXCISE_PRODUCT.
	 */
	@Column(name = "goods_attribute")
	@Enumerated(EnumType.ORDINAL)
	private GoodsAttribute goodsAttribute = GoodsAttribute.PIECE_PRODUCT;

	/**
	 * Признак, является ли товар маркированным
	 */
	@Column(name = "marked")
	private boolean marked;

	/**
	 * When this is non-null, ProductMarkedEntity clears both retail prices in setMaxRetailPrice.
	 */
	@Column(name = "partial_content")
	private Integer partialContent;

	@Column(name = "additional_info")
	private String additionalInfo;

	@Column(name = "erp_id")
	private String erpId;

	/**
	 * Delivery flag and attempt count for the ERP exchange; this class only writes them.
	 */
	@Column(name = "erp_sent")
	private boolean erpSent;

	@Column(name = "erp_try_count")
	private int erpTryCount;

	/**
	 * Stored by constant name, so renaming a CRPTProductGroup constant breaks stored rows but
	 * reordering does not; isCheckExpire returns false while it is null.
	 */
	@Column(name = "crpt_product_group")
	@Enumerated(EnumType.STRING)
	private CRPTProductGroup crptProductGroup;

	@Column(name = "min_age")
	private Integer minAge;

	/**
	 * Себестоимость (в копейках)
	 */
	@Column(name = "cost")
	private Long cost;

	/**
	 * Kept only in memory and never written to the table.
	 */
	@Transient
	private String exciseBarcode;

	/**
	 * Result of the mark code check (tag 2106) and its message, carried to the position.
	 */
	@Transient
	private Integer tag_2106;

	@Transient
	private String validationMessage;

	/**
	 * Per-lookup override; while it is null, getIsDiscountApplicable takes the value from the
	 * product config.
	 */
	@Transient
	private Boolean isDiscountApplicable;

	/**
	 * Equal to any ProductEntity, subclasses included, with the same item; two products whose
	 * items are both null also compare equal, because StringUtils.equals treats two nulls as
	 * equal.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		if (!(object instanceof ProductEntity)) {
			return false;
		}
		ProductEntity productEntity = (ProductEntity) object;
		return StringUtils.equals(productEntity.getItem(), getItem());
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same item gives the same hash, and a null item hashes to 0.
		return item != null ? item.hashCode() : 0;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "name=" + name + ", item=" + item + "]";
	}

	public String getItem() {
		return item;
	}

	public ProductEntity setItem(String item) {
		this.item = item;
		return this;
	}

	public String getName() {
		return name;
	}

	public ProductEntity setName(String name) {
		// StringUtils.left keeps at most the first 255 characters and returns null for a null
		// name.
		this.name = StringUtils.left(name, NAME_LEN);
		return this;
	}

	public Set<BarcodeEntity> getBarcodes() {
		// Returns the live mapped set, so changes made by the caller go straight into the
		// association.
		return barCodes;
	}

	/**
	 * @return Артикулы данного товара
	 */
	public Set<String> getArticles() {
		// Keeps the entries flagged as articles and returns their codes; equal codes collapse into
		// one set element.
		return barCodes.stream().filter(BarcodeEntity::isArticle).map(BarcodeEntity::getBarCode).collect(Collectors.toSet());
	}

	/**
	 * @return Штрихкоды данного товара
	 */
	public Set<String> getValidBarcodes() {
		// Keeps barcode entries whose code is non-blank and at most 13 characters long; a 13-digit
		// code passes, while a 14-character code is dropped.
		return barCodes.stream().filter(be -> be.isBarcode() && StringUtils.isNotBlank(be.getBarCode()) && be.getBarCode().length() <= 13).map(BarcodeEntity::getBarCode).collect(Collectors.toSet());
	}

	public Set<PriceEntity> getPrices() {
		// Creating the set lazily means callers never receive null.
		if (prices == null) {
			prices = new HashSet<>();
		}
		return prices;
	}

	public ProductConfig getProductConfig() {
		return productConfig;
	}

	public ProductEntity setProductConfig(ProductConfig productConfig) {
		this.productConfig = productConfig;
		return this;
	}

	public String getDiscriminator() {
		return discriminator;
	}

	public ProductEntity setDiscriminator(String discriminator) {
		this.discriminator = discriminator;
		// Re-applies the zero check to the current precision, so a freshly built instance whose
		// precision is 0 ends up with 0.001 once its discriminator is set.
		this.precision = getDefaultPrecision(this.precision);
		return this;
	}

	public double getPrecision() {
		return precision;
	}

	public ProductEntity setPrecision(double precision) {
		// Only exactly 0 is replaced, by 0.001; any other value, negative ones included, is kept
		// as given.
		this.precision = getDefaultPrecision(precision);
		return this;
	}

	// точность измерения не может быть = 0, поэтому используем значение по умолчанию
	private double getDefaultPrecision(double precision) {
		return precision == 0 ? WEIGHT_DEFAULT_PRECISION : precision;
	}

	public MeasureEntity getMeasure() {
		return measure;
	}

	public ProductEntity setMeasure(MeasureEntity measure) {
		this.measure = measure;
		return this;
	}

	public PriceEntity getPrice() {
		return price;
	}

	public ProductEntity setPrice(PriceEntity price) {
		this.price = price;
		return this;
	}

	@Nullable
	public BigDecimal getMinRetailPrice() {
		return minRetailPrice;
	}

	/**
	 * Writes the same field as setMinRetailPrice.
	 */
	public void setMinPricePrice(BigDecimal minRetailPrice) {
		this.minRetailPrice = minRetailPrice;
	}

	public Long getMinRetailPriceLong() {
		// Scales by 100 and truncates anything past two decimal places, so 99.995 gives 9999; a
		// null price gives null.
		return minRetailPrice != null ? minRetailPrice.multiply(BigDecimal.valueOf(100L)).longValue() : null;
	}

	public Tax getTax() {
		return tax;
	}

	public ProductEntity setTax(Tax tax) {
		this.tax = tax;
		return this;
	}

	public ProductEntity setHubSent(boolean hubSent) {
		this.hubSent = hubSent;
		return this;
	}

	public ProductEntity setHubTryCount(int hubTryCount) {
		this.hubTryCount = hubTryCount;
		return this;
	}

	public ProductEntity setInsertSource(DataSource insertSource) {
		this.insertSource = insertSource;
		return this;
	}

	public ProductEntity setUpdateSource(DataSource updateSource) {
		this.updateSource = updateSource;
		return this;
	}

	public String getArticle() {
		return article;
	}

	public ProductEntity setArticle(String article) {
		this.article = article;
		return this;
	}

	public List<ProductEntity> getChildProducts() {
		return childProducts;
	}

	public ProductEntity getParent() {
		return parent;
	}

	public void setParent(ProductEntity parent) {
		this.parent = parent;
	}

	public String getShortName() {
		return shortName;
	}

	public ProductEntity setShortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public int getSortOrder() {
		// A null sort order reads as 0.
		return sortOrder == null ? 0 : sortOrder;
	}

	public ProductEntity setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
		return this;
	}

	public GoodsAttribute getGoodsAttribute() {
		return goodsAttribute;
	}

	public ProductEntity setGoodsAttribute(GoodsAttribute goodsAttribute) {
		this.goodsAttribute = goodsAttribute;
		return this;
	}

	public boolean isMarked() {
		return marked;
	}

	public ProductEntity setMarked(boolean marked) {
		this.marked = marked;
		return this;
	}

	public String getExciseBarcode() {
		return exciseBarcode;
	}

	public ProductEntity setExciseBarcode(String exciseBarcode) {
		this.exciseBarcode = exciseBarcode;
		return this;
	}

	public Integer getPartialContent() {
		return partialContent;
	}

	public ProductEntity setPartialContent(Integer partialContent) {
		this.partialContent = partialContent;
		return this;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public ProductEntity setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
		return this;
	}

	public enum Status {

		SALE, BAN;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		// Stores the ordinal: SALE as 0, BAN as 1.
		this.status = status.ordinal();
	}

	public void setStatus(boolean deleted) {
		// deleted true stores BAN's ordinal 1, and false stores SALE's ordinal 0.
		this.status = deleted ? Status.BAN.ordinal() : Status.SALE.ordinal();
	}

	public String getFirstBarcode() {
		// Returns the code of the first barcode-kind entry the set yields, or null when there is
		// none; with several barcodes, which one comes first depends on HashSet iteration order.
		return getBarcodes().stream()
				.filter(BarcodeEntity::isBarcode)
				.findFirst()
				.map(BarcodeEntity::getBarCode)
				.orElse(null);
	}

	public BarcodeEntity getBarCode() {
		return barCode;
	}

	public ProductEntity setBarCode(BarcodeEntity barCode) {
		this.barCode = barCode;
		return this;
	}

	public boolean isFoundByBarcode() {
		return foundByBarcode;
	}

	public ProductEntity setFoundByBarcode(boolean foundByBarcode) {
		this.foundByBarcode = foundByBarcode;
		return this;
	}

	public ProductEntity setLastImportTime(Date lastImportTime) {
		this.lastImportTime = lastImportTime;
		return this;
	}
	public ProductEntity setCategoryMask(short categoryMask) {
		this.categoryMask = categoryMask;
		return this;
	}


	public short getCategoryMask() {
		return categoryMask;
	}

	public String getRootGroupName() {
		return rootGroupName;
	}

	public ProductEntity setRootGroupName(String rootGroupName) {
		this.rootGroupName = rootGroupName;
		return this;
	}

	public boolean isExcise() {
		// True when the excise bit is set in categoryMask; subclasses override this with their own
		// rule.
		return (categoryMask & ProductTags.EXCISE_TAG_BITMASK) != 0;
	}

	public Boolean getIsDiscountApplicable() {
		// A product-level override wins; without one, productConfig must already be set, because
		// its value is read.
		return this.isDiscountApplicable != null ? isDiscountApplicable : getProductConfig().getIsDiscountApplicable();
	}

	public void setIsDiscountApplicable(Boolean isDiscountApplicable) {
		this.isDiscountApplicable = isDiscountApplicable;
	}

	public Long getFirstPrice() {
		// Reads the transient price chosen for this product, so setPrice has to come first.
		return this.getPrice().getPrice();
	}

	public String getRemoteId() {
		return remoteId;
	}
	public ProductEntity setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		return this;
	}

	public String getOriginCountryCode() {
		return originCountryCode;
	}

	public ProductEntity setOriginCountryCode(String originCountryCode) {
		this.originCountryCode = originCountryCode;
		return this;
	}

	public String getCustomEntryNum() {
		return customEntryNum;
	}

	public ProductEntity setCustomEntryNum(String customEntryNum) {
		this.customEntryNum = customEntryNum;
		return this;
	}

	public Long getExciseDuty() {
		return exciseDuty;
	}

	public ProductEntity setExciseDuty(Long exciseDuty) {
		this.exciseDuty = exciseDuty;
		return this;
	}


	public String getErpId() {
		return erpId;
	}

	public ProductEntity setErpId(String erpId) {
		this.erpId = erpId;
		return this;
	}

	public ProductEntity setErpSent(boolean erpSent) {
		this.erpSent = erpSent;
		return this;
	}

	public ProductEntity setErpTryCount(int erpTryCount) {
		this.erpTryCount = erpTryCount;
		return this;
	}

	/**
	 * Sets or clears the excise bit of the category mask, which isExcise reads.
	 */
	public ProductEntity setExcise(boolean excise) {
		// ORs the bit in, or ANDs with its complement to clear it, leaving the other bits as they
		// were; the cast back to short is needed because the bitwise operators produce an int.
		this.categoryMask = (short) (excise ? categoryMask | ProductTags.EXCISE_TAG_BITMASK : categoryMask & ~ProductTags.EXCISE_TAG_BITMASK);
		return this;
	}

	public CRPTProductGroup getCrptProductGroup() {
		return crptProductGroup;
	}

	public ProductEntity setCrptProductGroup(CRPTProductGroup crptProductGroup) {
		this.crptProductGroup = crptProductGroup;
		return this;
	}

	public Integer getMinAge() {
		return minAge;
	}

	public ProductEntity setMinAge(Integer minAge) {
		this.minAge = minAge;
		return this;
	}

	public Long getCost() {
		return cost;
	}

	public ProductEntity setCost(Long cost) {
		this.cost = cost;
		return this;
	}

	public void setMinRetailPrice(@Nullable BigDecimal minRetailPrice) {
		this.minRetailPrice = minRetailPrice;
	}

	public String getMeasureCode() {
		// Null when no measure is linked.
		return measure != null ? measure.getCode() : null;
	}

	public Integer getTag_2106() {
		return tag_2106;
	}

	public void setTag_2106(Integer tag_2106) {
		this.tag_2106 = tag_2106;
	}

	public String getValidationMessage() {
		return validationMessage;
	}

	public void setValidationMessage(String validationMessage) {
		this.validationMessage = validationMessage;
	}

	/**
	 * Sold loose by volume or weight (draught from an opened tare), not by the piece.
	 */
	public boolean isUnpacked() {
		// The default step of 0.001 gives true, and a step of 1 gives false.
		return getPrecision() < 1;
	}

	/**
	 * Whether the expiry date of the mark code is checked on sale: by the product group's flag
	 * when the date is known, else when the group asks for a manual check of a missing date.
	 */
	public boolean isCheckExpire(LocalDateTime expireDate) {
		// A null product group always gives false, whatever the date.
		return crptProductGroup != null && (expireDate != null ? crptProductGroup.isCheckExpire() : crptProductGroup.isManualCheckExpire());
	}
}
