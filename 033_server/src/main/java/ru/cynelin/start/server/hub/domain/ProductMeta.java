/*
 * Holds one product card as a mutable bean exposed through the KabinetProductMeta and BaseTaskData
 * interfaces: names, codes, barcodes, prices, tax, alcohol details, a parent link and error state.
 * Most setters return this, so a card can be filled in one chained expression. equals and hashCode
 * use the same fourteen fields, so two cards that differ only in barcodes, articles, sort order,
 * parent, flags or error state count as equal. Jackson skips createdManual and the imageUrl view
 * of the image.
 */
package ru.cynelin.start.server.hub.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.kabinet.KabinetProductMeta;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.kabinet.TaxMeta;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.start.server.hub.task.BaseTaskData;

public class ProductMeta implements BaseTaskData, KabinetProductMeta {
    private static final long serialVersionUID = 827983737398111438L;

    private String name;
    private ProductType type;
    private String varietyName;
    private Integer sortOrder;
    private String item;
    /**
     * Each TreeSet starts empty, so getArticles and getBarcodes return an empty sorted set until a
     * setter replaces it with the caller's own set object.
     */
    private Set<String> articles = new TreeSet<>();
    private Set<String> barcodes = new TreeSet<>();
    private Long price;
    private Long minPrice;
    private TaxMeta tax;
    private ProductSpiritsMeta alcoholMeta;
    private Double precision;
    private String measure;
    private String remId;
    private String groupName;
    private String image;
    private String originCountryCode;
    private String customEntryNum;
    private Long exciseDuty;
    private Integer goodsAttribute;
    /**
     * Link to the parent product; null means no parent, and both getParentRemId and toString
     * handle that case.
     */
    private ParentProductMeta parent;
    private Boolean marked;
    private Integer partialContent;
    private String additionalInfo;
    private String erpId;
    private Integer minAge;
    private CRPTProductGroup crptProductGroup;
    /**
     * Primitive flags start as false, unlike marked, which is a Boolean and stays null until it is
     * set.
     */
    private boolean excise;
    private boolean error;
    private String errorMessage;
    /**
     * Jackson ignores this flag, so a JSON form of the card never carries it and a card read from
     * JSON has it false.
     */
    @JsonIgnore
    private boolean createdManual;

    /**
     * Like most setters here, this returns this, so calls such as setName(...).setPrice(...) can
     * be chained.
     */
    public ProductMeta setName(String name) {
        this.name = name;
        return this;
    }

