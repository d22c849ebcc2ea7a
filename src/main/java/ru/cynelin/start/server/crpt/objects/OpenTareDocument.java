/*
 * Builds the body of a tap-connection document from a purchase. Positions with a non-empty excise
 * barcode and a beer product group become products that carry the barcode as cis. The group of the
 * first such position is kept beside them but left out of the JSON. The caller reads isNotEmpty to
 * skip a purchase with no kegs and getGroup to learn which group the document belongs to.
 */
package ru.cynelin.start.server.crpt.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.utils.time.Now;

/**
 * Document CONNECT_TAP: the beer kegs of a tare-opening purchase connected to the tap.
 */
public class OpenTareDocument {
    @JsonProperty("inn")
    private final String inn;
    @JsonProperty("kpp")
    private final String kpp;
    @JsonProperty("fias_id")
    private final String fiasId;
    @JsonProperty("connect_date")
    private final String connectDate = LocalDate.from(Now.localDateTime()).toString();
    @JsonProperty("products")
    private final List<Product> products;
    @JsonIgnore
    private final CRPTProductGroup group;

    public OpenTareDocument(String inn, String kpp, String fiasId, PurchaseEntity purchase) {
        this.inn = inn;
        this.kpp = kpp;
        this.fiasId = fiasId;
        // The null checks come before isBeer, so positions without a product or group are dropped
        // instead of failing.
        List<PositionEntity> kegs = purchase.getPositions().stream()
                .filter(p -> StringUtils.isNotEmpty(p.getExciseBarcode()) && p.getProduct() != null
                        && p.getProduct().getCrptProductGroup() != null && p.getProduct().getCrptProductGroup().isBeer())
                .collect(Collectors.toList());
        this.products = kegs.stream().map(p -> new Product(p.getExciseBarcode())).collect(Collectors.toList());
        this.group = kegs.stream().map(p -> p.getProduct().getCrptProductGroup()).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @JsonIgnore
    public boolean isNotEmpty() {
        return !products.isEmpty();
    }

    @JsonIgnore
    public CRPTProductGroup getGroup() {
        return group;
    }

    static class Product {
        @JsonProperty("cis")
        private final String cis;

        Product(String cis) {
            this.cis = cis;
        }
    }
}
