/*
 * Holds what a check said about one marking code: the code, GTIN, product group, package type,
 * status, owner and producer data, dates, unit counts, price limits and the identifiers of the
 * check request. Each constructor maps one source: the local module's database answer, the first
 * entry of an online check answer, one entry of a codes information answer judged against the
 * seller's INN, or a code that could not be checked. Fields a constructor does not set keep their
 * defaults, so owner stays true and status may stay null. When read from JSON, package type and
 * product group go through the nested deserializers, while veterinary and report data are skipped
 * and attached later through setters. toStatistic and toString render the result as a
 * tab-separated log line and as multi-line text.
 */
package ru.cynelin.start.server.hub.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.VeterinaryData;
import ru.cynelin.edo.cis.Status;
import ru.cynelin.server.crpt.CRPTReportData;
import ru.cynelin.start.server.crpt.domain.CodesCheckResponse;
import ru.cynelin.start.server.crpt.objects.CheckCodeInfo;
import ru.cynelin.start.server.crpt.objects.CisInfoItem;
import ru.cynelin.start.server.localcrpt.domain.CisInfoData;
import ru.cynelin.start.server.localcrpt.domain.GetCisFromDatabaseResponse;

public class CISInfo {

    private String cis;
    private String gtin;
    private String productName;
    private String parent;
    @JsonDeserialize(using = PackageTypeDeserialize.class)
    private PackageType packageType;
    /**
     * The online check constructor gives DK_NOT_FOUND, RETIRED or INTRODUCED, and the unreachable
     * constructor gives UNREACHABLE. A codes information entry gives any Status matched by name,
     * and the database constructor leaves it null.
     */
    private Status status;
    private String ownerInn;
    private String ownerName;
    private LocalDateTime producedDate;
    private String producerInn;
    private String producerName;
    /**
     * Read by name, case ignored; an unknown name gives null.
     */
    @JsonDeserialize(using = CRPTProductGroupDeserialize.class)
    private CRPTProductGroup productGroup;
    private LocalDateTime expireDate;
    /**
     * No constructor sets it; it is filled only through setExpirationDuration.
     */
    private Integer expirationDuration;
    /**
     * Together with soldUnitCount it feeds getLeftUnitCount; both come only from the online check
     * answer or a setter.
     */
    private Long innerUnitCount;
    private Long soldUnitCount;
    /**
     * Both price limits come only from the online check answer; the minimum is taken from its smp
     * value.
     */
    private Long maxRetailPrice;
    private Long minRetailPrice;
    /**
     * Defaults to true, so the database and unreachable constructors, and a codes information
     * entry without cisInfo, report the code as the seller's.
     */
    private boolean owner = true;
    /**
     * Set only by the online check constructor, where a true value also forces status RETIRED.
     */
    private boolean sold;
    /**
     * Null when the source reported no error; toStatistic then prints an empty column.
     */
    private String errorMessage;
    /**
     * reqId through reqVersion and checkedOffline are copied only from an online check answer; the
     * other constructors leave them null or false.
     */
    private String reqId;
    private String reqTimestamp;
    private String reqInst;
    private String reqVersion;
    private boolean checkedOffline;
    /**
     * Excluded from JSON reading and writing, like reportData below; both are attached through
     * their setters.
     */
    @JsonIgnore
    private VeterinaryData veterinaryData;
    @JsonIgnore
    private CRPTReportData reportData;

    /**
     * True when the local module reports the code as blocked for sale.
     */
    private boolean blocked;

    public CISInfo() {
    }

    /**
     * The code as the local CRPT module's database knows it.
     */
    public CISInfo(GetCisFromDatabaseResponse response) {
        // Only code, GTIN and the blocked flag are known here; status, product group and the rest
        // stay null, and owner keeps its default true.
        CisInfoData data = response.getCisInfoData();
        this.cis = data.getCis();
        this.gtin = data.getGtin();
        this.blocked = data.isBlocked();
    }

