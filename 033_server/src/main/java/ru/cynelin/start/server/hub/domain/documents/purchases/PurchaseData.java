/*
 * Turns a stored purchase into the flat document sent to the hub, together with its loyalty
 * transaction and the numberFn, checking site and registry number carried by PurchaseHolder. The
 * constructor derives the document type from the purchase flags, copies sums and fiscal fields,
 * and rebuilds correction data from extended data. It also attaches loyalty discounts to positions
 * by position number, totals payments per payment type and adds agent tags from the payment-agent
 * settings. The no-argument constructor and the chained setters build the same document by hand.
 * calcUniqueId replaces the identifier with a hash of fiscal sign, number, date and type, so it
 * must run after those fields are set.
 */
package ru.cynelin.start.server.hub.domain.documents.purchases;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.Nullable;

import ru.vallera.discount.processing.entity.LoyDiscountPositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.check.SessionEntity;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CorrectionType;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PostPaymentEntity;
import ru.vallera.pos.payments.PrePaymentEntity;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.CashierMeta;
import ru.cynelin.start.server.hub.domain.CashierMetaFactory;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.documents.PaymentType;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;

public class PurchaseData implements BaseRequestData {

    private static final long serialVersionUID = 6361231031376280358L;
    /**
     * The payment-agent settings are read once, when the class loads, and every instance shares
     * them.
     */
    private static final PaymentAgentsSettings agentsSettings
            = SettingsManager.getSettings(PaymentAgentsSettings.class);

    private String uniqueId;

    /**
     * Holds the uniqueId of the sale this purchase refers to, or null when there is none.
     */
    @Nullable
    private String parentId;
    private String remId;
    private long shift;
    private long number;
    private ZonedDateTime date;
    private PurchaseType type;
    /**
     * FULL applies only to instances built by hand, because the main constructor overwrites it
     * with the purchase's own value.
     */
    private SettlementType settlementType = SettlementType.FULL;
    private long totalSum;
    private long sumWithoutDiscounts;
    private long discountSum;
    private CashierMeta cashier;
    private String numberFn;
    private String checkingSite;
    private String numberFd;
    private String fiscalSign;

    private String registryNumber;

    /**
     * The positions are kept as the values view of a map keyed by position number, so their order
     * is not necessarily the purchase's order.
     */
    private Collection<PurchasePositionData> positions;
    private List<PurchasePaymentData> payments;
    private CorrectionData correctionData;

    private CustomerMeta customer;

    private String legalEntityInn;
    private String legalEntityName;

    private List<FFDTag> tags;

    private TaxMode taxMode;

    public PurchaseData() {
    }

