/*
 * Keeps the register's working state and writes every change to the database through Hibernate
 * sessions or JPA entity managers built from the injected HibernateFactory. That state is the
 * check being built (in purchaseEntry), the open shift (currentShift), the cashier session and the
 * per-kind document counters in docNum. A check is created by addCheck with a zero sum, then
 * filled by addPosition, changePosition and deletePosition and paid through addPayment. It ends
 * through fiscalizeStart and fiscalizeCheck, or through the cancel, defer or delete paths, after
 * which clearPurchase empties the entry. Making a shift current reloads the counters from the
 * highest stored numbers, so numbering carries on after a restart. Collaborators arrive
 * asynchronously through start(), so code that uses them depends on those beans having been
 * delivered.
 */
package ru.vallera.pos.check.service;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StaleStateException;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.MeasureEntity;
import ru.vallera.pos.catalog.PriceEntity;
import ru.vallera.pos.catalog.ProductConfig;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductPieceEntity;
import ru.vallera.pos.check.CheckEvent;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.InventoryEntity;
import ru.vallera.pos.check.LegalEntity;
import ru.vallera.pos.check.ManualPositionAdvertisingActionEntity;
import ru.vallera.pos.check.MeasurePositionEntity;
import ru.vallera.pos.check.MoneyEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseCardsEntity;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseEntry;
import ru.vallera.pos.check.PurchaseExciseBottleEntity;
import ru.vallera.pos.check.PurchaseExtDataEntity;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.check.ReportPaymentTypeEntity;
import ru.vallera.pos.check.ReportPaymentTypeEntityPK;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.ReportShiftType;
import ru.vallera.pos.check.ResBundleDocument;
import ru.vallera.pos.check.SaleAlcoholReportPosition;
import ru.vallera.pos.check.SessionEntity;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.check.exception.ChangeCountNotAvailableForProductTypeException;
import ru.vallera.pos.check.exception.CheckNotValidException;
import ru.vallera.pos.check.exception.CheckSumLimitException;
import ru.vallera.pos.check.exception.InvalidPositionCountException;
import ru.vallera.pos.check.exception.MaxGoodsCountException;
import ru.vallera.pos.check.exception.PaymentAlreadyAddedException;
import ru.vallera.pos.check.exception.PaymentMoreThenCheckSumException;
import ru.vallera.pos.check.exception.PositionAddingException;
import ru.vallera.pos.check.exception.ProductMustSingleInCheckException;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.datasource.HibernateFactory;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisProducerType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.pos.payments.PostPaymentEntity;
import ru.vallera.pos.payments.PrePaymentEntity;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.MarkCodeType;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

import static org.hibernate.criterion.Projections.max;
import static org.hibernate.criterion.Restrictions.eq;
import static org.hibernate.criterion.Restrictions.idEq;
import static org.hibernate.criterion.Restrictions.in;
import static org.hibernate.criterion.Restrictions.isNotNull;
import static org.hibernate.criterion.Restrictions.isNull;
import static org.hibernate.criterion.Restrictions.lt;
import static org.hibernate.criterion.Restrictions.ne;
import static org.hibernate.criterion.Restrictions.not;
import static ru.vallera.pos.check.BigDecimalConverter.convertDoubleToLong;
import static ru.vallera.pos.check.LazyInitUtils.loadDocumentWithDependencies;
import static ru.vallera.pos.check.LazyInitUtils.loadEGAISSlip;
import static ru.vallera.pos.check.LazyInitUtils.loadPaymentWithDependencies;
import static ru.vallera.pos.check.LazyInitUtils.loadPurchaseWithDependencies;
import static ru.vallera.pos.check.LazyInitUtils.loadReportShiftWithDependencies;
import static ru.vallera.pos.check.LazyInitUtils.savePaymentTransactionWithDependencies;
import static ru.vallera.pos.check.LazyInitUtils.savePaymentWithDependencies;
import static ru.vallera.pos.check.LazyInitUtils.savePurchaseWithDependencies;
import static ru.vallera.pos.utils.FL54Utils.convolutePositions;

/**
 * Abstract, so a concrete subclass provides the rest; getCashNumber and getCurrentShift are
 * protected and can be overridden. Most public methods that change the current check are
 * synchronized on the instance, and the payment methods also take mutexAddPayment inside that
 * lock.
 */
public abstract class CheckServiceImpl implements CheckService, SessionController {

	private static final Logger log = LoggerFactory.getLogger(CheckServiceImpl.class);

	/**
	 * Quantities are kept in thousandths of a unit (addCorrection stores one piece as 1_000), so
	 * isPossibleToAddPosition multiplies this by 1000. The effective cap is 10^12 quantity units,
	 * the same literal changePosition checks.
	 */
	private static final long MAX_CHECK_GOODS_QTY = 1_000_000_000L; //кол-во

	/**
	 * Retry checks use tryCount++ > SAVE_TRY_COUNT, which compares the value before the increment.
	 * Starting from 0, the passes at 0, 1, 2 and 3 run and the fifth throws, so four attempts are
	 * made.
	 */
	private static final int SAVE_TRY_COUNT = 3;

	/**
	 * Second lock held by addPayment and updatePayment inside their synchronized methods, so
	 * payment bookkeeping on the current check does not interleave.
	 */
	private final Object mutexAddPayment = new Object();

	/**
	 * Maps a document's numbering key to the last number issued for that kind in the current
	 * shift. setSequentNumber increments it, deletions decrement it so the number can be reused,
	 * and previews read get()+1 without advancing it. setNumberShift refills it whenever the
	 * current shift changes.
	 */
	private final Map<String, AtomicLong> docNum = new ConcurrentHashMap<>(); //максимальные номера документов

