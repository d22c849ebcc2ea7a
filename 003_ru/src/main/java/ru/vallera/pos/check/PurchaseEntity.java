/*
 * Models one cash-register check (a sale, refund, correction or tare opening) as a JPA entity
 * stored in CH_Purchase, together with its positions, payments, cards, payment transactions, extra
 * key/value data and refund links. Money is kept as long values in hundredths, as
 * getCheckSumEndBigDecimal shows by scaling by 2. The final sum checkSumEnd is kept as
 * checkSumStart minus discountValueTotal by the two setters that change those inputs. The
 * settlement methods combine settlementType, settlementSum, prepaymentSum and that final sum to
 * say how much must or may be paid now, on credit or by prepayment. The payment methods then
 * compare the stored payments against the same total.
 */
package ru.vallera.pos.check;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TransactionData;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.pos.payments.PrePaymentEntity;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;

/**
 * Mapped entity; Cloneable is what lets cloneLight call super.clone() without a
 * CloneNotSupportedException from Object.
 */
@Entity()
@Table(name = "CH_Purchase")
public class PurchaseEntity extends DocumentEntity implements Cloneable {

	private static final long serialVersionUID = 6806597103272585308L;

	/**
	 * Final check sum after discount, in hundredths; setCheckSumStart and setDiscountValueTotal
	 * rewrite it, while setCheckSumEnd stores any value as given.
	 */
	@Column(name = "checkSumEnd")
	private Long checkSumEnd = 0L;

	@Column(name = "checkSumStart")
	private Long checkSumStart = 0L;

	/**
	 * Stored as the enum ordinal, so reordering or inserting PurchaseType constants changes the
	 * meaning of rows already saved; the same holds for taxMode and settlementType.
	 */
	@Column(name = "type")
	@Enumerated(EnumType.ORDINAL)
	private PurchaseType purchaseType = PurchaseType.INFLOW;

	/**
	 * Independent of purchaseType: an OUTFLOW check with this flag set is treated as an
	 * inflow-side document by isInflowOrOutflowRefund.
	 */
	@Column(name = "is_refund")
	private boolean isRefund;

	/**
	 * Only removal cascades, so new positions must be persisted on their own; the list is loaded
	 * in ascending position number, which getLastPosition relies on.
	 */
	@OneToMany(mappedBy = "purchase", cascade = CascadeType.REMOVE)
	@OrderBy(value = "number ASC")
	private List<PositionEntity> positions = new ArrayList<>();

	@OneToMany(mappedBy = "purchase", cascade = CascadeType.REMOVE)
	private List<PurchaseCardsEntity> cards;

	@OneToMany(mappedBy = "purchase", cascade = CascadeType.REMOVE)
	@OrderBy(value = "dateCreate ASC")
	private List<PaymentEntity> payments = new ArrayList<>();

	@Column(name = "id_loyalTransaction")
	private Long loyalTransactionId;

	@Column(name = "discountValueTotal")
	private Long discountValueTotal = 0L;

	/**
	 * Not persisted; lives only as long as this instance.
	 */
	@Transient
	private List<ServiceDocument> serviceDocs;

	@Transient
	private Long checkSumFullReturn;

	@Column(name = "checkStatus")
	private CheckStatus checkStatus;

	//ручные рекламные акции
	@OneToMany(mappedBy = "purchase", cascade = CascadeType.ALL)
	private List<ManualPurchaseAdvertisingActionEntity> manualAdvertisingActions;

	/**
	 * No cascade at all: transactions are saved and deleted separately from the check.
	 */
	@OneToMany(mappedBy = "purchase")
	@OrderBy(value = "createTime")
	private List<PaymentTransactionEntity> transactions = new ArrayList<>();

	/**
	 * One row per key; orphanRemoval deletes a row from the database as soon as its entry leaves
	 * this map, which is how addExtData with a null value erases a stored value.
	 */
	@OneToMany(mappedBy = "purchase", cascade = CascadeType.ALL, orphanRemoval = true)
	@MapKeyColumn(name = "key")
	private Map<String, PurchaseExtDataEntity> extData;

	@OneToMany(mappedBy = "purchase", cascade = CascadeType.ALL)
	private List<PurchaseExciseBottleEntity> exciseBottles;