    public PurchaseData(PurchaseHolder purchaseHolder, boolean optionInfoActivated) {
        PurchaseEntity purchase = purchaseHolder.getPurchase();
        this.uniqueId = purchase.getUniqueId();
        this.parentId = Optional.ofNullable(purchase.getSalePurchase())
                .map(PurchaseEntity::getUniqueId)
                .orElse(null);
        this.remId = purchase.getRemoteId();
        this.shift = purchase.getShift().getNumShift();
        this.number = purchase.getNumber();
        // The commit date is used, and the creation date fills in only when the commit date is
        // null.
        this.date = DateConverters.toZonedDateTime(ObjectUtils.defaultIfNull(purchase.getDateCommit(), purchase.getDateCreate()));

        // The order of checks matters: a deleted purchase becomes DELETED_ORDER even if it is also
        // deferred, a correction or a refund, and deferred wins over correction and refund. For a
        // deleted purchase the identifier is replaced by its sale's uniqueId (null when there is
        // no sale), and parentId is cleared.
        if (purchase.isDeleted()) {
            this.type = PurchaseType.DELETED_ORDER;
            this.uniqueId = Optional.ofNullable(purchase.getSalePurchase())
                    .map(PurchaseEntity::getUniqueId)
                    .orElse(null);
            this.parentId = null;
        } else if (purchase.isDeferred()) {
            this.type = PurchaseType.ORDER;
        } else if (purchase.isCorrection()) {
            // Only the exact CORRECTION_INFLOW purchase type gives CORRECTION_INFLOW, and every
            // other type maps to CORRECTION_OUTFLOW. The refund and sale branches below split on
            // INFLOW in the same way.
            this.type = purchase.getPurchaseType() == ru.vallera.pos.check.PurchaseType.CORRECTION_INFLOW
                    ? PurchaseType.CORRECTION_INFLOW
                    : PurchaseType.CORRECTION_OUTFLOW;
        } else if (purchase.isRefund()) {
            this.type = purchase.getPurchaseType() == ru.vallera.pos.check.PurchaseType.INFLOW
                    ? PurchaseType.REFUND
                    : PurchaseType.OUTFLOW_REFUND;
        } else {
            this.type = purchase.getPurchaseType() == ru.vallera.pos.check.PurchaseType.INFLOW
                    ? PurchaseType.SALE
                    : PurchaseType.OUTFLOW;
        }
        this.settlementType = purchase.getSettlementType();
        // totalSum takes the end sum and sumWithoutDiscounts takes the start sum. discountSum is
        // read separately from the purchase and is not computed from these two.
        this.totalSum = purchase.getCheckSumEnd();
        this.sumWithoutDiscounts = purchase.getCheckSumStart();
        this.discountSum = purchase.getDiscountValueTotal();
        this.cashier = CashierMetaFactory.INSTANCE.createMetaFromUserEntity(getCashier(purchase));
        // A missing fiscal document number becomes an empty string rather than "null", and a
        // number such as 1234 becomes "1234".
        this.numberFd = ObjectUtils.defaultIfNull(purchase.getFiscalDocumentNumber(), "").toString();
        this.fiscalSign = purchase.getFiscalDocumentSign();
        this.legalEntityInn = purchase.getLegalEntityInn();
        this.legalEntityName = purchase.getLegalEntityName();
        // These three values come from the holder, so they stay null unless the caller set them on
        // the PurchaseHolder before this constructor ran.
        this.numberFn = purchaseHolder.getNumberFn();
        this.registryNumber = purchaseHolder.getRegistryNumber();
        this.checkingSite = purchaseHolder.getCheckingSite();
        this.taxMode = purchase.getTaxMode();
        // The correction details are parsed from extended data strings. The type must be the name
        // of a CorrectionType constant, and the date must match the DDMMYYYY_dots pattern. A
        // missing or malformed value throws and aborts construction.
        if (purchase.isCorrection()) {
            this.correctionData = new CorrectionData(
                    CorrectionType.valueOf(purchase.getExtData(PurchaseExtDataKey.CORRECTION_TYPE)),
                    LocalDate.parse(purchase.getExtData(PurchaseExtDataKey.CORRECTION_DATE), Pattern.DDMMYYYY_dots.formatter()),
                    purchase.getExtData(PurchaseExtDataKey.CORRECTION_NUMBER),
                    purchase.getExtData(PurchaseExtDataKey.CORRECTION_NAME)
            );
        }
        // Positions are keyed by their number, so two positions with the same number make toMap
        // throw IllegalStateException.
        Map<Long, PurchasePositionData> positions = purchase.getPositions().stream()
                .map(p -> new PurchasePositionData(p, optionInfoActivated))
                .collect(Collectors.toMap(PurchasePositionData::getNumber, p -> p));

        // Each loyalty discount goes to the position whose number equals its positionOrder, so
        // positionOrder 3 is added to position 3. A discount with no matching position is silently
        // dropped.
        purchaseHolder.getDiscountPositions().forEach(dp -> {
            PositionDiscountData positionDiscountData = mapPositionDiscountData(dp);
            PurchasePositionData position = positions.get((long) dp.getPositionOrder());
            if (position != null) {
                position.addDiscount(positionDiscountData);
            }
        });

        this.positions = positions.values();

        // Payments are grouped by class: card gives CASHLESS, prepayment gives PREPAID,
        // postpayment gives CREDIT, barter gives CONSIDERATION, and anything else gives CASH. End
        // sums are added per type, so cash payments of 500 and 300 give one CASH entry of 800. The
        // list order follows the grouping map.
        this.payments = purchase.getPayments().stream().collect(Collectors.groupingBy(p -> {
            if (p instanceof BankCardPaymentEntity) {
                return PaymentType.CASHLESS;
            } else if (p instanceof PrePaymentEntity) {
                return PaymentType.PREPAID;
            } else if (p instanceof PostPaymentEntity) {
                return PaymentType.CREDIT;
            } else if (p instanceof BarterPaymentEntity) {
                return PaymentType.CONSIDERATION;
            } else {
                return PaymentType.CASH;
            }
        }, Collectors.summingLong(PaymentEntity::getEndSumPay))).entrySet().stream()
                .map(p -> new PurchasePaymentData(p.getKey(), p.getValue()))
                .collect(Collectors.toList());

        // The customer stays null when the purchase has none.
        if (purchase.getCustomer() != null) {
            this.customer = new CustomerMeta(purchase.getCustomer());
        }

        // When the purchase's agent id matches a configured agent, the tags start with an AGENT
        // tag holding the agent type id, followed by one tag per agent requisite. Otherwise the
        // tags stay null.
        Agent agent = agentsSettings.getAgentById(purchaseHolder.getPurchase().getAgentId());
        if (agent != null) {
            this.tags = Stream.concat(
                    Stream.of(new FFDTag(OfdRequisite.AGENT.getTag(), agent.getType().getId())),
                    agent.getRequisites().entrySet().stream()
                            .map(e -> new FFDTag(e.getKey().getTag(), e.getValue()))
            ).collect(Collectors.toList());
        }
    }

