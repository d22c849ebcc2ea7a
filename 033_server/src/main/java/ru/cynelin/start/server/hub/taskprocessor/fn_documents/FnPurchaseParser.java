/*
 * Builds a PurchaseData from a fiscal storage document by reading its tagged fields. parse fills
 * the header fields and agent tags directly, then runs four steps in a fixed order: positions with
 * settlement type, payments, correction, and customer. The correction step must follow positions,
 * because for a correction receipt it replaces the position list with one synthetic line.
 * optionInfoActivated only affects how excise barcodes are formatted into product codes.
 */
package ru.cynelin.start.server.hub.taskprocessor.fn_documents;

import static ru.vallera.pos.check.SettlementType.FULL;
import static ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType.INFLOW;
import static ru.vallera.pos.fiscalprinter.tlv.FNTag.*;
import static ru.cynelin.start.catalog.GoodsAttribute.PIECE_PRODUCT;
import static ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseType.SALE;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.fiscalprinter.FnDocument;
import ru.vallera.pos.fiscalprinter.FnDocumentType;
import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.agents.AgentType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CorrectionType;
import ru.vallera.pos.fiscalprinter.tlv.FNTag;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.kabinet.TaxMeta;
import ru.vallera.pos.utils.NotUniqueKeyMap;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.GoodsType;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.CashierMeta;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.ProductData;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.documents.PaymentType;
import ru.cynelin.start.server.hub.domain.documents.purchases.CorrectionData;
import ru.cynelin.start.server.hub.domain.documents.purchases.FFDTag;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseData;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchasePaymentData;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchasePositionData;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseType;

public class FnPurchaseParser implements FnDocumentParser {
    private final FnDocument fnDocument;
    /**
     * Passed to formatExciseForKabinet for each position that carries an excise barcode.
     */
    private final boolean optionInfoActivated;

    public FnPurchaseParser(FnDocument fnDocument, boolean optionInfoActivated) {
        this.fnDocument = fnDocument;
        this.optionInfoActivated = optionInfoActivated;
    }

    @Override
    public FnDocumentWithType<PurchaseData> parse() {
        FnDocumentWithType<PurchaseData> result = new FnDocumentWithType<>();
        result.setType(HubMethodMapping.PURCHASES.getMethod().toUpperCase());
        // Absence of a tag is tested by comparing getOnce with null, and getOnce also accepts a
        // fallback value. get returns a collection, used for repeated tags such as positions and
        // correction records.
        NotUniqueKeyMap<FNTag, Object> data = fnDocument.getData();
        // TAG_1040 must be present, since it is converted with toString. TAG_1054 alone has a
        // fallback, INFLOW, so a document without it maps to SALE, or to CORRECTION_INFLOW for a
        // correction document.
        PurchaseData purchase = new PurchaseData()
                .setNumberFn((String) data.getOnce(TAG_1041))
                .setRegistryNumber(StringUtils.trim((String) data.getOnce(TAG_1037)))
                .setShift((Long) data.getOnce(TAG_1038))
                .setNumber((Long) data.getOnce(TAG_1042))
                .setDate((ZonedDateTime) data.getOnce(TAG_1012))
                .setType(getPurchaseType((CheckType) data.getOnce(TAG_1054, INFLOW), fnDocument.getType()))
                .setTotalSum((Long) data.getOnce(TAG_1020))
                .setTaxMode((TaxMode) data.getOnce(TAG_1055))
                .setLegalEntityInn(StringUtils.trim((String) data.getOnce(TAG_1228)))
                .setLegalEntityName((String) data.getOnce(TAG_1227))
                .setNumberFd(data.getOnce(TAG_1040).toString())
                .setCheckingSite((String) data.getOnce(TAG_1060))
                .setFiscalSign((String) data.getOnce(TAG_1077))
                .setCashier(new CashierMeta().setName((String) data.getOnce(TAG_1021)))
                .calcUniqueId();
        // getAgentTags returns null when there is no agent, so tags stay unset instead of becoming
        // an empty list.
        Optional.ofNullable(getAgentTags(data)).ifPresent(purchase::setTags);

        setPositionsAndSettlementType(purchase, fnDocument);
        setPayments(purchase, data);
        // This step sets only the correction data and the positions. The purchase type was already
        // chosen above from TAG_1054 and the document type.
        setCorrectionAndPurchaseType(purchase, data);
        setCustomer(purchase, data);
        result.setDocument(purchase);
        return result;
    }