	/**
	 * For a refund check, the sale it returns; also used by isForDeferred to detect checks made
	 * against a deferred order.
	 */
	@ManyToOne
	@JoinColumn(name = "id_salePurchase")
	private PurchaseEntity salePurchase;

	/**
	 * Inverse side of salePurchase: the refund checks pointing at this one, read by deferPaid.
	 */
	@OneToMany(mappedBy = "salePurchase", cascade = CascadeType.REMOVE)
	private Set<PurchaseEntity> refundPurchases;

	/**
	 * режим налогообложения, который действовал в момент продажи
	 */
	@Column(name = "tax_mode")
	@Enumerated(EnumType.ORDINAL)
	private TaxMode taxMode = TaxMode.DEFAULT;

	/**
	 * FULL is not named in any settlement switch, so a new check falls to their default branches.
	 */
	@Column(name = "settlement_type")
	@Enumerated(EnumType.ORDINAL)
	private SettlementType settlementType = SettlementType.FULL;

	@Column(name = "settlement_sum")
	private long settlementSum;

	@Column(name = "prepayment_sum")
	private long prepaymentSum;

	@OneToOne(mappedBy = "purchase", cascade = CascadeType.REMOVE)
	private PurchaseCustomerEntity customer;

	@Column(name = "legal_entity_inn")
	private String legalEntityInn;

	@Column(name = "legal_entity_name")
	private String legalEntityName;

	@Column(name = "agent_id")
	private String agentId;

	@Column(name = "external")
	private boolean external;

	@Column(name = "remote_id")
	private String remoteId;

	/**
	 * Same state as a plain constructor call, since purchaseType already defaults to INFLOW; the
	 * setter makes the intent explicit.
	 */
	public static PurchaseEntity inflow() {
		PurchaseEntity p = new PurchaseEntity();
		p.setPurchaseType(PurchaseType.INFLOW);
		return p;
	}

	public static PurchaseEntity outflow() {
		PurchaseEntity p = new PurchaseEntity();
		p.setPurchaseType(PurchaseType.OUTFLOW);
		return p;
	}

	public static PurchaseEntity tareOpening() {
		PurchaseEntity p = new PurchaseEntity();
		p.setPurchaseType(PurchaseType.TARE_OPENING);
		return p;
	}

	/**
	 * Copies the correction's type, formatted reason date, reason number and name into extData; a
	 * null reason number or name leaves that key absent. An INFLOW correction becomes
	 * CORRECTION_INFLOW and any other type CORRECTION_OUTFLOW.
	 */
	public static PurchaseEntity correction(Correction correction) {
		PurchaseEntity p = new PurchaseEntity();
		p.addExtData(PurchaseExtDataKey.CORRECTION_TYPE, correction.getCorrectionType().name());
		p.addExtData(PurchaseExtDataKey.CORRECTION_DATE, correction.getReasonDate().format(Pattern.DDMMYYYY_dots.formatter()));
		p.addExtData(PurchaseExtDataKey.CORRECTION_NUMBER, correction.getReasonNumber());
		p.addExtData(PurchaseExtDataKey.CORRECTION_NAME, correction.getReasonName());
		p.setPurchaseType(correction.getPurchaseType() == PurchaseType.INFLOW ? PurchaseType.CORRECTION_INFLOW : PurchaseType.CORRECTION_OUTFLOW);
		return p;
	}

	/**
	 * Returns the result of super.clone(); with Object's implementation fields are copied by
	 * reference, so the copy shares its lists, maps and linked entities with the original.
	 */
	public PurchaseEntity cloneLight() throws CloneNotSupportedException {
		return (PurchaseEntity) super.clone();
	}

	public Long getCheckSumEnd() {
		return checkSumEnd;
	}

	/**
	 * Scale 2 turns hundredths into currency units: 12345 becomes 123.45.
	 */
	public BigDecimal getCheckSumEndBigDecimal() {
		return BigDecimal.valueOf(getCheckSumEnd(), 2);
	}

	public void setCheckSumEnd(Long checkSumEnd) {
		this.checkSumEnd = checkSumEnd;
	}

	public Long getCheckSumStart() {
		return checkSumStart;
	}

