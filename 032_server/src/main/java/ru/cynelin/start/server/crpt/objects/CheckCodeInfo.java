/*
 * Holds the result of checking one marking code as read from JSON, with field defaults that remain
 * when the response omits a key and setters that return this so calls can chain. The product group
 * is derived from the first entry of groupIds. getOwner combines the ownership flag with that
 * group, the tracking flag and the current date, and getLocalizedMessage turns errorCode into a
 * fixed Russian text or falls back to the message field.
 */
package ru.cynelin.start.server.crpt.objects;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;

import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.server.crpt.json.LocalDateTimeDeserializer;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.hub.domain.PackageType;
import ru.cynelin.utils.time.Now;

/**
 * Общий класс для описания различных кодов маркировки
 */
public class CheckCodeInfo {
    @JsonProperty("cis")
    private String cis;
    /**
     * Defaults on this and the other wrapper fields (valid, verified, realizable, isOwner and
     * found true; utilised, sold, grayZone and isBlocked false; errorCode 0) hold only when the
     * JSON omits the key; an explicit null in the JSON replaces them with null.
     */
    @JsonProperty("valid")
    private Boolean valid = true;
    @JsonProperty("printView")
    private String printView;
    @JsonProperty("gtin")
    private String gtin;
    /**
     * Only the first element is read by getProductGroup; setProductGroup replaces the whole list.
     */
    @JsonProperty("groupIds")
    private List<Integer> groupIds;
    @JsonProperty("verified")
    private Boolean verified = true;
    @JsonProperty("realizable")
    private Boolean realizable = true;
    @JsonProperty("utilised")
    private Boolean utilised = false;
    /**
     * Reading goes through LocalDateTimeDeserializer, so a value matching neither of its formats,
     * or a year before 1900, leaves the field null instead of failing the whole response.
     */
    @JsonProperty("expireDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime expireDate;
    /**
     * Read under the same rules as expireDate, so it too may be null after reading.
     */
    @JsonProperty("productionDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime productionDate;
    @JsonProperty("prVetDocument")
    private String prVetDocument;
    @JsonProperty("isOwner")
    private Boolean isOwner = true;
    @JsonProperty("errorCode")
    private Integer errorCode = 0;
    /**
     * Primitive, so a missing isTracking key reads as false; getOwner uses this flag for
     * water-group codes.
     */
    @JsonProperty("isTracking")
    private boolean tracking;
    @JsonProperty("sold")
    private Boolean sold = false;
    /**
     * Read through CISInfo.PackageTypeDeserialize; UNIT remains when the key is absent.
     */
    @JsonProperty("packageType")
    @JsonDeserialize(using = CISInfo.PackageTypeDeserialize.class)
    private PackageType packageType = PackageType.UNIT;
    @JsonProperty("parent")
    private String parent;
    /**
     * The aliases let responses spelled grayzone or greyzone fill the same field as grayZone.
     */
    @JsonProperty("grayZone")
    @JsonAlias({"grayzone", "greyzone", "grayZone"})
    private Boolean grayZone = false;
    @JsonProperty("mrp")
    private Long maxRetailPrice;
    @JsonProperty("smp")
    private Integer smp;
    /**
     * The second alias is written with a Unicode escape, so a key spelled with that character is
     * also read into this field.
     */
    @JsonProperty("isBlocked")
    @JsonAlias({"isBlocked", "isBlo\u0441ked"})
    private Boolean isBlocked = false;
    /**
     * Starts as an empty mutable list, so getOgvs returns non-null unless the JSON sends null.
     */
    @JsonProperty("ogvs")
    private List<String> ogvs = new ArrayList<>();
    @JsonProperty("producerInn")
    private String producerInn;
    @JsonProperty("found")
    private Boolean found = true;
    @JsonProperty("innerUnitCount")
    private Long innerUnitCount;
    @JsonProperty("soldUnitCount")
    private Long soldUnitCount;

    @JsonProperty("message")
    private String message;

    public String getCis() {
        return cis;
    }

    public CheckCodeInfo setCis(String cis) {
        this.cis = cis;
        return this;
    }

    public Boolean getValid() {
        return valid;
    }

    public CheckCodeInfo setValid(Boolean valid) {
        this.valid = valid;
        return this;
    }

    public String getPrintView() {
        return printView;
    }

    public CheckCodeInfo setPrintView(String printView) {
        this.printView = printView;
        return this;
    }

    public String getGtin() {
        return gtin;
    }

    public CheckCodeInfo setGtin(String gtin) {
        this.gtin = gtin;
        return this;
    }

    public List<Integer> getGroupIds() {
        return groupIds;
    }

    public CheckCodeInfo setGroupIds(List<Integer> groupIds) {
        this.groupIds = groupIds;
        return this;
    }

    public Boolean getVerified() {
        return verified;
    }

    public CheckCodeInfo setVerified(Boolean verified) {
        this.verified = verified;
        return this;
    }

    public Boolean getRealizable() {
        return realizable;
    }

    public CheckCodeInfo setRealizable(Boolean realizable) {
        this.realizable = realizable;
        return this;
    }

    public Boolean getUtilised() {
        return utilised;
    }

    public CheckCodeInfo setUtilised(Boolean utilised) {
        this.utilised = utilised;
        return this;
    }

    public LocalDateTime getExpireDate() {
        return expireDate;
    }

    public CheckCodeInfo setExpireDate(LocalDateTime expireDate) {
        this.expireDate = expireDate;
        return this;
    }

    public LocalDateTime getProductionDate() {
        return productionDate;
    }

    public CheckCodeInfo setProductionDate(LocalDateTime productionDate) {
        this.productionDate = productionDate;
        return this;
    }

    public String getPrVetDocument() {
        return prVetDocument;
    }

    /**
     * Returns the stored flag unchanged when it is true or when the product group requires the
     * owner check; an unknown group, null from getProductGroup, counts as requiring it. Only a
     * false flag on a group that skips the check is overridden below. isOwner must be non-null
     * here, because the condition unboxes it.
     */
    public Boolean getOwner() {
        CRPTProductGroup productGroup = getProductGroup();
        boolean checkOwner = Optional.ofNullable(productGroup).map(CRPTProductGroup::isCheckOwner).orElse(true);
        if (isOwner || checkOwner) {
            return isOwner;
        }
        else if(productGroup == CRPTProductGroup.water
                && (!Now.localDate().isBefore(LocalDate.of(2025, Month.MARCH, 1)) || DebugUtils.hasDebugFlag())) {
            // Once the current date reaches the fixed cutoff, or the debug flag is set, ownership
            // of a water code is the opposite of tracking: tracking true gives false and tracking
            // false gives true.
            return !tracking;
        }
        else {
            // Other groups that skip the owner check, and water before the cutoff without the
            // debug flag, are reported as owned even though isOwner is false.
            return true;
        }
    }

    public CheckCodeInfo setOwner(Boolean owner) {
        isOwner = owner;
        return this;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public CheckCodeInfo setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public boolean isTracking() {
        return tracking;
    }

    public CheckCodeInfo setTracking(boolean tracking) {
        this.tracking = tracking;
        return this;
    }

    public Boolean getSold() {
        return sold;
    }

    public CheckCodeInfo setSold(Boolean sold) {
        this.sold = sold;
        return this;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public CheckCodeInfo setPackageType(PackageType packageType) {
        this.packageType = packageType;
        return this;
    }

    public String getProducerInn() {
        return producerInn;
    }

    public CheckCodeInfo setProducerInn(String producerInn) {
        this.producerInn = producerInn;
        return this;
    }

    public Boolean getFound() {
        return found;
    }

    public CheckCodeInfo setFound(Boolean found) {
        this.found = found;
        return this;
    }

    @JsonIgnore
    public CRPTProductGroup getProductGroup() {
        // Maps the first group id through CRPTProductGroup.ofCrptCode; null or empty groupIds give
        // null.
        if (groupIds != null && !groupIds.isEmpty()) {
            return CRPTProductGroup.ofCrptCode(groupIds.iterator().next());
        }
        return null;
    }

    public void setProductGroup(CRPTProductGroup crptProductGroup) {
        // Stores a single-element list that cannot be modified afterwards; the group must be
        // non-null because its code is read at once.
        this.groupIds = Collections.singletonList(crptProductGroup.getCrptCode());
    }

    public Long getInnerUnitCount() {
        return innerUnitCount;
    }

    public CheckCodeInfo setInnerUnitCount(Long innerUnitCount) {
        this.innerUnitCount = innerUnitCount;
        return this;
    }

    public Long getSoldUnitCount() {
        return soldUnitCount;
    }

    public CheckCodeInfo setSoldUnitCount(Long soldUnitCount) {
        this.soldUnitCount = soldUnitCount;
        return this;
    }

    public String getParent() {
        return parent;
    }

    public Boolean getGrayZone() {
        return grayZone;
    }

    public CheckCodeInfo setGrayZone(Boolean grayZone) {
        this.grayZone = grayZone;
        return this;
    }

    public Long getMaxRetailPrice() {
        return maxRetailPrice;
    }

    public CheckCodeInfo setMaxRetailPrice(Long maxRetailPrice) {
        this.maxRetailPrice = maxRetailPrice;
        return this;
    }

    public Integer getSmp() {
        return smp;
    }

    public CheckCodeInfo setSmp(Integer smp) {
        this.smp = smp;
        return this;
    }

    public Boolean getBlocked() {
        return isBlocked;
    }

    public CheckCodeInfo setBlocked(Boolean blocked) {
        isBlocked = blocked;
        return this;
    }

    public List<String> getOgvs() {
        return ogvs;
    }

    public String getMessage() {
        return message;
    }

    public CheckCodeInfo setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getLocalizedMessage(){
        // A null errorCode is treated as 0. Codes 0 to 10 map to fixed texts, and any other code,
        // such as 42, returns the message field from the response, which may be null.
        int code = ObjectUtils.defaultIfNull(this.errorCode, 0);
        switch (code){
            case 0: return "ошибки отсутствуют";
            case 1: return "«Ошибка валидации КМ»";
            case 2: return "«КМ не содержит GTIN»";
            case 3: return "«КМ не содержит серийный номер»";
            case 4: return "«КМ содержит недопустимые символы»";
            case 5: return "«Ошибка верификации крипто-подписи КМ (формат крипто-подписи не соответствует типу КМ)»";
            case 6: return "«Ошибка верификации крипто-подписи КМ (крипто-подпись не валидная)»";
            case 7: return "«Ошибка верификации крипто-подписи КМ (крипто-ключ не валиден)»";
            case 8: return "«КМ не прошел верификацию в стране эмитента»";
            case 9: return "«Найденные AI в КМ не поддерживаются»";
            case 10: return "«КМ не найден в ГИС МТ»";
            default: return message;
        }
    }
}