    /**
     * Produces tag 1057 with the agent type's id, followed by each requisite tag of that agent
     * that has a value in the given map. It returns null if TAG_1057 is absent or Agent.byType
     * finds no agent. For example, an agent with two requisites, only one of them present, yields
     * two FFDTags: 1057 and the present one. The method is used both for the document and for each
     * position map.
     */
    private List<FFDTag> getAgentTags(NotUniqueKeyMap<FNTag, Object> data) {
        AgentType agentType = (AgentType) data.getOnce(TAG_1057);
        if (agentType == null) {
            return null;
        }
        Agent agent = Agent.byType(agentType);
        if (agent == null) {
            return null;
        }

        return Stream.concat(Stream.of(new FFDTag(1057, agentType.getId())),
                agent.getRequisites().keySet().stream()
                        .map(req -> new FFDTag(req.getTag(), data.getOnce(FNTag.ofTag(req.getTag()))))
                        .filter(ffdTag -> ffdTag.getValue() != null))
                .collect(Collectors.toList());
    }

    /**
     * Only OUTFLOW and INFLOW split on whether the document type is a correction. The two refund
     * types ignore that flag, and any other check type falls back to SALE.
     */
    private PurchaseType getPurchaseType(CheckType checkType, FnDocumentType type) {
        switch (checkType) {
            case INFLOW_REFUND:
                return PurchaseType.REFUND;
            case OUTFLOW:
                return type.isCorrection() ? PurchaseType.CORRECTION_OUTFLOW : PurchaseType.OUTFLOW;
            case OUTFLOW_REFUND:
                return PurchaseType.OUTFLOW_REFUND;
            case INFLOW:
                return type.isCorrection() ? PurchaseType.CORRECTION_INFLOW :
                        SALE; //Тип чека 1 (Приход) транслируется в продажу
            default:
                return SALE;
        }
    }

    /**
     * Builds one position per TAG_1059 entry, each entry being a nested tag map. The counter
     * starts at 0 and is incremented before use, so positions are numbered 1, 2, 3 in document
     * order. AtomicLong is used because the lambda cannot reassign a local long.
     */
    private void setPositionsAndSettlementType(PurchaseData purchase, FnDocument fnDocument) {
        AtomicLong number = new AtomicLong(0L);
        purchase.setPositions(fnDocument.getData().get(TAG_1059).stream()
                .map(obj -> {
                    NotUniqueKeyMap<FNTag, Object> positionData = (NotUniqueKeyMap<FNTag, Object>) obj;
                    // A product starts as an unmarked countable item. An excise barcode below
                    // changes both its type and its marked flag.
                    ProductMeta productMeta = new ProductMeta()
                            .setType(ProductType.COUNTABLE)
                            .setMarked(false)
                            .setName((String) positionData.getOnce(TAG_1030))
                            .setExciseDuty((Long) positionData.getOnce(TAG_1229))
                            .setOriginCountryCode((String) positionData.getOnce(TAG_1230))
                            .setCustomEntryNum((String) positionData.getOnce(TAG_1231));

                    // A missing tax falls back to Tax.DEFAULT, a missing goods attribute to
                    // PIECE_PRODUCT, and a missing settlement type to FULL.
                    PurchasePositionData position = new PurchasePositionData()
                            .setNumber(number.incrementAndGet())
                            .setPrice((Long) positionData.getOnce(TAG_1079))
                            .setQuantity((Long) positionData.getOnce(TAG_1023))
                            .setTotalSum((Long) positionData.getOnce(TAG_1043))
                            .setTax(TaxMeta.of((Tax) positionData.getOnce(TAG_1199, Tax.DEFAULT)))
                            .setGoodsAttribute(((GoodsAttribute) positionData.getOnce(TAG_1212, PIECE_PRODUCT)).getTagValue())
                            .setSettlementType((SettlementType) positionData.getOnce(TAG_1214, FULL));


                    String exciseBarcode = (String) positionData.getOnce(TAG_1162);
                    if (exciseBarcode != null) {
                        // The goods type parsed from the barcode drives both the product code
                        // format and the product type. Tobacco and shoes get their own type, and
                        // any other goods type stays countable.
                        ParsedExciseBarcode parsed = ParsedExciseBarcode.of(exciseBarcode);

                        position.setExciseBarcode(exciseBarcode)
                                .setProductCode(parsed.formatExciseForKabinet(parsed.getGoodsType(), optionInfoActivated));

                        productMeta.setType(getProductType(parsed.getGoodsType()));
                        productMeta.setMarked(true);
                    }

                    position.setProduct(new ProductData().setMeta(productMeta));
                    Optional.ofNullable(getAgentTags(positionData)).ifPresent(position::setTags);
                    // The purchase-level settlement type is overwritten for each position, so the
                    // last position's value, or FULL, wins. With no positions it is never set
                    // here.
                    purchase.setSettlementType((SettlementType) positionData.getOnce(TAG_1214, FULL));

                    return position;
                })
                .collect(Collectors.toList()));
    }

    private ProductType getProductType(GoodsType goodsType) {
        switch (goodsType) {
            case TOBACCO:
                return ProductType.TOBACCO;
            case SHOES:
                return ProductType.SHOES;
            default:
                return ProductType.COUNTABLE;
        }
    }