	/**
	 * Recalculates the final sum at once: start 10000 with discount 1500 gives checkSumEnd 8500.
	 */
	public void setCheckSumStart(Long checkSumStart) {
		this.checkSumStart = checkSumStart;
		recalcCheckSumEnd();
	}

	public void setPositions(List<PositionEntity> positions) {
		this.positions = positions;
	}

	/**
	 * Lazily replaces a null list, so callers never receive null here.
	 */
	public List<PositionEntity> getPositions() {
		if (positions == null) {
			positions = new ArrayList<>();
		}
		return positions;
	}

	/** The position with the highest number (positions are kept in number order), null when there are none. */
	public PositionEntity getLastPosition() {
		return getPositions().isEmpty() ? null : getPositions().get(getPositions().size() - 1);
	}

	public void setPayments(List<PaymentEntity> payments) {
		this.payments = payments;
	}

	/**
	 * Unlike getPositions, returns the field as stored, which is null after setPayments(null);
	 * isNoPayments treats null as empty.
	 */
	public List<PaymentEntity> getPayments() {
		return payments;
	}

	public boolean isNoPayments() {
		return payments == null || payments.isEmpty();
	}

	/**
	 * Because both this and setCheckSumStart recalculate, the two may be called in either order
	 * and the last call leaves checkSumEnd consistent.
	 */
	public void setDiscountValueTotal(Long discountValueTotal) {
		this.discountValueTotal = discountValueTotal;
		recalcCheckSumEnd();
	}

	/**
	 * Пересчитывает итоговую сумму чека с учетом суммы скидки
	 */
	private void recalcCheckSumEnd() {
		setCheckSumEnd(getCheckSumStart() - getDiscountValueTotal());
	}

	/**
	 * A null discount reads as 0, so recalcCheckSumEnd then copies the start sum unchanged.
	 */
	public long getDiscountValueTotal() {
		return discountValueTotal != null ? discountValueTotal : 0;
	}

	public List<ServiceDocument> getServiceDocs() {
		if (serviceDocs == null) {
			serviceDocs = new ArrayList<>();
		}
		return serviceDocs;
	}

	public boolean isCancelled() {
		return checkStatus != null && checkStatus == CheckStatus.Cancelled;
	}

	public boolean isDeleted() {
		return checkStatus != null && checkStatus == CheckStatus.Deleted;
	}

	/**
	 * Needs all three: a status, a fiscal document number and the Registered status.
	 */
	public boolean isCommitted() {
		return checkStatus != null && getFiscalDocNum() != null && (checkStatus == CheckStatus.Registered);
	}

	/**
	 * True when any card is attached to the check itself or the linked customer carries a card.
	 */
	public boolean containsCard() {
		return !getCards().isEmpty() || (getCustomer() != null && getCustomer().getCard() != null);
	}

	@NotNull
	public List<PurchaseCardsEntity> getCards() {
		if (cards == null) {
			cards = new ArrayList<>();
		}
		return cards;
	}

	public void setCards(List<PurchaseCardsEntity> cards) {
		this.cards = cards;
	}

	public CheckStatus getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(CheckStatus checkStatus) {
		this.checkStatus = checkStatus;
	}

	public void setLoyalTransactionId(Long loyalTransactionId) {
		this.loyalTransactionId = loyalTransactionId;
	}

	public Long getLoyalTransactionId() {
		return loyalTransactionId;
	}

	public Long getCheckSumFullReturn() {
		return checkSumFullReturn;
	}

	public void setCheckSumFullReturn(Long checkSumFullReturn) {
		this.checkSumFullReturn = checkSumFullReturn;
	}

	public List<ManualPurchaseAdvertisingActionEntity> getManualAdvertisingActions() {
		if (manualAdvertisingActions == null) {
			manualAdvertisingActions = new ArrayList<>();
		}
		return manualAdvertisingActions;
	}

	public void setManualAdvertisingActions(List<ManualPurchaseAdvertisingActionEntity> manualAdvertisingActions) {
		this.manualAdvertisingActions = manualAdvertisingActions;
	}

	public List<PaymentTransactionEntity> getTransactions() {
		if (transactions == null) {
			transactions = new ArrayList<>();
		}
		return transactions;
	}

	public void setTransactions(List<PaymentTransactionEntity> transactions) {
		this.transactions = transactions;
	}

