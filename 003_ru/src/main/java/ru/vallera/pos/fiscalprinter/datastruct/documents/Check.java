/*
 * Builds the data for one printable fiscal receipt out of a purchase. The purchase constructor
 * copies the cashier, tax mode, receipt type, shift, goods, totals, customer, legal-entity and
 * agent data, and many setters return the receipt so that calls can be chained. Payment slips are
 * stored by type and later turned into font lines for the first or second printed copy. Before
 * fiscalization, checkRegistrationAvailable compares the tax mode and goods with what the printer
 * info reports as registered, and throws a FiscalPrinterException on a mismatch.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.check.PurchaseCardsEntity;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterExceptionType;
import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.pos.utils.GoodsUtils;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.factory.data.entities.FNObject;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.GoodsType;
import ru.cynelin.utils.time.Now;

public class Check extends BaseFiscalDocument {
    /**
     * Loaded once when the class is loaded and shared by every receipt; the purchase constructor
     * uses it to turn the purchase's agent id into an Agent.
     */
    private static final PaymentAgentsSettings agentSettings = SettingsManager.getSettings(PaymentAgentsSettings.class);
    private static final long serialVersionUID = 1L;
    /**
     * Shared settings read only by checkExciseAvailable, whose tobacco-registration flag decides
     * whether marked tobacco counts as excise goods.
     */
    private static final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);

    private CheckType type;
    private Date date;
    private LocalDateTime dateForPrint;
    private long posId;
    private long checkNumber;
    private List<Goods> goods = new ArrayList<>();
    private final List<Disc> discs = new ArrayList<>();
    private List<Payment> payments = new ArrayList<>();
    /**
     * Keyed by the slip type string passed to setCheckSlipsContainer, so a second container with
     * the same type replaces the first. Being a HashMap, its iteration order in getSlipFromCheck
     * does not follow insertion order.
     */
    private final Map<String, SlipsContainer> checkSlips = new HashMap<>();
    /**
     * Money totals are kept as Long; getMap passes checkSumEnd and discountValueTotal through
     * BigDecimalConverter.convertMoney before exposing them.
     */
    private Long checkSumStart;
    private Long checkSumEnd;
    private Long discountValue;
    private Long discountValueTotal;
    private boolean annul;
    private boolean shouldBeDoubled; // дополнительный параметр, нужен, чтобы понять удваивать ли чек при печати
    private boolean isCopy;
    private boolean secondCopy;
    private boolean tareOpen; // документ целиком находится в тарном режиме(все позиции имеют быть вскрытыми)
    private String customerAddress;
    /**
     * FULL is only the default for the no-arg constructor; the purchase constructor always
     * overwrites it with the purchase's own value.
     */
    private SettlementType settlementType = SettlementType.FULL;
    private boolean defer;
    private String legalEntityInn;
    private String legalEntityName;
    private Agent paymentAgent;
    private boolean external;

    private String comment;
    private boolean firstCopy;
    private boolean isVoid;
    private String additionalRequisiteName;
    private String additionalRequisiteValue;

    public Check() {
    }

    public Check(final PurchaseEntity purchase, final UserEntity user) {
        this(purchase, new Cashier(user));
    }

    /**
     * The purchase must not be null, but its shift may be; each optional part is copied only when
     * the purchase supplies it. Discount cards are written into the base-class map, not into a
     * field.
     */
    public Check(final PurchaseEntity purchase, final Cashier cashier) {
        setCashier(cashier);
        setTaxMode(purchase.getTaxMode());

        // The type comes from two flags. For example, an OUTFLOW refund becomes OUTFLOW_REFUND,
        // and any purchase type other than OUTFLOW is treated as inflow, giving INFLOW or
        // INFLOW_REFUND.
        if (purchase.getPurchaseType() == PurchaseType.OUTFLOW) {
            setType(purchase.isRefund() ? CheckType.OUTFLOW_REFUND : CheckType.OUTFLOW);
        } else {
            setType(purchase.isRefund() ? CheckType.INFLOW_REFUND : CheckType.INFLOW);
        }

        // Without a shift the fiscal number is not touched here; initShiftInfo then sets posId to
        // 0 and the shift number to null.
        if (purchase.getShift() != null) {
            setPosId(purchase.getShift().getCashNum());
            setFiscalNum(purchase.getShift().getFiscalNum());
        }

        initShiftInfo(purchase);

        setGoods(GoodsUtils.initGoods(purchase));

        setDiscountValueTotal(purchase.getDiscountValueTotal());
        setDiscountCards(purchase.getCards());
        setCheckSumStart(purchase.getCheckSumStart());
        setCheckSumEnd(purchase.getCheckSumEnd());

        // Если нужно отправить чек на почту или в соцсети, то сохраняем данные получателя
        final PurchaseCustomerEntity customer = purchase.getCustomer();
        // The address is kept only when the customer asked for the receipt to be sent; otherwise
        // it stays null.
        if (customer != null && customer.isSendPurchaseToCustomer()) {
            this.setCustomerAddress(customer.getDataForCheck());
        }

        // Данные чека для проверки на сайте ФНС
        setFiscalDocumentNumber(purchase.getFiscalDocumentNumber());
        setFiscalDocumentSign(purchase.getFiscalDocumentSign());

        // Assigned directly because the class has no setter for the settlement type.
        settlementType = purchase.getSettlementType();

        //Данные покупателя - юр. лица
        setLegalEntityInn(purchase.getLegalEntityInn());
        setLegalEntityName(purchase.getLegalEntityName());
        setAdditionalRequisiteName(purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME));
        setAdditionalRequisiteValue(purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE));

        // Whatever the settings return for the purchase's agent id is stored as is.
        setPaymentAgent(agentSettings.getAgentById(purchase.getAgentId()));

        setExternal(purchase.isExternal());
        setComment(purchase.getExtData(PurchaseExtDataKey.DEFER_COMMENT));
    }

    /**
     * Fills shift and numbering fields with fallbacks: a null shift gives shift number null and
     * posId 0, and a null purchase number gives checkNumber 0.
     */
    private void initShiftInfo(final PurchaseEntity purchase) {
        final ShiftEntity shift = purchase.getShift();

        setShiftNum(shift != null ? shift.getNumShift() : null);
        setPosId(shift != null ? shift.getCashNum() : 0L);

        setDate(purchase.getDateCreate());
        setCheckNumber(purchase.getNumber() != null ? purchase.getNumber() : 0L);
    }


    /**
     * The flag only ever moves from false to true; nothing here clears it again.
     */
    private void doublingCheckIfNeed(final PaymentTransactionEntity payment) {
        if (payment.shouldBeDoubled()) {
            shouldBeDoubled = true;
        }
    }

    private boolean isShouldBeDoubledCheck() {
        return shouldBeDoubled;
    }

    public CheckType getType() {
        return type;
    }

    public Check setType(final CheckType type) {
        this.type = type;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public Check setDate(final Date date) {
        this.date = date;
        return this;
    }

    @Override
    public Check setTaxMode(final TaxMode taxMode) {
        super.setTaxMode(taxMode);
        return this;
    }

    /**
     * The print time is fixed on the first call, so later prints of the same receipt show the same
     * time unless setDateForPrint has replaced it.
     */
    public LocalDateTime getDateForPrint() {
        if (dateForPrint == null) {
            dateForPrint = Now.localDateTime();
        }
        return dateForPrint;
    }

    public void setDateForPrint(final LocalDateTime dateForPrint) {
        this.dateForPrint = dateForPrint;
    }

    @Override
    public long getPosId() {
        return posId;
    }

    @Override
    public void setPosId(final long posId) {
        this.posId = posId;
    }

    public long getShiftId() {
        return getShiftNum();
    }

    @Override
    public long getCheckNumber() {
        return checkNumber;
    }

    @Override
    public Check setCheckNumber(final long checkNumber) {
        this.checkNumber = checkNumber;
        return this;
    }

    @Override
    public Check setCashNumber(final long cashNumber) {
        super.setCashNumber(cashNumber);
        return this;
    }

    public List<Goods> getGoods() {
        return goods;
    }

    public Check setGoods(List<Goods> goods) {
        this.goods = goods;
        return this;
    }

    public List<Disc> getDiscs() {
        return discs;
    }

    public List<Payment> getPayments() {
        return payments;
    }

    public Check setPayments(List<Payment> payments) {
        this.payments = payments;
        return this;
    }

    public Long getCheckSumEnd() {
        return checkSumEnd;
    }

    public Check setCheckSumEnd(final Long checkSumEnd) {
        this.checkSumEnd = checkSumEnd;
        return this;
    }

    public Long getCheckSumStart() {
        return checkSumStart;
    }

    public Check setCheckSumStart(final Long checkSumStart) {
        this.checkSumStart = checkSumStart;
        return this;
    }

    public Long getDiscountValue() {
        return discountValue;
    }

    public Check setDiscountValue(Long discountValue) {
        this.discountValue = discountValue;
        return this;
    }

    public Long getDiscountValueTotal() {
        return discountValueTotal;
    }

    public Check setDiscountValueTotal(Long discountValueTotal) {
        this.discountValueTotal = discountValueTotal;
        return this;
    }

    public boolean isAnnul() {
        return annul;
    }

    public void setAnnul(boolean annul) {
        this.annul = annul;
    }

    public boolean isCopy() {
        return isCopy;
    }

    public Check setCopy(boolean isCopy) {
        this.isCopy = isCopy;
        return this;
    }


    /**
     * With a null or empty card list, "discountlist" is put as null. Otherwise each card becomes
     * its own map holding its number under "disccardnumber", and "isdisccard" is set to true. For
     * example, two cards give a list of two one-entry maps.
     */
    private void setDiscountCards(List<PurchaseCardsEntity> purchaseCards) {
        if (purchaseCards == null || purchaseCards.isEmpty()) {
            putInMap("discountlist", null);
        }else{
            ArrayList<HashMap<String, Object>> list = new ArrayList<>();
            for (PurchaseCardsEntity card : purchaseCards) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("disccardnumber", card.getNumber());
                putInMap("isdisccard", true);
                list.add(map);
            }
            putInMap("discountlist", list);
        }
    }

    @Override
    public Map<String, Object> getMap() {
        // The base call comes first so that inherited entries are in place before the three
        // receipt-specific keys are added or overwritten.
        super.getMap();
        map.put("checksum", BigDecimalConverter.convertMoney(checkSumEnd));
        map.put("discountvaluetotal", BigDecimalConverter.convertMoney(discountValueTotal));
        map.put("iscopy", isCopy);
        return map;
    }

    private Map<String, SlipsContainer> getCheckSlips() {
        return checkSlips;
    }

    public void setCheckSlipsContainer(String type, SlipsContainer data) {
        checkSlips.put(type, data);
    }

    /**
     * Scans the transactions until the first one that asks for doubling. A null transaction list
     * leaves the flag unchanged, and if the flag is already true the loop stops after the first
     * transaction.
     */
    public void initPaymentTransaction(final PurchaseEntity purchase) {
        if (purchase.getTransactions() == null) {
            return;
        }

        for (PaymentTransactionEntity payment : purchase.getTransactions()) {
            doublingCheckIfNeed(payment);
            if (isShouldBeDoubledCheck()) {
                break;
            }
        }
    }

    /**
     * Flattens all slip containers into lines. A container with a localized name gets a centred
     * title and a dashed line of its ribbon width. Every non-empty transaction after the first
     * one, counted across all containers, is preceded by a dashed separator. The slip at
     * slipNumber is used when it exists; otherwise the first slip is used. For example, a
     * transaction holding one slip and asked for slipNumber 1 (size 1 is less than 2) prints slip
     * 0 again.
     */
    private List<FontLine> getSlipFromCheck(int slipNumber) {
        List<FontLine> slips = new ArrayList<>();
        boolean additionalDottedLine = false;
        for (SlipsContainer slipsContainer : getCheckSlips().values()) {
            if (slipsContainer.getLocalizedName() != null) {
                slips.add(new FontLine(CSStringUtils.alignStringCenter(slipsContainer.getLocalizedName(), slipsContainer.getRibbonWidth()), Font.DEFAULT));
                slips.add(new FontLine(StringUtils.repeat('-', slipsContainer.getRibbonWidth()), Font.DEFAULT));
            }
            for (TransactionData transactionData : slipsContainer.getSortedSlips()) {
                if (transactionData.getSlips().isEmpty()) {
                    continue;
                }
                //если был чек, то рисуем внизу линия
                if (additionalDottedLine) {
                    slips.add(new FontLine(StringUtils.repeat('-', slipsContainer.getRibbonWidth()), Font.DEFAULT));
                }

                //добавляем слип
                String[] slipArray = transactionData.getSlips().size() >= slipNumber + 1 ? transactionData.getSlips().get(slipNumber).split("\n") :
                        transactionData.getSlips().get(0).split("\n");
                // Each line of the chosen slip is printed in the container's slip font, while
                // titles and separators use the default font.
                for (String stringIter : slipArray) {
                    slips.add(new FontLine(stringIter, slipsContainer.getSlipFont()));
                }
                // A blank line ends every slip, and the flag makes the next non-empty transaction
                // start with a separator.
                slips.add(new FontLine("", Font.DEFAULT));
                additionalDottedLine = true;
            }
        }

        return slips;
    }

    public List<FontLine> getFirstSlipFromCheck() {
        return getSlipFromCheck(0);
    }

    public List<FontLine> getSecondSlipFromCheck() {
        return getSlipFromCheck(1);
    }

    public void setSecondCopy(final boolean secondCopy) {
        this.secondCopy = secondCopy;
    }

    public boolean isSecondCopy() {
        return secondCopy;
    }

    public boolean isTareOpen() {
        return tareOpen;
    }

    public void setTareOpen(boolean tareOpen) {
        this.tareOpen = tareOpen;
    }

    /**
     * A blank or whitespace-only address is returned as null, so callers only need a null check.
     */
    public String getCustomerAddress() {
        return StringUtils.trimToNull(customerAddress);
    }

    private void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public SettlementType getSettlementType() {
        return settlementType;
    }

    public boolean isDefer() {
        return defer;
    }

    public void setDefer(final boolean defer) {
        this.defer = defer;
    }

    @Override
    public Check setCashier(final Cashier cashier) {
        super.setCashier(cashier);
        return this;
    }

    public String getLegalEntityInn() {
        return legalEntityInn;
    }

    private void setLegalEntityInn(String legalEntityInn) {
        this.legalEntityInn = legalEntityInn;
    }

    public String getLegalEntityName() {
        return legalEntityName;
    }

    private void setLegalEntityName(String legalEntityName) {
        this.legalEntityName = legalEntityName;
    }

    public String getAdditionalRequisiteName() { return additionalRequisiteName; }

    public void setAdditionalRequisiteName(String additionalRequisiteName) { this.additionalRequisiteName = additionalRequisiteName; }

    public String getAdditionalRequisiteValue() { return additionalRequisiteValue; }

    public void setAdditionalRequisiteValue(String additionalRequisiteValue) { this.additionalRequisiteValue = additionalRequisiteValue; }

    /**
     * Runs the tax-mode and FN-term check before the excise check; the first failure is thrown and
     * stops the second.
     */
    public void checkRegistrationAvailable(final FiscalPrinterInfo info) throws FiscalPrinterException {
        checkAvailableWithFN(info);
        checkExciseAvailable(info);
    }

    /**
     * Does nothing when the printer does not use an FN. Otherwise the receipt's tax mode must be
     * one of the registered modes.
     */
    private void checkAvailableWithFN(final FiscalPrinterInfo info) throws FiscalPrinterException {
        if (!info.useFN()) {
            return;
        }

        final TaxMode taxMode = getTaxMode();
        // Проверка на несоответствие применяемой системы из чека с системами РПД кассы
        if (!info.getTaxModes().contains(taxMode)) {
            throw new FiscalPrinterException(String.format("Касса не зарегистрирована для работы\n" +
                    "с СНО «%s».\n" +
                    "Перерегистрируйте кассу без замены ФН и\n" +
                    "включите систему налогообложения\n" +
                    "«%s»", taxMode.getLabel(), taxMode.getLabel()), CashErrorType.NOT_CRITICAL_WARN_WITHOUT_REPEAT,
                    FiscalPrinterExceptionType.BEFORE_FISCALIZE);
        }

        // FN numbers unknown to FNObject, and FNs with a duration under 36, pass without the goods
        // check.
        final FNObject fnObject = FNObject.ofNumber(info.getFnNumber());
        if (fnObject == null || fnObject.getDuration() < 36) {
            return;
        }

        // This 36-month FN is exempt from the goods restriction.
        if (fnObject == FNObject.RIK_36) {
            return;
        }

        //Проверка для товаров 36-ой ФН
        if (getTaxMode() != TaxMode.DEFAULT) {
            return;
        }

        // Only reached for a 36-month FN other than RIK_36 under the DEFAULT tax mode, where every
        // good must be a service. allMatch is true on an empty goods list, so a receipt with no
        // goods passes.
        if (getGoods().stream().allMatch(g -> g.getGoodsAttribute() == GoodsAttribute.SERVICE_PRODUCT)) {
            return;
        }

        throw new FiscalPrinterException("Для ФН 36 месяцев и системы налогообложения «" + TaxMode.DEFAULT.getLabel() +
                "» доступна только продажа услуг.\n" +
                "Перерегистрируйте кассу без замены ФН и\n" +
                "укажите дополнительный параметр работы\n" +
                "«Применение только при оказании услуг».\n" +
                "Так же проверьте, что бы тип товара был «Услуга»",
                CashErrorType.NOT_CRITICAL_WARN_WITHOUT_REPEAT, FiscalPrinterExceptionType.BEFORE_FISCALIZE);
    }

    /**
     * Skipped for autonomous printers and for printers without an FN.
     */
    private void checkExciseAvailable(final FiscalPrinterInfo info) throws FiscalPrinterException {
        if (info.isAutonomic() || !info.useFN()) {
            return;
        }
        // The EXCISE_PRODUCT attribute is required in both cases. The first case is tobacco, or a
        // good with no type, that has a non-blank excise mark while tobacco registration is on or
        // the receipt is external; the second is a good of type ALCO. So alcohol with that
        // attribute always counts, while tobacco with a blank mark never does.
        final Set<WorkMode> workModes = info.getWorkModes();
        // Подакцизный товар: табак с акцизной маркой (при регистрации табака или внешнем чеке) либо алкоголь
        boolean isExciseGoods = goods.stream().anyMatch(pos ->
                pos.getGoodsAttribute() == GoodsAttribute.EXCISE_PRODUCT &&
                        ((pos.getGoodsType() == GoodsType.TOBACCO || pos.getGoodsType() == null) &&
                                StringUtils.isNoneBlank(pos.getExcise()) &&
                                (edoSettings.isUseTobaccoRegistration() || isExternal()) ||
                                pos.getGoodsType() == GoodsType.ALCO)
        );
        // Fails as soon as any one good is excise and the registered work modes lack EXCISE.
        if (isExciseGoods && !workModes.contains(WorkMode.EXCISE)) {
            throw new FiscalPrinterException("Касса не зарегистрирована для продажи\n" +
                    "подакцизных товаров.\n" +
                    "Перерегистрируйте кассу без замены ФН и\n" +
                    "укажите дополнительный параметр работы\n" +
                    "«Продажа подакцизного товара»",
                    CashErrorType.NOT_CRITICAL_WARN_WITHOUT_REPEAT, FiscalPrinterExceptionType.BEFORE_FISCALIZE);
        }
    }

    public Agent getPaymentAgent() {
        return paymentAgent;
    }

    private void setPaymentAgent(Agent paymentAgent) {
        this.paymentAgent = paymentAgent;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public boolean isExternal() {
        return external;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setFirstCopy(boolean firstCopy) {
        this.firstCopy = firstCopy;
    }

    public boolean isFirstCopy() {
        return firstCopy;
    }

    public void setVoid(boolean aVoid) {
        isVoid = aVoid;
    }

    public boolean isVoid() {
        return isVoid;
    }

    @Override
    public Check setFiscalDocumentNumber(final Long fiscalDocumentNumber) {
        super.setFiscalDocumentNumber(fiscalDocumentNumber);
        return this;
    }
}