    /**
     * The first code of an online check answer (of the marking service or relayed by the ESM);
     * the group comes from the answer, else the one asked for.
     */
    public CISInfo(CodesCheckResponse response, CRPTProductGroup group) {
        // Expects at least one code in the answer, because List.get(0) on an empty list throws
        // IndexOutOfBoundsException; any further codes are ignored.
        CheckCodeInfo code = response.getCodes().get(0);
        this.cis = code.getCis();
        this.gtin = code.getGtin();
        // The answer's own group wins, and group is used only when the answer has none.
        this.productGroup = Optional.ofNullable(code.getProductGroup()).orElse(group);
        this.packageType = code.getPackageType();
        this.parent = code.getParent();
        this.producerInn = code.getProducerInn();
        this.producedDate = code.getProductionDate();
        this.expireDate = code.getExpireDate();
        // The flags tolerate null: a missing blocked or sold flag means false, while a missing
        // owner flag means true, so only an explicit false takes ownership away.
        this.blocked = Boolean.TRUE.equals(code.getBlocked());
        this.owner = !Boolean.FALSE.equals(code.getOwner());
        this.sold = Boolean.TRUE.equals(code.getSold());
        this.innerUnitCount = code.getInnerUnitCount();
        this.soldUnitCount = code.getSoldUnitCount();
        this.maxRetailPrice = code.getMaxRetailPrice();
        // A null smp stays null; otherwise it is narrowed to long with longValue.
        this.minRetailPrice = code.getSmp() == null ? null : code.getSmp().longValue();
        // Precedence: not found comes first, then retired, else introduced. && binds tighter than
        // ||, so retired means sold, or utilised and not explicitly realizable. For example,
        // sold=false, utilised=true and realizable=null give RETIRED, while realizable=true gives
        // INTRODUCED.
        if (!Boolean.TRUE.equals(code.getFound())) {
            this.status = Status.DK_NOT_FOUND;
        } else if (this.sold || Boolean.TRUE.equals(code.getUtilised()) && !Boolean.TRUE.equals(code.getRealizable())) {
            this.status = Status.RETIRED;
        } else {
            this.status = Status.INTRODUCED;
        }
        // An error code of null or 0 means no error, and errorMessage then stays null.
        if (code.getErrorCode() != null && code.getErrorCode() != 0) {
            this.errorMessage = code.getLocalizedMessage();
        }
        // Request identifiers and the offline flag come from the answer itself, not from the code
        // entry.
        this.reqId = response.getReqId();
        this.reqTimestamp = response.getReqTimestamp();
        this.reqInst = response.getInst();
        this.reqVersion = response.getVersion();
        this.checkedOffline = response.isCheckedOffline();
    }

    /**
     * An entry of the codes information answer; the code is the seller's when its owner INN is
     * inn. An entry with an error is a code unknown to the marking service.
     */
    public CISInfo(String inn, CisInfoItem item) {
        // Without cisInfo, only the error branch below can fill anything and every other field
        // keeps its default.
        if (item.getCisInfo() != null) {
            // A null or empty returned code falls back to the code as it was requested.
            this.cis = StringUtils.defaultIfEmpty(item.getCisInfo().getCis(), item.getCisInfo().getRequestedCis());
            this.gtin = item.getCisInfo().getGtin();
            this.productName = item.getCisInfo().getProductName();
            this.parent = item.getCisInfo().getParent();
            // Package type and status are matched by name with case ignored; an unknown or null
            // name leaves them null rather than failing.
            this.packageType = enumOf(PackageType.class, item.getCisInfo().getPackageType());
            this.status = enumOf(Status.class, item.getCisInfo().getStatus());
            this.ownerInn = item.getCisInfo().getOwnerInn();
            this.ownerName = item.getCisInfo().getOwnerName();
            this.producedDate = item.getCisInfo().getProducedDate();
            this.producerInn = item.getCisInfo().getProducerInn();
            this.producerName = item.getCisInfo().getProducerName();
            this.expireDate = item.getCisInfo().getExpirationDate();
            // Here the group is looked up by its marking-service id, while JSON reading looks it
            // up by name.
            this.productGroup = CRPTProductGroup.ofCrptCode(item.getCisInfo().getProductGroupId());
            // A missing owner INN counts as the seller's; otherwise the owner INN must equal inn
            // exactly.
            this.owner = ownerInn == null || StringUtils.equals(inn, ownerInn);
        }
        // This runs after the data block, so an error code overrides any status read from cisInfo
        // with DK_NOT_FOUND, while the other fields already filled stay.
        if (item.getErrorCode() != null) {
            this.status = Status.DK_NOT_FOUND;
            this.errorMessage = item.getErrorMessage();
        }
    }