	/**
	 * Разница сумм позиций и чека
	 */
	private Long getPositionAndCheckSumsDelta() {
		// Prefers the final sum and falls back to the start sum only when it is null; positions
		// 3000 and 2000 against checkSumEnd 4500 give a delta of 500.
		long checkSum = getCheckSumEnd() != null ? getCheckSumEnd() : getCheckSumStart();
		long positionSum = 0;
		List<PositionEntity> positions = getPositions();
		for (PositionEntity position : positions) {
			positionSum += position.getSum();
		}
		return positionSum - checkSum;
	}

	/**
	 * Проверяет, что суммы позиций и самого чека совпадают
	 */
	public Boolean isPositionSumEqualsCheckSum() {
		// Since the final sum already has the discount taken off, equality holds only when
		// position sums are themselves after discount.
		return getPositionAndCheckSumsDelta() == 0;
	}

	/**
	 * Возвращает найденную карту по заданному номеру
	 *
	 * @param cardNumber номер искомой карты
	 * @return найденная карта или null, если не найдена
	 */
	public PurchaseCardsEntity containsCardByNumber(@NotNull String cardNumber) {
		// Compares numbers case-insensitively and returns the first match in list order.
		return getCards().stream().filter(purchaseCardsEntity -> cardNumber.equalsIgnoreCase(purchaseCardsEntity.getNumber())).findFirst().orElse(null);
	}

	/**
	 * Удаляет карту из продажи с заданным номером
	 *
	 * @param cardNumber номер искомой карты
	 * @return true при успешном удалении, false - если не найдена или cardNumber == null
	 */
	public boolean removeCard(String cardNumber) {
		PurchaseCardsEntity card;
		if (cardNumber == null) {
			return false;
		}

		// The method returns right after removing the match, so the iterator is never advanced
		// after the list changes; only the first matching card is removed.
		Iterator<PurchaseCardsEntity> iterator = getCards().stream().iterator();
		while (iterator.hasNext()) {
			card = iterator.next();
			if (cardNumber.equalsIgnoreCase(card.getNumber())) {
				getCards().remove(card);
				return true;
			}
		}
		return false;
	}

	/**
	 * Добавляет карту в продажу
	 *
	 * @param card Карта
	 */
	public void addCard(PurchaseCardsEntity card) {
		getCards().add(card);
	}

	/**
	 * Builds a fresh list of TransactionData, one per stored transaction, in createTime order;
	 * changes to it do not touch the entity.
	 */
	public List<TransactionData> getPaymentsTransaction() {
		List<PaymentTransactionEntity> transactionEntities = getTransactions();
		List<TransactionData> returnList = new ArrayList<>(transactionEntities.size());
		for (PaymentTransactionEntity entity : transactionEntities) {
			TransactionData transAction = new TransactionData(entity);
			returnList.add(transAction);
		}
		return returnList;
	}

	public String getExtData(PurchaseExtDataKey key) {
		String result = null;
		if (key != null) {
			// Keys are looked up by their toString form, the same form addExtData stores; a null
			// key yields null.
			PurchaseExtDataEntity purchaseExtDataEntity = getExtData().get(key.toString());
			if (purchaseExtDataEntity != null) {
				result = purchaseExtDataEntity.getValue();
			}
		}
		return result;
	}

	public boolean hasExtData(PurchaseExtDataKey key) {
		return getExtData(key) != null;
	}

	/**
	 * A non-null value replaces any earlier entry for the key; a null value removes it. Returns
	 * this so calls can be chained, as correction() does.
	 */
	public PurchaseEntity addExtData(PurchaseExtDataKey key, String value) {
		if (key != null) {
			if (value != null) {
				getExtData().put(key.toString(), new PurchaseExtDataEntity(this, key, value));
			} else {
				getExtData().remove(key.toString());
			}
		}
		return this;
	}

	public Map<String, PurchaseExtDataEntity> getExtData() {
		if (extData == null) {
			this.extData = new HashMap<>();
		}
		return this.extData;
	}

	public void setExtData(Map<String, PurchaseExtDataEntity> purchaseExtData) {
		this.extData = purchaseExtData;
	}

	public List<PurchaseExciseBottleEntity> getExciseBottles() {
		if (this.exciseBottles == null) {
			exciseBottles = new ArrayList<>();
		}
		return this.exciseBottles;
	}