    public ProductMeta setPrecision(Double precision) {
        this.precision = precision;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getItem() {
        return item;
    }

    public ProductMeta setItem(String item) {
        this.item = item;
        return this;
    }

    @Override
    @NotNull
    public Set<String> getBarcodes() {
        return barcodes;
    }

    /**
     * Keeps the caller's set object rather than a copy, so later edits the caller makes to that
     * set are seen through this card.
     */
    public ProductMeta setBarcodes(Set<String> barcodes) {
        this.barcodes = barcodes;
        return this;
    }

    @Override
    public Long getPrice() {
        return price;
    }

    public ProductMeta setPrice(Long price) {
        this.price = price;
        return this;
    }

    public Long getMinPrice() {
        return minPrice;
    }

    public ProductMeta setMinPrice(Long minPrice) {
        this.minPrice = minPrice;
        return this;
    }

    public TaxMeta getTax() {
        return tax;
    }

    public ProductMeta setTax(TaxMeta tax) {
        this.tax = tax;
        return this;
    }

    @Override
    public ProductSpiritsMeta getAlcoholMeta() {
        return alcoholMeta;
    }

    public ProductMeta setAlcoholMeta(ProductSpiritsMeta alcoholMeta) {
        this.alcoholMeta = alcoholMeta;
        return this;
    }

    public Double getPrecision() {
        return precision;
    }

    public String getMeasure() {
        return measure;
    }

    public ProductMeta setMeasure(String measure) {
        this.measure = measure;
        return this;
    }

    public String getRemId() {
        return remId;
    }

    public ProductMeta setRemId(String remId) {
        this.remId = remId;
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public ProductMeta setGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public void setImage(String image) {
        // Returns nothing, unlike the other setters, because it overrides the interface method; it
        // writes the field that both getImage and getImageUrl read.
        this.image = image;
    }

    @Override
    @NotNull
    public Set<String> getArticles() {
        return articles;
    }

    public ProductMeta setArticles(Set<String> articles) {
        this.articles = articles;
        return this;
    }

    public String getOriginCountryCode() {
        return originCountryCode;
    }

    public ProductMeta setOriginCountryCode(String originCountryCode) {
        this.originCountryCode = originCountryCode;
        return this;
    }

    public String getCustomEntryNum() {
        return customEntryNum;
    }

    public ProductMeta setCustomEntryNum(String customEntryNum) {
        this.customEntryNum = customEntryNum;
        return this;
    }

    public Long getExciseDuty() {
        return exciseDuty;
    }

    public ProductMeta setExciseDuty(Long exciseDuty) {
        this.exciseDuty = exciseDuty;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only fourteen card fields. For example, two cards with name "Milk", item "A1"
        // and price 100 but barcode sets {"1"} and {"2"} are equal, so a HashSet keeps only the
        // first one added.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductMeta that = (ProductMeta) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(item, that.item) &&
                Objects.equals(price, that.price) &&
                Objects.equals(tax, that.tax) &&
                Objects.equals(alcoholMeta, that.alcoholMeta) &&
                Objects.equals(type, that.type) &&
                Objects.equals(precision, that.precision) &&
                Objects.equals(measure, that.measure) &&
                Objects.equals(remId, that.remId) &&
                Objects.equals(groupName, that.groupName) &&
                Objects.equals(originCountryCode, that.originCountryCode) &&
                Objects.equals(customEntryNum, that.customEntryNum) &&
                Objects.equals(exciseDuty, that.exciseDuty) &&
                Objects.equals(image, that.image);
    }

    @Override
    public int hashCode() {
        // Hashes the same fourteen fields that equals compares, in a different order, so equal
        // cards always get equal hashes.
        return Objects.hash(name, item, price, tax, alcoholMeta, type, precision, measure, remId, groupName, image,
                originCountryCode, customEntryNum, exciseDuty);
    }

    @Override
    public String toString() {
        // Lists most fields but leaves out minPrice, marked, erpId, minAge, excise and the error
        // fields. exciseDuty and sortOrder are wrapped in single quotes like the strings, and a
        // missing parent prints as null.
        return "ProductMeta{" +
                "name='" + name + '\'' +
                ", varietyName='" + varietyName + '\'' +
                ", item='" + item + '\'' +
                ", articles=" + articles +
                ", barcodes=" + barcodes +
                ", price=" + price +
                ", tax=" + tax +
                ", alcoholMeta=" + alcoholMeta +
                ", type=" + type +
                ", precision=" + precision +
                ", measure='" + measure + '\'' +
                ", remId='" + remId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", image='" + image + '\'' +
                ", originCountryCode='" + originCountryCode + '\'' +
                ", customEntryNum='" + customEntryNum + '\'' +
                ", exciseDuty='" + exciseDuty + '\'' +
                ", sortOrder='" + sortOrder + '\'' +
                ", parent='" + Optional.ofNullable(parent).map(ParentProductMeta::toString).orElse("null") +
                '}';
    }

    public String getVarietyName() {
        return varietyName;
    }

    /**
     * varietyName appears in toString but plays no part in equals or hashCode.
     */
    public ProductMeta setVarietyName(String shortName) {
        this.varietyName = shortName;
        return this;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public ProductMeta setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public String getParentRemId() {
        // Yields null both when there is no parent and when the parent's remId is null, because
        // Optional.map turns a null result into an empty Optional.
        return Optional.ofNullable(parent).map(ParentProductMeta::getRemId).orElse(null);
    }

    public ProductMeta setParent(ParentProductMeta parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public ProductType getType() {
        return type;
    }

    public ProductMeta setType(ProductType type) {
        this.type = type;
        return this;
    }

    public Integer getGoodsAttribute() {
        return goodsAttribute;
    }

    public ProductMeta setGoodsAttribute(Integer goodsAttribute) {
        this.goodsAttribute = goodsAttribute;
        return this;
    }

    /**
     * Boxed Boolean, so callers must handle null as well as true and false.
     */
    public Boolean isMarked() {
        return marked;
    }

    public ProductMeta setMarked(Boolean marked) {
        this.marked = marked;
        return this;
    }

    public Integer getPartialContent() {
        return partialContent;
    }

    public ProductMeta setPartialContent(Integer partialContent) {
        this.partialContent = partialContent;
        return this;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public ProductMeta setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
        return this;
    }

    /**
     * Reads the flag that is hidden from JSON; it stays false unless setCreatedManual(true) is
     * called.
     */
    public boolean createdManual() {
        return createdManual;
    }

    public ProductMeta setCreatedManual(boolean createdManual) {
        this.createdManual = createdManual;
        return this;
    }

    @Override
    public String getErpId() {
        return erpId;
    }

    public ProductMeta setErpId(String erpId) {
        this.erpId = erpId;
        return this;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public ProductMeta setError(boolean error) {
        this.error = error;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public ProductMeta setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    /**
     * The image as the cabinet sends it: an http(s) link or Base64 content.
     */
    @Override
    @JsonIgnore
    public String getImageUrl() {
        // Returns the same field as getImage; @JsonIgnore keeps Jackson from writing the value a
        // second time as an imageUrl property.
        return image;
    }

    @Override
    public Integer getMinAge() {
        return minAge;
    }

    public ProductMeta setMinAge(Integer minAge) {
        this.minAge = minAge;
        return this;
    }

    @Override
    public CRPTProductGroup getCrptProductGroup() {
        return crptProductGroup;
    }

    public ProductMeta setCrptProductGroup(CRPTProductGroup crptProductGroup) {
        this.crptProductGroup = crptProductGroup;
        return this;
    }

    @Override
    public boolean isExcise() {
        return excise;
    }

    public ProductMeta setExcise(boolean excise) {
        this.excise = excise;
        return this;
    }
}
