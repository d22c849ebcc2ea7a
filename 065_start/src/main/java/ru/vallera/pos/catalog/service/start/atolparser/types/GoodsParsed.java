/*
 * Holds one parsed catalog row, which is either a goods item or a group depending on isGoods,
 * filled through setters, many of which return this for chaining. validate checks the codes and,
 * for goods, price, minimum price, discount limit, country code and goods attribute, throwing
 * CatalogParserException on the first failure. It then calls truncateOutOfRangeFields to fill
 * defaults: a name built from the code, a measure code derived from type and precision, a group's
 * own code as its parent, and an alcohol type code. validate also rewrites values, clearing a zero
 * minimum price and a 10000 discount limit to null.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.utils.EgaisUtils;
import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

public class GoodsParsed implements ParsedDataType, Cloneable {

    /**
     * The code limit applies to both code and parentGroupCode; the name limit also caps
     * additionalInfo.
     */
    public static final int MAX_CODE_LENGTH = 30;
    public static final int MAX_NAME_LENGTH = 255;

    /**
     * Inclusive upper bound for price and minPrice in validateGoodsSpecificFields.
     */
    private static final long MAX_1S_PRICE = 99999999999999L;
    /**
     * Drives the measure code chosen in fillTypeAndMeasure and the group chosen in
     * fillCrptGroupCode; getDiscriminator reads it directly.
     */
    private ProductType type;
    private long price;
    @Nullable
    private Long minPrice;
    /**
     * Bounded by 10000 in validate, where a value of exactly 10000 is cleared to null.
     */
    @Nullable
    private Long maxDiscountPercent;

    private String name;

    private String code;

    private String parentGroupCode;

    /**
     * True by default; false marks the row as a group, which skips the goods checks and measure
     * filling in validate.
     */
    private boolean isGoods = true;

    /**
     * May stay null, in which case getBarcodes returns an empty set while toString prints null.
     */
    private Set<String> barcodes;

    /**
     * Only its fractional part matters: fillTypeAndMeasure treats a fraction farther than 0.0001
     * from a whole number as a fractional unit.
     */
    private double precision;

    private Long discountScheme;

    private DiscountType discountType = DiscountType.NOT_DEFINED;

    private Set<String> articles;

    private BigDecimal capacity;

    private BigDecimal alcContent;

    private String alcoholTypeCode;
    private Set<String> alcoholCodes = new HashSet<>();

    private String measureCode;

    private Tax tax = Tax.DEFAULT;

    private String remoteId;

    private String erpId;

    private  String imageUrl;

    private String imageContent;

    private boolean deleted;

    private DataSource source = DataSource.UNKNOWN;

    private EgaisProducer producer;

    private  Integer sortOrder;

    private String shortName;

    private String parentRemoteId;

    private String originCountryCode;
    private String customEntryNum;
    private Long exciseDuty;
    /**
     * Defaults to the ordinal of PIECE_PRODUCT; validate rejects goods whose attribute was set to
     * null.
     */
    private Integer goodsAttribute = GoodsAttribute.PIECE_PRODUCT.ordinal();
    private boolean marked;
    private boolean excise;
    private Integer partialContent;
    private String additionalInfo;
    private CRPTProductGroup crptProductGroup;
    private Integer minAge;

    public GoodsParsed() {
    }


    public long getPrice() {
        return price;
    }

    public GoodsParsed setPrice(long price) {
        this.price = price;
        return this;
    }

    public String getName() {
        return name;
    }

    public GoodsParsed setName(String name) {
        this.name = name;
        return this;
    }

    public String getCode() {
        return code;
    }

    public GoodsParsed setCode(String code) {
        this.code = code;
        return this;
    }

    public String getParentGroupCode() {
        return parentGroupCode;
    }

    public void setParentGroupCode(String parentGroupCode) {
        this.parentGroupCode = parentGroupCode;
    }

    public boolean isGoods() {
        return isGoods;
    }

    public GoodsParsed setGoods(boolean goods) {
        isGoods = goods;
        return this;
    }

    /**
     * Returns an immutable empty set when none were set, otherwise the stored set itself, so
     * changes made through the result reach this object.
     */
    public Set<String> getBarcodes() {
        if(barcodes == null){
            return Collections.emptySet();
        }
        return barcodes;
    }

    public GoodsParsed setBarcodes(Set<String> barcodes) {
        this.barcodes = barcodes;
        return this;
    }

    public double getPrecision() {
        return precision;
    }

    public GoodsParsed setPrecision(double precision) {
        this.precision = precision;
        return this;
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Truncation and defaults apply
     * only after every check has passed, so a failing row keeps its raw values.
     */
    @Override
    public void validate() {
        if (code == null) {
            throw new CatalogParserException("В товаре отсутствует код");
        }
        if (code.length() > MAX_CODE_LENGTH) {
            throw new CatalogParserException("В товаре указан код с длиной более " + MAX_CODE_LENGTH + " символов");
        }
        // StringUtils.length counts null as 0, so a missing parent code passes.
        if(StringUtils.length(parentGroupCode) > MAX_CODE_LENGTH) {
            throw new CatalogParserException("В товаре указан код родительской группы с длиной более " + MAX_CODE_LENGTH + " символов");
        }

        if (isGoods) {
           validateGoodsSpecificFields();
        }
        truncateOutOfRangeFields();
    }

    /** Метод урезает в полях длину значений, если они больше заданной */
    public void truncateOutOfRangeFields(){
        // A blank name becomes "Товар " or "Группа " followed by the code and is then cut to 255
        // characters; for example, a group with code "12" and no name gets "Группа 12".
        setName(StringUtils.left(StringUtils.defaultIfBlank(name, ((isGoods ? "Товар " : "Группа ") + code)), MAX_NAME_LENGTH));

        if(isGoods) {
            // Passes this object as the target, so the derived measure code is written onto the
            // same instance.
            fillTypeAndMeasure(this);
        } else {
            // A group with no parent code gets its own code as its parent.
            parentGroupCode = StringUtils.defaultIfBlank(parentGroupCode, code);
        }

        // Runs for goods and groups alike, and only when no alcohol type code was given.
        if (type == ProductType.ALCOHOL && alcoholTypeCode == null) {
            alcoholTypeCode = "010";
        }
    }

    private void validateGoodsSpecificFields() throws CatalogParserException {
        if (tax == null) {
            throw new CatalogParserException("В товаре не указана станка НДС");
        }
        // isInvalidRange is inclusive at both ends: a price of 0 or MAX_1S_PRICE passes, while -1
        // fails.
        if (isInvalidRange(price, MAX_1S_PRICE)) {
            throw new CatalogParserException("В товаре указана неверная цена. Значение должно быть от 0 до " + MAX_1S_PRICE);
        }
        if (minPrice != null) {
            if (isInvalidRange(minPrice, MAX_1S_PRICE)) {
                throw new CatalogParserException("В товаре указана неверная минимальная цена. Значение должно быть от 0 до " + MAX_1S_PRICE);
            }
            // After the range check, a zero minimum price is turned into null, so later code sees
            // only positive minimums or none.
            if(minPrice.compareTo(0L) == 0) {
                minPrice = null;
            }
        }
        if (maxDiscountPercent != null) {
            if (isInvalidRange(maxDiscountPercent, 10000L)) {
                throw new CatalogParserException("В товаре указан неверный максимальный % скидки. Значение должно быть от 0 до 10000");
            }
            // The full limit of 10000 is likewise cleared to null, so any stored limit is below
            // 10000.
            if(maxDiscountPercent.compareTo(10000L) == 0) {
                maxDiscountPercent = null;
            }
        }
        // When present, the country code must be exactly 3 characters long, so an empty string
        // fails.
        if(originCountryCode != null) {
            if (originCountryCode.length() != 3) {
                throw new CatalogParserException("В товаре указан неверный код страны. Длина должна быть 3 символа");
            }
        }
        if (goodsAttribute == null) {
            throw new CatalogParserException("Товар не содержит «Признак предмета расчета» (поле goods_attribute)");
        }

    }

    /**
     * Takes the fractional part and measures its distance from the nearest whole number. 0.001
     * leaves 0.001, which is above eps, so the result is true. 1.0 leaves 0, so it is false.
     * 2.99999 leaves 0.99999, which rounds to 1 with 0.00001 left over, so it is false.
     */
    private boolean isFractionPrecision(double precision) {
        final double eps = 0.0001;
        final double v = precision - (int) precision;
        return Math.abs(v - Math.round(v)) > eps;
    }

    private void fillTypeAndMeasure(final GoodsParsed imported) {
        // An explicit measure code is kept; only a blank one is derived.
        if (StringUtils.isNotBlank(imported.getMeasureCode())) {
            return;
        }
        // The switch reads type directly, so goods reaching this point need a non-null type.
        switch (type) {
            case ALCOHOL: {
                // The condition groups as fractional precision OR (capacity present AND
                // numerically zero), where compareTo makes 0 and 0.000 equal. Either case gives
                // "л", and everything else gives "шт".
                imported.setMeasureCode(isFractionPrecision(imported.getPrecision()) || imported.getCapacity() != null &&  imported.getCapacity().compareTo(BigDecimal.ZERO) == 0 ? "л" : "шт");
                break;
            }

            case SCALABLE: {
                imported.setMeasureCode("кг");
                break;
            }

            case SHOES:
            case CLOTHES: {
                imported.setMeasureCode("шт");
                break;
            }

            default:
                // All other types get "ед" for a fractional precision and "шт" otherwise.
                imported.setMeasureCode(isFractionPrecision(imported.getPrecision()) ? "ед" : "шт");
        }
    }

    /**
     * A null value counts as in range, so optional fields pass while unset; both bounds are
     * inclusive.
     */
    private boolean isInvalidRange(Long value, long maxValue) {
        return value != null && (value.compareTo(0L) < 0 || value.compareTo(maxValue) > 0);
    }

    @Nullable
    public Long getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(@Nullable Long minPrice) {
        this.minPrice = minPrice;
    }

    @Nullable
    public Long getMaxDiscountPercent() {
        return maxDiscountPercent;
    }

    public void setMaxDiscountPercent(@Nullable Long maxDiscountPercent) {
        this.maxDiscountPercent = maxDiscountPercent;
    }

    public Long getDiscountScheme() {
        return discountScheme;
    }

    public void setDiscountScheme(Long discountScheme) {
        this.discountScheme = discountScheme;
    }

    public DiscountType getDiscountType() {
        return discountType;
    }

    public void setDiscountType(DiscountType discountType) {
        this.discountType = discountType;
    }

    public Set<String> getArticles() {
        return articles == null ? Collections.emptySet() : articles;
    }

    public void setArticles(Set<String> articles) {
        this.articles = articles;
    }

    public BigDecimal getCapacity() {
        return capacity;
    }

    public GoodsParsed setCapacity(BigDecimal capacity) {
        this.capacity = capacity;
        return this;
    }

    public BigDecimal getAlcContent() {
        return alcContent;
    }

    public GoodsParsed setAlcContent(BigDecimal alcContent) {
        this.alcContent = alcContent;
        return this;
    }

    public String getAlcoholTypeCode() {
        return alcoholTypeCode;
    }

    public GoodsParsed setAlcoholTypeCode(String alcoholTypeCode) {
        this.alcoholTypeCode = alcoholTypeCode;
        return this;
    }

    public String getMeasureCode() {
        return measureCode;
    }

    public GoodsParsed setMeasureCode(String measureCode) {
        this.measureCode = measureCode;
        return this;
    }

    /**
     * Delegates to the product type, so type must be set before this is called.
     */
    public String getDiscriminator() {
        return type.getDiscriminator();
    }

    @NotNull
    public Set<String> getAlcoholCodes() {
        return alcoholCodes;
    }

    public GoodsParsed setAlcoholCodes(@NotNull Set<String> alcoholCodes) {
        this.alcoholCodes = alcoholCodes;
        return this;
    }

    public Tax getTax() {
        return tax;
    }

    public GoodsParsed setTax(Tax tax) {
        this.tax = tax;
        return this;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageContent(String imageContent) {
        this.imageContent = imageContent;
    }

    public String getImageContent() {
        return imageContent;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public DataSource getSource() {
        return source;
    }

    public GoodsParsed setSource(DataSource source) {
        this.source = source;
        return this;
    }

    public GoodsParsed setProducer(EgaisProducer producer) {
        this.producer = producer;
        return this;
    }

    public EgaisProducer getProducer() {
        return producer;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setParentRemoteId(String parentRemoteId) {
        this.parentRemoteId = parentRemoteId;
    }

    public String getParentRemoteId() {
        return parentRemoteId;
    }

    public ProductType getType() {
        return type;
    }

    public GoodsParsed setType(ProductType type) {
        this.type = type;
        return this;
    }

    public String getOriginCountryCode() {
        return originCountryCode;
    }

    public void setOriginCountryCode(String originCountryCode) {
        this.originCountryCode = originCountryCode;
    }

    public String getCustomEntryNum() {
        return customEntryNum;
    }

    public void setCustomEntryNum(String customEntryNum) {
        this.customEntryNum = customEntryNum;
    }

    public Long getExciseDuty() {
        return exciseDuty;
    }

    public void setExciseDuty(Long exciseDuty) {
        this.exciseDuty = exciseDuty;
    }

    /**
     * Omits erpId, imageContent, marked, excise, partialContent, additionalInfo and minAge, and
     * prints alcoholCodes under the label alcoholCode.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GoodsParsed{");
        sb.append("type=").append(type);
        sb.append(", price=").append(price);
        sb.append(", minPrice=").append(minPrice);
        sb.append(", maxDiscountPercent=").append(maxDiscountPercent);
        sb.append(", name='").append(name).append('\'');
        sb.append(", code='").append(code).append('\'');
        sb.append(", parentGroupCode='").append(parentGroupCode).append('\'');
        sb.append(", isGoods=").append(isGoods);
        sb.append(", barcodes=").append(barcodes);
        sb.append(", precision=").append(precision);
        sb.append(", discountScheme=").append(discountScheme);
        sb.append(", discountType=").append(discountType);
        sb.append(", articles=").append(articles);
        sb.append(", capacity=").append(capacity);
        sb.append(", alcContent=").append(alcContent);
        sb.append(", alcoholTypeCode='").append(alcoholTypeCode).append('\'');
        sb.append(", alcoholCode='").append(alcoholCodes).append('\'');
        sb.append(", measureCode='").append(measureCode).append('\'');
        sb.append(", tax=").append(tax);
        sb.append(", remoteId='").append(remoteId).append('\'');
        sb.append(", imageUrl='").append(imageUrl).append('\'');
        sb.append(", deleted=").append(deleted);
        sb.append(", source=").append(source);
        sb.append(", producer=").append(producer);
        sb.append(", sortOrder=").append(sortOrder);
        sb.append(", shortName='").append(shortName).append('\'');
        sb.append(", parentRemoteId='").append(parentRemoteId).append('\'');
        sb.append(", originCountryCode='").append(originCountryCode).append('\'');
        sb.append(", customEntryNum='").append(customEntryNum).append('\'');
        sb.append(", exciseDuty='").append(exciseDuty).append('\'');
        sb.append(", goodsAttribute='").append(goodsAttribute).append('\'');
        sb.append(", crptProductGroup='").append(crptProductGroup).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public Integer getGoodsAttribute() {
        return goodsAttribute;
    }

    public GoodsParsed setGoodsAttribute(Integer goodsAttribute) {
        this.goodsAttribute = goodsAttribute;
        return this;
    }

    public GoodsParsed setMarked(boolean marked) {
        this.marked = marked;
        return this;
    }

    public boolean isMarked() {
        return marked;
    }

    public Integer getPartialContent() {
        return partialContent;
    }

    public void setPartialContent(Integer partialContent) {
        this.partialContent = partialContent;
    }

    /**
     * Replaces the two-character sequence backslash-n, "¦" and "|" with a real newline, then cuts
     * the result to 255 characters; "a|b" becomes "a", a newline, then "b", and null stays null.
     */
    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = StringUtils.left(StringUtils.replaceEach(additionalInfo, new String[]{"\\n", "¦", "|"}, new String[]{"\n", "\n", "\n"}), MAX_NAME_LENGTH);
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public CRPTProductGroup getCrptProductGroup() {
        return crptProductGroup;
    }

    public GoodsParsed setCrptProductGroup(CRPTProductGroup crptProductGroup) {
        this.crptProductGroup = crptProductGroup;
        return this;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the barcodes, articles and
     * alcoholCodes sets and the producer with the original. Because the class implements
     * Cloneable, the null branch is not reached.
     */
    @Override
    public GoodsParsed clone() {
        try {
            return (GoodsParsed) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Fills the group only when none is set and type is known, and returns this for chaining;
     * types without a case leave it null.
     */
    public GoodsParsed fillCrptGroupCode() {
            if (crptProductGroup == null && type != null) {
                switch (type) {
                    case ALCOHOL:
                        // Reads alcoholTypeCode as it stands, so the result depends on whether
                        // truncateOutOfRangeFields has already supplied its default. A code that
                        // EgaisUtils reports as excise leaves the group null, and any other code
                        // gives beer.
                        crptProductGroup = EgaisUtils.isExciseVCode(getAlcoholTypeCode()) ? null : CRPTProductGroup.beer;
                        break;
                    case SHOES:
                        crptProductGroup = CRPTProductGroup.shoes;
                        break;
                    case MILK:
                        crptProductGroup = CRPTProductGroup.milk;
                        break;
                    case TOBACCO:
                        crptProductGroup = CRPTProductGroup.tobacco;
                        break;
                    default:
                        break;
                }
            }
        return this;
    }

    public String getErpId() {
        return erpId;
    }

    public void setErpId(String erpId) {
        this.erpId = erpId;
    }

    public boolean isExcise() {
        return excise;
    }

    public GoodsParsed setExcise(boolean isExcise) {
        this.excise = isExcise;
        return this;
    }

    public Integer getMinAge() {
        return minAge;
    }

    public GoodsParsed setMinAge(Integer minAge) {
        this.minAge = minAge;
        return this;
    }
}