	public void setExciseBottles(List<PurchaseExciseBottleEntity> exciseBottles) {
		this.exciseBottles = exciseBottles;
	}

	public boolean isTareOpening() {
		return purchaseType == PurchaseType.TARE_OPENING;
	}

	/**
	 * Looks only at the type, so both sales and refund checks of INFLOW or OUTFLOW qualify, while
	 * corrections and tare openings do not.
	 */
	public boolean isSaleOrRefund() {
		return purchaseType == PurchaseType.INFLOW || purchaseType == PurchaseType.OUTFLOW;
	}

	public PurchaseType getPurchaseType() {
		return purchaseType;
	}

	public void setPurchaseType(PurchaseType purchaseType) {
		this.purchaseType = purchaseType;
	}

	public boolean isRefund() {
		return isRefund;
	}

	public PurchaseEntity setRefund(boolean refund) {
		isRefund = refund;
		return this;
	}

	@Transient
	public boolean isInflowOrOutflowRefund() {
		// True only for INFLOW without the refund flag or OUTFLOW with it; corrections and tare
		// openings are false here and therefore true in isOutflowOrInflowRefund.
		return (purchaseType == PurchaseType.INFLOW && !isRefund()) || (purchaseType == PurchaseType.OUTFLOW && isRefund());
	}

	@Transient
	public boolean isOutflowOrInflowRefund() {
		return !isInflowOrOutflowRefund();
	}

	@Transient
	public boolean isOutflow() {
		return purchaseType == PurchaseType.OUTFLOW;
	}

	@Transient
	public boolean isSale() {
		// Ignores purchaseType, so a non-refund OUTFLOW or correction check also counts as a sale;
		// the condition matches isAvailableForRefund.
		return !isRefund() && !isTareOpening() && !isDeferred();
	}

	@Transient
	public boolean isSaleNotForDeferred() {
		// Further excludes checks whose linked sale is a deferred order.
		return !isRefund() && !isTareOpening() && !isDeferred() && !isForDeferred();
	}

	@Transient
	public boolean isAvailableForRefund() {
		return !isRefund() && !isTareOpening() && !isDeferred();
	}

	@Transient
	public boolean isDeferred() {
		return checkStatus == CheckStatus.Deferred;
	}

	/**
	 * The check holds a lottery win (a position with the LOTTERY_BONUS attribute).
	 */
	@Transient
	public boolean isLotteryBonus() {
		// Compares the position attribute by identity, which is exact for enum constants.
		return getPositions().stream().anyMatch(p -> p.getGoodsAttribute() == ru.cynelin.start.catalog.GoodsAttribute.LOTTERY_BONUS);
	}

	public void setSalePurchase(PurchaseEntity salePurchase) {
		this.salePurchase = salePurchase;
	}

	public PurchaseEntity getSalePurchase() {
		return this.salePurchase;
	}

	public Set<PurchaseEntity> getRefundPurchases() {
		return refundPurchases;
	}

	/**
	 * A refund counts as by-check only when it is linked to its original sale.
	 */
	public boolean isRefundByCheck() {
		return isRefund && salePurchase != null;
	}

	public boolean isForDeferred() {
		return salePurchase != null && salePurchase.getCheckStatus() == CheckStatus.Deferred;
	}

	public TaxMode getTaxMode() {
		return taxMode;
	}

	public void setTaxMode(TaxMode taxMode) {
		this.taxMode = taxMode;
	}

	public SettlementType getSettlementType() {
		return settlementType;
	}

	public void setSettlementType(SettlementType settlementType) {
		this.settlementType = settlementType;
	}

	public long getSettlementSum() {
		return settlementSum;
	}

	public void setSettlementSum(long settlementSum) {
		this.settlementSum = settlementSum;
	}

	public long getPrepaymentSum() {
		return prepaymentSum;
	}

	public void setPrepaymentSum(long prepaymentSum) {
		this.prepaymentSum = prepaymentSum;
	}