    /**
     * A code that could not be checked: the message tells why.
     */
    public CISInfo(String cis, CRPTProductGroup group, String errorMessage) {
        // Only code, group and message are kept; owner stays true and every other field stays
        // null.
        this.cis = cis;
        this.productGroup = group;
        this.errorMessage = errorMessage;
        this.status = Status.UNREACHABLE;
    }

    /**
     * Linear scan over the constants comparing names with case ignored. For example, 'level2'
     * gives LEVEL2; a null or unmatched name gives null, since equalsIgnoreCase(null) is false.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        return Arrays.stream(type.getEnumConstants()).filter(e -> e.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * One line of the statistics log: the code and what the check said of it.
     */
    public static String toStatistic(String exciseBarcode, CISInfo info) {
        // A missing check result still yields a line: the barcode, a tab and the word null.
        if (info == null) {
            return exciseBarcode + "\tnull";
        }
        // Eight tab-separated columns. A null gtin, status or group prints as 'null', and a null
        // message prints as an empty string, so the line then ends with a tab.
        return String.join("\t", exciseBarcode, String.valueOf(info.gtin), String.valueOf(info.status),
                "blocked=" + info.blocked, "owner=" + info.owner, "sold=" + info.sold,
                String.valueOf(info.productGroup), StringUtils.defaultString(info.errorMessage));
    }

    public boolean isBlocked() {
        return blocked;
    }

    public CRPTReportData getReportData() {
        return reportData;
    }

    /**
     * Returns this so it can be chained after a constructor.
     */
    public CISInfo setReportData(CRPTReportData reportData) {
        this.reportData = reportData;
        return this;
    }

    public LocalDateTime getExpireDate() {
        return expireDate;
    }

    public CISInfo setExpireDate(LocalDateTime expireDate) {
        this.expireDate = expireDate;
        return this;
    }

    /**
     * Hours the product keeps after the keg is opened.
     */
    public Integer getExpirationDuration() {
        return expirationDuration;
    }

