/*
 * Builds one AddGoods line for an open receipt, in three forms: a sale position taken from a Check
 * and its Goods, a single summary line for a given total, or a single correction line. The Goods
 * constructor also adds payment-agent details and a marking code. It may rewrite the position's
 * goods attribute before reading the product type code from it.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.agents.AgentType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Goods;
import ru.vallera.pos.fiscalprinter.mercury.MercuryInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.Agent;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.GoodsType;

public class AddGoodsRequest extends Request<Response> {
    /**
     * Fetched once when the class is initialized and shared by all instances. Only the
     * marking-code decision in the Goods constructor reads it.
     */
    private static final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);

    private String nomenclatureCode;
    private String productName;
    private long qty;
    private long section;
    private int taxCode;
    /**
     * This default survives only in the summary-line constructor, because the other two
     * constructors overwrite it.
     */
    private int paymentFormCode = 4;
    private int productTypeCode;
    private String countryOfOrigin;
    private String customsDeclaration;
    private String additionalAttribute;
    private long price;
    private long sum;
    private Long exciseAmount;
    private Agent agent;

    /**
     * Every public constructor chains here, which fixes the response type and the AddGoods command
     * name.
     */
    private AddGoodsRequest() {
        super(Response.class, "AddGoods");
    }

    public AddGoodsRequest(Check check, Goods position, MercuryInfo info) {
        this();
        productName = position.getName();
        // The device quantity is ten times the position quantity. For example, a quant of 1000
        // gives 10000, the same fixed value the summary and correction lines send.
        qty = 10L * position.getQuant();
        taxCode = position.getTax().getIndex();
        paymentFormCode = check.getSettlementType().getValue();
        countryOfOrigin = position.getOriginCountryCode();
        customsDeclaration = position.getCustomEntryNum();
        price = position.getEndPricePerUnit();
        sum = position.getEndPositionPrice();
        exciseAmount = position.getExciseDuty();
        // The agent block is built only when the position has a payment agent. Its code is the
        // agent type's Mercury id.
        if (position.getPaymentAgent() != null) {
            ru.vallera.pos.fiscalprinter.agents.Agent pAgent = position.getPaymentAgent();
            AgentType type = pAgent.getType();
            Map<OfdRequisite, String> requisites = pAgent.getRequisites();
            agent = new Agent();
            agent.setCode(type.getMercuryId());
            // Ids 0 and 1 get the operation, operator name, INN, address and phone. Ids 2 and 3
            // get the operator payment phone. Ids 0 through 3 get the agent phone, supplier phone
            // and supplier name. The supplier INN is set for every id. Each phone is wrapped in a
            // one-element array even when the requisite is missing, so that element can be null.
            if (type.getMercuryId() == 0 || type.getMercuryId() == 1) {
                agent.setPayingOp(requisites.get(OfdRequisite.AGENT_OPERATION));
                agent.setTransfName(requisites.get(OfdRequisite.OPERATOR_NAME));
                agent.setTransfINN(requisites.get(OfdRequisite.OPERATOR_INN));
                agent.setTransfAddress(requisites.get(OfdRequisite.OPERATOR_ADDRESS));
                agent.setTransfPhone(new String[]{requisites.get(OfdRequisite.OPERATOR_PHONE)});
            }
            if (type.getMercuryId() == 2 || type.getMercuryId() == 3) {
                agent.setOperatorPhone(new String[]{requisites.get(OfdRequisite.OPERATOR_PAY_PHONE)});
            }
            if (type.getMercuryId() == 0 || type.getMercuryId() == 1 || type.getMercuryId() == 2 || type.getMercuryId() == 3) {
                agent.setPayingPhone(new String[]{requisites.get(OfdRequisite.AGENT_PHONE)});
                agent.setSupplierPhone(new String[]{requisites.get(OfdRequisite.SUPPLIER_PHONE)});
                agent.setSupplierName(pAgent.getName());
            }
            agent.setSupplierINN(requisites.get(OfdRequisite.SUPPLIER_INN));
        }
        String barcode = position.getExcise();
        // The marking code is considered only for non-ALCO goods with a non-blank excise barcode.
        // It is sent only for tobacco, shoes or goods with no type, and only when the matching
        // setting is on or the check is external. Any other goods type never gets a nomenclature
        // code here.
        if (position.getGoodsType() != GoodsType.ALCO && StringUtils.isNoneBlank(barcode)) {
            if ((position.getGoodsType() == GoodsType.TOBACCO && (edoSettings.isUseTobaccoRegistration() || check.isExternal())) ||
                    (position.getGoodsType() == GoodsType.SHOES && (edoSettings.isUseShoesRegistration() || check.isExternal())) ||
                    (position.getGoodsType() == null && (edoSettings.isUseOtherRegistration() || check.isExternal()))) {
                nomenclatureCode = barcode;
                additionalAttribute = position.getPartialMarkCodeData();
            }
        } else if (position.getGoodsAttribute() == GoodsAttribute.EXCISE_PRODUCT && position.getGoodsType() != GoodsType.ALCO) {
            position.setGoodsAttribute(GoodsAttribute.PIECE_PRODUCT);
        }
        // This reads the attribute after the possible downgrade above. A position with a null
        // goods attribute would throw a NullPointerException here.
        productTypeCode = position.getGoodsAttribute().getTagValue();
    }

    /**
     * Summary line named ИТОГО: quantity 10000, tax code 1, and price and sum both equal to
     * checkSumEnd. productTypeCode stays 0. A null checkSumEnd fails on unboxing.
     */
    public AddGoodsRequest(Long checkSumEnd) {
        this();
        productName = "ИТОГО";
        qty = 10000L;
        taxCode = 1;
        price = checkSumEnd;
        sum = checkSumEnd;
    }

    /**
     * Correction line: the tax code comes from getAtolIndex, not getIndex as for goods. The
     * payment form is FULL, the type is piece product, and price and sum both equal the correction
     * total.
     */
    public AddGoodsRequest(Correction correction) {
        this();
        productName = "Коррекция";
        qty = 10000L;
        taxCode = correction.getTax().getAtolIndex();
        paymentFormCode = SettlementType.FULL.getValue();
        productTypeCode = GoodsAttribute.PIECE_PRODUCT.getTagValue();
        price = correction.getTotal();
        sum = correction.getTotal();
    }
}