	/**
	 * Расчёт значения поля "минимальная сумма платежей для совершения покупки"
	 *
	 * @return минимальная сумма платежей для совершения покупки
	 */
	public long calculateMinPayable() {
		// PARTIAL_PREPAYMENT and LOAN_REPAYMENT require settlementSum now, full prepayment and
		// advance require the whole total, and the remaining types require nothing.
		switch (settlementType) {
			case PARTIAL_AND_LOAN:
				return 0;
			case LOAN:
				return 0;
			case PARTIAL_PREPAYMENT:
			case LOAN_REPAYMENT:
				return settlementSum;
			case FULL_PREPAYMENT:
			case ADVANCE:
				return getTotalSum();
			default:
				return 0;
		}
	}

	/**
	 * Расчёт значения поля "минимальная сумма оплаты в кредит для совершения покупки"
	 *
	 * @return минимальная сумма оплаты в кредит для совершения покупки
	 */
	public long calculateMinPostpaid() {
		// Credit that must be taken: settlementSum for PARTIAL_AND_LOAN, the whole total for LOAN,
		// otherwise 0.
		switch (settlementType) {
			case PARTIAL_AND_LOAN:
				return settlementSum;
			case LOAN:
				return getTotalSum();
			case PARTIAL_PREPAYMENT:
				return 0;
			case LOAN_REPAYMENT:
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * Расчёт значения поля "минимальная сумма предоплаты для совершения покупки"
	 *
	 * @return минимальная сумма предоплаты для совершения покупки
	 */
	public long calculateMinPrepaid() {
		return getPrepaymentSum();
	}

	/**
	 * Расчёт значения поля "общая сумма платежей, необходимая для совершения покупки"
	 *
	 * @return общая сумма платежей, необходимая для совершения покупки
	 */
	public long calculateTotalPayable() {
		// The default branch covers FULL: total 10000 with prepayment 2000 leaves 8000 to pay;
		// PARTIAL_AND_LOAN with settlementSum 3000 on the same figures leaves 10000 - 2000 - 3000
		// = 5000.
		switch (settlementType) {
			case PARTIAL_AND_LOAN:
				return getTotalSum() - getPrepaymentSum() - settlementSum;
			case LOAN:
				return 0;
			case PARTIAL_PREPAYMENT:
			case LOAN_REPAYMENT:
				return settlementSum;
			case FULL_PREPAYMENT:
			case ADVANCE:
				return getTotalSum();
			default:
				return getTotalSum() - getPrepaymentSum();
		}
	}

	/**
	 * Расчёт значения поля "общая сумма оплаты в кредит, необходимая для совершения покупки"
	 *
	 * @return общая сумма оплаты в кредит, необходимая для совершения покупки
	 */
	public long calculateTotalPostpaid() {
		// Total 10000, prepayment 2000 and settlementSum 3000 under PARTIAL_PREPAYMENT leave 5000
		// on credit; FULL and prepayment types need none.
		switch (settlementType) {
			case PARTIAL_AND_LOAN:
				return settlementSum;
			case LOAN:
				return getTotalSum();
			case PARTIAL_PREPAYMENT:
				return getTotalSum() - getPrepaymentSum() - settlementSum;
			case LOAN_REPAYMENT:
				return getTotalSum() - getPrepaymentSum() - settlementSum;
			default:
				return 0;
		}
	}

	/**
	 * Расчёт значения поля "общая сумма предоплаты, необходимая для совершения покупки"
	 *
	 * @return общая сумма предоплаты, необходимая для совершения покупки
	 */
	public long calculateTotalPrepaid() {
		// Prepaid total and prepaid minimum are both just prepaymentSum.
		return calculateMinPrepaid();
	}

	/**
	 * Расчёт значения поля "максимально возможная сумма платежей для совершения покупки"
	 *
	 * @return максимально возможная сумма платежей для совершения покупки
	 */
	public long calculateMaxPayable() {
		// A positive required amount caps payment at exactly that amount; otherwise whatever the
		// minimum credit and prepayment leave: LOAN on 10000 gives 10000 - 10000 - 0 = 0, FULL
		// with prepayment 2000 gives 8000.
		long required = calculateMinPayable();
		return required > 0 ? required : getTotalSum() - calculateMinPostpaid() - calculateMinPrepaid();
	}

	/**
	 * Расчёт значения поля "максимально возможная сумма оплаты в кредит для совершения покупки"
	 *
	 * @return максимально возможная сумма оплаты в кредит для совершения покупки
	 */
	public long calculateMaxPostpaid() {
		// Total 10000 under PARTIAL_PREPAYMENT with settlementSum 3000 and prepayment 2000 gives
		// max(0, 10000 - 3000 - 2000) = 5000 of credit allowed.
		return Math.max(calculateMinPostpaid(), getTotalSum() - calculateMinPayable() - calculateMinPrepaid());
	}

	/**
	 * Расчёт значения поля "максимально возможная сумма предоплаты для совершения покупки"
	 *
	 * @return максимально возможная сумма предоплаты для совершения покупки
	 */
	public long calculateMaxPrepaid() {
		// Never below the fixed prepayment sum, even when the other minimums already use up the
		// total.
		return Math.max(calculateMinPrepaid(), getTotalSum() - calculateMinPayable() - calculateMinPostpaid());
	}

	/**
	 * Получение суммы покупки
	 *
	 * @return сумма покупки
	 */
	public long getTotalSum() {
		// The final sum after discount is the total every settlement calculation works from.
		return getCheckSumEnd();
	}

	/**
	 * Расчёт значения поля "сумма неоплаченной части необходимого платежа для совершения покупки"
	 *
	 * @return сумма неоплаченной части необходимого платежа для совершения покупки
	 */
	public long calculateNotPaidPayableSum() {
		// Prepayment entries are skipped because the prepaid part is already taken out of
		// calculateTotalPayable.
		return calculateTotalPayable() - payments.stream().filter(p -> !(p instanceof PrePaymentEntity))
				.mapToLong(PaymentEntity::getPayableSum).sum();
	}

	/**
	 * Расчёт значения поля "необходимая сумма платежей для оплаты чека"
	 *
	 * @return необходимая сумма платежей для оплаты чека
	 */
	public long calculateNotPaidTotalSum() {
		// Counts every payment by getEndSumPay, whereas calculateSurcharge and isTotalPaid count
		// getSumPay.
		return getTotalSum() - payments.stream().mapToLong(PaymentEntity::getEndSumPay).sum();
	}

	/**
	 * Расчёт разницы между суммой чека и суммой внесённых платежей
	 *
	 * @return сумма доплаты (отрицательное значение - сдача)
	 */
	public long calculateSurcharge() {
		// Total 8500 with 10000 tendered gives -1500, the change to hand back.
		return getTotalSum() - payments.stream().mapToLong(PaymentEntity::getSumPay).sum();
	}

	public boolean hasPayment(Class<? extends PaymentEntity> paymentClass) {
		return hasPayment(paymentClass, p -> true);
	}

	/**
	 * isInstance also matches subclasses of the given payment class; the filter is applied only to
	 * payments of that class.
	 */
	public boolean hasPayment(Class<? extends PaymentEntity> paymentClass, Predicate<PaymentEntity> filter) {
		return getPayments().stream()
				.filter(paymentClass::isInstance)
				.anyMatch(filter);
	}

	public boolean hasPayments() {
		return !payments.isEmpty();
	}

	public PurchaseCustomerEntity getCustomer() {
		return customer;
	}

	public void setCustomer(PurchaseCustomerEntity customer) {
		this.customer = customer;
	}

	/**
	 * A check counts as paid once any refund check linked to it has reached Registered status.
	 */
	public boolean deferPaid() {
		// оплачен, если среди связанных возвратов есть зарегистрированный чек
		if (refundPurchases != null) {
			for (PurchaseEntity p : refundPurchases) {
				if (p.getCheckStatus() == CheckStatus.Registered) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs the shift to be set; the label is built from cash number, shift number, check number
	 * and the creation date.
	 */
	public String getReadableBarcode() {
		LocalDateTime deferDate = DateConverters.toLocalDateTime(getDateCreate());
		ShiftEntity shift = getShift();
		DocumentNumber dn = new DocumentNumber(shift.getCashNum(), shift.getNumShift(), getNumber(), deferDate.toLocalDate());
		return dn.getReadableBarcodeLabel();
	}

	public PurchaseEntity setRefundPurchases(Set<PurchaseEntity> refundPurchases) {
		this.refundPurchases = refundPurchases;
		return this;
	}

	public String getLegalEntityInn() {
		return legalEntityInn;
	}

	public PurchaseEntity setLegalEntityInn(String legalEntityInn) {
		this.legalEntityInn = legalEntityInn;
		return this;
	}

	public String getLegalEntityName() {
		return legalEntityName;
	}

	public PurchaseEntity setLegalEntityName(String legalEntityName) {
		this.legalEntityName = legalEntityName;
		return this;
	}

	/**
	 * Both values give "name (ИНН: inn)", only the tax number gives "ИНН: inn", and no tax number
	 * gives "Не указан" even when a name is set; the non-breaking space keeps label and number on
	 * one line.
	 */
	public String getLegalEntityDescription() {
		return this.legalEntityInn != null
				? this.legalEntityName != null
				? String.format("%s (ИНН:\u00A0%s)", this.legalEntityName, this.legalEntityInn)
				: String.format("ИНН:\u00A0%s", this.legalEntityInn)
				: "Не указан";
	}

	public boolean noneCashlessPayment() {
		return !hasCashlessPayment();
	}

	/**
	 * Overpayment also counts as paid, since the sum only has to reach the final check sum.
	 */
	public boolean isTotalPaid() {
		return payments.stream()
				.mapToLong(PaymentEntity::getSumPay)
				.sum() >= checkSumEnd;
	}

	public Long getCashPaymentSum() {
		return payments.stream()
				.filter(p -> p instanceof CashPaymentEntity)
				.mapToLong(PaymentEntity::getEndSumPay)
				.sum();
	}

	/**
	 * Only bank card and barter payments count as cashless here.
	 */
	public boolean hasCashlessPayment() {
		return payments.stream().anyMatch(p -> p instanceof BankCardPaymentEntity || p instanceof BarterPaymentEntity);
	}

	public String getDescription() {
		return String.format("Смена №%d\nЧек №%d", getShift().getNumShift(), getNumber());
	}

	@Override
	public String getNumberingKey() {
		// Deferred checks report the fixed key "OrderEntity"; any other status uses the inherited
		// key.
		return checkStatus == CheckStatus.Deferred ? "OrderEntity" : super.getNumberingKey();
	}

	/**
	 * Возвращает идентификатор продажи (заказа или чека) на агенте
	 *
	 * @return Идентификатор
	 */
	public String getAgentId() {
		return agentId;
	}

	/**
	 * Записывает идентификатор продажи (заказа или чека) на агенте
	 *
	 * @param agentId Идентификатор
	 * @return Объект продажи
	 */
	public PurchaseEntity setAgentId(String agentId) {
		this.agentId = agentId;
		return this;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	public boolean isExternal() {
		return external;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	@Transient
	public String getUniqueId() {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// The digest input includes the database id, which formats as "null" before the entity
			// is saved, so the value changes once an id is assigned.
			String stringToEncrypt = String.format("%d_%s_%s_%s", getId(), getNumber(), Pattern.YYYYMMDD_HHmmss_dash_colon_T.formatter().format(DateConverters.toLocalDateTime(getDateCreate())), getPurchaseType());
			messageDigest.update(stringToEncrypt.getBytes());
			return BytesUtils.toString(messageDigest.digest(), null, null, null);
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(getId());
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [id=" + getId() + ", number=" + getNumber() + ", dateCreate=" + getDateCreate() + ", dateCommit=" + getDateCommit() + ", compositeDocNum=" + getFiscalDocNum() + ", checkStatus=" + getCheckStatus() + ", type=" + getPurchaseType() + "]";
	}

	/**
	 * Joins action names with line breaks in list order, or returns null when there are none.
	 */
	public String getManualActions() {
		return CollectionUtils.isEmpty(manualAdvertisingActions) ? null : manualAdvertisingActions.stream()
				.map(ManualAdvertisingActionEntity::getActionName)
				.collect(Collectors.joining("\n"));
	}
	
	public boolean isCorrection() {
		return purchaseType == PurchaseType.CORRECTION_INFLOW || purchaseType == PurchaseType.CORRECTION_OUTFLOW;
	}

	/**
	 * True only when both the requisite name and its value are stored in extData.
	 */
	public boolean hasAdditionalRequisite() {
		return ObjectUtils.allNotNull(
			getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME),
			getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE)
		);
	}
}
