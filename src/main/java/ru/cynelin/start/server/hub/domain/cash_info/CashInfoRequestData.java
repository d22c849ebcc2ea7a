/*
 * Carries the register's report to the hub: setters return this for chaining, and getters read
 * each field back. equals compares every field except localTime. hashCode uses only product,
 * version and utmClientRegId, a subset of those fields, so equal reports always hash alike.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Objects;

import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.update.UpdateProduct;

/**
 * The register information sent to the hub. equals leaves out the local time, so unchanged data
 * is recognised and not sent again.
 */
public class CashInfoRequestData implements BaseRequestData {
    private String product;
    private String version;
    private ShopInfo shopInfo;
    private ZonedDateTime jacartaExpireDate;
    private LocalDateTime kktExpireDate;
    /**
     * The register's current clock. It is not part of equals or hashCode, so a fresh time on each
     * report does not make it differ from the last one.
     */
    private ZonedDateTime localTime;
    private String utmClientRegId;
    private boolean isFN;
    private KKTInfo kktInfo;
    private KKTRegistrationInfo kktRegistrationInfo;

    public CashInfoRequestData setVersion(UpdateProduct product, String version) {
        // Product and version are set together; the product is kept as its toString text, or null
        // when none is given.
        this.product = product == null ? null : product.toString();
        this.version = version;
        return this;
    }

    public CashInfoRequestData setShopInfo(ShopInfo shopInfo) {
        this.shopInfo = shopInfo;
        return this;
    }

    public CashInfoRequestData setJacartaExpireDate(ZonedDateTime jacartaExpireDate) {
        this.jacartaExpireDate = jacartaExpireDate;
        return this;
    }

    public CashInfoRequestData setKktExpireDate(LocalDateTime kktExpireDate) {
        this.kktExpireDate = kktExpireDate;
        return this;
    }

    public CashInfoRequestData setLocalTime(ZonedDateTime localTime) {
        this.localTime = localTime;
        return this;
    }

    public CashInfoRequestData setUtmClientRegId(String utmClientRegId) {
        this.utmClientRegId = utmClientRegId;
        return this;
    }

    public CashInfoRequestData setIsFN(boolean isFN) {
        this.isFN = isFN;
        return this;
    }

    public CashInfoRequestData setKktInfo(KKTInfo kktInfo) {
        this.kktInfo = kktInfo;
        return this;
    }

    public CashInfoRequestData setKktRegistrationInfo(KKTRegistrationInfo kktRegistrationInfo) {
        this.kktRegistrationInfo = kktRegistrationInfo;
        return this;
    }

    public String getProduct() {
        return product;
    }

    public String getVersion() {
        return version;
    }

    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    public ZonedDateTime getJacartaExpireDate() {
        return jacartaExpireDate;
    }

    public LocalDateTime getKktExpireDate() {
        return kktExpireDate;
    }

    public ZonedDateTime getLocalTime() {
        return localTime;
    }

    public String getUtmClientRegId() {
        return utmClientRegId;
    }

    public boolean getIsFN() {
        return isFN;
    }

    public KKTInfo getKktInfo() {
        return kktInfo;
    }

    public KKTRegistrationInfo getKktRegistrationInfo() {
        return kktRegistrationInfo;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null, so equals(null) is false without a separate
        // check.
        if (!(o instanceof CashInfoRequestData)) return false;
        CashInfoRequestData d = (CashInfoRequestData) o;
        // isFN is a primitive and is compared with ==. The other fields use Objects.equals, which
        // treats two nulls as equal, so fields left unset on both sides match.
        return isFN == d.isFN && Objects.equals(product, d.product) && Objects.equals(version, d.version)
                && Objects.equals(shopInfo, d.shopInfo) && Objects.equals(jacartaExpireDate, d.jacartaExpireDate)
                && Objects.equals(kktExpireDate, d.kktExpireDate) && Objects.equals(utmClientRegId, d.utmClientRegId)
                && Objects.equals(kktInfo, d.kktInfo) && Objects.equals(kktRegistrationInfo, d.kktRegistrationInfo);
    }

    @Override
    public int hashCode() {
        // Hashing fewer fields than equals keeps the contract, because reports equal in all
        // compared fields share these three values. Reports that differ only in other fields
        // collide, which is allowed.
        return Objects.hash(product, version, utmClientRegId);
    }
}
