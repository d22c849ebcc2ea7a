/*
 * Receipt section of the purchase event, holding the line items, totals and extras. It is
 * assembled through chained setters that each return this. deviceId and storeId both hold the
 * license UUID, which is read once when the class loads, so every instance sends the same value in
 * both fields.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;

public class PurchaseData {

    @JsonIgnore
    private static final UUID uuid = SettingsManager.getSettings(LicenseSettings.class).getUUID();

    @JsonProperty("deviceId")
    private final String deviceId = uuid.toString();

    @JsonProperty("storeId")
    private final String storeId = uuid.toString();

    private List<PurchaseItem> items;

    @JsonProperty("totalDiscount")
    private BigDecimal totalDiscount;

    @JsonProperty("totalAmount")
    private BigDecimal totalAmount;

    /**
     * Carries the client phone and the discount apply type; PurchaseRequest builds it from the
     * phone and the purchase ext data.
     */
    private PurchaseExtras extras;

    public PurchaseData setItems(List<PurchaseItem> positions) {
        this.items = positions;
        return this;
    }

    public PurchaseData setTotalDiscount(BigDecimal totalDiscount) {
        this.totalDiscount = totalDiscount;
        return this;
    }

    public PurchaseData setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
        return this;
    }

    public PurchaseData setExtras(PurchaseExtras extras) {
        this.extras = extras;
        return this;
    }
}