    /**
     * Adds one payment for each of the five sum tags that is present and non-zero, in a fixed
     * order: cash, cashless, prepaid, credit, consideration. For example, cash 5000 with cashless
     * 0 gives a single CASH payment of 5000. With none of these tags present, the list is empty,
     * not null.
     */
    private void setPayments(PurchaseData purchase, NotUniqueKeyMap<FNTag, Object> data) {
        List<PurchasePaymentData> payments = new ArrayList<>();
        if ((Long) data.getOnce(TAG_1031, 0L) != 0L) {
            payments.add(new PurchasePaymentData(PaymentType.CASH, (Long) data.getOnce(TAG_1031, 0L)));
        }
        if ((Long) data.getOnce(TAG_1081, 0L) != 0L) {
            payments.add(new PurchasePaymentData(PaymentType.CASHLESS, (Long) data.getOnce(TAG_1081, 0L)));
        }
        if ((Long) data.getOnce(TAG_1215, 0L) != 0L) {
            payments.add(new PurchasePaymentData(PaymentType.PREPAID, (Long) data.getOnce(TAG_1215, 0L)));
        }
        if ((Long) data.getOnce(TAG_1216, 0L) != 0L) {
            payments.add(new PurchasePaymentData(PaymentType.CREDIT, (Long) data.getOnce(TAG_1216, 0L)));
        }
        if ((Long) data.getOnce(TAG_1217, 0L) != 0L) {
            payments.add(new PurchasePaymentData(PaymentType.CONSIDERATION, (Long) data.getOnce(TAG_1217, 0L)));
        }
        purchase.setPayments(payments);
    }

    /**
     * This runs only when TAG_1173 is present. The name, date and number come from the first
     * TAG_1174 record, and stay unset if there is none.
     */
    private void setCorrectionAndPurchaseType(PurchaseData purchase, NotUniqueKeyMap<FNTag, Object> data) {
        if (data.getOnce(TAG_1173) != null) {
            CorrectionData correction = new CorrectionData();
            correction.setType((CorrectionType) data.getOnce(TAG_1173, CorrectionType.SELF));
            data.get(TAG_1174).stream()
                    .map(o -> (NotUniqueKeyMap<FNTag, Object>) o)
                    .findFirst()
                    .ifPresent(record -> correction
                            .setName((String) record.getOnce(TAG_1177))
                            .setDate((ZonedDateTime) record.getOnce(TAG_1178))
                            .setNumber((String) record.getOnce(TAG_1179)));

            // The first present VAT tag, checked in order from 1102 to 1107, decides the tax of
            // the correction line. If none is present, TaxMeta.DEFAULT is kept.
            TaxMeta taxMeta = TaxMeta.DEFAULT;
            if (data.getOnce(TAG_1102) != null) {
                taxMeta = TaxMeta.NDS_20;
            } else if (data.getOnce(TAG_1103) != null) {
                taxMeta = TaxMeta.NDS_10;
            } else if (data.getOnce(TAG_1104) != null) {
                taxMeta = TaxMeta.NDS_0;
            } else if (data.getOnce(TAG_1105) != null) {
                taxMeta = TaxMeta.NDS_NO_TAX;
            } else if (data.getOnce(TAG_1106) != null) {
                taxMeta = TaxMeta.NDS_20_CALCULATED;
            } else if (data.getOnce(TAG_1107) != null) {
                taxMeta = TaxMeta.NDS_10_CALCULATED;
            }

            //Если чек коррекции
            purchase.setPositions(Collections.singletonList(new PurchasePositionData()
                    .setNumber(1L)
                    .setProduct(new ProductData()
                            .setMeta(new ProductMeta()
                                    .setItem("CORRECTION")
                                    .setName("Коррекция")
                                    .setType(ProductType.COUNTABLE)))
                    .setPrice((Long) data.getOnce(TAG_1020))
                    .setTotalSum((Long) data.getOnce(TAG_1020))
                    .setTax(taxMeta)
            ));


            // By this point the positions built from TAG_1059 have been replaced by a single
            // CORRECTION line. Its price and total both equal the receipt total TAG_1020, and no
            // quantity is set.
            purchase.setCorrectionData(correction);
        }
    }

    /**
     * A TAG_1008 value containing '@' is stored as an email. Any other value is stored as a phone
     * with one leading '+' removed, so '+123' becomes '123'.
     */
    private void setCustomer(PurchaseData purchase, NotUniqueKeyMap<FNTag, Object> data) {
        if (data.getOnce(TAG_1008) != null) {
            String customerInfo = (String) data.getOnce(TAG_1008);
            if (customerInfo.contains("@")) {
                purchase.setCustomer(new CustomerMeta().setEmail(customerInfo));
            } else {
                purchase.setCustomer(new CustomerMeta().setPhone(StringUtils.removeStart(customerInfo, "+")));
            }
        }
    }
}