    /**
     * Takes the user of the purchase's session and, only when there is no session, the user of the
     * shift's opening session. A missing user at either step, or a missing shift or opening
     * session, yields UserEntity.DEFAULT_USER.
     */
    private UserEntity getCashier(PurchaseEntity purchase) {
        SessionEntity session = purchase.getSession();
        if (session != null) {
            return ObjectUtils.defaultIfNull(session.getUser(), UserEntity.DEFAULT_USER);
        }
        ShiftEntity shift = purchase.getShift();
        if (shift != null) {
            SessionEntity sessionStart = shift.getSessionStart();
            if (sessionStart != null) {
                return ObjectUtils.defaultIfNull(sessionStart.getUser(), UserEntity.DEFAULT_USER);
            }
        }
        return UserEntity.DEFAULT_USER;
    }

    /**
     * Keeps the GUID of the discount's AdvAction as remId and the discount amount as sum.
     */
    private PositionDiscountData mapPositionDiscountData(LoyDiscountPositionEntity dp) {
        PositionDiscountData discount = new PositionDiscountData();
        discount.setRemId(dp.getAdvAction().getGuid());
        discount.setSum(dp.getDiscountAmount());
        return discount;
    }

    /**
     * Builds the string fiscalSign_number_date_type, where the date is formatted with
     * YYYYMMDD_HHmmss_dash_colon_T. For example, fiscal sign "123" and number 7 give
     * "123_7_<formatted date>_SALE". The string is hashed with MD5, and the digest as rendered by
     * BytesUtils is stored as uniqueId. A null or non-numeric fiscal sign throws
     * NumberFormatException, and a null date throws as well.
     */
    public PurchaseData calcUniqueId() {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            String stringToEncrypt = String.format("%d_%s_%s_%s",
                    Long.parseLong(fiscalSign),
                    number,
                    Pattern.YYYYMMDD_HHmmss_dash_colon_T.formatter().format(date),
                    type
            );
            // getBytes uses the platform default charset.
            messageDigest.update(stringToEncrypt.getBytes());
            this.uniqueId = BytesUtils.toString(messageDigest.digest(), null, null, null);
        } catch (NoSuchAlgorithmException e) {
            // This is reached only when MD5 is unavailable, before the sign is parsed. The raw
            // fiscal sign becomes the identifier, and a null sign becomes "null".
            this.uniqueId = String.valueOf(fiscalSign);
        }
        return this;
    }

    public PurchaseData setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public PurchaseData setRemId(String remId) {
        this.remId = remId;
        return this;
    }

    public PurchaseData setShift(long shift) {
        this.shift = shift;
        return this;
    }

    public PurchaseData setNumber(long number) {
        this.number = number;
        return this;
    }

    /**
     * Changing the date, number, type or fiscal sign after calcUniqueId leaves uniqueId stale
     * until calcUniqueId is called again.
     */
    public PurchaseData setDate(ZonedDateTime date) {
        this.date = date;
        return this;
    }

    public PurchaseType getType() {
        return type;
    }

    public PurchaseData setType(PurchaseType type) {
        this.type = type;
        return this;
    }

    public PurchaseData setSettlementType(SettlementType settlementType) {
        this.settlementType = settlementType;
        return this;
    }

    public PurchaseData setTotalSum(long totalSum) {
        this.totalSum = totalSum;
        return this;
    }

    public PurchaseData setSumWithoutDiscounts(long sumWithoutDiscounts) {
        this.sumWithoutDiscounts = sumWithoutDiscounts;
        return this;
    }

    public PurchaseData setDiscountSum(long discountSum) {
        this.discountSum = discountSum;
        return this;
    }

    public PurchaseData setCashier(CashierMeta cashier) {
        this.cashier = cashier;
        return this;
    }

    public PurchaseData setNumberFn(String numberFn) {
        this.numberFn = numberFn;
        return this;
    }

    public PurchaseData setCheckingSite(String checkingSite) {
        this.checkingSite = checkingSite;
        return this;
    }

    public PurchaseData setNumberFd(String numberFd) {
        this.numberFd = numberFd;
        return this;
    }

    /**
     * calcUniqueId parses this value as a long, so it must hold decimal digits before that call.
     */
    public PurchaseData setFiscalSign(String fiscalSign) {
        this.fiscalSign = fiscalSign;
        return this;
    }

    public PurchaseData setRegistryNumber(String registryNumber) {
        this.registryNumber = registryNumber;
        return this;
    }

    /**
     * Replaces the positions as a whole; loyalty discounts are attached only by the main
     * constructor.
     */
    public PurchaseData setPositions(Collection<PurchasePositionData> positions) {
        this.positions = positions;
        return this;
    }

    public PurchaseData setPayments(List<PurchasePaymentData> payments) {
        this.payments = payments;
        return this;
    }

    public PurchaseData setCorrectionData(CorrectionData correctionData) {
        this.correctionData = correctionData;
        return this;
    }

    public PurchaseData setCustomer(CustomerMeta customer) {
        this.customer = customer;
        return this;
    }

    public PurchaseData setLegalEntityInn(String legalEntityInn) {
        this.legalEntityInn = legalEntityInn;
        return this;
    }

    public PurchaseData setLegalEntityName(String legalEntityName) {
        this.legalEntityName = legalEntityName;
        return this;
    }

    /**
     * Replaces any agent tags that the constructor built.
     */
    public PurchaseData setTags(List<FFDTag> tags) {
        this.tags = tags;
        return this;
    }

    public TaxMode getTaxMode() {
        return taxMode;
    }

    public PurchaseData setTaxMode(TaxMode taxMode) {
        this.taxMode = taxMode;
        return this;
    }

    public String getNumberFn() {
        return numberFn;
    }
}