	/**
	 * Held only around closing the session factory in stop().
	 */
	private final Object lock = new Object();
	/**
	 * Read once at construction; getMaxCheckAmount and getCashNumber use this instance, while
	 * deleteOldDocuments fetches the settings again on each call.
	 */
	private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);

	private final HibernateFactory hibernateFactory;
	/**
	 * Orders positions by their add or last-collapse time in milliseconds. testPositionsSort uses
	 * it to renumber after a collapse, so a position whose quantity was just increased moves to
	 * the end.
	 */
	private final Comparator<PositionEntity> positionsSorter = Comparator.comparingLong(o -> o.getDateTime().getTime());

	private TechProcessEvents techProcessEvents;
	private SessionFactory sessionFactory;
	/**
	 * Set only in start(), and only when the TechProcessInterface bean is also a CheckEvent; until
	 * then it stays null, which every listener loop checks for.
	 */
	private List<CheckEvent> listeners;
	/**
	 * Null means no shift is open: isShiftOpened, closeShift and the counting helpers all test
	 * this field.
	 */
	private ShiftEntity currentShift;
	/**
	 * Fallback for getSessionCash when no cashier session is open: it holds the last closed
	 * session or the shift's starting session.
	 */
	private SessionEntity previousSessionCash;
	private SessionEntity sessionCash;
	private CatalogService catalogModule;
	private final PurchaseGetter purchaseGetter = new PurchaseGetter(this);
	private EgaisBridge egaisBridge;
	private StartLoyalService loyalService;

	/**
	 * Транзакция текущего чека
	 */
	private final PurchaseEntry purchaseEntry = new PurchaseEntry();

	/**
	 * Stores only the factory; the Hibernate SessionFactory is built on first use by
	 * getSessionFactory.
	 */
	public CheckServiceImpl(HibernateFactory hibernateFactory) {
		this.hibernateFactory = hibernateFactory;
	}

	/**
	 * Each callback assigns its field whenever the bean becomes available, which can be after this
	 * method returns. Methods that touch catalogModule, techProcessEvents, egaisBridge or
	 * loyalService need that bean to have arrived first.
	 */
	public void start() {
		//вытащим модуль каталога
		VikiBundleManager.getBeanWhenAvailable(CatalogService.class, cm -> catalogModule = cm);
		VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, tpe -> techProcessEvents = tpe);
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, tpi -> {
			if (tpi instanceof CheckEvent) {
				//подписываемся на события чека
				listeners = new ArrayList<>();
				listeners.add((CheckEvent) tpi);

			}
		});
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, obj -> egaisBridge = obj);
		VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, obj -> loyalService = obj);
	}

	/**
	 * Synchronized lazy creation, so concurrent first callers build the factory once.
	 */
	private synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = hibernateFactory.getSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * Each call opens a new EntityManager with an active transaction. The caller owns it and must
	 * end it with commitEMTransaction or rollbackEMTransaction, both of which close it.
	 */
	@Override
	public EntityManager startEMTransaction() {
		EntityManager em = hibernateFactory.getEntityManagerFactory().createEntityManager();
		EntityTransaction t = em.getTransaction();
		if (!t.isActive()) {
			t.begin();
		}
		return em;
	}

	@Override
	public void commitEMTransaction(EntityManager em) {
		// The manager is closed even when the transaction was already ended.
		if (em.getTransaction().isActive()) {
			em.getTransaction().commit();
		}
		em.close();
	}

	@Override
	public void rollbackEMTransaction(EntityManager em) {
		if (em.getTransaction().isActive()) {
			em.getTransaction().rollback();
		}
		em.close();
	}

	/**
	 * Uses the factory's current session, so nested helpers get the same Transaction object and
	 * join the caller's work. A helper that commits or rolls back ends the transaction for its
	 * caller too; that is why fiscalizeCheck and getShiftStatusData begin again after such calls.
	 */
	private Transaction beginSessionTransaction() {
		Session session = getSession();
		Transaction t = session.getTransaction();
		if (t == null) {
			return session.beginTransaction();
		}
		if (!t.isActive()) {
			t.begin();
		}
		return t;
	}

	/**
	 * Returns whether a commit happened. updateCheck retries when it gets false, and an inactive
	 * transaction only produces a warning, not an exception.
	 */
	private boolean commitSessionTransaction(Transaction t) {
		if (t != null && t.isActive()) {
			t.commit();
			return true;
		} else {
			log.warn("Transaction is null or not active on Commit. Skip t.commit()");
		}
		return false;
	}

	private void rollbackSessionTransaction(Transaction t) {
		if (t != null && t.isActive()) {
			t.rollback();
		} else {
			log.warn("Transaction is null or not active on Rollback. Skip t.rollback()");
		}
	}

	/**
	 * The cashier session is closed first because that writes its end time and needs the session
	 * factory still open.
	 */
	public void stop() {
		closeSessionCash();
		synchronized (lock) {
			getSessionFactory().close();
		}
	}

	@Override
	public Session getSession() {
		return getSessionFactory().getCurrentSession();
	}

	/**
	 * The check is stored with a zero start sum and the current cashier session before it becomes
	 * current. purchaseEntry is set only after eventPurchaseStart, so listeners run while the
	 * entry still holds the previous value.
	 */
	private void addCheck(PurchaseEntity purchase) {
		purchase.setDateCreate(DateConverters.toDate(Now.localDateTime()));
		purchase.setSession(getSessionCash());
		purchase.setCheckSumStart(0L);//сумма чека = 0.00
		//запишем чек в базу
		Transaction t = beginSessionTransaction();
		getSession().save(purchase);
		commitSessionTransaction(t);

		techProcessEvents.eventPurchaseStart(purchase); // оповещаем только после сохранения документа
		//транзакция текущего чека
		purchaseEntry.setCheck(purchase);
	}

	/**
	 * Увеличивает счётчик документов и присваивает документу новый номер.
	 *
	 * @param document документ, которому нужно присвоить номер
	 */
	private void setSequentNumber(DocumentEntity document) {
		// Example: the first document of a kind creates the counter at 0 and gets number 1; with
		// the counter at 41 the next document gets 42. The counter is advanced even if the later
		// save fails.
		document.setNumber(docNum.computeIfAbsent(document.getNumberingKey(), key -> new AtomicLong(0L)).incrementAndGet());
	}

	private void setFinishingCheckNumber() {
		// Numbers the current check when it has no number yet, or when it belongs to a shift other
		// than the current one, so a check carried into a new shift is renumbered there. It
		// assumes purchaseEntry holds a check.
		if (purchaseEntry.getCheck().getNumber() == null || (currentShift != null && !currentShift.equals(purchaseEntry.getCheck().getShift()))) {
			setSequentNumber(purchaseEntry.getCheck());
		}
	}

	/**
	 * Коды единиц измерения, уже сохранённых в базе
	 */
	private final Set<String> measures = new HashSet<>();

	/**
	 * Takes the highest existing position number plus one, skipping positions without a number.
	 * Example: positions numbered 1, 2 and 5 give 6; an empty check gives 1. The result is also
	 * stored as the entry's max position number.
	 */
	private long increaseCurrentPositionNumber() {
		long maxNumber = 0L;
		if (purchaseEntry.getCheck() != null && purchaseEntry.getCheck().getPositions() != null) {
			for (final PositionEntity position : purchaseEntry.getCheck().getPositions()) {
				if (position.getNumber() != null && position.getNumber() > maxNumber) {
					maxNumber = position.getNumber();
				}
			}
		}
		purchaseEntry.setMaxPositionNumber(maxNumber + 1);
		return purchaseEntry.getMaxPositionNumber();
	}

	/**
	 * Synchronized entry point; addCheckForDefer and addCheckReturn call it while already holding
	 * the same monitor.
	 */
	@Override
	public synchronized void addPosition(PositionEntity position, boolean collapsedAndEvent, InsertType insertType) throws PositionAddingException {
		addPositionPrivate(position, collapsedAndEvent, insertType);
	}

	private void addPositionPrivate(PositionEntity position, boolean collapsedAndEvent, InsertType insertType) throws PositionAddingException {
		PositionEntity srcPosition = position;

		// The primary key is cleared so the position is inserted as a new row even when the caller
		// reuses an object.
		position.clearGeneratedPK();
		//Добавления товара в базу и формирование позиции

		PurchaseEntity check = purchaseEntry.getCheck();

		// Validation runs before a check is created, so a rejected position does not leave an
		// empty check behind; the check passed in may still be null here.
		isPossibleToAddPosition(position, check);

		// The first position creates and stores the check, which also makes it current.
		if (check == null) {
			PurchaseEntity purchase = new PurchaseEntity();
			check = purchase;
			addCheck(purchase);
		}
		position.setInsertType(insertType);

		// Keeps the quantity the caller entered, since collapsing can return another position
		// carrying the summed quantity.
		Long count = position.getQnty();
		boolean collapsed = false;
		boolean positionsNumsChanged = false;
		// The timestamp drives positionsSorter; collapsePosition sets the merged position's time
		// again.
		position.setDateTime(DateConverters.toDate(Now.localDateTime()));
		if (collapsedAndEvent) {
			//сьедается ли позиция?
			position = collapsePosition(position, check);
			// Collapse is detected by identity: collapsePosition returns the same object when
			// nothing matched.
			collapsed = srcPosition != position;
			if (collapsed) {
				positionsNumsChanged = testPositionsSort(check);
			}
		}
		Transaction t = beginSessionTransaction();
		try {
			// Only a new position gets a purchase, a number and a place in the list; a collapsed
			// one already has all three.
			if (!collapsed) {
				position.setPurchase(check);
				position.setNumber(increaseCurrentPositionNumber());
				if (check.getPositions() == null) {
					check.setPositions(new ArrayList<>());
				}
				// A position flagged as deleted is still saved but is not added to the check's
				// list, so sums and numbering ignore it.
				if (!position.getDeleted()) {
					check.getPositions().add(position);
				}
			}
			// Each measure code is merged into the session once per service instance; later
			// positions with that code skip the merge.
			if (position.getMeasure() != null && !measures.contains(position.getMeasure().getCode())) {
				MeasurePositionEntity mes = (MeasurePositionEntity) getSession().merge(position.getMeasure());
				position.setMeasure(mes);
				measures.add(position.getMeasure().getCode());
			}

			//обновим позицию
			if (positionsNumsChanged) {
				for (PositionEntity p : check.getPositions()) {
					getSession().saveOrUpdate(p);
				}
			} else {
				getSession().saveOrUpdate(position); //обновляем актуальную позицию
			}

			// Excise bottles travel on the position only until this save: they are bound to the
			// check, saved, moved into the check's list and then cleared from the position.
			if (!position.getDeleted() && position instanceof PositionSpiritsEntity && !((PositionSpiritsEntity) position).getBottles().isEmpty()) {
				for (PurchaseExciseBottleEntity bottleEntity : ((PositionSpiritsEntity) position).getBottles()) {
					bottleEntity.clearGeneratedPK();
					bottleEntity.setPurchase(check);
					bottleEntity.setItem(position.getItem());
					getSession().saveOrUpdate(bottleEntity);
					check.getExciseBottles().add(bottleEntity);
				}
				((PositionSpiritsEntity) position).getBottles().clear();
			}
			commitSessionTransaction(t);
		} catch (Exception e) {
			rollbackSessionTransaction(t);
			throw e;
		}
		// Copies the stored result back to the caller's object, which matters when collapsing
		// returned another position.
		srcPosition.setNumber(position.getNumber());
		srcPosition.setQnty(position.getQnty());
		srcPosition.setId(position.getId());
		srcPosition.setAddedToCheckManually(position.isAddedToCheckManually());
		srcPosition.setEnteredQuantity(position.getEnteredQuantity());
		srcPosition.setCanChangeQnty(position.isCanChangeQnty());

		// Deleted positions do not change the check sum, but the add event below still fires for
		// them.
		if (!position.getDeleted()) {
			calcCheckSum(purchaseEntry.getCheck());
			if (listeners != null) {
				if (collapsedAndEvent) {
					try {
						PositionEntity pos = position.cloneLight();
						pos.setQnty(count);
					} catch (CloneNotSupportedException e) {
						log.error(ResBundleDocument.getString("ERROR_CLONE_NOT_SUPPORTED"), e);
					}
				}
			}
		}
		eventAddPosition(check, position);
	}

	/**
	 * Merges into an existing position only when the new one may collapse, was not entered by
	 * price, is not deleted and may change quantity. The existing one must match barcode, article,
	 * goods, start price, discount price and tax, and must have no manual advertising actions.
	 */
	private PositionEntity collapsePosition(PositionEntity position, PurchaseEntity check) {
		if (check.getPositions() == null || position.getInsertType() == InsertType.ByPrice
				|| !position.isCollapsible() || position.getDeleted() || !position.isCanChangeQnty()) {
			return position;
		}
		if (!position.isCollapsible() && egaisBridge != null && egaisBridge.isUseSaleRegistration()) {
			return position;
		}
		for (PositionEntity pos : check.getPositions()) {
			if (!CollectionUtils.isNotEmpty(pos.getManualAdvertisingActions()) &&
					StringUtils.equals(position.getBarCode(), pos.getBarCode()) &&
					StringUtils.equals(position.getArticle(), pos.getArticle())
					&& (pos.isCollapsible() && pos.isGoodsEquals(position) && !pos.getDeleted()
					&& pos.getPriceStart().equals(position.getPriceStart()) && pos.isDiscountPriceEquals(position)
					&& pos.isCanChangeQnty() && pos.getTax() == position.getTax()
			)) {
				// Example: an existing quantity of 2000 (two units) plus 1000 becomes 3000. The
				// sum is cleared and read again right after the quantity changes.
				pos.setQnty(pos.getQnty() + position.getQnty());
				pos.setSum(null);
				pos.setDateTime(DateConverters.toDate(Now.localDateTime())); //нужно для сортировки позиций с учетом склейки
				pos.setInsertType(position.getInsertType());
				pos.getSum();
				pos.setAddedToCheckManually(position.isAddedToCheckManually());
				if (position.getExciseBarcode() != null) {
					pos.setExciseBarcode(position.getExciseBarcode());
				}
				Integer partialContent = pos.getPartialContent();
				if (partialContent != null) {
					// A partly sold package stays collapsible only while its partial amount is
					// below its partial content.
					pos.setCollapsible(pos.getPartialAmount() < partialContent);
				}
				return pos; //заканчиваем поиск, потому что уже нашли совпадающую позицию
			}
		}
		return position;
	}

	/**
	 * Sorts a copy of the positions by time and renumbers them 1..n, reporting whether any number
	 * changed. Example: A (number 1) and B (number 2) added in that order; collapsing onto A gives
	 * it the newest time, so B becomes 1, A becomes 2 and the result is true.
	 */
	private boolean testPositionsSort(PurchaseEntity check) {
		long posNum = 1;
		boolean changed = false;
		List<PositionEntity> positionsList = new ArrayList<>(check.getPositions());
		positionsList.sort(positionsSorter);
		for (PositionEntity p : positionsList) {
			if (p.getNumber() != posNum) {
				p.setNumber(posNum);
				changed = true;
			}
			posNum++;
		}
		return changed;
	}

	/**
	 * Получения настроек для товарной группы
	 */
	private void prepareProduct(PositionEntity position) {
		// Product settings come from the catalog by product type name and are needed later by
		// isPossibleToAddPosition.
		position.setProductSettings(catalogModule.getProductType(position.getProductType()));
	}

	/**
	 * Сервис аннулирования чека.
	 * <p>
	 * Пустой чек удаляется; иначе чеку ставится номер, текущая смена и статус «аннулирован», и он сохраняется.
	 */
	@Override
	public synchronized void cancelCheck(PurchaseEntity check) {

		// With no current check, the given check is installed and cleared again at the end, which
		// is used when a cancellation is recovered.
		boolean isCancelRecovered = false;
		if (purchaseEntry.getCheck() == null) {
			isCancelRecovered = true;
			purchaseEntry.setCheck(check);
		}
		PurchaseEntity purchase = purchaseEntry.getCheck();
		// An empty check is deleted instead of cancelled; deletePurchaseIfEmpty also clears the
		// entry and notifies listeners.
		if (purchase == null || deletePurchaseIfEmpty(purchase, true)) {
			log.warn("невалидный чек при аннулировании: {}", purchase);
			return;
		}
		PurchaseEntity dbCheck = getPurchaseFromDB(purchase);

		// The cancellation goes on only when the stored row already has the Cancelled status,
		// which cancelCheckStart writes; this method is the second step after it.
		if (dbCheck == null || dbCheck.getCheckStatus() != CheckStatus.Cancelled) {
			log.warn("невалидный чек при аннулировании: {}", dbCheck);
			return;
		}
		purchase.setDateCommit(DateConverters.toDate(Now.localDateTime()));
		//ставим номер при аннуляции
		setFinishingCheckNumber();
		purchase.setShift(currentShift);
		purchase.setCheckStatus(CheckStatus.Cancelled);
		Transaction t = beginSessionTransaction();
		// Saves the check together with its dependent entities in one transaction.
		savePurchaseWithDependencies(purchase, getSession());
		commitSessionTransaction(t);
		log.info("cancelCheck: {}", purchase);
		if (isCancelRecovered) {
			clearPurchase();
		}
	}

	/**
	 * Clears the entry first, so listeners told about the deletion already see no current check.
	 */
	private void checkDeleted(PurchaseEntity purchase) {
		clearPurchase(); //очищаем транзакцию
		cleanManualPositionDiscounts(purchase);
		if (listeners != null) {
			for (CheckEvent listener : listeners) {
				listener.checkDeleted(purchase);
			}
		}
	}

	/**
	 * Same order as checkDeleted, but listeners get checkCanceled. It is not synchronized, unlike
	 * the methods that change the check.
	 */
	public void cancelCheckFinish(PurchaseEntity check) {
		clearPurchase();
		cleanManualPositionDiscounts(check);
		if (listeners != null) {
			for (CheckEvent listener : listeners) {
				listener.checkCanceled(check);
			}
		}
	}

	/**
	 * Сервис удаления позиции.
	 * <p>
	 * Если позиция последняя в чеке, то удаляем ее и весь чек
	 */
	@Override
	public synchronized boolean deletePosition(PositionEntity position) {
		// Positions are matched by id. The list is changed inside the loop, which is safe only
		// because the method returns right after the first match.
		PurchaseEntity check = purchaseEntry.getCheck();
		if (check == null || check.getPositions() == null) {
			return false;
		}
		for (PositionEntity pos : check.getPositions()) {
			if (pos.getId().equals(position.getId())) {
				check.getPositions().remove(pos);

				Transaction t = beginSessionTransaction();
				getSession().delete(pos);
				// For a spirits position, the first check bottle with the same excise barcode is
				// removed from the list and the database.
				if (!position.getDeleted() && position instanceof PositionSpiritsEntity) {
					PositionSpiritsEntity alco = (PositionSpiritsEntity) position;
					Iterator<PurchaseExciseBottleEntity> iterator = check.getExciseBottles().iterator();
					while (iterator.hasNext()) {
						PurchaseExciseBottleEntity next = iterator.next();
						if (StringUtils.equals(next.getExciseBarcode(), alco.getExciseBarcode())) {
							iterator.remove();
							getSession().delete(next);
							break;
						}
					}
					alco.getBottles().clear();
				}
				commitSessionTransaction(t);

				// Removing the last position deletes the whole check when it also has no cards and
				// no customer.
				deletePurchaseIfEmpty(check, false);
				calcCheckSum(check);

				eventDeletePosition(check, position);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean deletePurchaseIfEmpty(boolean ignoreCustomers) {
		return deletePurchaseIfEmpty(purchaseEntry.getCheck(), ignoreCustomers);
	}

	@Override
	public ShiftEntity getLastClosedShift() {
		return null;
	}

	@Override
	public Path makeWaybillForExternalSystem(Path root, EgaisWayBill wayBill) throws Exception {
		return null;
	}

	@Override
	public Path makeSaleReportToExcel(Path root, Function<Collection<String>, String> fnSelector, Long from, Long to) throws Exception {
		return null;
	}

	@Override
	public Path makeOrdersReportToExcel(Path root, Function<Collection<String>, String> fnNumber, Long from, Long to) throws Exception {
		return null;
	}

	@Override
	public Path makeSaleReportToExcel(Path root, Function<Collection<String>, String> fnSelector, LocalDate from, LocalDate to) throws Exception {
		return null;
	}

	@Override
	public Path makeOrdersReportToExcel(Path root, Function<Collection<String>, String> fnNumber, LocalDate from, LocalDate to) throws Exception {
		return null;
	}

	@Override
	public Path makeAlcoJournalToExcel(Path root, LocalDate from, LocalDate to) throws Exception {
		return null;
	}

	@Override
	public Path makeWaybillsToExcel(Path root, Map<String, EgaisWayBill> waybills, LocalDate dateFrom, LocalDate dateTo) throws Exception {
		return null;
	}

	@Override
	public Path makeRestActsToExcel(Path root, Map<String, EgaisRestsAct> waybills, LocalDate dateFrom, LocalDate dateTo) throws Exception {
		return null;
	}

	@Override
	public PurchaseEntity searchLastCheque() {
		return null;
	}

	/**
	 * With ignoreCustomers true, only the positions decide; otherwise cards or a customer keep the
	 * check alive. The counter is decremented after the commit so the freed number is issued
	 * again. Example: deleting numbered check 17 moves the counter from 17 to 16.
	 */
	private boolean deletePurchaseIfEmpty(PurchaseEntity purchase, boolean ignoreCustomers) {
		if (purchase.getPositions().isEmpty() && (ignoreCustomers || (purchase.getCards().isEmpty() && purchase.getCustomer() == null))) {
			Transaction t = beginSessionTransaction();
			deleteDocument(purchase);
			boolean decNum = purchase.getNumber() != null;
			commitSessionTransaction(t);
			if (decNum) {
				docNum.computeIfAbsent(purchase.getNumberingKey(), key -> new AtomicLong(0L)).decrementAndGet();
			}
			checkDeleted(purchase);
			return true;
		}
		return false;
	}

	@Override
	public boolean checkIsPresent() {
		return purchaseEntry.getCheck() != null;
	}

	@Override
	public boolean checkIsAbsent() {
		return !checkIsPresent();
	}

	/**
	 * Loads the current check's lazy collections into the current session. When the linked sale
	 * check's positions are not loaded, that sale check is fetched again by id.
	 */
	@Override
	public PurchaseEntity getCheck() {
		PurchaseEntity purchase = purchaseEntry.getCheck();
		if (purchase == null) {
			return null;
		}
		loadPurchaseWithDependencies(purchase, getSession());
		if (purchase.getSalePurchase() != null && !Hibernate.isInitialized(purchase.getSalePurchase().getPositions())) {
			purchase.setSalePurchase(searchPurchaseById(purchase.getSalePurchase().getId()));
		}
		return purchase;
	}


	/**
	 * Фискализация чека. Часть I
	 *
	 * @param fiscalNum номер фискального документа
	 */
	private void updateCheck(PurchaseEntity purchase, String fiscalNum, int tryCount) {
		// Retries until a commit succeeds: a false commit continues the loop, while an exception
		// starts a nested call with the current count. Once the count passes SAVE_TRY_COUNT a
		// CashException asks the cashier to repeat.
		for (; ; ) {
			if (tryCount++ > SAVE_TRY_COUNT) {
				throw new CashException("Превышено число попыток сохранения чека.\n" + "Нажмите «ПОВТОРИТЬ»");
			}
			log.debug("Call updateCheck try is " + tryCount);
			Transaction t = beginSessionTransaction();
			try {
				// Fields are set inside the loop, so each attempt stamps dateCommit again and
				// binds the check to the current shift.
				purchase.setFiscalDocNum(fiscalNum);
				purchase.setDateCommit(DateConverters.toDate(Now.localDateTime()));
				purchase.setShift(currentShift);

				getSession().update(purchase);

				if (!commitSessionTransaction(t)) {
					log.warn("Can't commit transaction. Try is " + tryCount);
					continue;
				}
				log.debug("Complete updateCheck try is " + tryCount);
				return;
			} catch (Exception e) {
				log.warn("Something wrong with transaction", e);
				updateCheck(purchase, fiscalNum, tryCount);
			}
		}
	}

	@Override
	public synchronized void fiscalizeCheck(String fiscalDocNum) {
		PurchaseEntity purchase = purchaseEntry.getCheck();
		fiscalizeCheck(purchase, fiscalDocNum, 0);
	}

	/**
	 * Фискализация чека. Часть II
	 *
	 * @param fiscalDocNum номер фискального документа
	 */
	private synchronized void fiscalizeCheck(PurchaseEntity purchase, String fiscalDocNum, int tryCount) {
		if (tryCount++ > SAVE_TRY_COUNT) {
			throw new CashException("Превышено число попыток фискализации чека.\n" + "Нажмите «ПОВТОРИТЬ»");
		}
		log.debug("Try {} to fiscalizeCheck: {}", tryCount, purchase);
		Transaction t = beginSessionTransaction();
		try {
			// updateCheck commits its own transaction, so the shared one has to be begun again
			// before the shift data and cards are written.
			updateCheck(purchase, fiscalDocNum, 0);
			t = beginSessionTransaction();
			updateFPShiftData(purchase);
			updatePurchaseCards(purchase);
			commitSessionTransaction(t);
			log.info("fiscalizeCheck: {}", purchase);
			// Any other check of the shift that has a status but no fiscal number is fiscalized
			// next with the same fiscalDocNum.
			PurchaseEntity check = getFiscalStartedCheck(getShift());
			if (check != null) {
				fiscalizeCheck(check, fiscalDocNum, tryCount);
			}
		} catch (Exception e) {
			log.warn("Can't fiscalizeCheck {}", purchase, e);
			rollbackSessionTransaction(t);
			throw e;
		}
	}

	/**
	 * Installs the recovered check, fiscalizes it under its stored fiscal number and empties the
	 * entry.
	 */
	@Override
	public synchronized void fiscalizeRecoveredCheck(PurchaseEntity check) {
		purchaseEntry.setCheck(check);
		fiscalizeCheck(check.getFiscalDocNum());
		clearPurchase();
	}

	/**
	 * getPurchaseFullData joins this transaction and rolls it back itself, so the rollback here
	 * only finds it inactive.
	 */
	@Override
	public PurchaseEntity getPurchaseByID(long id) {
		Transaction t = beginSessionTransaction();
		Criteria criteria = getSession().createCriteria(PurchaseEntity.class).add(eq("id", id)).setMaxResults(1);
		PurchaseEntity result = (PurchaseEntity) criteria.uniqueResult();
		getPurchaseFullData(result);
		rollbackSessionTransaction(t);
		return result;
	}

	/**
	 * Reads the stored row by id; cancelCheck uses it to check the status that cancelCheckStart
	 * saved.
	 */
	private PurchaseEntity getPurchaseFromDB(PurchaseEntity check) {
		Transaction t = beginSessionTransaction();
		Criteria criteria = getSession().createCriteria(PurchaseEntity.class).add(eq("id", check.getId())).setMaxResults(1);
		PurchaseEntity result = (PurchaseEntity) criteria.uniqueResult();
		rollbackSessionTransaction(t);
		return result;
	}

	@Override
	public synchronized void clearCheck(PurchaseEntity check) {
		clearPurchase();
	}

	@Override
	public synchronized void deferCheck(PurchaseEntity check) {
		check.setCheckStatus(CheckStatus.Deferred);
		check.setShift(currentShift);
		setFinishingCheckNumber();
		Transaction t = beginSessionTransaction();
		getSession().update(check);
		commitSessionTransaction(t);
		clearPurchase();
	}

	@Override
	public synchronized PurchaseEntity deleteDefer(PurchaseEntity check) {
		PurchaseEntity deletedDefer = addCheckForDefer(check);
		deletedDefer.setHubSent(false);
		deletedDefer.setHubTryCount(0);
		deletedDefer.setCheckStatus(CheckStatus.Deleted);
		deletedDefer.setNumber(check.getNumber());
		deletedDefer.setShift(getCurrentShift());
		deletedDefer.setLoyalTransactionId(check.getLoyalTransactionId());
		Transaction t = beginSessionTransaction();
		getSession().update(check);
		getSession().update(deletedDefer);
		commitSessionTransaction(t);
		clearPurchase();
		return deletedDefer;
	}

	@Override
	public void saveDocument(final DocumentEntity document) {
		Transaction t = null;
		try {
			t = beginSessionTransaction();
			Session session = getSession();
			if (session.get(document.getClass(), document.getId()) != null) {
				session.merge(document);
				commitSessionTransaction(t);
			} else {
				rollbackSessionTransaction(t);
			}
		} catch (Exception e) {
			log.error("Can't merge document:\n{}\n", document.toString(), e);
			rollbackSessionTransaction(t);
			throw e;
		}
	}

	public void clearPurchaseManualActions(PurchaseEntity purchase) {
		Transaction t = beginSessionTransaction();
		try {
			// A bulk HQL delete does not touch the in-memory list, so the list is cleared by hand
			// next.
			Query qry = getSession().createQuery("DELETE FROM ManualPurchaseAdvertisingActionEntity s WHERE s.purchase = :purchase");
			qry.setParameter("purchase", purchase);
			qry.executeUpdate();
			purchase.getManualAdvertisingActions().clear();
		} catch (Exception e) {
			log.error("Can't clear purchase manual actions", e);
			rollbackSessionTransaction(t);
			throw e;
		} finally {
			// Commits on success; after the rollback in the catch block the transaction is
			// inactive and this only logs a warning.
			commitSessionTransaction(t);
		}
	}

	/**
	 * Resets the entry to its idle state: no check, both counters at 0, and waiting for goods.
	 */
	void clearPurchase() {
		purchaseEntry.setCheck(null);
		purchaseEntry.setMaxPaymentNumber(0L);
		purchaseEntry.setMaxPositionNumber(0L);
		purchaseEntry.setState(StatePurchase.WAIT_GOODS);
	}

	/**
	 * Замена данных о позиции чека
	 *
	 * @param position - новые данные позиции чека
	 */
	@Override
	public synchronized void changePosition(PositionEntity position) throws InvalidPositionCountException,
			ChangeCountNotAvailableForProductTypeException, MaxGoodsCountException {
		// A zero or missing quantity is rejected before anything is compared.
		if (position.getQnty() == null || position.getQnty().equals(0L)) {
			throw new InvalidPositionCountException(ResBundleDocument.getString("INVALID_POSITION_COUNT"));
		}
		// Same limit as MAX_CHECK_GOODS_QTY * 1000. calcGoodsCount adds the stored quantity of the
		// same position to the new one. Example: 2000 stored and 5000 requested give 7000.
		if (calcGoodsCount(purchaseEntry.getCheck(), position) > 1_000_000_000_000L) {
			throw new MaxGoodsCountException(ResBundleDocument.getString("MAX_GOODS_COUNT"));
		}
		//поищем позицию в чеке
		if (purchaseEntry.getCheck() == null || purchaseEntry.getCheck().getPositions() == null) {
			return;
		}

		for (PositionEntity purchasePosition : purchaseEntry.getCheck().getPositions()) {
			if (!purchasePosition.getId().equals(position.getId())) {
				continue;
			}
			// The new check sum is the current sum plus the changed position's sum minus its
			// stored sum. Example: sum 10000 with the position at 3000, changed to 5000, gives
			// 12000, which is compared with the limit.
			boolean needChangeCheckSumm = calcCheckSum(purchaseEntry.getCheck(), position) - purchasePosition
					.getSum() > getMaxCheckAmount();
			if (needChangeCheckSumm) {
				throw new ChangeCountNotAvailableForProductTypeException(ResBundleDocument.getString("CHECK_SUM_LIMIT"));
			}
			// Quantity and price are copied first, updatePos then stores them, and the events fire
			// only after that save.
			boolean quantityUpdated = updateQuantityIfNeed(position, purchasePosition);

			boolean priceUpdated = updatePriceIfNeed(position, purchasePosition);

			updatePos(purchasePosition, position);

			if (quantityUpdated) {
				eventChangePositionQuantity(purchaseEntry.getCheck(), position);
			}
			if (priceUpdated) {
				eventChangePositionPrice(purchaseEntry.getCheck(), position);
			}
			// ну и выйдем из зацикливания
			break;
		}
	}

	/**
	 * Objects.equals also treats two missing prices as equal.
	 */
	private boolean updatePriceIfNeed(PositionEntity change, PositionEntity destination) {
		if (Objects.equals(change.getPriceStart(), destination.getPriceStart())) {
			return false;
		}
		destination.setPriceStart(change.getPriceStart());
		return true;
	}

	/**
	 * A change in either direction copies the quantity; equal quantities leave the position
	 * untouched and send no event.
	 */
	private boolean updateQuantityIfNeed(PositionEntity change, PositionEntity destination) throws
			ChangeCountNotAvailableForProductTypeException {
		if (destination.getQnty() < change.getQnty()) {
			return updatePositionIfCan(destination, change);
		} else if (destination.getQnty() > change.getQnty()) {
			return updatePositionIfCan(destination, change);
		}
		return false;
	}

	/**
	 * Stored action rows are deleted before the caller's list replaces them.
	 */
	private void updateManualActions(PositionEntity purchasePosition, PositionEntity position) {
		if (CollectionUtils.isNotEmpty(purchasePosition.getManualAdvertisingActions())) {
			for (ManualPositionAdvertisingActionEntity action : purchasePosition.getManualAdvertisingActions()) {
				getSession().delete(action);
			}
		}
		purchasePosition.setManualAdvertisingActions(position.getManualAdvertisingActions());
	}

	/**
	 * For spirits positions the bottle list is taken from the change too, which assumes the change
	 * object is also a spirits position.
	 */
	private boolean updatePositionIfCan(PositionEntity purchasePosition, PositionEntity position) throws
			ChangeCountNotAvailableForProductTypeException {
		purchasePosition.setQnty(position.getQnty());
		if (purchasePosition instanceof PositionSpiritsEntity) {
			((PositionSpiritsEntity) purchasePosition).setBottles(((PositionSpiritsEntity) position).getBottles());
		}
		return true;
	}

	private void updatePos(PositionEntity purchasePosition, PositionEntity position) {

		Transaction t = beginSessionTransaction();
		PurchaseEntity check = purchaseEntry.getCheck();
		calcCheckSum(check);
		updateManualActions(purchasePosition, position);
		purchasePosition.setAgentId(position.getAgentId());
		purchasePosition.setGoodsAttribute(position.getGoodsAttribute());
		purchasePosition.setName(position.getName());
		purchasePosition.setTax(position.getTax());
		Integer partialContent = purchasePosition.getPartialContent();
		Integer partialAmount = purchasePosition.getPartialAmount();
		// Collapsibility is derived again from partial amount and content, as collapsePosition
		// does after merging.
		if (partialContent != null && partialAmount != null) {
			purchasePosition.setCollapsible(partialAmount < partialContent);
		}

		getSession().update(purchasePosition);

		// The bottle list works as a set of edits: bottles without an id are new and get saved
		// into the check, and bottles with an id are deleted from it. The list is emptied
		// afterwards.
		if (!purchasePosition.getDeleted() && purchasePosition instanceof PositionSpiritsEntity && !((PositionSpiritsEntity) purchasePosition)
				.getBottles().isEmpty()) {
			for (PurchaseExciseBottleEntity bottle : ((PositionSpiritsEntity) purchasePosition).getBottles()) {
				if (bottle.getId() == null) {
					bottle.setPurchase(check);
					getSession().save(bottle);
					check.getExciseBottles().add(bottle);
				} else {
					getSession().delete(bottle);
					check.getExciseBottles().remove(bottle);
				}
			}
			((PositionSpiritsEntity) purchasePosition).getBottles().clear();
		}

		commitSessionTransaction(t);

	}

	/**
	 * Сервис составления отчета о состоянии денежных средств
	 */
	@Override
	public synchronized ReportShiftEntity createReport(ReportShiftEntity report) {
		// A Z report (CLOSE_SHIFT) is created once per shift; a later request returns the stored
		// one.
		if (report.getReportShiftType() == ReportShiftType.CLOSE_SHIFT) {
			ReportShiftEntity existingReport = searchZReportByShift(currentShift, false);
			if (existingReport != null) {
				return existingReport;
			}
		}
		// Any X report of the shift without a fiscal number is removed before the new report is
		// written.
		searchAndDeleteXReportByShift(currentShift);

		//подсчитаем статистику
		CountersCalculator calculator = CountersCalculator.getInstance(this);
		// Cash and cashless purchase and return counts are recalculated every time. The sums and
		// counts below are filled only when the caller left them null, so values the caller set
		// are kept.
		report.setCountCashPurchase(calculator.getCountCashPurchase(currentShift));
		report.setCountCashlessPurchase(calculator.getCountCashlessPurchase(currentShift));
		report.setCountCashReturn(calculator.getCountCashReturn(currentShift));
		report.setCountCashlessReturn(calculator.getCountCashlessReturn(currentShift));

		if (report.getSumCashPurchase() == null) {
			report.setSumCashPurchase(calculator.getSumCashPurchase(currentShift));
		}
		if (report.getSumCashlessPurchase() == null) {
			report.setSumCashlessPurchase(calculator.getSumCashlessPurchase(currentShift));
		}
		if (report.getSumCashReturn() == null) {
			report.setSumCashReturn(calculator.getSumCashReturn(currentShift));
		}
		if (report.getSumCashlessReturn() == null) {
			report.setSumCashlessReturn(calculator.getSumCashlessReturn(currentShift));
		}
		if (report.getCountCashIn() == null) {
			report.setCountCashIn(calculator.getCountCashIn(currentShift));
		}
		if (report.getCountCashOut() == null) {
			report.setCountCashOut(calculator.getCountCashOut(currentShift));
		}
		if (report.getSumCashIn() == null) {
			report.setSumCashIn(calculator.getSumCashIn(currentShift));
		}
		if (report.getSumCashOut() == null) {
			report.setSumCashOut(calculator.getSumCashOut(currentShift));
		}
		if (report.getCountPurchase() == null) {
			report.setCountPurchase(calculator.getCountPurchase(currentShift));
		}
		if (report.getCountReturn() == null) {
			report.setCountReturn(calculator.getCountReturn(currentShift));
		}
		if (report.getCountPurchaseCancel() == null) {
			report.setCountPurchaseCancel(calculator.getCountPurchaseCancel(currentShift));
		}
		if (report.getSumPurchaseCancel() == null) {
			report.setSumPurchaseCancel(calculator.getSumPurchaseCancel(currentShift));
		}

		// Total purchase and return sums are recalculated regardless of what the caller set.
		report.setSumPurchase(calculator.getSumPurchase(currentShift));
		report.setSumReturn(calculator.getSumReturn(currentShift));
		report.setSumCashBegin(currentShift.getSumCashBegin());

		report.setSession(getSessionCash());
		report.setShift(currentShift);

		// Numbered from docNum before it is persisted.
		setSequentNumber(report);
		EntityManager em = startEMTransaction();

		em.persist(report);
		// The flush inserts the report row before fillPaymentsTypes works with the same manager.
		em.flush();
		em.persist(report);

		// Payment type entries are cloned before the commit closes the manager, and those clones
		// are what the returned report carries.
		Map<ReportPaymentTypeEntityPK, ReportPaymentTypeEntity> pt = new HashMap<>();
		if (report.getPaymentsTypes() == null || report.getPaymentsTypes().size() == 0) {
			calculator.fillPaymentsTypes(em, report, currentShift); //подсчитаем онлайн суммы  чеков
			try {
				if (report.getPaymentsTypes() != null) {
					for (Map.Entry<ReportPaymentTypeEntityPK, ReportPaymentTypeEntity> rpe : report.getPaymentsTypes().entrySet()) {
						pt.put(rpe.getKey(), (ReportPaymentTypeEntity) rpe.getValue().clone());
					}
				}
			} catch (Exception ex) {
				log.error("", ex);
			}
		}
		em.merge(report);
		commitEMTransaction(em);

		report.setPaymentsTypes(pt);

		return report;
	}

	@Override
	public ShiftEntity getShift() {
		return currentShift;
	}

	@Override
	public long getShiftOverInMinutes() {
		if (!isShiftOpened()) {
			return 0;
		}
		// A shift lasts 24 hours from its open time. Example: opened at 09:00 the day before, at
		// 08:30 this gives 30 minutes; at 10:00 it gives -60 and isShiftOver becomes true.
		LocalDateTime shiftOverOn = DateConverters.toLocalDateTime(getShift().getShiftOpen()).plusDays(1);
		return Duration.between(Now.localDateTime(), shiftOverOn).toMinutes();
	}

	@Override
	public boolean isShiftOver() {
		return isShiftOpened() && getShiftOverInMinutes() <= 0L;
	}

	@Override
	public boolean isShiftOpened() {
		return getShift() != null;
	}

	@Override
	public boolean isShiftClosed() {
		return !isShiftOpened();
	}

	/**
	 * Делает переданную смену текущей
	 */
	@Override
	public synchronized void setShiftToWork(ShiftEntity shift) {
		setCurrentShift(shift);
	}

	/**
	 * Сервис открытия смены принтера
	 * Ход событий:
	 * 1. создаётся программная смена
	 * 2. статусные данные записываются в базу
	 *
	 * @param fiscalRegNum  номер регистрации
	 * @param eklzNum       номер ЭКЛЗ
	 * @param fiscalShiftNum номер фискальной смены
	 * @param cashAmount   сумма в кассе
	 * @param fpShiftData   статусные данные принтера
	 */
	@Override
	public synchronized ShiftEntity openShiftNew(String fiscalRegNum, String eklzNum,
												 Long fiscalShiftNum, Long cashAmount, ShiftStatusData fpShiftData) throws CashException {
		// An already open shift is returned unchanged with an error logged, and no new shift is
		// stored.
		if (currentShift != null) {
			log.error(ResBundleDocument.getString("WARN_SHIFT_ALREADY_OPEN"));
			return currentShift;
		}

		ShiftEntity shift = new ShiftEntity();
		shift.setCashNum(getCashNumber());

		shift.setFiscalNum(fiscalRegNum);
		shift.setEklzNum(eklzNum);
		shift.setNumShift(fiscalShiftNum);
		shift.setSumCashBegin(cashAmount);
		return openShiftInner(shift, fpShiftData);
	}

	/**
	 * Creation and open times are the same moment. The status data is written in the same
	 * transaction as the shift, which becomes current only after the commit, so the document
	 * counters are reloaded for it.
	 */
	private ShiftEntity openShiftInner(ShiftEntity shift, ShiftStatusData fpShiftData) {
		Transaction t = beginSessionTransaction();
		Date now = DateConverters.toDate(Now.localDateTime());
		shift.setShiftCreate(now);
		shift.setShiftOpen(now);
		log.info("Программная смена открыта {}", shift);
		shift.setSessionStart(getSessionCash());
		getSession().save(shift);

		updateFPShiftData(fpShiftData);
		commitSessionTransaction(t);
		setCurrentShift(shift);
		return shift;
	}

	/**
	 * Сервис открытия смены
	 */
	@Override
	public synchronized void openShift(ShiftEntity shift, ShiftStatusData fpShiftData) {
		if (currentShift != null) {
			log.info(ResBundleDocument.getString("WARN_SHIFT_ALREADY_OPEN"));
			return;
		}
		openShiftInner(shift, fpShiftData);
	}

	/**
	 * Only one status row is kept: an existing row lends its id to the given data, which is then
	 * merged over it; with no row the data is inserted.
	 */
	private void updateFPShiftData(ShiftStatusData fpShiftData) {
		Criteria criteria = getSession().createCriteria(ShiftStatusData.class).setMaxResults(1);
		ShiftStatusData result = (ShiftStatusData) criteria.uniqueResult();

		getSession().flush();

		if (result != null) {
			fpShiftData.setId(result.getId());
			getSession().merge(fpShiftData);
		} else {
			getSession().save(fpShiftData);
		}
	}

	/**
	 * When the stored status row holds another shift number than the purchase's shift, it switches
	 * to that shift with the cancel and cash-in/out counters set to 0. Example: stored shift 12
	 * and purchase in shift 13 give 13 with zero counters; with no row nothing happens.
	 */
	private void updateFPShiftData(PurchaseEntity pe) {
		if (pe.getShift() == null || pe.getShift().getNumShift() == null) {
			return;
		}
		Criteria criteria = getSession().createCriteria(ShiftStatusData.class).setMaxResults(1);
		ShiftStatusData result = (ShiftStatusData) criteria.uniqueResult();

		getSession().flush();

		if (result == null) {
			return;
		}
		if (!pe.getShift().getNumShift().equals(result.getShiftNum())) {
			result.setShiftNum(pe.getShift().getNumShift());
			result.setCountAnnul(0L);
			result.setCountCashIn(0L);
			result.setCountCashOut(0L);
			getSession().merge(result);
		}

	}

	/**
	 * Сервис закрытия смены
	 */
	@Override
	public synchronized void closeShift(ShiftEntity shift) {
		// A null argument closes the current shift; with no current shift nothing is closed.
		if (currentShift == null) {
			log.info(ResBundleDocument.getString("WARN_SHIFT_WAS_NOT_OPENED"));
			return;
		}
		if (shift == null) {
			shift = currentShift;
		}
		Transaction t = beginSessionTransaction();
		ZonedDateTime now = Now.zonedDateTime();
		if (shift.getShiftOpen() == null) {
			shift.setShiftOpen(DateConverters.toDate(now.minusSeconds(1))); //чтобы иметь возможность узнать, что смена закрыта в любом случае нужно убедиться, что shiftOpen < shiftClose
		}
		if (shift.getShiftClose() == null) {
			shift.setShiftClose(DateConverters.toDate(now));
		}
		// Replication with OVERWRITE writes this state over the row with the same id, including a
		// detached shift object.
		getSession().replicate(shift, ReplicationMode.OVERWRITE);

		commitSessionTransaction(t);

		// The current shift is cleared even when another shift was passed in, and old shifts are
		// pruned afterwards.
		currentShift = null;
		deleteOldDocuments();
	}

	/**
	 * Удаляет смены старше заданного в настройках числа хранимых смен, а также их платёжные транзакции
	 * и транзакции без чека, созданные раньше открытия самой новой из удаляемых смен.
	 */
	private void deleteOldDocuments() {
		log.debug("Deleting old documents");
		// Zero or a negative number of stored shifts turns pruning off.
		int operDaysStore = ((CashSettings) SettingsManager.getSettings(CashSettings.class)).getStoredShifts();
		if (operDaysStore > 0) {

			Transaction t = beginSessionTransaction();
			try {
				List<Long> oldShifts = getOldShifts(operDaysStore);

				if (!oldShifts.isEmpty()) {
					List<Long> oldSentPaymentTransactions = new ArrayList<>();
					// Transaction ids are collected before the shifts are deleted, because the
					// first query reaches shifts through each transaction's purchase.
					oldSentPaymentTransactions.addAll(getPaymentTransactionsFromShifts(oldShifts));
					oldSentPaymentTransactions.addAll(getStandalonePaymentTransactions(getNewestShiftOpenDate(oldShifts)));

					deleteShifts(oldShifts);
					deletePaymentTransactions(oldSentPaymentTransactions);
					commitSessionTransaction(t);
					log.debug("Deleting old documents finished");
				} else {
					rollbackSessionTransaction(t);
					log.debug("Deleting old documents finished (nothing to delete)");
				}
			} catch (Exception e) {
				rollbackSessionTransaction(t);
				log.error(ResBundleDocument.getString("ERROR_DELETE_OLD_DOCUMENTS"), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	List<Long> getOldShifts(int operDaysStore) {
		log.debug("Getting old shifts");
		// Keeps the newest operDaysStore shift ids of this cash and returns the ids below the
		// smallest of them. Example: ids 1 to 10 with 3 kept leave 8, 9 and 10 and return 1 to 7.
		// The native query yields BigInteger ids, converted to long.
		SQLQuery q = getSession().createSQLQuery(
				"SELECT id FROM ch_shift WHERE cashnum = :cashNum AND id < (SELECT min(id) FROM ch_shift WHERE id IN (SELECT id FROM ch_shift WHERE cashnum = :cashNum ORDER BY id DESC LIMIT :shiftsCountStore))");
		q.setLong("cashNum", getCashNumber());
		q.setInteger("shiftsCountStore", operDaysStore);
		List<BigInteger> ids = (List<BigInteger>) q.list();

		if (ids == null) {
			return Collections.emptyList();
		}

		List<Long> result = new ArrayList<>();
		for (BigInteger i : ids) {
			result.add(i.longValue());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	List<Long> getPaymentTransactionsFromShifts(List<Long> sentShiftsIDs) {

		log.debug("Getting payments transactions from shifts");
		// An empty list returns early instead of running a query with an empty IN list.
		if (sentShiftsIDs.isEmpty()) {
			return Collections.emptyList();
		}
		Query query = getSession().createQuery("SELECT pt.id FROM PaymentTransactionEntity pt WHERE pt.purchase.shift.id IN (:sentShiftsIDs)")
				.setParameterList("sentShiftsIDs", sentShiftsIDs);
		return query.list();
	}

	/**
	 * Latest open time among the old shifts; transactions without a check created before it are
	 * treated as old too.
	 */
	Date getNewestShiftOpenDate(List<Long> oldShifts) {
		Criteria criteria = getSession().createCriteria(ShiftEntity.class)
				.add(Restrictions.in("id", oldShifts))
				.setProjection(max("shiftOpen"));
		return (Date) criteria.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	List<Long> getStandalonePaymentTransactions(Date newestCreateTime) {

		log.debug("Getting standalone transactions");
		Criteria criteria = getSession().createCriteria(PaymentTransactionEntity.class)
				.add(lt("createTime", newestCreateTime))
				.add(isNull("purchase")).setProjection(Projections.id());
		return criteria.list();

	}

	/**
	 * A bulk HQL delete, so Hibernate cascades and entity events do not run for these rows.
	 */
	protected void deleteShifts(final List<Long> shiftsToDelete) {
		if (!shiftsToDelete.isEmpty()) {
			log.debug("{} old shifts will be deleted", shiftsToDelete.size());
			Query qry = getSession().createQuery("DELETE FROM ShiftEntity s WHERE s.id in (:ids)");
			qry.setParameterList("ids", shiftsToDelete);
			qry.executeUpdate();
		}
	}

	private void deletePaymentTransactions(final List<Long> transactionsToDelete) {
		if (!transactionsToDelete.isEmpty()) {
			log.debug("{} old paymentTransactions will be deleted", transactionsToDelete.size());
			Query qry = getSession().createQuery("DELETE FROM PaymentTransactionEntity t WHERE t.id in (:ids)");
			qry.setParameterList("ids", transactionsToDelete);
			qry.executeUpdate();
		}
	}

	@Override
	public synchronized void deleteDocumentFromDB(DocumentEntity doc) {
		if (doc == null) {
			return;
		}
		Transaction t = beginSessionTransaction();
		try {
			deleteDocument(doc);
			commitSessionTransaction(t);
			// The id is cleared after the commit so the object could be saved again as a new row,
			// and the counter gives the number back. Only HibernateException is caught.
			doc.setId(null);
			docNum.computeIfAbsent(doc.getNumberingKey(), key -> new AtomicLong(0L)).getAndDecrement();
		} catch (HibernateException he) {
			log.error("deleteDocumentFromDB: ", he);
			rollbackSessionTransaction(t);
		}
	}

	private void deleteDocument(DocumentEntity doc) {
		getSession().delete(doc);
	}

	/**
	 * A refund check without a sale check behind it; the entry goes back to waiting for goods.
	 */
	@Override
	public synchronized PurchaseEntity addCheckReturn() {
		PurchaseEntity checkReturn = new PurchaseEntity();
		checkReturn.setRefund(true);
		addCheck(checkReturn);
		getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);
		return checkReturn;
	}

	@Override
	public synchronized PurchaseEntity addCheckForDefer(@NotNull PurchaseEntity deferPurchase) throws CashException {
		try {
			PurchaseEntity checkForDefer = new PurchaseEntity();
			checkForDefer.setRefund(false);

			checkForDefer.setSalePurchase(deferPurchase);
			checkForDefer.setSettlementType(deferPurchase.getSettlementType());
			checkForDefer.setSettlementSum(deferPurchase.getSettlementSum());
			checkForDefer.setPrepaymentSum(deferPurchase.getPrepaymentSum());
			checkForDefer.setLegalEntityInn(deferPurchase.getLegalEntityInn());
			checkForDefer.setLegalEntityName(deferPurchase.getLegalEntityName());
			checkForDefer.setAgentId(deferPurchase.getAgentId());
			checkForDefer.setManualAdvertisingActions(deferPurchase.getManualAdvertisingActions().stream().map(a -> a.clone().setPurchase(checkForDefer)).collect(Collectors.toList()));
			PurchaseCustomerEntity customer = deferPurchase.getCustomer();
			if (customer != null) {
				customer.setId(null);
				customer.setPurchase(checkForDefer);
				checkForDefer.setCustomer(customer);
			}
			// добавляем документ
			addCheck(checkForDefer);
			for (PositionEntity pos : deferPurchase.getPositions()) {
				// Each position is split-cloned, gets its product from the catalog again and is
				// added without collapsing.
				PositionEntity position = pos.cloneSplitted();
				position.setProduct(catalogModule.getGoodsByItem(pos.getItem()));
				// A parent link is rebuilt by number. Example: the old parent has id 501 and
				// number 1; the new check's position number 1 has id 902, so the child gets parent
				// id 902. The parent must already have been added, so it has to come earlier in
				// the list.
				deferPurchase.getPositions().stream().filter(p -> Objects.equals(p.getId(), pos.getParentId())).findFirst()
						.ifPresent(p -> position.setParentId(
								checkForDefer.getPositions().stream().filter(p1 -> Objects.equals(p1.getNumber(), p.getNumber())).findFirst().map(PositionEntity::getId).orElse(null)));
				addPosition(position, false, pos.getInsertType());
			}
			// Bottles are cloned with no id and added to the list in memory; they are not saved
			// here.
			for (PurchaseExciseBottleEntity bottle : deferPurchase.getExciseBottles()) {
				PurchaseExciseBottleEntity cloned = bottle.cloneLight();
				cloned.setPurchase(checkForDefer);
				cloned.setId(null);
				checkForDefer.getExciseBottles().add(cloned);
			}
			deferPurchase.getCards().forEach(cardEntity -> {
				cardEntity.setId(null);
				cardEntity.setPurchase(checkForDefer);
				checkForDefer.addCard(cardEntity);
			});
			checkForDefer.setDiscountValueTotal(deferPurchase.getDiscountValueTotal());
			deferPurchase.getExtData().values().forEach(v -> checkForDefer.addExtData(v.getExtDataKey(), v.getValue()));
			getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);
			return checkForDefer;
		} catch (Exception e) {
			throw new CashException(e);
		}
	}

	@Override
	public synchronized PurchaseEntity addCheckReturn(@NotNull PurchaseEntity salePurchase) throws CashException {
		Collection<PositionEntity> positionsToRefund = getAvailablePositionsForReturn(salePurchase);

		if (positionsToRefund.isEmpty()) {
			throw new CashException(ResBundleDocument.getString("REFUND_FULLY_COMPLETED"));
		}
		PurchaseEntity checkReturn = new PurchaseEntity();
		checkReturn.setRefund(true);
		checkReturn.setSalePurchase(salePurchase);
		checkReturn.setSettlementType(salePurchase.getSettlementType());
		checkReturn.setSettlementSum(salePurchase.getSettlementSum());
		checkReturn.setPrepaymentSum(salePurchase.getPrepaymentSum());
		checkReturn.setLegalEntityName(salePurchase.getLegalEntityName());
		checkReturn.setLegalEntityInn(salePurchase.getLegalEntityInn());
		salePurchase.getExtData().forEach((s, e) -> checkReturn.addExtData(e.getExtDataKey(), e.getValue()));

		checkReturn.setAgentId(salePurchase.getAgentId());
		checkReturn.setManualAdvertisingActions(salePurchase.getManualAdvertisingActions().stream().map(a -> a.clone().setPurchase(checkReturn)).collect(Collectors.toList()));
		// добавляем документ
		addCheck(checkReturn);
		// Excise barcodes are cleared on the cloned positions, and collapsing is off, so each
		// remaining position is added as is.
		positionsToRefund.forEach(pos -> addPosition(pos.cloneSplitted().clearExciseBarcode(), false, pos.getInsertType()));
		salePurchase.getCards().forEach(cardEntity -> {
			cardEntity.setId(null);
			cardEntity.setPurchase(checkReturn);
			checkReturn.addCard(cardEntity);
		});
		checkReturn.setDiscountValueTotal(salePurchase.getDiscountValueTotal());
		// The state becomes DISCOUNT and the loyalty service recalculates discounts for the full
		// refund, so loyalService must be available.
		getCurrentPurchaseEntry().setState(StatePurchase.DISCOUNT);
		loyalService.doDiscountForFullRefund(checkReturn);
		return checkReturn;
	}

	@Override
	public List<PositionEntity> getAvailablePositionsForReturn(PurchaseEntity salePurchase) {
		Map<Long, PositionEntity> positions = new HashMap<>();
		for (PositionEntity p : salePurchase.getPositions()) {
			PositionEntity returnPosition = p.cloneSplitted();
			returnPosition.setNumberInOriginal(returnPosition.getNumber());
			positions.put(returnPosition.getNumber(), returnPosition);
		}
		if (salePurchase.getRefundPurchases() != null) {
			for (PurchaseEntity purchase : salePurchase.getRefundPurchases()) {
				if (purchase.getCheckStatus() == CheckStatus.Registered) {
					for (PositionEntity pos : purchase.getPositions()) {
						PositionEntity returnPosition = positions.get(pos.getNumber());
						if (returnPosition != null) {
							returnPosition.setQnty(returnPosition.getQnty() - pos.getQnty());
							returnPosition.setSum(returnPosition.getSum() - pos.getSum());
							returnPosition.setSumDiscount(returnPosition.getSumDiscount() - pos.getSumDiscount());
						}
					}
				}
			}
		}
		return positions.values().stream().filter(pos -> pos.getQnty() > 0).collect(Collectors.toList());
	}

	@Override
	public synchronized PurchaseEntity addCheckTareOpening() {
		PurchaseEntity check = new PurchaseEntity();
		check.setPurchaseType(PurchaseType.TARE_OPENING);
		addCheck(check);
		getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);
		return check;
	}

	@Override
	public synchronized PurchaseEntity addCurrentReport() {
		PurchaseEntity check = new PurchaseEntity();
		check.setPurchaseType(PurchaseType.CURRENT_REPORT);
		addCheck(check);
		return check;
	}

	/**
	 * Поиск чеков по QR-коду, номеру ФД или номеру чека с последующей инициализацией
	 *
	 * @param number данные для поиска документа
	 * @return найденные чеки с инициализированнымы зависимостями
	 */
	@Override
	public List<PurchaseEntity> searchPurchase(DocumentNumber number) {
		// A QR-code search gives at most one check and a null result is filtered out; FD searches
		// return from their own method, which already loads products.
		List<PurchaseEntity> purchases;
		switch (number.getDocumentNumberType()) {
			case QR_CODE:
				purchases = Collections.singletonList(searchPurchaseByQRCode(number));
				break;
			case FD:
				return searchPurchaseByFD(number);
			default:
				purchases = searchPurchasesByNumbers(number);
				break;
		}
		// Products are attached from the catalog so the returned positions carry their current
		// catalog data.
		return purchases.stream().filter(Objects::nonNull).peek(purchase -> purchase.getPositions().forEach(pos -> pos.setProduct(catalogModule.getGoodsByItem(pos.getItem()))))
				.collect(Collectors.toList());
	}

	@Override
	public List<PurchaseEntity> searchPurchase(LocalDate dateFrom, LocalDate dateTo, LocalTime timeFrom, LocalTime timeTo, Long totalFrom, Long totalTo) {
		// Bounds are written into the filter as text literals. dateTo is made exclusive on the
		// next day, so a dateTo of the 5th gives dateCreate before the 6th. At most 50 registered
		// checks come back.
		StringBuilder filter = new StringBuilder();
		Optional.ofNullable(dateFrom).ifPresent(value -> filter.append(" AND p.dateCreate >= '").append(value).append("'"));
		Optional.ofNullable(dateTo).ifPresent(value -> filter.append(" AND p.dateCreate < '").append(value.plusDays(1)).append("'"));
		Optional.ofNullable(timeFrom).ifPresent(value -> filter.append(" AND fn_to_time(p.dateCreate) >= '").append(value).append("'"));
		Optional.ofNullable(timeTo).ifPresent(value -> filter.append(" AND fn_to_time(p.dateCreate) <= '").append(value).append("'"));
		Optional.ofNullable(totalFrom).ifPresent(value -> filter.append(" AND p.checkSumEnd >= ").append(value));
		Optional.ofNullable(totalTo).ifPresent(value -> filter.append(" AND p.checkSumEnd <= ").append(value));
		return purchaseGetter.getPurchasesByCriteria(CheckStatus.Registered, () -> "", filter::toString, 50);
	}

	@Override
	public List<PurchaseEntity> getOpenPurchases(int limit) {
		return purchaseGetter.getOpenPurchases(limit);
	}

	@Override
	public List<PurchaseEntity> getPurchasesByNumber(String number, int limit) {
		return purchaseGetter.getPurchasesByNumber(number, limit);
	}

	@Override
	public List<PurchaseEntity> getDeferredPurchasesByDocumentNumber(DocumentNumber documentNumber, int limit) {
		return purchaseGetter.getDeferredPurchasesByDocumentNumber(documentNumber, limit);
	}

	@Override
	public List<PurchaseEntity> getPurchasesByShiftNumber(String shiftNumber, int limit) {
		return purchaseGetter.getPurchasesByShiftNumber(shiftNumber, limit);
	}

	@Override
	public List<PurchaseEntity> getPurchasesBySum(String deferSum, int limit) {
		return purchaseGetter.getPurchasesBySum(deferSum, limit);
	}

	@Override
	public List<PurchaseEntity> getPurchasesByBarcodeLike(String deferBarcode, int limit) {
		return purchaseGetter.getPurchasesByBarcodeLike(deferBarcode, limit);
	}

	@Override
	public List<PurchaseEntity> getPurchasesByCommentLike(String deferComment, int limit) {
		return purchaseGetter.getPurchasesByCommentLike(deferComment, limit);
	}

	@Override
	public List<PurchaseEntity> getPurchasesByDateLike(String deferDate, int limit) {
		return purchaseGetter.getPurchasesByDateLike(deferDate, limit);
	}

	@Override
	public List<PurchaseEntity> getPurchasesByTimeLike(String deferTime, int limit) {
		return purchaseGetter.getPurchasesByTimeLike(deferTime, limit);
	}

	/**
	 * Loads dependencies and the EGAIS slip while the transaction is open, then always rolls it
	 * back since nothing is written.
	 */
	private PurchaseEntity searchPurchaseById(long id) {
		Transaction t = beginSessionTransaction();
		try {
			Criteria criteria = getSession().createCriteria(PurchaseEntity.class).add(eq("id", id));
			criteria.setMaxResults(1);
			PurchaseEntity purchase = (PurchaseEntity) criteria.uniqueResult();
			loadPurchaseWithDependencies(purchase);
			loadEGAISSlip(purchase);
			return purchase;
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	private List<PurchaseEntity> searchPurchaseByFD(DocumentNumber number) {
		Transaction t = beginSessionTransaction();
		try {
			// Matches only Registered inflow or outflow checks with this fiscal document number;
			// the fiscal sign narrows it further when given.
			Criteria criteria = getSession().createCriteria(PurchaseEntity.class)
					.add(eq("checkStatus", CheckStatus.Registered))
					.add(in("purchaseType", new PurchaseType[]{PurchaseType.INFLOW, PurchaseType.OUTFLOW}))
					.add(eq("fiscalDocumentNumber", number.getFDNumber()));
			if (number.getFp() != null) {
				criteria.add(eq("fiscalDocumentSign", number.getFp()));
			}
			List<PurchaseEntity> list = criteria.list();
			return list.stream().peek(purchase -> {
				loadPurchaseWithDependencies(purchase);
				loadEGAISSlip(purchase);
				purchase.getPositions().forEach(pos -> pos.setProduct(catalogModule.getGoodsByItem(pos.getItem())));
			}).collect(Collectors.toList());
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	private PurchaseEntity searchPurchaseByQRCode(DocumentNumber number) {
		Transaction t = beginSessionTransaction();
		try {
			// Every field from the QR code must match: FD number, final sum and commit day, plus
			// the shift's eklzNum when the code carries an fn number.
			Criteria criteria = getSession().createCriteria(PurchaseEntity.class)
					.add(eq("checkStatus", CheckStatus.Registered))
					.add(in("purchaseType", new PurchaseType[]{PurchaseType.INFLOW, PurchaseType.OUTFLOW}))
					.add(eq("fiscalDocumentNumber", number.getFDNumber()))
					.add(eq("checkSumEnd", number.getSum()))
					.add(createDateWithoutTimeCriterion("dateCommit", number.getDocumentDate()));
			if (StringUtils.isNotBlank(number.getFnNumber())) {
				criteria.createCriteria("shift").add(eq("eklzNum", number.getFnNumber()));
			}
			criteria.setMaxResults(1);
			PurchaseEntity purchase = (PurchaseEntity) criteria.uniqueResult();
			loadPurchaseWithDependencies(purchase);
			loadEGAISSlip(purchase);
			return purchase;
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	@SuppressWarnings("unchecked")
	private List<PurchaseEntity> searchPurchasesByNumbers(DocumentNumber number) {
		Transaction t = beginSessionTransaction();
		try {

			// Deleted checks are excluded. Without a shift number the search is limited to the
			// current shift; with one, the cash number also restricts the shift when given.
			Criteria criteria = getSession().createCriteria(PurchaseEntity.class)
					.add(eq("number", number.getDocumentNumber()))
					.add(ne("checkStatus", CheckStatus.Deleted));
			if (number.getDocumentDate() != null) {
				criteria.add(createDateWithoutTimeCriterion("dateCreate", number.getDocumentDate()));
			}
			if (number.getShiftNumber() != null) {
				if (number.getCashNumber() != null) {
					Criteria shiftCriteria = criteria.createCriteria("shift");
					shiftCriteria.add(eq("numShift", number.getShiftNumber()));
					shiftCriteria.add(eq("cashNum", number.getCashNumber()));
				} else {
					criteria.createCriteria("shift").add(eq("numShift", number.getShiftNumber()));
				}
			} else {
				criteria.add(eq("shift", currentShift));
			}
			return ((List<PurchaseEntity>) criteria.list()).stream().peek(purchase -> {
				loadPurchaseWithDependencies(purchase);
				loadEGAISSlip(purchase);
			}).collect(Collectors.toList());
		} finally {
			rollbackSessionTransaction(t);
		}
	}


	/**
	 * Restrictions.between is inclusive at both ends and spans from the day before to the day
	 * after, so a match can fall on any of three days.
	 */
	private Criterion createDateWithoutTimeCriterion(String fieldName, LocalDate date) {
		// интервал от дня до дня после заданной даты
		Date begin = DateConverters.toDate(date.minusDays(1));
		Date end = DateConverters.toDate(date.plusDays(1));
		return Restrictions.between(fieldName, begin, end);
	}

	/**
	 * Сервис фискализации аннулированного чека.
	 * <p>
	 * Сбрасывает статус, номер и смену чека и пересчитывает нумерацию документов
	 */
	@Override
	public synchronized void fiscalizeCanceled(PurchaseEntity purchase) {
		// Clearing status, number and shift makes the check unfinished again. Reloading the
		// counters from the database returns its number to the pool; a failure is rolled back and
		// not reported.
		Transaction t = beginSessionTransaction();
		try {
			purchase.setCheckStatus(null);
			purchase.setNumber(null);
			purchase.setShift(null);
			getSession().update(purchase);
			commitSessionTransaction(t);

			refreshDocNumerator();
		} catch (Exception e) {
			rollbackSessionTransaction(t);
		}
	}

	/**
	 * Сервис начала фискализации чека
	 */
	@Override
	public synchronized void fiscalizeStart() throws CheckNotValidException {
		PurchaseEntity purchase = purchaseEntry.getCheck();
		// A check may be registered when it is a tare opening, or when its positions add up to the
		// check sum and nothing is left unpaid. It assumes a current check exists.
		if (purchase.isTareOpening() || (purchase.isPositionSumEqualsCheckSum() && purchase.calculateNotPaidTotalSum() == 0)) {
			Transaction t = beginSessionTransaction();
			try {
				purchase.setShift(currentShift);
				// Registered is stored before any fiscal number, so such a check is what
				// getFiscalStartedCheck finds if fiscalization is interrupted.
				purchase.setCheckStatus(CheckStatus.Registered);
				purchase.setSession(getSessionCash());
				setFinishingCheckNumber();
				getSession().update(purchase);
				commitSessionTransaction(t);
			} catch (Exception e) {
				log.warn("Can't update purchase {}", purchase, e);
				rollbackSessionTransaction(t);
			}
		} else {
			throw new CheckNotValidException(ResBundleDocument.getString("CHECK_NOT_VALID"));
		}
	}

	private void cleanManualPositionDiscounts(PurchaseEntity purchase) {
		Transaction t = beginSessionTransaction();
		try {
			// Finds manual position actions through position and purchase and deletes them one by
			// one; failures are logged and rolled back.
			getSession().createCriteria(ManualPositionAdvertisingActionEntity.class).createCriteria("position").createCriteria("purchase").add(idEq(purchase.getId())).list()
					.forEach(getSession()::delete);
			commitSessionTransaction(t);
		} catch (Exception e) {
			log.error("", e);
			rollbackSessionTransaction(t);
		}
	}

	/**
	 * Сервис начала аннулирования чека
	 */
	@Override
	public synchronized void cancelCheckStart() {
		// An empty check is deleted instead; otherwise the check is numbered, marked Cancelled and
		// stored with its positions, which cancelCheck later requires.
		if (purchaseEntry.getCheck() == null || deletePurchaseIfEmpty(true)) {
			return;
		}
		setFinishingCheckNumber();
		purchaseEntry.getCheck().setShift(currentShift);
		purchaseEntry.getCheck().setCheckStatus(CheckStatus.Cancelled);
		Transaction t = beginSessionTransaction();
		if (purchaseEntry.getCheck().getPositions() != null) {
			for (PositionEntity position : purchaseEntry.getCheck().getPositions()) {
				getSession().saveOrUpdate(position);
			}
		}
		getSession().update(purchaseEntry.getCheck());
		try {
			commitSessionTransaction(t);
		} catch (Exception e) {
			// When the commit fails, the number just issued is given back to the counter.
			docNum.computeIfAbsent(purchaseEntry.getCheck().getNumberingKey(), key -> new AtomicLong(0L)).decrementAndGet();
			log.error("CancelCheckStart {}", purchaseEntry.getCheck(), e);
		}
	}

	@Override
	public PurchaseEntity getFiscalStartedCheck(ShiftEntity shift) {
		Transaction t = beginSessionTransaction();
		PurchaseEntity result;
		try {
			// Finds a check of the shift that has a status other than Deferred or Deleted but no
			// fiscal number; only the first such row is returned.
			Criteria criteria = getSession().createCriteria(PurchaseEntity.class)
					.add(isNotNull("checkStatus"))
					.add(not(in("checkStatus", EnumSet.of(CheckStatus.Deferred, CheckStatus.Deleted))))
					.add(isNull("fiscalDocNum"))
					.add(eq("shift", shift))
					.setMaxResults(1);
			result = (PurchaseEntity) criteria.uniqueResult();
			loadPurchaseWithDependencies(result);
		} finally {
			// The rollback is guarded because the loading helper may already have ended the shared
			// transaction.
			if (t.isActive()) {
				rollbackSessionTransaction(t);
			}
		}
		return result;
	}

	@Override
	public DocumentEntity getLastDocument() {
		Transaction t = beginSessionTransaction();
		DocumentEntity result;
		try {
			// Needs an open shift; the same restriction is used for purchases and introductions.
			Criterion currentShift = Restrictions.eq("shift.id", getCurrentShift().getId());

			PurchaseEntity lastPurchase = getLastPurchaseEntity(currentShift);
			IntroductionEntity lastIntroductoin = getLastIntroductoin(currentShift);

			WithdrawalEntity lastWithdrawal = getLastWithdrawal();
			result = selectLastNumber(lastPurchase, lastIntroductoin, lastWithdrawal);

			// A last document that is a purchase counts only when Registered; otherwise null is
			// returned.
			result = checkPurchaseStateifNeed(result);
			loadDocumentWithDependencies(result);
		} finally {
			if (t != null) {
				rollbackSessionTransaction(t);
			}
		}
		return result;
	}

	private DocumentEntity checkPurchaseStateifNeed(DocumentEntity lastDocumentEntity) {
		if (lastDocumentEntity instanceof PurchaseEntity) {
			PurchaseEntity lastPurchaseEntity = (PurchaseEntity) lastDocumentEntity;
			if (lastPurchaseEntity.getCheckStatus() != CheckStatus.Registered) {
				return null;
			}
		}
		return lastDocumentEntity;
	}

	private PurchaseEntity getLastPurchaseEntity(Criterion currentShift) {
		Criteria criteriaPurchase = getSession().createCriteria(PurchaseEntity.class);
		criteriaPurchase.add(currentShift).addOrder(Order.desc("number")).setMaxResults(1);
		return (PurchaseEntity) criteriaPurchase.uniqueResult();
	}

	private IntroductionEntity getLastIntroductoin(Criterion currentShift) {
		Criteria criteriaIntroduction = getSession().createCriteria(IntroductionEntity.class);
		criteriaIntroduction.add(currentShift).addOrder(Order.desc("number")).setMaxResults(1);
		return (IntroductionEntity) criteriaIntroduction.uniqueResult();
	}

	private WithdrawalEntity getLastWithdrawal() {
		Criteria criteriaWithdrawal = getSession().createCriteria(WithdrawalEntity.class);
		criteriaWithdrawal.add(Restrictions.eq("shift.id", getCurrentShift().getId()));
		criteriaWithdrawal.addOrder(Order.desc("number"));
		return criteriaWithdrawal.list().size() > 0 ? (WithdrawalEntity) criteriaWithdrawal.list().get(0) : null;
	}

	/**
	 * Picks the highest number among the three kinds. With equal numbers the later put wins, so a
	 * withdrawal beats an introduction, which beats a purchase. Example: purchase 7, introduction
	 * 3 and withdrawal 7 return the withdrawal.
	 */
	private DocumentEntity selectLastNumber(DocumentEntity lastPurchase, DocumentEntity lastIntroduction, DocumentEntity lastWithdrawal) {
		Map<Long, DocumentEntity> docsByNum = new HashMap<>();
		if (lastPurchase != null) docsByNum.put(lastPurchase.getNumber(), lastPurchase);
		if (lastIntroduction != null) docsByNum.put(lastIntroduction.getNumber(), lastIntroduction);
		if (lastWithdrawal != null) docsByNum.put(lastWithdrawal.getNumber(), lastWithdrawal);


		return docsByNum.isEmpty() ? null : docsByNum.get(Collections.max(docsByNum.keySet()));
	}

	@Override
	public void restoreNonFiscalChecks() {
		log.trace("entering restoreNonFiscalChecks()");
		Transaction t = beginSessionTransaction();
		// Open checks are those with neither a fiscal number nor a status. Each one is installed
		// in turn, so the last one restored stays current.
		Criteria criteria = getSession().createCriteria(PurchaseEntity.class)
				.add(isNull("fiscalDocNum"))
				.add(isNull("checkStatus"))
				.setProjection(Projections.id());
		List<Long> result = criteria.list();
		rollbackSessionTransaction(t);

		for (Long id : result) {
			log.warn("restoring non-fiscalized receipt [id: {}]", id);
			setCheckToWork(id, true);
		}

		log.trace("leaving restoreNonFiscalChecks()");
	}

	@Override
	public synchronized void setCheckToWork(PurchaseEntity purchase, boolean notifyListeners) {
		setCheckToWork(purchase.getId(), notifyListeners);
	}

	private void setCheckToWork(Long idPurchase, boolean notifyListeners) {
		log.trace("entering setCheckToWork(Long, boolean). the arguments are: idPurchase [{}], notifyListeners [{}]",
				idPurchase, notifyListeners);
		Transaction t = beginSessionTransaction();
		final Criteria criteria = getSession().createCriteria(PurchaseEntity.class)
				.add(idEq(idPurchase));
		PurchaseEntity check = (PurchaseEntity) criteria.uniqueResult();
		// Committed, deleted and cancelled checks are left alone.
		if (check != null && !check.isCommitted() && !check.isDeleted() && !check.isCancelled()) {
			loadPurchaseWithDependencies(check);

			List<PositionEntity> deleted = new ArrayList<>();
			for (PositionEntity position : check.getPositions()) {
				if (!position.getDeleted()) {
					prepareProduct(position);
				} else {
					deleted.add(position);
				}
			}
			// Positions flagged as deleted are dropped from the list in memory only; the others
			// get their product settings back.
			check.getPositions().removeAll(deleted);

			if (deletePurchaseIfEmpty(check, false)) {
				return;
			}

			for (PaymentEntity payment : check.getPayments()) {
				loadPaymentWithDependencies(payment);
			}
			purchaseEntry.setCheck(check);
			// Counters are set to the numbers of positions and payments; addPosition still takes
			// the next position number from the highest stored number.
			purchaseEntry.setMaxPositionNumber(check.getPositions().size());
			purchaseEntry.setMaxPaymentNumber(check.getPayments().size());

			calcCheckSum(check);
		}
		if (t != null) {
			rollbackSessionTransaction(t);
		}

		log.trace("leaving setCheckToWork(Long, boolean)");
	}

	private void setNumberShift() {
		Transaction t = beginSessionTransaction();
		Criteria criteria;
		// Purchases other than deferred ones share the PurchaseEntity key, while deferred ones are
		// counted under "OrderEntity". A kind with no documents in the shift starts at 0.
		criteria = getSession().createCriteria(PurchaseEntity.class).add(eq("shift", this.currentShift))
				.add(ne("checkStatus", CheckStatus.Deferred))
				.setProjection(Projections.max("number"));
		docNum.put(PurchaseEntity.class.getSimpleName(), new AtomicLong(ObjectUtils.defaultIfNull((Long) criteria.uniqueResult(), 0L)));
		criteria = getSession().createCriteria(PurchaseEntity.class).add(eq("shift", this.currentShift))
				.add(eq("checkStatus", CheckStatus.Deferred))
				.setProjection(Projections.max("number"));
		docNum.put("OrderEntity", new AtomicLong(ObjectUtils.defaultIfNull((Long) criteria.uniqueResult(), 0L)));
		criteria = getSession().createCriteria(IntroductionEntity.class).add(eq("shift", this.currentShift)).setProjection(Projections.max("number"));
		docNum.put(IntroductionEntity.class.getSimpleName(), new AtomicLong(ObjectUtils.defaultIfNull((Long) criteria.uniqueResult(), 0L)));
		criteria = getSession().createCriteria(WithdrawalEntity.class).add(eq("shift", this.currentShift)).setProjection(Projections.max("number"));
		docNum.put(WithdrawalEntity.class.getSimpleName(), new AtomicLong(ObjectUtils.defaultIfNull((Long) criteria.uniqueResult(), 0L)));
		criteria = getSession().createCriteria(ReportShiftEntity.class).add(eq("shift", this.currentShift)).setProjection(Projections.max("number"));
		docNum.put(ReportShiftEntity.class.getSimpleName(), new AtomicLong(ObjectUtils.defaultIfNull((Long) criteria.uniqueResult(), 0L)));
		rollbackSessionTransaction(t);
	}


	@Override
	public void addIntroduction(IntroductionEntity introduction) {
		// A document that already has an id is ignored, so repeated calls do not number or save it
		// again.
		if (introduction.getId() != null) {
			return;
		}
		introduction.setDateCreate(DateConverters.toDate(Now.localDateTime()));
		introduction.setShift(currentShift);
		introduction.setDateCommit(DateConverters.toDate(Now.localDateTime()));
		introduction.setSession(getSessionCash());
		setSequentNumber(introduction);
		Transaction t = beginSessionTransaction();
		getSession().save(introduction);
		commitSessionTransaction(t);
	}

	@Override
	public void addWithdrawal(WithdrawalEntity withdrawal) {
		if (withdrawal.getId() != null) {
			return;
		}
		if (withdrawal.getInventories() != null) {
			for (InventoryEntity inv : withdrawal.getInventories()) {
				// Inventory ids are cleared so persist inserts them as new rows with the
				// withdrawal.
				inv.setId(null);
			}
		}
		withdrawal.setDateCreate(DateConverters.toDate(Now.localDateTime()));
		withdrawal.setShift(currentShift);
		withdrawal.setDateCommit(DateConverters.toDate(Now.localDateTime()));
		withdrawal.setSession(getSessionCash());
		setSequentNumber(withdrawal);

		EntityManager em = startEMTransaction();
		try {
			em.persist(withdrawal);
			commitEMTransaction(em);
		} catch (StaleStateException ex) {
			rollbackEMTransaction(em);
			throw ex;
		}
	}

	/**
	 * Сервис обновления информации об оплате
	 */
	@Override
	public synchronized void updatePayment(PaymentEntity payment) {
		// Binds each payment transaction to the current check and shift, then saves the payment
		// and the check. The commit runs in finally, so after the catch has rolled back it only
		// logs a warning.
		synchronized (mutexAddPayment) {
			PurchaseEntity purchase = purchaseEntry.getCheck();
			if (purchase == null) {
				return;
			}
			loadPaymentWithDependencies(payment);

			Transaction t = beginSessionTransaction();
			try {
				for (PaymentTransactionEntity paymentTransaction : payment.getTransactions()) {
					paymentTransaction.setNumShift(getShift().getNumShift());
					paymentTransaction.setCashNum(getShift().getCashNum());
					paymentTransaction.setDiscriminator(payment.getClass().getSimpleName());
					paymentTransaction.setPurchase(purchase);
					purchase.getTransactions().add(paymentTransaction);
				}

				savePaymentWithDependencies(payment, getSession());
				getSession().saveOrUpdate(purchase);
				getSession().flush();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				rollbackSessionTransaction(t);
				throw ex;
			} finally {
				commitSessionTransaction(t);
			}
		}
	}

	/**
	 * Сервис записи информации об оплате
	 */
	@Override
	public synchronized void addPayment(PaymentEntity payment) throws PaymentMoreThenCheckSumException, PaymentAlreadyAddedException {
		synchronized (mutexAddPayment) {
			PurchaseEntity purchase = purchaseEntry.getCheck();
			if (purchase == null) {
				return;
			}

			// A payment whose id is already on the check is refused.
			if (payment.getId() != null) {
				for (PaymentEntity pe : purchase.getPayments()) {
					if (pe.getId() != null && pe.getId().equals(payment.getId())) {
						throw new PaymentAlreadyAddedException(ResBundleDocument.getString("PAYMENT_ALREADY_ADDED"));
					}
				}
			}

			// A payment is taken only while something is still unpaid or when it is zero;
			// otherwise it is ignored without an error.
			if (purchase.calculateNotPaidTotalSum() > 0 || payment.getSumPay() == 0) {
				if (payment.getId() == null) {
					payment.clearGeneratedPK();
				}
				loadPaymentWithDependencies(payment);

				Transaction t = beginSessionTransaction();
				try {
					eventAddPaymentStart(purchase, payment);
					payment.setPurchase(purchase);
					payment.setNumber(purchaseEntry.increaseMaxPaymentNumberAndReturn());
					purchase.getPayments().add(payment);
					// The surcharge is computed after the payment is added: above 0 the check
					// still owes money, so a cash payment gives no change yet.
					long surcharge = purchase.calculateSurcharge();
					if (surcharge > 0 && payment instanceof CashPaymentEntity) {
						((CashPaymentEntity) payment).setChange(0L); // пока чек не оплачен полностью, сдачи нет
					}
					payment.setDateCreate(new Date());
					payment.setPaymentType(payment.getClass().getSimpleName());
					for (PaymentTransactionEntity paymentTransaction : payment.getTransactions()) {
						paymentTransaction.setNumShift(getShift().getNumShift());
						paymentTransaction.setCashNum(getShift().getCashNum());
						paymentTransaction.setDiscriminator(payment.getClass().getSimpleName());
						paymentTransaction.setPurchase(purchase);
						purchase.getTransactions().add(paymentTransaction);
					}
					savePaymentWithDependencies(payment, getSession());
					getSession().saveOrUpdate(purchase);
					getSession().flush();
					eventAddPayment(purchase, payment);
					if (surcharge > 0) {
						eventAddPaymentEnd(getCheckWithNumber(), payment);
					} else {
						// Zero or negative surcharge means the check is paid; the overpayment is
						// passed as change. Example: check 1000 with cash 1500 gives surcharge
						// -500 and change 500.
						eventPaymentsComplete(getCheckWithNumber(), surcharge * -1);
					}
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
					rollbackSessionTransaction(t);
					throw ex;
				} finally {
					// Events above fire before this commit, so listeners see a payment whose
					// transaction is still open.
					commitSessionTransaction(t);
				}
			}
		}
	}

	@Override
	public void addPaymentTransaction(PaymentTransactionEntity paymentTransaction) {
		Transaction t = beginSessionTransaction();
		try {
			paymentTransaction.setPurchase(purchaseEntry.getCheck());
			purchaseEntry.getCheck().getTransactions().add(paymentTransaction);
			paymentTransaction.setNumShift(getShift().getNumShift());
			paymentTransaction.setCashNum(getShift().getCashNum());
			// The cash GUID is the transaction's creation time in milliseconds. Any failure is
			// logged and rolled back but not rethrown.
			paymentTransaction.setCashGuid(paymentTransaction.getCreateTime().getTime());
			savePaymentTransactionWithDependencies(paymentTransaction, getSession());
			commitSessionTransaction(t);
		} catch (Exception e) {
			log.error("Unable to save PaymentTransaction", e);
			if (t != null) {
				rollbackSessionTransaction(t);
			}
		}
	}

	@Override
	public void saveRegistration(RegistrationEntity registrationEntity) {
		registrationEntity.setDateCommit(DateConverters.toDate(Now.localDateTime()));
		registrationEntity.setSession(getSessionCash());
		Transaction t = beginSessionTransaction();
		getSession().save(registrationEntity);
		commitSessionTransaction(t);
	}

	@Override
	public void saveIntroduction(IntroductionEntity introduction) {
		introduction.setDateCommit(DateConverters.toDate(Now.localDateTime()));
		Transaction t = beginSessionTransaction();
		getSession().update(introduction);
		commitSessionTransaction(t);
	}

	@Override
	public void saveWithdrawal(WithdrawalEntity withdrawal) {
		withdrawal.setDateCommit(DateConverters.toDate(Now.localDateTime()));
		Transaction t = beginSessionTransaction();
		getSession().update(withdrawal);
		commitSessionTransaction(t);
	}

	@Override
	public void saveReportShift(ReportShiftEntity reportShift) {
		// A report needs a shift: its own stored shift or the current one. Without either it is
		// logged and skipped.
		if (currentShift == null && (reportShift.getShift() == null || reportShift.getShift().getId() == null)) {
			log.error("Fail to saveReportShift currentShift = {}, reportShift.getShift() = {}", currentShift, reportShift.getShift());
			return;
		}
		if (reportShift.getShift() == null || reportShift.getShift().getId() == null) {
			reportShift.setShift(currentShift);
		}
		reportShift.setDateCommit(DateConverters.toDate(Now.localDateTime()));
		Transaction t = beginSessionTransaction();
		loadReportShiftWithDependencies(reportShift);
		if (reportShift.getShift() != null) {
			getSession().update(reportShift);
		}
		commitSessionTransaction(t);
	}

	/**
	 * Every change of the current shift reloads the document counters from the database.
	 */
	private void setCurrentShift(ShiftEntity currentShift) {
		this.currentShift = currentShift;
		refreshDocNumerator();
	}

	private void refreshDocNumerator() {
		setNumberShift();
	}

	@Override
	public SessionEntity createSessionCash(UserEntity user) {
		SessionEntity session = new SessionEntity();
		session.setUser(user);
		session.setDateBegin(DateConverters.toDate(Now.localDateTime()));
		Transaction t = beginSessionTransaction();
		// The user is saved or updated in the same transaction as the new session; the session it
		// replaces becomes the previous one.
		getSession().saveOrUpdate(user);
		getSession().save(session);
		commitSessionTransaction(t);
		if (sessionCash != null) {
			previousSessionCash = sessionCash;
		}
		sessionCash = session;
		return sessionCash;
	}

	@Override
	public SessionEntity getSessionCash() {
		// Fallback chain: open session, then the last closed one, then the current shift's
		// starting session, which is cached as the previous one.
		if (sessionCash != null) {
			return sessionCash;
		}
		if (previousSessionCash != null) {
			return previousSessionCash;
		}
		previousSessionCash = getShift() != null ? getShift().getSessionStart() : null;
		return previousSessionCash;
	}

	@Override
	public SessionEntity closeSessionCash() {
		// Returns the session that was closed, or null when none was open.
		SessionEntity result = sessionCash;
		if (sessionCash != null) {
			Transaction t = beginSessionTransaction();
			sessionCash.setDateEnd(DateConverters.toDate(Now.localDateTime()));
			getSession().update(sessionCash);
			commitSessionTransaction(t);
			previousSessionCash = sessionCash;
			sessionCash = null;
		} else {
			log.info(ResBundleDocument.getString("WARN_SESSION_WAS_NOT_OPENED"));
		}
		return result;
	}

	/**
	 * Суммирует текущую сумму чека и сумму позиции (если позиция добавляется)
	 */
	public long calcCheckSum(PurchaseEntity purchase, PositionEntity position) {
		// Recalculates the check first, then adds the position's sum. For a position already in
		// the check its sum counts twice, which is why changePosition subtracts the stored sum.
		long checkSum = 0L;
		if (purchase != null) {
			calcCheckSum(purchase);
			checkSum += purchase.getCheckSumStart();
		}
		if (position != null && !position.getDeleted()) {
			checkSum += position.getSum();
		}
		return checkSum;
	}


	private void calcCheckSum(PurchaseEntity purchase) {
		if (purchase != null) {
			long checkSum = 0L;
			long discSum = 0L;
			if (CollectionUtils.isNotEmpty(purchase.getPositions())) {
				for (PositionEntity position : purchase.getPositions()) {
					// The start sum is taken before discounts: sum plus discount for each
					// position. Example: a position with sum 900 and discount 100 adds 1000 to the
					// start sum and 100 to the discount total.
					checkSum += position.getSum() + position.getSumDiscount();
					discSum += position.getSumDiscount();
				}
			}
			purchase.setCheckSumStart(checkSum);
			purchase.setDiscountValueTotal(discSum);
		}
	}

	private Long calcGoodsCount(PurchaseEntity purchase, PositionEntity position) {
		long goodsCount = 0L;
		// Adds the stored quantity of positions with the same id plus the given quantity. A new
		// position without an id matches only stored positions that also lack an id.
		if (purchase != null && CollectionUtils.isNotEmpty(purchase.getPositions())) {
			for (final PositionEntity pos : purchase.getPositions()) {
				if (Objects.equals(pos.getId(), position.getId())) {
					goodsCount += pos.getQnty();
				}
			}
		}
		if (position != null) {
			goodsCount += position.getQnty();
		}
		return goodsCount;
	}

	/**
	 * Подсчитывает сколько осталось внести на чек
	 *
	 * @return сумма внесения
	 */
	private long calcSurcharge() {
		PurchaseEntity purchase = purchaseEntry.getCheck();
		return purchase != null ? purchase.calculateNotPaidTotalSum() : 0;
	}

	/**
	 * Получение из чека недостающей суммы оплаты
	 *
	 * @return величина недостающей части оплаты
	 */
	@Override
	public long getSurchargeValue() {
		return calcSurcharge();
	}

	/**
	 * Возвращает последнюю смену с заданным фискальным номером, или null, если смены нет.
	 * Незакрытая смена, по которой уже есть Z-отчёт, при этом закрывается.
	 *
	 * @param fiscalNum фискальный номер
	 */
	@Override
	public ShiftEntity getLastShift(String fiscalNum) {
		Transaction t = beginSessionTransaction();
		// Takes the newest shift for the fiscal number by creation time, then by shift number.
		Criteria criteria = getSession().createCriteria(ShiftEntity.class)
				.add(eq("fiscalNum", fiscalNum))
				.addOrder(org.hibernate.criterion.Order.desc("shiftCreate"))
				.addOrder(org.hibernate.criterion.Order.desc("numShift"))
				.setMaxResults(1);
		ShiftEntity result = (ShiftEntity) criteria.uniqueResult();
		rollbackSessionTransaction(t);
		// An unclosed shift that already has a Z report is closed here, so callers get a shift
		// that ends up closed.
		if (result != null && result.getNumShift() != null && result.getShiftClose() == null) {
			if (existReportZInShift(result)) {
				closeShift(result);
			}
		}
		return result;
	}

	private boolean existReportZInShift(ShiftEntity shift) {
		Transaction t = beginSessionTransaction();
		try {
			Criteria criteria = getSession().createCriteria(ReportShiftEntity.class)
					.add(eq("reportShiftType", ReportShiftType.CLOSE_SHIFT))
					.add(Restrictions.eq("shift", shift)).setMaxResults(1);
			return criteria.uniqueResult() != null;
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	@Override
	public synchronized void addCard(@NotNull String number, Supplier<PurchaseEntity> supplier) {
		PurchaseEntity purchase = getExistCheckOrCreate(supplier);
		Transaction t = beginSessionTransaction();
		try {
			// Loops over a copy because removeCard changes the check's own card list; at most one
			// card stays on the check.
			for (PurchaseCardsEntity cardsEntity : new ArrayList<>(purchase.getCards())) {
				purchase.removeCard(cardsEntity.getNumber());
				getSession().delete(cardsEntity);
			}
			PurchaseCardsEntity newCard = new PurchaseCardsEntity(number, purchase);
			purchase.addCard(newCard);
			// Listeners are told about the card before it is saved.
			eventInternalCardApplied(purchase, number);
			getSession().save(newCard);
			commitSessionTransaction(t);

		} finally {
			if (t.isActive()) {
				rollbackSessionTransaction(t);
			}
		}
	}

	/**
	 * The supplier is called only when there is no current check.
	 */
	public PurchaseEntity getExistCheckOrCreate(Supplier<PurchaseEntity> supplier) {
		if (purchaseEntry.getCheck() == null) {
			addCheck(supplier.get());
		}
		return getCheck();
	}

	@Override
	public long getCurrentCheckTransNumber() {
		return getTransNumber(getCheck());
	}

	@Override
	public long getTransNumber(DocumentEntity document) {
		// Without a number, the next counter value is used without advancing it. Numbers of 1001
		// and above wrap by remainder, and so do shift numbers of 179 and above.
		if (document == null) {
			return 0;
		}
		Long documentNum = document.getNumber();
		if (documentNum == null) {
			documentNum = docNum.computeIfAbsent(document.getNumberingKey(), key -> new AtomicLong(0L)).get() + 1L;
		}
		Long shiftNum = 0L;
		if (document.getShift() != null) {
			shiftNum = document.getShift().getNumShift();
		} else if (currentShift != null) {
			shiftNum = currentShift.getNumShift();
		}
		if (shiftNum == null) {
			return 0;
		}
		if (documentNum / 1001L > 0) {
			documentNum = documentNum % 1001L;
		}
		if (shiftNum / 179L > 0) {
			shiftNum = shiftNum % 179L;
		}
		// Example: document 1500 becomes 499 and shift 200 becomes 21, giving 499*5 + 21*5000 +
		// 100000 = 207495. A shift with no number gives 0.
		return documentNum * 5L + shiftNum * 5000L + 100_000L; //"сдвигаем" номер транзакции
	}

	@Override
	public void addCorrection(Correction correction) {
		// Builds a correction check holding one non-collapsible position for the correction's
		// total, then adds one payment for each nonzero part.
		addCheck(PurchaseEntity.correction(correction));
		PositionEntity position = new PositionEntity();
		position.setInsertType(InsertType.Directory);
		ProductEntity product = new ProductPieceEntity();
		product.setItem("CORRECTION");
		product.setTax(correction.getTax());
		product.setPrecision(1.0);
		product.setProductConfig(ProductConfig.getConfig(ProductPieceEntity.class.getSimpleName()));
		product.setIsDiscountApplicable(true);
		product.setName("Коррекция");
		MeasureEntity measure = new MeasureEntity(V.L("Purchase.FreeItem.MeasureCode"), V.L("Purchase.FreeItem.MeasureName"));
		product.setMeasure(measure);
		PriceEntity priceEntity = new PriceEntity();
		priceEntity.setNumber(1);
		priceEntity.setPrice(correction.getTotal());
		priceEntity.setProduct(product);
		product.setPrice(priceEntity);
		position.setProduct(product);
		// The product's first price is read as hundredths: 12345 becomes 123.45.
		position.setPriceStartBigDecimal(BigDecimal.valueOf(product.getFirstPrice(), 2));

		position.setProductType(product.getClass().getSimpleName());
		position.setTax(product.getTax());
		position.setPrecision(product.getPrecision());
		position.setItem(product.getItem());
		if (product.getMeasure() != null) {
			position.setMeasure(new MeasurePositionEntity());
			position.getMeasure().setCode(product.getMeasure().getCode());
			position.getMeasure().setName(product.getMeasure().getName());
		}
		position.setName(product.getName());
		position.setProductSettings(product.getProductConfig());
		position.setCalculateDiscount(product.getIsDiscountApplicable());
		position.setRootGroupName(product.getRootGroupName());
		position.setRemoteId(product.getRemoteId());
		position.setCanChangeQnty(false);
		position.setCollapsible(false);
		position.setCategoryMask(product.getCategoryMask());
		// Quantity 1_000 is one unit in thousandths.
		position.setQnty(1_000L);
		position.setPriceStart(correction.getTotal());
		addPosition(position, true, InsertType.Directory);
		if (correction.getCashSum() != 0) {
			CashPaymentEntity payment = new CashPaymentEntity();
			// The double amount is turned into a long with two decimal places.
			payment.setSumPay(convertDoubleToLong(correction.getCashSum(), 2));
			addPayment(payment);
		}
		if (correction.getCashlessSum() != 0) {
			BankCardPaymentEntity payment = new BankCardPaymentEntity();
			payment.setBankid("");
			payment.setAmount(convertDoubleToLong(correction.getCashlessSum(), 2));
			payment.setSumPay(payment.getAmount());
			payment.setResultCode(0L);
			payment.setResponseCode("0");
			payment.setStatus(true);
			addPayment(payment);
		}
		if (correction.getBarterSum() != 0) {
			BarterPaymentEntity payment = new BarterPaymentEntity();
			payment.setSumPay(convertDoubleToLong(correction.getBarterSum(), 2));
			addPayment(payment);
		}
		if (correction.getPostpaidSum() != 0) {
			PostPaymentEntity payment = new PostPaymentEntity();
			payment.setSumPay(convertDoubleToLong(correction.getPostpaidSum(), 2));
			addPayment(payment);
		}

		if (correction.getPrepaidSum() != 0) {
			PrePaymentEntity payment = new PrePaymentEntity();
			payment.setSumPay(convertDoubleToLong(correction.getPrepaidSum(), 2));
			addPayment(payment);
		}
	}

	@Override
	public void addEdoActivation(boolean isRefund) {
		addCheck(PurchaseEntity.inflow().setRefund(isRefund));
	}

	@Override
	public boolean isAllowMarked(ParsedExciseBarcode exciseBarcode, boolean isRefund) {
		// A missing barcode or a code that is not DataMatrix is allowed without asking the
		// database.
		if (exciseBarcode == null || exciseBarcode.getBarcode() == null) {
			return true;
		}
		if (exciseBarcode.getMarkCodeType() != MarkCodeType.DataMatrix) {
			return true;
		}
		return isAllowByFunction("fn_check_marked", exciseBarcode.getBarcode(), isRefund);
	}

	@Override
	public boolean isAllowExcise(String exciseBarcode, boolean isRefund) {
		return isAllowByFunction("fn_check_excise", exciseBarcode, isRefund);
	}

	private boolean isAllowByFunction(String function, String exciseBarcode, boolean isRefund) {
		Transaction t = beginSessionTransaction();
		try {
			// The function name is put into the SQL text while barcode and refund flag are bound
			// parameters; only the two constant names above are passed in. A failure counts as not
			// allowed.
			SQLQuery query = getSession().createSQLQuery("SELECT " + function + "(:excise_barcode, :refund)");
			query.setParameter("excise_barcode", exciseBarcode);
			query.setParameter("refund", isRefund);

			return (Boolean) query.uniqueResult();
		} catch (Exception e) {
			log.error("isAllowExcise(\"" + exciseBarcode + "\") error", e);
			return false;
		} finally {
			if (t != null && t.isActive()) {
				rollbackSessionTransaction(t);
			}
		}
	}

	@Override
	public List<? extends DocumentEntity> getUnsentDocuments(LocalDateTime registrationDate, int maxTryCount) {
		if (registrationDate == null) {
			return Collections.emptyList();
		}

		// Rows are (id, type). All ids are loaded as the class of the first row's type, and the
		// transaction is rolled back first because getDocumentEntities begins its own.
		Transaction t = beginSessionTransaction();
		try {
			SQLQuery query = getSession().createSQLQuery("SELECT * FROM fn_get_not_sent_documents(:registrationDate, :maxTryCount)");
			query.setDate("registrationDate", DateConverters.toDate(registrationDate));
			query.setInteger("maxTryCount", maxTryCount);
			List<Object[]> rows = query.list();
			if (rows == null || rows.isEmpty()) {
				return Collections.emptyList();
			}
			List<Long> ids = new ArrayList<>();
			String docType = "";
			for (Object[] row : rows) {
				ids.add(((BigInteger) row[0]).longValue());
				if (docType.isEmpty()) {
					docType = row[1].toString();
				}
			}

			rollbackSessionTransaction(t);

			return getDocumentEntities(ids, getDocumentClassFromType(docType), maxTryCount);
		} finally {
			if (t.isActive()) {
				rollbackSessionTransaction(t);
			}
		}
	}

	/**
	 * Committed documents not yet sent to the ERP (1C, Kontur Market), oldest first: up to 100 of
	 * the kind of the oldest one. The erp_* columns are kept by SQL only, not by the entities.
	 */
	private static final String ERP_UNSENT_DOCUMENTS = "SELECT d.id, d.type FROM ("
			+ "SELECT id, 'purchase' AS type, datecommit, erp_sent, erp_try_count, id_shift FROM ch_purchase UNION ALL "
			+ "SELECT id, 'money', datecommit, erp_sent, erp_try_count, id_shift FROM ch_introduction UNION ALL "
			+ "SELECT id, 'money', datecommit, erp_sent, erp_try_count, id_shift FROM ch_withdrawal UNION ALL "
			+ "SELECT id, 'shift', datecommit, erp_sent, erp_try_count, id_shift FROM ch_reportshift) d "
			+ "WHERE NOT d.erp_sent AND d.erp_try_count < :maxTryCount AND d.datecommit > :registrationDate "
			+ "AND (NOT :closedShiftsOnly OR EXISTS (SELECT 1 FROM ch_shift s WHERE s.id = d.id_shift AND s.shiftclose IS NOT NULL)) "
			+ "ORDER BY d.datecommit LIMIT 100";

	/**
	 * Maps entity simple names to their tables for updateSent and resetErpTryCount.
	 */
	private static final Map<String, String> DOCUMENT_TABLES = new HashMap<>();

	static {
		DOCUMENT_TABLES.put(PurchaseEntity.class.getSimpleName(), "ch_purchase");
		DOCUMENT_TABLES.put(IntroductionEntity.class.getSimpleName(), "ch_introduction");
		DOCUMENT_TABLES.put(WithdrawalEntity.class.getSimpleName(), "ch_withdrawal");
		DOCUMENT_TABLES.put(ReportShiftEntity.class.getSimpleName(), "ch_reportshift");
	}

	/**
	 * Shares getErpUnsentDocuments with getUnsentDocumentsKontur; only this variant can limit the
	 * result to closed shifts.
	 */
	@Override
	public List<? extends DocumentEntity> getUnsentDocuments1C(LocalDateTime registrationDate, int maxTryCount, boolean closedShiftsOnly) {
		return getErpUnsentDocuments(registrationDate, maxTryCount, closedShiftsOnly);
	}

	@Override
	public List<? extends DocumentEntity> getUnsentDocumentsKontur(LocalDateTime registrationDate, int maxTryCount) {
		return getErpUnsentDocuments(registrationDate, maxTryCount, false);
	}

	@SuppressWarnings("unchecked")
	private List<? extends DocumentEntity> getErpUnsentDocuments(LocalDateTime registrationDate, int maxTryCount, boolean closedShiftsOnly) {
		if (registrationDate == null) {
			return Collections.emptyList();
		}
		Transaction t = beginSessionTransaction();
		List<Object[]> rows;
		try {
			rows = getSession().createSQLQuery(ERP_UNSENT_DOCUMENTS)
					.setParameter("maxTryCount", maxTryCount)
					.setParameter("registrationDate", DateConverters.toDate(registrationDate))
					.setParameter("closedShiftsOnly", closedShiftsOnly)
					.list();
		} finally {
			// The read runs in a transaction that is rolled back, since nothing is written.
			rollbackSessionTransaction(t);
		}
		if (rows.isEmpty()) {
			return Collections.emptyList();
		}
		String docType = rows.get(0)[1].toString();
		// Only ids of the first row's type are kept. Example: purchase, money, purchase gives two
		// purchase ids, and the money row waits for a later call.
		List<Long> ids = rows.stream().filter(r -> docType.equals(r[1].toString())).map(r -> ((BigInteger) r[0]).longValue()).collect(Collectors.toList());
		return getDocumentEntities(ids, getDocumentClassFromType(docType), null);
	}

	/**
	 * Records one attempt to send the document to the target system ("erp") and whether it got
	 * there.
	 */
	@Override
	public <T extends DocumentEntity> void updateSent(Class<T> docClass, long documentId, String target, boolean isSent) {
		// Callers must pass the concrete class such as IntroductionEntity or WithdrawalEntity;
		// MoneyEntity itself is not a key and is rejected, as is any target other than "erp".
		String table = DOCUMENT_TABLES.get(docClass.getSimpleName());
		if (table == null || !"erp".equals(target)) {
			throw new CashException("Unsupported sending of " + docClass.getSimpleName() + " to " + target);
		}
		Transaction t = beginSessionTransaction();
		// Every call counts an attempt. Example: a try count of 2 and a failed send give 3 with
		// erp_sent false.
		getSession().createSQLQuery("UPDATE " + table + " SET erp_sent = :sent, erp_try_count = erp_try_count + 1 WHERE id = :id")
				.setParameter("sent", isSent).setParameter("id", documentId).executeUpdate();
		commitSessionTransaction(t);
	}

	/**
	 * Unsent documents get their sending attempts back.
	 */
	@Override
	public void resetErpTryCount() {
		Transaction t = beginSessionTransaction();
		// Only rows not yet sent get their counts reset, in all four tables in one transaction.
		for (String table : DOCUMENT_TABLES.values()) {
			getSession().createSQLQuery("UPDATE " + table + " SET erp_try_count = 0 WHERE NOT erp_sent").executeUpdate();
		}
		commitSessionTransaction(t);
	}

	@Override
	public DocumentEntity getDocumentByFD(Long fdNumber, String fnNumber) {
		Transaction t = beginSessionTransaction();
		try {
			SQLQuery query = getSession().createSQLQuery("SELECT * FROM fn_get_documents_by_fd(:fdNumber, :fnNumber)");
			query.setLong("fdNumber", fdNumber);
			query.setString("fnNumber", fnNumber);
			List<Object[]> rows = query.list();
			if (rows == null || rows.isEmpty()) {
				return null;
			}

			// Returns the first row that loads as a document; a row of an unknown type throws from
			// getDocumentClassFromType.
			return (DocumentEntity) rows.stream().flatMap(r -> getDocumentEntities(Collections.singletonList(((BigInteger) r[0]).longValue()), getDocumentClassFromType(r[1].toString()), null).stream())
					.findFirst().orElse(null);


		} finally {
			if (t.isActive()) {
				rollbackSessionTransaction(t);
			}
		}
	}

	private Class<? extends DocumentEntity> getDocumentClassFromType(String docType) {
		switch (docType) {
			case "purchase":
				return PurchaseEntity.class;
			case "money":
				return MoneyEntity.class;
			case "shift":
				return ReportShiftEntity.class;
			case "registration":
				return RegistrationEntity.class;
			default:
				throw new CashException("Unsupported document type " + docType);
		}
	}

	/**
	 * The list query is tried twice. If both fail and the class can hold purchases, those
	 * purchases are marked as finally unsent when a try limit is given, and an empty list is
	 * returned.
	 */
	private <T extends DocumentEntity> List<T> getDocumentEntities(List<Long> ids, Class<T> clazz, Integer maxTryCount) {
		Transaction t = beginSessionTransaction();
		try {
			List<T> documents;
			Criteria criteria = getSession().createCriteria(clazz)
					.add(in("id", ids))
					.addOrder(Order.asc("dateCommit")); // сортировка по возрастанию дат
			try {
				documents = criteria.list();
			} catch (Exception e) {
				try {
					log.warn("Exception on getDocumentEntities({}, {}). Message: {}\nTry again.", ids, clazz.getSimpleName(), e.getMessage());
					documents = criteria.list();
				} catch (Exception e1) {
					// повторная ошибка: чеки помечаются как окончательно неотправленные
					log.debug("Repeated Exception on getDocumentEntities({}, {}). Message: {}", ids, clazz.getSimpleName(), e1.getMessage());
					// isAssignableFrom is true for PurchaseEntity and for its supertypes such as
					// DocumentEntity.
					if (clazz.isAssignableFrom(PurchaseEntity.class)) {
						log.warn("Mark as totally unsent purchases with ids {}", ids);
						rollbackSessionTransaction(t);
						if (maxTryCount != null) {
							updatePurchasesHubTryCount(ids, maxTryCount, e);
						}
					}
					return Collections.emptyList();
				}
			}
			loadDocumentWithDependencies(documents);
			return documents;
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	private void updatePurchasesHubTryCount(List<Long> ids, Integer maxTryCount, Exception e) {
		Transaction t = beginSessionTransaction();
		try {
			// Setting hub_try_count to the limit takes these purchases out of later searches that
			// filter on the try count.
			getSession().createSQLQuery("UPDATE ch_purchase SET hub_try_count = " + maxTryCount + " WHERE id in (" +
					ids.stream().map(Object::toString).collect(Collectors.joining(",")) + ")").executeUpdate();
			commitSessionTransaction(t);
		} catch (Exception x) {
			log.warn("Can't mark as totally unsent purchases with ids {}. Message: {}", ids, e.getMessage());
			rollbackSessionTransaction(t);
		}
	}

	/**
	 * Выполняет именованный запрос {@code updateDocumentEntity} для документов, сброшенных при отправке
	 *
	 * @param registrationDate дата регистрации кассы
	 * @param maxTryCount      максимально разрешенное число попыток отправки
	 */
	public void resetWrongSentDocuments(LocalDateTime registrationDate, int maxTryCount) {
		if (registrationDate == null) {
			return;
		}
		// Runs the named query updateDocumentEntity with the two parameters; on failure the
		// manager is rolled back and the exception rethrown.
		EntityManager em = startEMTransaction();
		try {
			javax.persistence.Query query = em.createNamedQuery("updateDocumentEntity");
			query.setParameter("registrationDate", DateConverters.toDate(registrationDate));
			query.setParameter("maxTryCount", maxTryCount);
			query.executeUpdate();
			commitEMTransaction(em);
		} catch (Exception e) {
			rollbackEMTransaction(em);
			throw e;
		}
	}

	@Override
	public List<SaleAlcoholReportPosition> getSellingPositionsByShift(long shiftNumber) {
		EntityManager em = startEMTransaction();

		// Sums amount per product, excise barcode and producer in the shift; fillReport reads the
		// columns by position, so their order here must stay as it is.
		javax.persistence.Query q = em.createNativeQuery("SELECT "
				+ "volume, alc_type_code, alcoholic_content, item, name, excise_barcode, sum(amount) as amount, "
				+ "isKeg, alc_code, price, producer_regid, producer_type, producer_inn, producer_kpp, "
				+ "producer_fullname, producer_shortname, producer_country, producer_regioncode, producer_address, form2 "
				+ "FROM v_alcohol_sale "
				+ " WHERE numshift = :shiftNumber "
				+ " GROUP BY "
				+ "volume, alc_type_code, alcoholic_content, item, name, excise_barcode, isKeg, alc_code, price, "
				+ " producer_regid, producer_type, producer_inn, producer_kpp, "
				+ "producer_fullname, producer_shortname, producer_country, producer_regioncode, producer_address, form2"
		);
		q.setParameter("shiftNumber", shiftNumber);
		List resultQuery = q.getResultList();
		rollbackEMTransaction(em);

		return fillReport(resultQuery);
	}

	@Override
	public List<SaleAlcoholReportPosition> getSellingPositionsByDateRange(LocalDate dateFrom, LocalDate dateTo) {
		EntityManager em = startEMTransaction();
		javax.persistence.Query q = em.createNativeQuery("SELECT "
				+ "volume, alc_type_code, alcoholic_content, item, name, excise_barcode, sum(amount), "
				+ "isKeg, alc_code, price, producer_regid, producer_type, producer_inn, producer_kpp, "
				+ "producer_fullname, producer_shortname, producer_country, producer_regioncode, producer_address, form2 "
				+ "FROM v_alcohol_sale "
				+ " WHERE dateCommit >= :dateFrom AND dateCommit < :dateTo "
				+ " GROUP BY "
				+ "volume, alc_type_code, alcoholic_content, item, name, excise_barcode, isKeg, alc_code, price, "
				+ " producer_regid, producer_type, producer_inn, producer_kpp, "
				+ "producer_fullname, producer_shortname, producer_country, producer_regioncode, producer_address, form2"
		);
		// The end date is included by comparing with the start of the following day.
		q.setParameter("dateFrom", DateConverters.toDate(dateFrom.atStartOfDay()));
		q.setParameter("dateTo", DateConverters.toDate(dateTo.plusDays(1).atStartOfDay()));
		List resultQuery = q.getResultList();
		rollbackEMTransaction(em);

		return fillReport(resultQuery);
	}

	private List<SaleAlcoholReportPosition> fillReport(final List resultQuery) {
		List<SaleAlcoholReportPosition> result = new ArrayList<>();
		for (Object r1 : resultQuery) {
			final Object[] r = (Object[]) r1;
			// Price is stored in hundredths and amount in thousandths: 12345 becomes 123.45 and
			// 1500 becomes 1.500. Rows whose summed amount is zero or less are skipped.
			BigDecimal price = ((BigDecimal) r[9]).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
			BigDecimal amount = ((BigDecimal) r[6]).divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);
			if (amount.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			SaleAlcoholReportPosition item = new SaleAlcoholReportPosition();
			item.setVolume(BigDecimal.valueOf((double) r[0]));
			item.setVCode((String) r[1]);
			item.setAlcoholicContent(BigDecimal.valueOf((double) r[2]));
			item.setItem((String) r[3]);
			item.setName((String) r[4]);
			item.setExciseBarcode((String) r[5]);
			item.setKeg((Boolean) r[7]);
			item.setAlcCode((String) r[8]);
			item.setAmount(amount);
			item.setPrice(price);
			String producerRegid = (String) r[10];
			if (producerRegid != null) {
				// When the stored producer type is unknown, it is detected from country, INN and
				// KPP.
				EgaisProducerType type = EgaisProducerType.forName((String) r[11]);
				item.setProducer(new EgaisProducer().setClientRegId(producerRegid)
						.setType(type != null ? type : EgaisProducerType.detect((String) r[16], (String) r[12], (String) r[13]))
						.setInn((String) r[12]).setKpp((String) r[13])
						.setFullName((String) r[14]).setShortName((String) r[15])
						.setCountry((String) r[16]).setRegionCode((String) r[17])
						.setAddress((String) r[18]));
			}
			item.setForm2((String) r[19]);
			result.add(item);
		}

		return result;
	}

	@Override
	public synchronized PurchaseEntity getPurchaseFullData(PurchaseEntity purchase) {
		if (purchase == null) {
			return null;
		}
		Transaction t = beginSessionTransaction();
		loadPurchaseWithDependencies(purchase);
		loadEGAISSlip(purchase);
		if (t != null) {
			rollbackSessionTransaction(t);
		}
		return purchase;
	}

	@Override
	public ReportShiftEntity searchZReportByShift(ShiftEntity shift, boolean isFDNToCheck) {
		Transaction t = beginSessionTransaction();

		// With a null shift, any Z report matches; isFDNToCheck limits the search to reports that
		// have a fiscal number.
		Criteria criteria = getSession().createCriteria(ReportShiftEntity.class).add(eq("reportShiftType", ReportShiftType.CLOSE_SHIFT)).setMaxResults(1);
		if (isFDNToCheck) {
			criteria.add(isNotNull("fiscalDocNum"));
		}
		if (shift != null) {
			criteria.add(eq("shift", shift));
		}
		ReportShiftEntity result = (ReportShiftEntity) criteria.uniqueResult();
		loadReportShiftWithDependencies(result);
		rollbackSessionTransaction(t);
		return result;
	}

	/**
	 * Удаляет не пробитый X-отчет о заданной смене.
	 */
	private void searchAndDeleteXReportByShift(ShiftEntity shift) {
		Transaction t = beginSessionTransaction();

		Criteria criteria = getSession().createCriteria(ReportShiftEntity.class)
				.add(eq("reportShiftType", ReportShiftType.X_REPORT))
				.add(isNull("fiscalDocNum"))
				.add(eq("shift", shift)).setMaxResults(1);
		// A commit happens only when a report was deleted; otherwise the transaction is left as it
		// is.
		ReportShiftEntity result = (ReportShiftEntity) criteria.uniqueResult();
		if (result != null) {
			log.debug("XReport {} with empty fiscalDocNum will be deleted.", result.getNumber());
			getSession().delete(result);
			commitSessionTransaction(t);
		}
	}

	@Override
	public boolean hasPurchases(ShiftEntity shift) {
		Transaction t = beginSessionTransaction();
		try {
			Criteria criteria = getSession().createCriteria(PurchaseEntity.class)
					.add(eq("shift", shift))
					.setProjection(Projections.rowCount());
			// Counts checks of every status in the shift; a query failure counts as no purchases.
			return (Long) criteria.uniqueResult() > 0;
		} catch (Exception e) {
			log.warn("Can't detect purchases count in shift", e);
			return false;
		} finally {
			rollbackSessionTransaction(t);
		}

	}

	@Override
	public Long getFirstFiscalDocNum(ShiftEntity shift) {
		return getFiscalDocumentNum(shift, Projections.min("fiscalDocumentNumber"));
	}

	@Override
	public Long getLastFiscalDocNum(ShiftEntity shift) {
		return getFiscalDocumentNum(shift, Projections.max("fiscalDocumentNumber"));
	}

	@Nullable
	private Long getFiscalDocumentNum(ShiftEntity shift, Projection numberProjection) {
		// A null shift means the current one; with neither the result is null.
		if (shift == null) {
			if (currentShift == null) {
				return null;
			}
			shift = currentShift;
		}
		Transaction t = beginSessionTransaction();

		try {
			Criteria criteria = getSession().createCriteria(PurchaseEntity.class)
					.add(isNotNull("fiscalDocNum"))
					.add(eq("checkStatus", CheckStatus.Registered))
					.add(ne("purchaseType", PurchaseType.TARE_OPENING))
					.add(eq("shift", shift))
					.setProjection(numberProjection)
					.setMaxResults(1);
			Long lastCheck = (Long) criteria.uniqueResult();
			criteria = getSession().createCriteria(MoneyEntity.class)
					.add(isNotNull("fiscalDocNum"))
					.add(isNotNull("dateCommit"))
					.add(eq("shift", shift))
					.setProjection(numberProjection)
					.setMaxResults(1);
			Long lastMoney = (Long) criteria.uniqueResult();

			// With no fiscalized check and no money document (or only 0), the stored lastKpk from
			// the status row is used.
			if (lastCheck == null && (lastMoney == null || lastMoney == 0)) {
				return (Long) getSession().createCriteria(ShiftStatusData.class)
						.setProjection(Projections.property("lastKpk"))
						.uniqueResult();
			}
			// Otherwise the larger of the two is returned. Example: last check 40 and last money
			// document 42 give 42.
			return lastMoney != null ?
					lastCheck != null ? Math.max(lastCheck, lastMoney) : lastMoney :
					lastCheck;
		} catch (HibernateException e) {
			log.error("", e);
		} finally {
			rollbackSessionTransaction(t);
		}
		return null;
	}

	@Override
	public synchronized ShiftStatusData getShiftStatusData(ShiftEntity shift) {
		ShiftStatusData result = new ShiftStatusData();
		// Counters, last KPK and the count of registered checks come from the database. The shift
		// counts as open while it has no close time.
		result.setShiftNum(shift.getNumShift());
		result.setShiftOpen(shift.getShiftClose() == null);
		result.setRegNum(shift.getFiscalNum());
		Transaction t = beginSessionTransaction();
		try {
			result.setCountAnnul(getCountCancelledPurchase(shift));
			result.setCountCashIn(getCountIntroduction(shift));
			result.setCountCashOut(getCountWithdrawal(shift));
			result.setLastKpk(getLastFiscalDocNum(shift));
			result.setCountPurchases(getCountPurchases(shift, CheckStatus.Registered));
			@Nullable DocumentEntity docToRecover = getFiscalStartedCheck(shift);
			if (docToRecover == null) {
				// The calls above roll back the shared transaction, so it is begun again before
				// the query.
				if (!t.isActive()) {
					t = beginSessionTransaction();
				}
				Criteria criteria = getSession().createCriteria(DocumentEntity.class)
						.add(isNull("fiscalDocNum"))
						.add(eq("shift", shift));
				List<DocumentEntity> list = criteria.list();
				docToRecover = list == null || list.isEmpty() ? null : list.get(0);
				// The fallback keeps only non-purchase documents without a fiscal number;
				// purchases are recovered only through getFiscalStartedCheck.
				if (docToRecover instanceof PurchaseEntity) {
					docToRecover = null;
				}
				loadDocumentWithDependencies(docToRecover);
			}
			if (docToRecover != null) {
				result.setDocToRecover(docToRecover);
			}
		} finally {
			rollbackSessionTransaction(t);
		}
		return result;
	}

	/**
	 * Returns null with no shift or on a query error, and 0 when nothing matches.
	 */
	private Long getCountPurchases(ShiftEntity shift, CheckStatus checkStatus) {
		if (shift == null) {
			if (currentShift == null) {
				return null;
			}
			shift = currentShift;
		}
		Transaction t = beginSessionTransaction();

		try {
			Criteria criteria = getSession().createCriteria(PurchaseEntity.class)
					.add(eq("checkStatus", checkStatus))
					.add(isNotNull("fiscalDocNum"))
					.add(eq("shift", shift))
					.setProjection(Projections.count("id"));
			return Optional.ofNullable(criteria.uniqueResult()).map(r -> (Long) r).orElse(0L);
		} catch (HibernateException e) {
			log.error("Could not get number of purchases of shift", e);
		} finally {
			rollbackSessionTransaction(t);
		}
		return null;
	}

	@Override
	public Long getCountCancelledPurchase(ShiftEntity shift) {
		return Optional.ofNullable(getCountPurchases(shift, CheckStatus.Cancelled)).orElse(null);
	}

	@Override
	public Long getCountIntroduction(ShiftEntity shift) {
		return Optional.ofNullable(getCountMoneyDocuments(shift, IntroductionEntity.class)).orElse(null);
	}

	@Override
	public Long getCountWithdrawal(ShiftEntity shift) {
		return Optional.ofNullable(getCountMoneyDocuments(shift, WithdrawalEntity.class)).orElse(null);
	}

	private <T extends MoneyEntity> Long getCountMoneyDocuments(ShiftEntity shift, Class<T> clazz) {
		if (shift == null) {
			if (currentShift == null) {
				return null;
			}
			shift = currentShift;
		}
		Transaction t = beginSessionTransaction();
		try {
			Criteria criteria = getSession().createCriteria(clazz)
					.add(isNotNull("fiscalDocNum"))
					.add(eq("shift", shift))
					.setProjection(Projections.count("id"));
			return Optional.ofNullable(criteria.uniqueResult()).map(r -> (Long) r).orElse(0L);
		} catch (HibernateException e) {
			log.error("Could not get number of withdrawals of shift", e);
		} finally {
			rollbackSessionTransaction(t);
		}
		return null;
	}

	private void updatePurchaseCards(PurchaseEntity purchase) {
		for (PurchaseCardsEntity card : purchase.getCards()) {
			getSession().saveOrUpdate(card);
		}
	}

	@Override
	public synchronized void updatePurchaseExtData(PurchaseEntity purchase) {
		Transaction t = beginSessionTransaction();
		updateExtData(purchase);
		getSession().update(purchase);
		commitSessionTransaction(t);
	}

	private void updateExtData(PurchaseEntity purchase) {
		if (purchase.getExtData() != null) {
			for (PurchaseExtDataEntity extData : purchase.getExtData().values()) {
				getSession().saveOrUpdate(extData);
			}
		}
	}

	private void updateExciseBottles(PurchaseEntity purchase) {
		if (purchase.getExciseBottles() != null) {
			for (PurchaseExciseBottleEntity purchaseExciseBottleEntity : purchase.getExciseBottles()) {
				getSession().saveOrUpdate(purchaseExciseBottleEntity);
			}
		}
	}

	@Override
	public synchronized void updatePurchaseEntity(PurchaseEntity purchase) {
		Transaction t = beginSessionTransaction();
		if (purchase.getPositions() != null) {
			for (PositionEntity position : purchase.getPositions()) {
				getSession().saveOrUpdate(position);
			}
		}
		updateExtData(purchase);
		updateExciseBottles(purchase);
		updatePurchaseCards(purchase);
		updateCustomer(purchase);
		getSession().update(purchase);
		commitSessionTransaction(t);
		if (purchaseEntry.getCheck() != null && purchase.getId() != null && purchase.getId().equals(purchaseEntry.getCheck().getId())) {
			purchaseEntry.setCheck(purchase);
		}
	}

	protected long getCashNumber() {
		return cashSettings.getCashNumber();
	}

	protected ShiftEntity getCurrentShift() {
		return currentShift;
	}

	/**
	 * A null eklzNum matches only shifts without one, and ordering by id applies only in the other
	 * branch. getSingleResult throws when no shift matches.
	 */
	private ShiftEntity getShiftByParams(long shiftNum, String fiscalNum, String eklzNum) {
		EntityManager em = startEMTransaction();
		try {
			TypedQuery<ShiftEntity> query = em.createQuery("SELECT p FROM ShiftEntity p " +
					"WHERE p.numShift = :shiftNum " +
					"AND p.fiscalNum = :fiscalNum" +
					(eklzNum == null ? " AND p.eklzNum is null" : " AND p.eklzNum = :eklzNum order by p.id desc"), ShiftEntity.class)
					.setParameter("shiftNum", shiftNum)
					.setParameter("fiscalNum", fiscalNum)
					.setMaxResults(1);
			if (eklzNum != null) {
				query.setParameter("eklzNum", eklzNum);
			}
			return query.getSingleResult();
		} finally {
			rollbackEMTransaction(em);
		}
	}

	private List<PurchaseEntity> getShiftPurchases(long shiftId) {
		EntityManager em = startEMTransaction();
		List<PurchaseEntity> purchases;
		try {
			purchases = em.createQuery("SELECT p FROM PurchaseEntity p "
							+ "WHERE p.shift.id = :shiftId "
							+ "AND p.checkStatus = :checkStatus "
							+ "AND p.fiscalDocNum IS NOT NULL", PurchaseEntity.class)
					.setParameter("shiftId", shiftId)
					.setParameter("checkStatus", CheckStatus.Registered)
					.getResultList();
			// Collections are loaded before the manager is closed so the caller can read them
			// afterwards.
			for (PurchaseEntity purchase : purchases) {
				Hibernate.initialize(purchase.getPayments());
				Hibernate.initialize(purchase.getPositions());
			}
		} finally {
			rollbackEMTransaction(em);
		}
		return purchases;
	}

	protected List<PurchaseEntity> getPurchasesByShiftNum(long shiftStart, long shiftEnd) {
		EntityManager em = startEMTransaction();
		List<PurchaseEntity> purchases;
		try {
			purchases = em.createQuery("SELECT p FROM PurchaseEntity p "
							+ "WHERE p.shift.numShift >= :shiftStart AND p.shift.numShift <= :shiftEnd", PurchaseEntity.class)
					.setParameter("shiftStart", shiftStart)
					.setParameter("shiftEnd", shiftEnd)
					.getResultList();
			// Also loads the sale check's collections, since refunds refer to it.
			for (PurchaseEntity purchase : purchases) {
				Hibernate.initialize(purchase.getPositions());
				Hibernate.initialize(purchase.getExtData());
				Hibernate.initialize(purchase.getCards());
				Hibernate.initialize(purchase.getRefundPurchases());
				Optional.ofNullable(purchase.getSalePurchase()).ifPresent(p -> {
					Hibernate.initialize(p.getPositions());
					Hibernate.initialize(p.getExtData());
					Hibernate.initialize(p.getCards());
					Hibernate.initialize(p.getRefundPurchases());
				});
			}
		} finally {
			rollbackEMTransaction(em);
		}
		return purchases;
	}

	public List<PurchaseEntity> getPurchasesByDateCreate(LocalDate dateStart, LocalDate dateEnd) {
		EntityManager em = startEMTransaction();
		List<PurchaseEntity> purchases;
		try {
			purchases = em.createQuery("SELECT p FROM PurchaseEntity p "
							+ "WHERE p.dateCreate >= :dateStart AND p.dateCreate < :dateEnd", PurchaseEntity.class)
					.setParameter("dateStart", java.sql.Date.valueOf(dateStart))
					.setParameter("dateEnd", java.sql.Date.valueOf(dateEnd.plusDays(1)))
					.getResultList();
			for (PurchaseEntity purchase : purchases) {
				Hibernate.initialize(purchase.getPositions());
				Hibernate.initialize(purchase.getExtData());
				Hibernate.initialize(purchase.getCards());
				Hibernate.initialize(purchase.getRefundPurchases());
				Optional.ofNullable(purchase.getSalePurchase()).ifPresent(p -> {
					Hibernate.initialize(p.getPositions());
					Hibernate.initialize(p.getExtData());
					Hibernate.initialize(p.getCards());
					Hibernate.initialize(p.getRefundPurchases());
				});
			}
		} finally {
			rollbackEMTransaction(em);
		}
		return purchases;
	}

	private void eventAddPosition(PurchaseEntity purchase, PositionEntity position) {
		// Listeners get a light copy numbered through getCheckWithNumber, never the stored check.
		techProcessEvents.eventAddPosition(getCheckWithNumber(purchase), position);
	}

	private void eventDeletePosition(PurchaseEntity purchase, PositionEntity position) {
		techProcessEvents.eventDeletePosition(getCheckWithNumber(purchase), position);
	}

	private void eventChangePositionQuantity(PurchaseEntity purchase, PositionEntity position) {
		techProcessEvents.eventChangePositionQuantity(getCheckWithNumber(purchase), position);
	}

	private void eventChangePositionPrice(PurchaseEntity purchase, PositionEntity position) {
		techProcessEvents.eventChangePositionPrice(getCheckWithNumber(purchase), position);
	}

	@Override
	public PurchaseEntity getCheckWithNumber() {
		return getCheckWithNumber(getCheck());
	}

	/**
	 * A missing number or -1 is replaced on the copy by the next counter value without advancing
	 * it. Example: counter 41 shows 42. If cloning fails, the error is logged and the original
	 * object is returned.
	 */
	private PurchaseEntity getCheckWithNumber(PurchaseEntity check) {
		if (check == null) {
			return null;
		}
		try {
			check = check.cloneLight();
			if (check.getNumber() == null || check.getNumber() == -1L) {
				check.setNumber(docNum.computeIfAbsent(check.getNumberingKey(), key -> new AtomicLong(0L)).get() + 1L);
			}
		} catch (Exception e) {
			log.error("Error get check stub", e);
		}
		return check;
	}

	/**
	 * Возвращает облегчённую копию текущего чека из {@link PurchaseEntry}; если чека нет,
	 * создаётся новый пустой чек прихода. Если номер не присвоен, подставляется следующий номер документа.
	 *
	 * @return копия текущего чека или новый чек, либо null при ошибке
	 */
	public PurchaseEntity getCheckOrNextCheckStub() {
		// Without a current check, a new inflow stub with sum 0 is numbered the same way; any
		// error returns null.
		try {
			PurchaseEntity check = getCheck();
			if (check == null) {
				check = new PurchaseEntity();
				check.setPurchaseType(PurchaseType.INFLOW);
				check.setCheckSumEnd(0L);
			} else {
				check = check.cloneLight();
			}
			if (check.getNumber() == null || check.getNumber() == -1L) {
				check.setNumber(docNum.computeIfAbsent(check.getNumberingKey(), key -> new AtomicLong(0L)).get() + 1L);
			}
			return check;
		} catch (Exception e) {
			log.error("Error get check stub", e);
			return null;
		}
	}

	private void eventAddPayment(PurchaseEntity purchase, PaymentEntity payment) {
		techProcessEvents.eventAddPayment(getCheckWithNumber(purchase), payment);
	}

	private void eventAddPaymentStart(PurchaseEntity purchase, PaymentEntity payment) {
		techProcessEvents.eventAddPaymentStart(getCheckWithNumber(purchase), payment);
	}

	private void eventAddPaymentEnd(PurchaseEntity purchase, PaymentEntity payment) {
		techProcessEvents.eventAddPaymentEnd(getCheckWithNumber(purchase), payment);
	}

	private void eventPaymentsComplete(PurchaseEntity purchase, Long change) {
		techProcessEvents.eventPaymentsComplete(getCheckWithNumber(purchase), change);
	}

	@Override
	public void clearDiscounts() {
		Transaction t = beginSessionTransaction();
		PurchaseEntity purchase = purchaseEntry.getCheck();
		// Positions not kept by convolutePositions are deleted, the rest are updated with
		// discounts cleared, and the list is replaced by the merged one. It assumes a current
		// check.
		List<PositionEntity> convolutedPositions = convolutePositions(purchase.getPositions());
		for (PositionEntity position : purchase.getPositions()) {
			boolean notFound = true;
			position.clearDiscounts();
			for (PositionEntity c : convolutedPositions) {
				if (c.getId().equals(position.getId())) {
					notFound = false;
					break;
				}
			}
			if (notFound) {
				getSession().delete(position);
			} else {
				getSession().update(position);
			}
		}

		purchase.setPositions(convolutedPositions);
		calcCheckSum(purchaseEntry.getCheck());
		getSession().update(purchase);
		commitSessionTransaction(t);
	}

	private void eventInternalCardApplied(PurchaseEntity purchase, String cardNumber) {
		techProcessEvents.eventInternalCardApplied(getCheckWithNumber(purchase), cardNumber);
	}

	@Override
	public void isPossibleToAddPosition(PositionEntity position, PurchaseEntity purchase) throws PositionAddingException {
		// Checks run in order: deleted or missing position, quantity, sum limit, goods count, then
		// the single-in-check rule. The purchase may be null for the first position.
		if (position == null || position.getDeleted()) {
			throw new PositionAddingException(ResBundleDocument.getString("POSITION_CAANT_BE_ADDED"));
		}

		if (position.getQnty() == null || position.getQnty().equals(0L)) {
			throw new InvalidPositionCountException(ResBundleDocument.getString("INVALID_POSITION_COUNT"));
		}

		long cSumm = calcCheckSum(purchase, position);
		//проверим сумму чека
		if (cSumm > getMaxCheckAmount()) {
			throw new CheckSumLimitException(
					ResBundleDocument.getString("CHECK_SUM_LIMIT") +
							" - " + CurrencyUtil.formatSum(cSumm) +
							" > " + CurrencyUtil.formatSum(getMaxCheckAmount()));
		}
		//проверим кол-во товаров
		if (calcGoodsCount(purchase, position) > MAX_CHECK_GOODS_QTY * 1000) {
			throw new MaxGoodsCountException(ResBundleDocument.getString("MAX_GOODS_COUNT"));
		}

		if (position.getProductSettings() == null) {
			position.setProductSettings(catalogModule.getProductType(position.getProductType()));
		}
		// A single-in-check product is refused when the check already has positions, and any
		// existing position with that flag blocks every further one. Stored positions must carry
		// product settings for this check.
		if (position.getProductSettings().getOnlyMeInCheck() && purchase != null && CollectionUtils.isNotEmpty(purchase.getPositions())) {
			throw new ProductMustSingleInCheckException(ResBundleDocument.getString("PRODUCT_MUST_SINGLE_IN_CHECK"));
		}
		if (purchase != null && CollectionUtils.isNotEmpty(purchase.getPositions())) {
			for (PositionEntity pos : purchase.getPositions()) {
				if (pos.getProductSettings().getOnlyMeInCheck()) {
					throw new ProductMustSingleInCheckException(ResBundleDocument.getString("PRODUCT_MUST_SINGLE_IN_CHECK"));
				}
			}
		}
	}

	private long getMaxCheckAmount() {
		return cashSettings.getMaxCheckAmount();
	}

	@Override
	public ShiftEntity getLastClosedShift(String eklzNum, String fiscalNum, Long cashNum) {
		EntityManager em = startEMTransaction();
		try {
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<ShiftEntity> cq = cb.createQuery(ShiftEntity.class);
			Root<ShiftEntity> lastShift = cq.from(ShiftEntity.class);
			// Only closed shifts of this fiscal number, eklzNum and cash; the latest close time
			// wins.
			cq.where(
					cb.and(
							cb.isNotNull(lastShift.get("shiftClose")),
							cb.equal(lastShift.get("eklzNum"), eklzNum),
							cb.equal(lastShift.get("fiscalNum"), fiscalNum),
							cb.equal(lastShift.get("cashNum"), cashNum)
					)
			);
			cq.orderBy(cb.desc(lastShift.get("shiftClose")));
			javax.persistence.Query q = em.createQuery(cq).setMaxResults(1);
			List<ShiftEntity> list = q.getResultList();

			if (list.isEmpty()) {
				return null;
			} else {
				return list.get(0);
			}
		} finally {
			rollbackEMTransaction(em);
		}
	}

	@Override
	public PurchaseEntry getCurrentPurchaseEntry() {
		return purchaseEntry;
	}

	@Override
	public void updateExciseBottlesPrices(PurchaseEntity check) {
		if (check == null || check.getExciseBottles().isEmpty()) {
			return;
		}
		// Prices are reset first so every bottle is priced again from the current positions.
		for (PurchaseExciseBottleEntity bottle : check.getExciseBottles()) {
			bottle.setPrice(null);
		}
		for (PositionEntity pos : check.getPositions()) {
			if (!pos.isExcise()) {
				continue;
			}
			if (!(pos instanceof PositionSpiritsEntity)) {
				continue;
			}
			// Bottles are priced from the final price, or the start price when there is none. The
			// quantity is truncated to whole units, so 2.5 prices two bottles.
			updateBottlesPrice(check, pos.getItem(), pos.getQntyBigDecimal().longValue(), pos.getPriceEnd() == null ? pos.getPriceStart() : pos.getPriceEnd());
		}
		Transaction transaction = beginSessionTransaction();
		for (PurchaseExciseBottleEntity bottle : check.getExciseBottles()) {
			getSession().update(bottle);
			if (bottle.getPrice() == null) {
				log.error("Excise bottle has no price! Because something was wrong. {}", bottle);
			}
		}
		commitSessionTransaction(transaction);
	}

	/**
	 * Gives the price to up to qnty unpriced bottles of the item in list order. Example: quantity
	 * 2 with three matching bottles prices two, and the third keeps no price and is logged.
	 */
	private void updateBottlesPrice(PurchaseEntity check, String item, long qnty, long price) {
		int cnt = 0;
		for (PurchaseExciseBottleEntity bottle : check.getExciseBottles()) {
			if (cnt < qnty && bottle.getPrice() == null && item.equals(bottle.getItem())) {
				bottle.setPrice(price);
				cnt++;
				if (cnt >= qnty) {
					return;
				}
			}
		}
	}

	@Override
	public void makeShiftReportForExternalSystem(ReportShiftEntity shiftNumber) {
	}

	@Override
	public DepartReport makeDepartReport(long shiftNum, String fiscalNum, String eklzNum) {
		ShiftEntity shift = getShiftByParams(shiftNum, fiscalNum, eklzNum);
		// Uses registered, fiscalized checks of the shift; the shift must exist, since
		// getSingleResult throws otherwise.
		return CountersCalculator.getInstance(this).createDepartmentReport(shift, getShiftPurchases(shift.getId()));
	}

	@Override
	public void swapExciseMarks(PositionSpiritsEntity pe1, PositionSpiritsEntity pe2) {
		Transaction t = beginSessionTransaction();
		String temp = pe1.getExciseBarcode();
		pe1.setExciseBarcode(pe2.getExciseBarcode());
		pe2.setExciseBarcode(temp);
		getSession().update(pe1);
		getSession().update(pe2);
		commitSessionTransaction(t);
	}

	@Override
	public void updateSettlementType(SettlementType newType, long settlementSum) {
		PurchaseEntity purchase = getCheck();
		Transaction t = beginSessionTransaction();
		purchase.setSettlementType(newType);
		purchase.setSettlementSum(settlementSum);
		// Fixed-sum settlement types drop any prepayment.
		if (newType.isFixedSum()) {
			purchase.setPrepaymentSum(0L);
		}
		getSession().update(purchase);
		commitSessionTransaction(t);
	}

	@Override
	public void applyPrePayment(long sum) {
		PurchaseEntity purchase = getCheck();
		Transaction t = beginSessionTransaction();
		purchase.setPrepaymentSum(sum);
		getSession().update(purchase);
		commitSessionTransaction(t);
	}

	@Override
	public void addCustomer(PurchaseCustomerEntity customer, Supplier<PurchaseEntity> supplier) {
		PurchaseEntity purchase = getExistCheckOrCreate(supplier);
		addCustomerForPurchase(customer, purchase);
	}

	private void addCustomerForPurchase(PurchaseCustomerEntity customer, PurchaseEntity purchase) {
		Transaction t = beginSessionTransaction();
		// A previous customer row is deleted before the new one is saved and linked.
		if (purchase.getCustomer() != null) {
			getSession().delete(purchase.getCustomer());
		}
		purchase.setCustomer(customer);
		customer.setPurchase(purchase);
		getSession().save(customer);
		getSession().update(purchase);
		commitSessionTransaction(t);
	}

	@Override
	public void deleteCustomer() {
		PurchaseEntity purchase = getCheck();
		if (purchase != null && purchase.getCustomer() != null) {
			Transaction t = beginSessionTransaction();
			getSession().delete(purchase.getCustomer());
			purchase.setCustomer(null);
			getSession().update(purchase);
			commitSessionTransaction(t);
			// After removing the customer, the check is deleted when it has no positions, whatever
			// cards it has.
			deletePurchaseIfEmpty(purchase, true);
		}
	}

	@Override
	public List<LegalEntity> searchLegalEntity(String substring, int rowCount) {
		Transaction t = beginSessionTransaction();
		try {
			Criteria criteria = getSession().createCriteria(LegalEntity.class);
			// Case-insensitive substring match on INN or name; a blank substring returns the first
			// rowCount entities. Errors give an empty list.
			if (StringUtils.isNotBlank(substring)) {
				criteria.add(Restrictions.or(
						Restrictions.ilike("inn", substring, MatchMode.ANYWHERE),
						Restrictions.ilike("name", substring, MatchMode.ANYWHERE)));
			}
			criteria.setMaxResults(rowCount);
			return criteria.list();
		} catch (HibernateException e) {
			log.error("Could not get number of cancelled purchases of shift", e);
		} finally {
			rollbackSessionTransaction(t);
		}
		return Collections.emptyList();
	}

	@Override
	public LegalEntity getLegalEntityByInn(String inn) {
		Transaction t = beginSessionTransaction();
		try {
			Criteria criteria = getSession().createCriteria(LegalEntity.class).add(eq("inn", inn));
			return (LegalEntity) criteria.uniqueResult();
		} catch (HibernateException e) {
			log.error("Could not get number of cancelled purchases of shift", e);
			return null;
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	@Override
	public void saveLegalEntity(String inn, String kpp, String name, String address) {
		Transaction t = beginSessionTransaction();
		getSession().saveOrUpdate(new LegalEntity(inn, kpp, name, address));
		commitSessionTransaction(t);
	}

	/**
	 * A return: by the sale check with the number oldPoscheckId of the current shift (of the fiscal drive
	 * idFiscellaneousDeviceData when given), or without a check.
	 */
	@Override
	public synchronized PurchaseEntity addCheckReturn(boolean withCheck, String oldPoscheckId, String idFiscellaneousDeviceData) {
		if (!withCheck) {
			return addCheckReturn();
		}
		// Looks only in the current shift. When a device number is given, a sale from a shift with
		// another eklzNum counts as not found.
		PurchaseEntity sale = searchPurchase(oldPoscheckId);
		if (sale == null || (idFiscellaneousDeviceData != null && sale.getShift() != null
				&& !idFiscellaneousDeviceData.equals(sale.getShift().getEklzNum()))) {
			throw new CashException(ResBundleDocument.getString("PURCHASE_NOT_FOUND") + ": " + oldPoscheckId);
		}
		return addCheckReturn(sale);
	}

	/**
	 * A new sale check with the positions, cards and customer of the purchase (not bound to it).
	 */
	@Override
	public synchronized PurchaseEntity addCheckForSale(@NotNull PurchaseEntity purchase) throws CashException {
		// Goes through the defer copy and then removes the link to the source check.
		PurchaseEntity check = addCheckForDefer(purchase);
		check.setSalePurchase(null);
		return check;
	}

	/**
	 * The purchase with the number of the current shift, not deleted; null if there is none.
	 */
	@Override
	public PurchaseEntity searchPurchase(String purchaseNumber) {
		Transaction t = beginSessionTransaction();
		try {
			// The number text is trimmed and parsed with Long.valueOf, so non-numeric text throws
			// NumberFormatException.
			PurchaseEntity purchase = (PurchaseEntity) getSession().createCriteria(PurchaseEntity.class)
					.add(eq("number", Long.valueOf(purchaseNumber.trim())))
					.add(ne("checkStatus", CheckStatus.Deleted))
					.add(eq("shift", currentShift))
					.setMaxResults(1).uniqueResult();
			loadPurchaseWithDependencies(purchase);
			return purchase;
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	/**
	 * Registered checks by day range, time of day, sum, number and a barcode of a position (each when
	 * given); at most 50.
	 */
	@Override
	public List<PurchaseEntity> searchPurchase(LocalDate datefrom, LocalDate datetill, LocalTime timefrom, LocalTime timetill, Long docsum, Long docnum, String barcode) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder filter = new StringBuilder();
		// Each non-null value adds its condition, and the parameter name is the text after the
		// last colon. Example: "p.number = :docNum" binds docNum.
		BiConsumer<String, Object> add = (condition, value) -> {
			if (value != null) {
				filter.append(" AND ").append(condition);
				params.put(condition.substring(condition.lastIndexOf(':') + 1), value);
			}
		};
		add.accept("p.dateCreate >= :dateFrom", datefrom == null ? null : java.sql.Date.valueOf(datefrom));
		add.accept("p.dateCreate < :dateTill", datetill == null ? null : java.sql.Date.valueOf(datetill.plusDays(1)));
		add.accept("fn_to_time(p.dateCreate) >= :timeFrom", timefrom == null ? null : java.sql.Time.valueOf(timefrom));
		add.accept("fn_to_time(p.dateCreate) <= :timeTill", timetill == null ? null : java.sql.Time.valueOf(timetill));
		add.accept("p.checkSumEnd = :docSum", docsum);
		add.accept("p.number = :docNum", docnum);
		add.accept("pos.barCode = :barcode", StringUtils.trimToNull(barcode));
		// The positions join is added only when a barcode is searched.
		return purchaseGetter.getPurchasesByCriteria(CheckStatus.Registered, () -> params.containsKey("barcode") ? " JOIN p.positions pos" : "",
				filter::toString, () -> params, 50);
	}

	/**
	 * The shift with the number of the fiscal drive.
	 */
	@Override
	public ShiftEntity getShift(String fnNumber, Long shiftNumber) {
		Transaction t = beginSessionTransaction();
		try {
			// When numbers repeat, the shift opened last wins.
			return (ShiftEntity) getSession().createCriteria(ShiftEntity.class)
					.add(eq("eklzNum", fnNumber)).add(eq("numShift", shiftNumber))
					.addOrder(Order.desc("shiftOpen")).setMaxResults(1).uniqueResult();
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	@Override
	public Duration getShiftOverDuration() {
		return Duration.ofMinutes(getShiftOverInMinutes());
	}

	@Override
	public void updatePositionEntity(PositionEntity positionEntity) {
		Transaction t = beginSessionTransaction();
		getSession().update(positionEntity);
		commitSessionTransaction(t);
	}

	/**
	 * The document of the type ("purchase", "money", "shift", "registration") with the number in the
	 * shift of the cash.
	 */
	@Override
	public DocumentEntity getDocumentByNumber(String type, Long shiftNum, Long cashNum, String value) {
		Transaction t = beginSessionTransaction();
		try {
			DocumentEntity document = (DocumentEntity) documentsOfShift(getDocumentClassFromType(type), shiftNum, cashNum)
					.add(eq("number", Long.valueOf(value.trim()))).setMaxResults(1).uniqueResult();
			if (document != null) {
				loadDocumentWithDependencies(Collections.singletonList(document));
			}
			return document;
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	private Criteria documentsOfShift(Class<? extends DocumentEntity> type, Long shiftNum, Long cashNum) {
		Criteria criteria = getSession().createCriteria(type);
		Criteria shift = criteria.createCriteria("shift").add(eq("numShift", shiftNum));
		if (cashNum != null) {
			shift.add(eq("cashNum", cashNum));
		}
		return criteria;
	}

	/**
	 * Documents of the fiscal drive committed after dateTime are sent to the cabinet again.
	 */
	@Override
	public void resetWrongSentDocuments(String fnNumber, LocalDateTime dateTime) {
		Transaction t = beginSessionTransaction();
		// Documents of this fiscal drive committed after dateTime are marked unsent with no tries,
		// so they are picked up again.
		Criteria criteria = getSession().createCriteria(DocumentEntity.class).add(Restrictions.gt("dateCommit", DateConverters.toDate(dateTime)));
		criteria.createCriteria("shift").add(eq("eklzNum", fnNumber));
		resendDocuments(criteria, t);
	}

	/**
	 * Documents of the type of the shift of the cash (of the fiscal drive when given) are sent to the
	 * cabinet again.
	 */
	@Override
	public void resetWrongSentDocuments(String fnNumber, String type, Long shiftNum, Long cashNum) {
		Transaction t = beginSessionTransaction();
		Criteria criteria = documentsOfShift(getDocumentClassFromType(type), shiftNum, cashNum);
		if (fnNumber != null) {
			// The fn number filter is a SQL subquery on the shift table, with the document table's
			// alias inserted for {alias}.
			criteria.add(Restrictions.sqlRestriction("{alias}.id_shift IN (SELECT id FROM ch_shift WHERE eklznum = ?)", fnNumber, StringType.INSTANCE));
		}
		resendDocuments(criteria, t);
	}

	@SuppressWarnings("unchecked")
	private void resendDocuments(Criteria documents, Transaction t) {
		try {
			for (DocumentEntity document : (List<DocumentEntity>) documents.list()) {
				document.setHubSent(false);
				document.setHubTryCount(0);
				getSession().update(document);
			}
			// Commits after every document is updated; if anything throws first, the finally block
			// rolls back.
			commitSessionTransaction(t);
		} finally {
			if (t.isActive()) {
				rollbackSessionTransaction(t);
			}
		}
	}

	@Override
	public void saveLegalEntity(LegalEntity legalEntity) {
		Transaction t = beginSessionTransaction();
		getSession().saveOrUpdate(legalEntity);
		commitSessionTransaction(t);
	}

	/**
	 * A legal entity is kept by its INN, so the id is the INN.
	 */
	@Override
	public LegalEntity getLegalEntityById(Long legalEntityId) {
		// Example: id 123 is looked up as INN "123".
		return legalEntityId == null ? null : getLegalEntityByInn(legalEntityId.toString());
	}

	@Override
	public Long getFirstShiftNum(String fnNumber) {
		return getShiftNum(fnNumber, Projections.min("numShift"));
	}

	@Override
	public Long getLastShiftNum(String fnNumber) {
		return getShiftNum(fnNumber, Projections.max("numShift"));
	}

	private Long getShiftNum(String fnNumber, Projection projection) {
		Transaction t = beginSessionTransaction();
		try {
			// Min or max shift number for the fiscal drive; null when it has no shifts.
			return (Long) getSession().createCriteria(ShiftEntity.class).add(eq("eklzNum", fnNumber)).setProjection(projection).uniqueResult();
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	/**
	 * Numbers of the fiscal drives shifts were opened with, oldest first.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getUsedFnNumbers() {
		Transaction t = beginSessionTransaction();
		try {
			return getSession().createQuery("SELECT s.eklzNum FROM ShiftEntity s WHERE s.eklzNum IS NOT NULL GROUP BY s.eklzNum ORDER BY min(s.shiftOpen)").list();
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	/**
	 * Registered checks of the current shift with a position whose tax is not the tax of its product
	 * in the catalog now.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<PurchaseEntity> searchPurchasesWithWrongTax() {
		Transaction t = beginSessionTransaction();
		try {
			List<PurchaseEntity> purchases = getSession().createCriteria(PurchaseEntity.class)
					.add(eq("checkStatus", CheckStatus.Registered)).add(eq("shift", currentShift)).list();
			loadPurchaseWithDependencies(purchases);
			// Keeps checks with at least one position whose tax differs from its catalog product's
			// tax now; items missing from the catalog are skipped.
			return purchases.stream().filter(purchase -> purchase.getPositions().stream().anyMatch(pos -> {
				ProductEntity product = catalogModule.getGoodsByItem(pos.getItem());
				return product != null && product.getTax() != pos.getTax();
			})).collect(Collectors.toList());
		} finally {
			rollbackSessionTransaction(t);
		}
	}

	public void clearPayments() {
		if (purchaseEntry.getCheck() == null) {
			return;
		}
		PurchaseEntity check = purchaseEntry.getCheck();
		Transaction t = beginSessionTransaction();
		// Rows are deleted first, then the list is cleared and the sum recalculated.
		for (PaymentEntity pay : check.getPayments()) {
			getSession().delete(pay);
		}
		commitSessionTransaction(t);
		check.getPayments().clear();
		calcCheckSum(check);
	}

	@Override
	public void removePayment(PaymentEntity payment) {
		PurchaseEntity check = purchaseEntry.getCheck();
		if (check == null) {
			return;
		}
		Transaction t = beginSessionTransaction();
		getSession().delete(payment);
		commitSessionTransaction(t);
		check.getPayments().remove(payment);
		calcCheckSum(check);
	}

	/**
	 * Deletes the checks begun to change a deferred check that were left unfinished (no status, not
	 * fiscalized), e.g. when the cash stopped; the current check too, when it is one of them.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized void deleteUncompletedDefer() {
		Transaction t = beginSessionTransaction();
		// Finds checks with no status and no fiscal number whose sale check is Deferred, which is
		// what addCheckForDefer leaves when it is not finished.
		List<PurchaseEntity> uncompleted = getSession().createCriteria(PurchaseEntity.class)
				.add(isNull("checkStatus"))
				.add(isNull("fiscalDocNum"))
				.createCriteria("salePurchase").add(eq("checkStatus", CheckStatus.Deferred))
				.list();
		uncompleted.forEach(this::deleteDocument);
		commitSessionTransaction(t);
		// The current check is dropped too when it was one of them.
		if (purchaseEntry.getCheck() != null && uncompleted.stream().anyMatch(p -> p.getId().equals(purchaseEntry.getCheck().getId()))) {
			clearPurchase();
		}
	}

	private void updateCustomer(PurchaseEntity purchase) {
		if (purchase.getCustomer() != null) {
			getSession().saveOrUpdate(purchase.getCustomer());
		}
	}
}