    public void setExpirationDuration(Integer expirationDuration) {
        this.expirationDuration = expirationDuration;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * A null product group gives false; otherwise the group decides.
     */
    public boolean isExpireDurationRequired() {
        return productGroup != null && productGroup.isExpireDurationRequired();
    }

    public Long getInnerUnitCount() {
        return innerUnitCount;
    }

    public void setInnerUnitCount(Long innerUnitCount) {
        this.innerUnitCount = innerUnitCount;
    }

    /**
     * As with isExpireDurationRequired, a null group gives false.
     */
    public boolean isBeer() {
        return productGroup != null && productGroup.isBeer();
    }

    /**
     * Why the code may not be sold: it is blocked by the regulator.
     */
    public String getBlockedDescription() {
        // The localized text takes the code as its argument and is built whatever the blocked flag
        // says, so check isBlocked before showing it.
        return V.L("Purchase.AddPosition.Error.Blocked", cis);
    }

    /**
     * The veterinary document entered for this code; null until entered.
     */
    public VeterinaryData getVeterinaryData() {
        return veterinaryData;
    }

    public void setVeterinaryData(VeterinaryData veterinaryData) {
        this.veterinaryData = veterinaryData;
    }

    /**
     * Units left in the package: inner units less the sold ones; null when not counted.
     */
    public Long getLeftUnitCount() {
        // For example, 20 inner and 5 sold give 15, and 20 inner with no sold count give 20. No
        // inner count gives null whatever was sold.
        return innerUnitCount == null ? null : innerUnitCount - (soldUnitCount == null ? 0 : soldUnitCount);
    }

    public Long getMaxRetailPrice() {
        return maxRetailPrice;
    }

    public Long getMinRetailPrice() {
        return minRetailPrice;
    }

    public boolean isOwner() {
        return owner;
    }

    public boolean isSold() {
        return sold;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getReqId() {
        return reqId;
    }

    public String getReqTimestamp() {
        return reqTimestamp;
    }

    public String getReqInst() {
        return reqInst;
    }

    public String getReqVersion() {
        return reqVersion;
    }

    public boolean isCheckedOffline() {
        return checkedOffline;
    }

    /**
     * Package type by name, case ignored; an unknown name gives UNIT.
     */
    public static class PackageTypeDeserialize extends JsonDeserializer<PackageType> {
        @Override
        public PackageType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // An unmatched name falls back to UNIT here, whereas enumOf in the codes information
            // constructor leaves the type null.
            return Optional.ofNullable(enumOf(PackageType.class, p.getValueAsString())).orElse(PackageType.UNIT);
        }
    }

    /**
     * Used for the productGroup field; ofName is the lookup by name, while the codes information
     * constructor uses ofCrptCode.
     */
    public static class CRPTProductGroupDeserialize extends JsonDeserializer<CRPTProductGroup> {
        @Override
        public CRPTProductGroup deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return CRPTProductGroup.ofName(p.getValueAsString());
        }
    }

    public String getParent() {
        return parent;
    }

    public String getCis() {
        return cis;
    }

    public String getGtin() {
        return gtin;
    }

    public LocalDateTime getProducedDate() {
        return producedDate;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public String getOwnerInn() {
        return ownerInn;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Status getStatus() {
        return status;
    }

    public CRPTProductGroup getProductGroup() {
        return productGroup;
    }

    public String getProducerName() {
        return producerName;
    }

    @Override
    public String toString() {
        // Multi-line text with CRLF breaks and tab indentation. Parent, cis, gtin and productName
        // always print, even as null; the remaining listed fields print only when set, and counts
        // and prices are not printed.
        StringBuilder sb = new StringBuilder("CISInfo{\r\n");
        sb.append("\t\t").append("parent='").append(parent).append("',").append("\r\n");
        sb.append("\t\t").append("cis='").append(cis).append("',").append("\r\n");
        sb.append("\t\t").append("gtin='").append(gtin).append("',").append("\r\n");
        sb.append("\t\t").append("productName='").append(productName).append("',").append("\r\n");
        if (packageType != null) {
            // Shows the type name followed by its description in parentheses.
            sb.append("\t\t").append("packageType=").append(packageType).append(" (")
                    .append(packageType.getDescription()).append(")").append(",").append("\r\n");
        }
        if (status != null) {
            sb.append("\t\t").append("status=").append(status).append(",").append("\r\n");
        }

        if (ownerInn != null) {
            sb.append("\t\t").append("ownerInn='").append(ownerInn).append("',").append("\r\n");
        }

        if (ownerName != null) {
            sb.append("\t\t").append("ownerName='").append(ownerName).append("',").append("\r\n");
        }

        if (producedDate != null) {
            sb.append("\t\t").append("producedDate=").append(producedDate).append(",").append("\r\n");
        }

        if (producerInn != null) {
            sb.append("\t\t").append("producerInn='").append(producerInn).append("',").append("\r\n");
        }

        if (producerName != null) {
            sb.append("\t\t").append("producerName='").append(producerName).append("'").append("\r\n");
        }

        if (productGroup != null) {
            sb.append("\t\t").append("productGroup='").append(productGroup).append("'").append("\r\n");
        }
        sb.append('\t').append('}');
        return sb.toString();

    }

    public String getProducerInn() {
        return producerInn;
    }

    public String getProductName() {
        return productName;
    }
}
