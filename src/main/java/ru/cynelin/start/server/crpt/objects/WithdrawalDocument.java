/*
 * Builds the body of a withdrawal document in one of two ways. From a purchase, the action is
 * DRAUGHT_OPENING and the products are the positions with an excise barcode whose group is not
 * beer, sent without a volume. From tare data, the action is EXPIRATION and each entry with a mark
 * code becomes a product with its left amount. Each instance gets a new random UUID as its
 * document number and today's date for both dates. The group is excluded from the JSON and only
 * tells the caller which group the document is for.
 */
package ru.cynelin.start.server.crpt.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.egais.TareData;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.utils.time.Now;

/**
 * Document LK_RECEIPT (withdrawal from circulation): the opened kegs of groups other than beer,
 * which leave circulation when opened, or the rests of kegs written off.
 */
public class WithdrawalDocument {
    @JsonProperty("inn")
    private final String inn;
    @JsonProperty("kpp")
    private final String kpp;
    @JsonProperty("fias_id")
    private final String fiasId;
    @JsonProperty("action")
    private final String action;
    @JsonProperty("action_date")
    private final String actionDate = LocalDate.from(Now.localDateTime()).toString();
    @JsonProperty("document_type")
    private final String documentType = "OTHER";
    @JsonProperty("document_number")
    private final String documentNumber = UUID.randomUUID().toString();
    /**
     * Reuses actionDate, which is already set because field initialisers run in declaration order,
     * so both dates always match.
     */
    @JsonProperty("document_date")
    private final String documentDate = actionDate;
    @JsonProperty("products")
    private final List<Product> products;
    @JsonIgnore
    private final CRPTProductGroup group;

    public WithdrawalDocument(String inn, String fiasId, PurchaseEntity purchase) {
        this.inn = inn;
        // The purchase path takes no KPP, so this field stays null.
        this.kpp = null;
        this.fiasId = fiasId;
        this.action = "DRAUGHT_OPENING";
        // The same null checks as in the tap document guard the isNotBeer call, so positions
        // without a product or group are left out.
        List<PositionEntity> kegs = purchase.getPositions().stream()
                .filter(p -> StringUtils.isNotEmpty(p.getExciseBarcode()) && p.getProduct() != null
                        && p.getProduct().getCrptProductGroup() != null && p.getProduct().getCrptProductGroup().isNotBeer())
                .collect(Collectors.toList());
        this.products = kegs.stream().map(p -> new Product(p.getExciseBarcode(), null)).collect(Collectors.toList());
        this.group = kegs.stream().map(p -> p.getProduct().getCrptProductGroup()).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public WithdrawalDocument(String inn, String kpp, String fiasId, List<TareData> tares) {
        this.inn = inn;
        this.kpp = kpp;
        this.fiasId = fiasId;
        this.action = "EXPIRATION";
        this.products = tares.stream().filter(t -> StringUtils.isNotEmpty(t.getMarkCode()))
                .map(t -> new Product(t.getMarkCode(), t.getLeftAmount())).collect(Collectors.toList());
        // The group comes from all tares, including those dropped for lacking a mark code, so it
        // can belong to a tare that added no product.
        this.group = tares.stream().map(TareData::getGroup).filter(Objects::nonNull).findFirst().orElse(null);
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
        /** rest written off, millilitres */
        @JsonProperty("sold_volume")
        private final Long volume;

        Product(String cis, Long volume) {
            this.cis = cis;
            this.volume = volume;
        }
    }
}
