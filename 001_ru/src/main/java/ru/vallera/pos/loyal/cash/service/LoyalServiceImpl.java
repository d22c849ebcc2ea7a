/*
 * Turns imported discount descriptions into action entities with nested plugin property trees,
 * stores them through CashAdvertisingActionDao and keeps AdvActionsCache in step with each save.
 * Discount calculation reads active actions from the cache, converts the receipt, runs
 * DoProcessing on a shared LoyTechProcess, writes the discounts back onto the receipt and saves a
 * loyalty transaction whose id is stored on the receipt, with -1 meaning none. Confirm, cancel,
 * report and refund calls later find that transaction by id, checking cachedLoyTransaction before
 * the DAO. The tech-process and external-loyalty references arrive through bean callbacks and may
 * be null at first.
 */
package ru.vallera.pos.loyal.cash.service;

import static ru.vallera.discounts.ActionPluginType.ACTION_RESULT;
import static ru.vallera.discounts.ActionPluginType.APPLY_OBJECT;
import static ru.vallera.discounts.ActionPluginType.CONDITIONAL_PLUGIN;
import static ru.vallera.discounts.ApplyMode.AUTOMATIC;
import static ru.vallera.discounts.ApplyMode.MANUAL;
import static ru.vallera.discounts.ApplyMode.UNCONDITIONAL;
import static ru.cynelin.start.catalog.DataSource.CASH;
import static ru.cynelin.start.catalog.DataSource.KABINET;
import static ru.cynelin.start.catalog.DataSource.TXT;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.cards.common.CardRange;
import ru.vallera.discount.processing.entity.LoyAdvActionInPurchaseEntity;
import ru.vallera.discount.processing.entity.LoyDiscountPositionEntity;
import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.discounts.ActionPluginEntity;
import ru.vallera.discounts.ActionPluginPropertyEntity;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.SetRow;
import ru.vallera.discounts.TimestampPeriodEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.DoProcessing;
import ru.vallera.loyal.calculation.LoyTechProcess;
import ru.vallera.loyal.calculation.PurchaseUtils;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.loyal.service.AdvResultPersistenceManager;
import ru.vallera.pos.cards.CardsService;
import ru.vallera.pos.check.ManualAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPositionAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPurchaseAdvertisingActionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.currency.CurrencyHandler;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscountsReport;
import ru.vallera.pos.loyal.cash.converter.LoyalCalculatorConverter;
import ru.vallera.pos.loyal.cash.converter.LoyalCashConverter;
import ru.vallera.pos.loyal.cash.persistence.LoyTxDao;
import ru.vallera.pos.start.loyal.ManualAction;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.garveza.setv6.discounts.plugins.CompositeApplyObject;
import ru.garveza.setv6.discounts.plugins.Condition;
import ru.garveza.setv6.discounts.plugins.DaysOfTheWeekCondition;
import ru.garveza.setv6.discounts.plugins.DefaultSetApplyObject;
import ru.garveza.setv6.discounts.plugins.DiscountActionResult;
import ru.garveza.setv6.discounts.plugins.HoursActionCondition;
import ru.garveza.setv6.discounts.plugins.InternalCardsCondition;
import ru.garveza.setv6.discounts.plugins.PurchaseAmountCondition;
import ru.garveza.setv6.discounts.plugins.PurchaseAmountCondition.TypeOfComparison;
import ru.garveza.setv6.discounts.plugins.PurchaseCustomerCondition;
import ru.garveza.setv6.discounts.plugins.Row;
import ru.garveza.setv6.discounts.plugins.SetApplyObject;
import ru.garveza.setv6.discounts.plugins.TimePeriod;
import ru.garveza.setv6.discounts.plugins.WelcomeDiscountActionResult;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

/**
 * currentDoDiscount is the only synchronized method; cachedLoyTransaction and the lazily built
 * calculator are instance state shared by every call.
 */
public class LoyalServiceImpl implements StartLoyalService {

	private static final Logger log = LoggerFactory.getLogger(LoyalServiceImpl.class);

	/**
	 * Marker for "no transaction" in a receipt's loyal transaction id. Lookups and deletes skip
	 * it, and doSave and the refund paths write it when nothing was saved.
	 */
	private static final Long EMPTY_LOYTRANSACTION_ID = -1L;
	/**
	 * Chunk size for saveDiscountActions: 1000 incoming actions are handled as chunks of 400, 400
	 * and 200.
	 */
	private static final int MAX_SAVE_ACTIONS = 400;	// Сколько акций сохраняем за один раз

	/**
	 * Name given to the rounding action by setRounding. getAdvertisingActions keeps a welcome-type
	 * action with exactly this name, compared case-sensitively, even when external loyalty
	 * filtering applies.
	 */
	private static final String ROUNDING_ACTION = "Округление";

	private final CardsService cards;

	private final CurrencyHandler currencyHandler;

	private final LoyTxDao loyTxDao;

	private final CashAdvertisingActionDao actionsDao;

	/**
	 * Source of the actions used in calculation. actionsImportedEvent updates it after each DAO
	 * save, and the delete methods edit it directly without calling the DAO.
	 */
	private final AdvActionsCache cache;

	/**
	 * Set by a bean callback registered in the constructor, so it is null until the module
	 * appears. While it is null, getAdvertisingActions applies no welcome-action filtering.
	 */
	private ExternalLoyaltyModule externalLoyaltyModule;

	/**
	 * Last transaction saved by saveDiscountResults or applyExternalDiscount. getDiscountResults
	 * returns it instead of reading the DAO when its id matches the receipt's id.
	 */
	private LoyTransactionEntity cachedLoyTransaction;

	/**
	 * Created on first use by getLoyTechProcess and reused for every calculation afterwards,
	 * together with its processing session.
	 */
	private LoyTechProcess LoyTechProcess;

	// Устанавливается, когда бин становится доступен
	private TechProcessInterface techProcess;

	/**
	 * Registers callbacks that fill techProcess and externalLoyaltyModule when those beans become
	 * available. It then starts an async task that makes sure the two named placeholder actions
	 * exist. That task reads actions through getAdvertisingActions, so it goes through the same
	 * cache wait.
	 */
	public LoyalServiceImpl(LoyTxDao loyTxDao, CashAdvertisingActionDao actionsDao, AdvActionsCache cache, CardsService cards) {
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, obj -> techProcess = obj);
		this.loyTxDao = loyTxDao;
		this.actionsDao = actionsDao;
		this.cache = cache;
		this.cards = cards;
		// Fetched once here; currentDoDiscount sets it on the processing session before each
		// calculation.
		this.currencyHandler = CurrencyUtil.getCurrencyHandler();
		VikiBundleManager.getBeanWhenAvailable(ExternalLoyaltyModule.class, obj -> externalLoyaltyModule = obj);

		CoreExecutor.runAsync(() -> {
			createExternalDiscount("Программа «ГлавПиво»");
			createExternalDiscount("Дримкас Лояльность");
		}, this.getClass());
	}

	/**
	 * Сохраняет импортированные действия в БД и обновляет кеш.
	 * <p>
	 * Из действий с одинаковым GUID остается последнее в списке. Сохраненные активные действия
	 * обновляются в кеше, остальные из кеша удаляются.
	 *
	 * @param importedActions действия, загруженные из внешних источников
	 */
	private void actionsImportedEvent(List<AdvertisingActionEntity> importedActions) {
		StopTimer timer = new StopTimer();
		// A null or empty list only logs a warning; neither the DAO nor the cache is touched.
		if (importedActions != null && !importedActions.isEmpty()) {
			log.debug("entering actionsImportedEvent(List). The importedActions.size: {}", importedActions.size());
			// сохраняем только последнюю версию каждого действия (по GUID), одну в списке
			Map<String, AdvertisingActionEntity> actionsAsMap = new HashMap<>(importedActions.size());
			for (AdvertisingActionEntity aae : importedActions) {
				if (aae == null || aae.getGuid() == null) {
					log.error("actionsImportedEvent(List): an INVALID element [{}] was detected in the argument: either NULL, or its GUID is NULL!", aae);
				} else {
					// A later entry with the same GUID replaces the earlier one, so importing A, B
					// and A' in that order leaves {A: A', B}. Entries that are null or have a null
					// GUID are logged and dropped.
					if (actionsAsMap.containsKey(aae.getGuid())) {
						if (log.isWarnEnabled())
							log.warn("actionsImportedEvent(List): duplicate action [guid: {}] was detected! So, the first one/version [{}] will be removed from further processing and the latter [{}] will be passed further", aae.getGuid(), actionsAsMap.get(aae.getGuid()), aae);
					}
					actionsAsMap.put(aae.getGuid(), aae);
				}
			}
			// Returns the actions that were saved and are active, in a map whose keys are
			// subtracted from the GUID keys below.
			Map<String, AdvertisingActionEntity> persistedActive = actionsDao.removeExistingAndSave(actionsAsMap.values());
			log.trace("[{}] active actions out of total [{}] were persisted", persistedActive.size(), actionsAsMap.size());
			// удаляем все те действия, которые не смогли по какой-то причине сохранить в БД или которые не активны
			log.trace("updating [{}] actions in the cache", persistedActive.size());
			for (AdvertisingActionEntity aae : persistedActive.values()) {
				cache.update(aae);
			}
			// What remains after subtracting the persisted keys is every action that was inactive
			// or could not be saved. For example, with {A', B} imported and only A' returned, B is
			// removed from the cache. Re-importing an action with active set to false takes it out
			// of the cache in this way.
			actionsAsMap.keySet().removeAll(persistedActive.keySet());
			log.trace("removing [{}] stale actions from the cache", actionsAsMap.size());
			for (AdvertisingActionEntity aae : actionsAsMap.values()) {
				cache.remove(aae);
			}
		} else {
			log.warn("actionsImportedEvent(List): the argument is EMPTY!");
		}
		log.debug("leaving actionsImportedEvent(List). it took {}", timer.getElapsedTimeAsStringAndRestart());
	}

	/**
	 * Creates the calculator on the first call and returns the same instance on every later call.
	 */
	public ILoyTechProcess getLoyTechProcess() {
		if (LoyTechProcess == null)
			LoyTechProcess = new LoyTechProcess();
		return LoyTechProcess;
	}

	@Override
	public DiscountsReport getDiscountsReport(PurchaseEntity purchase) {
		// Delegates through getDiscountReports, which uses the same transaction lookup as
		// getLoyTransactionEntity.
		return getDiscountReports(purchase);
	}

	@Override
	/**
	 * Получить информацию о скидках для чека
	 */
	public LoyTransactionEntity getLoyTransactionEntity(PurchaseEntity purchase) {
		// Returns null when the receipt is null, has no transaction id, or holds the -1 marker.
		return getDiscountResults(purchase);
	}


	/**
	 * Gathers the GUIDs of manual actions attached to the receipt itself and to each of its
	 * positions. Null lists are skipped. The set merges repeats, so an action chosen on two
	 * positions counts once.
	 */
	private Set<String> getManualAdvertisingActionsGuids(PurchaseEntity purchase) {
		log.trace("get manual advertising actions guids in purchase..");
		Set<String> manualActionGuids = new HashSet<>();

		if (purchase.getManualAdvertisingActions() != null)
			for (ManualPurchaseAdvertisingActionEntity manualAdvertisingAction : purchase.getManualAdvertisingActions())
				manualActionGuids.add(manualAdvertisingAction.getActionGuid());

		if (purchase.getPositions() != null)
			for (PositionEntity position : purchase.getPositions())
				if (position.getManualAdvertisingActions() != null) {
					for (ManualPositionAdvertisingActionEntity a : position.getManualAdvertisingActions())
						manualActionGuids.add(a.getActionGuid());
				}
		log.trace("number of manual advertising actions guids in purchase = {}", manualActionGuids.size());
		return manualActionGuids;
	}

	/**
	 * Overload for the calculator's Purchase model; PurchaseUtils collects its manual GUIDs.
	 */
	private List<AdvertisingActionEntity> getAdvertisingActionsForPurchase(Purchase purchase) {
		return getAdvertisingActions(PurchaseUtils.getManualActionsGuids(purchase));
	}

	private List<AdvertisingActionEntity> getAdvertisingActionsForPurchase(PurchaseEntity purchase) {
		return getAdvertisingActions(getManualAdvertisingActionsGuids(purchase));
	}

	/**
	 * Актуальный список действий без ручных
	 *
	 * @return список
	 */
	public List<AdvertisingActionEntity> getAllActionsWithoutManual() {
		// Passing null GUIDs asks the cache for the active actions with no manual ones selected.
		// The external-loyalty welcome filter still applies.
		return getAdvertisingActions(null);
	}

	private List<AdvertisingActionEntity> getAdvertisingActions(Set<String> manualActionGuids) {
		return getAdvertisingActions(manualActionGuids, true);
	}

	/**
	 * Returns the cache's actions that are active now for the given manual GUIDs. With
	 * excludeOther set and an external module present, welcome-type actions are dropped except
	 * ROUNDING_ACTION and the one whose name matches the module's action name, ignoring case. Any
	 * other welcome action then does not reach calculation. getExternalDiscount passes false so it
	 * can still find its placeholders.
	 */
	private List<AdvertisingActionEntity> getAdvertisingActions(Set<String> manualActionGuids, boolean excludeOther) {
		log.debug("getAdvertisingActions.. number of manual actions = {}", (manualActionGuids == null) ? 0 : manualActionGuids.size());
		long tm = System.currentTimeMillis();
		// Hands the cache's isReady check to ThreadUtils.waitWhile, polling every 100 ms for at
		// most 30 s, before active actions are read.
		ThreadUtils.waitWhile(cache::isReady, Duration.ofMillis(100), Duration.ofSeconds(30));
		List<AdvertisingActionEntity> activeActions = cache.getActiveActions(DateConverters.toDate(Now.localDateTime()), manualActionGuids);

		if (excludeOther && externalLoyaltyModule != null) {
			// Для внешней лояльности убрать приветственные скидки, кроме округления и скидки самого модуля
			activeActions.removeIf(a -> a.getPluginTypeSet().contains(ActionPluginRegistry.APPLY_OBJECT_WELCOME)
					&& !StringUtils.equals(ROUNDING_ACTION, a.getName())
					&& !StringUtils.equalsAnyIgnoreCase(a.getName(), externalLoyaltyModule.getActionName()));
		}

		log.debug("time of get active actions: {}", System.currentTimeMillis() - tm);
		return activeActions;
	}

	/**
	 * Saves the calculated purchase as a loyalty transaction through a new
	 * CashAdvResultPersistenceManager. The manager is built over the action list used in
	 * calculation, which is fetched again from the cache when null. The result is cached for later
	 * lookups by id.
	 */
	private LoyTransactionEntity saveDiscountResults(Purchase purchase, List<AdvertisingActionEntity> actions) {
		long st = System.currentTimeMillis();
		if (actions == null)
			actions = getAdvertisingActionsForPurchase(purchase);
		CashAdvResultPersistenceManager cashAdvResultPersistenceManager = new CashAdvResultPersistenceManager(loyTxDao, actions);
		LoyTransactionEntity tx = cashAdvResultPersistenceManager.saveProcessedPurchase(purchase);
		cachedLoyTransaction = tx;
		log.debug("Save processed purchase and discounts (Purchase #{}; Number of positions: {}). Time: {} ms.", Objects.toString(purchase.getNumber(), "new"),
				(purchase.getPositions() == null) ? 0 : purchase.getPositions().size(), (System.currentTimeMillis() - st));
		return tx;
	}

	/**
	 * Returns the receipt's transaction: the cached one when the ids match, otherwise the one the
	 * DAO loads. For example, receipt id 42 with cachedLoyTransaction id 42 returns the cached
	 * object without a DAO call.
	 */
	private LoyTransactionEntity getDiscountResults(PurchaseEntity purchase) {
		if (purchase != null && purchase.getLoyalTransactionId() != null && !EMPTY_LOYTRANSACTION_ID.equals(purchase.getLoyalTransactionId())) {
			long stopWatch = System.currentTimeMillis();
			Long loyTransactionId = purchase.getLoyalTransactionId();
			log.trace("try get discounts result for {}", loyTransactionId);

			LoyTransactionEntity result = (cachedLoyTransaction != null
						&& loyTransactionId.equals(cachedLoyTransaction.getId())) ?
					cachedLoyTransaction : loyTxDao.getLoyTxById(loyTransactionId);

			log.trace("leaving searchDiscountResultsInDB(Long, boolean). The result is: {}; it took {} [ms]", result, System.currentTimeMillis() - stopWatch);
			return result;
		}

		return null;
	}


	/*
	 *	Расчет скидок на чеке
	 */
	private synchronized void currentDoDiscount(PurchaseEntity originalPurchase) {
		try {
			log.trace("get actions..");
			long st = System.currentTimeMillis();
			List<AdvertisingActionEntity> actions;
			try {
				actions = getAdvertisingActionsForPurchase(originalPurchase);
				log.trace("number of actions: {}", actions.size());
			} finally {
				log.trace("time to get adv. actions: {} ms", System.currentTimeMillis() - st);
			}
			log.trace("converting purchase..");
			st = System.currentTimeMillis();
			// techProcess may still be null if its bean has not arrived; it is passed on as it is.
			Purchase purchase = LoyalCalculatorConverter.convertPurchase(originalPurchase, techProcess, cards);
			// Whatever discount total the conversion produced is discarded, so DoProcessing starts
			// from 0.
			purchase.setDiscountValueTotal(0L);
			log.trace("purchase converted; time: {} ms", System.currentTimeMillis() - st);

			st = System.currentTimeMillis();
			// Set on every calculation because the same session object is reused across receipts.
			getLoyTechProcess().getProcessingSession().setCurrencyHandler(currencyHandler);

			purchase = DoProcessing.doDiscount(getLoyTechProcess(), actions, purchase);
			// A null result skips saving, so the receipt keeps its previous discounts and
			// transaction id.
			if (purchase != null) {
				log.info("Discount calculation (Purchase #{}; Positions: {}; Actions count: {}). Time: {} ms.", Objects.toString(purchase.getNumber(), "new"),
						(purchase.getPositions() == null) ? 0 : purchase.getPositions().size(), actions.size(), (System.currentTimeMillis() - st));
				doSave(originalPurchase, purchase, currencyHandler, actions);
			}
		} catch (Exception e) {
			log.error("Error discount calculation for purchase {}", originalPurchase, e);
		}
	}
	//todo сохранение чека с расчитанными скидками. возможно стоит перенести в Calculator.
	private void doSave(PurchaseEntity originalPurchase, Purchase purchase, CurrencyHandler currencyHandler, List<AdvertisingActionEntity> actions) throws Exception {
		// currentDoDiscount already checks for null before calling, so this exception only fires
		// if doSave is called some other way.
		if (purchase == null) {
			throw new Exception("Discounts calculator returns null");
		}
		deleteLoyTransaction(originalPurchase.getLoyalTransactionId());
		LoyalCashConverter.applyPurchaseDiscount(originalPurchase, purchase, currencyHandler);
		LoyTransactionEntity loyTransaction = saveDiscountResults(purchase, actions);
		originalPurchase.setLoyalTransactionId((loyTransaction != null) ? loyTransaction.getId() : EMPTY_LOYTRANSACTION_ID);
	}

	@Override
	public void cancelDiscount(PurchaseEntity purchase) {
		log.debug("entering cancelDiscount(PurchaseEntity). The argument is: {}", purchase);
		deleteLoyTransaction(purchase.getLoyalTransactionId());
		log.debug("leaving cancelDiscount(PurchaseEntity)");
	}

	@Override
	public void confirmDiscount(PurchaseEntity purchase) {
		long stopWatch = System.currentTimeMillis();
		log.trace("entering confirmDiscount(PurchaseEntity). The argument is: purchase [{}]", purchase);
		LoyTransactionEntity loyTransaction = getDiscountResults(purchase);
		if (loyTransaction != null) {
			loyTxDao.linkTxToReceipt(loyTransaction, purchase);
		} else if (purchase == null || purchase.getLoyalTransactionId() == null || purchase.getLoyalTransactionId().equals(EMPTY_LOYTRANSACTION_ID)) {
			// если скидка анулируется, ничего типа и надо делать
		} else {
			log.debug("Can't commit transaction for purchase with id = {}, transaction with id = {} not found.",
					purchase.getId(), purchase.getLoyalTransactionId());
		}
		log.trace("leaving confirmDiscount(PurchaseEntity). it took {} [ms]", (System.currentTimeMillis() - stopWatch));
	}

	/**
	 * Deletes one transaction by id, skipping null and -1. DAO failures are logged and not
	 * rethrown, so callers always continue.
	 */
	private void deleteLoyTransaction(Long transactionId) {
		log.trace("entering deleteLoyTransaction(Long). The argument is: {}", transactionId);
		if (transactionId != null && !EMPTY_LOYTRANSACTION_ID.equals(transactionId)) {
			try {
				loyTxDao.removeLoyTxByIds(Collections.singleton(transactionId));
			} catch (Exception t) {
				log.error("deleteLoyTransaction(Long) failed!", t);
			}
		}
		log.trace("leaving deleteLoyTransaction(Long)");
	}

	@Override
	public DiscountsReport getDiscountReports(PurchaseEntity receipt) {
		LoyTransactionEntity loyTransactionEntity = getLoyTransactionEntity(receipt);
		DiscountReportsCreator creator = new DiscountReportsCreator(receipt, loyTransactionEntity);
		return creator.createDiscountsReport();
	}

	@Override
	public DiscountsReport getDiscountsReportForPurchase(PurchaseEntity purchase) {
		return getDiscountsReport(purchase);
	}

	/**
	 * Создание скидки-прокладки для внешней лояльности
	 * @param name название
	 */
	private void createExternalDiscount(String name) {
		try {
			// УЖЕ ЕСТЬ - заменить добавление на изменение?!
			if (getExternalDiscount(name) != null) {
				return;
			}
			// СОЗДАТЬ СКИДКУ-ПРОКЛАДКУ
			AdvertisingActionEntity newAction = new AdvertisingActionEntity();
			newAction.setActive(true);
			newAction.setGuid(UUID.randomUUID().toString());
			newAction.setName(name);
			newAction.setSource(CASH);
			newAction.setUseRestrictions(true);
			newAction.setMode(AUTOMATIC);
			newAction.setPriority(1000);
			newAction.setWorksAnytime(false);
			newAction.setPlugins(new HashSet<>());

			ActionPluginEntity resultPlugin = new ActionPluginEntity();
			resultPlugin.setClassName(WelcomeDiscountActionResult.class.getName());
			resultPlugin.setType(ACTION_RESULT);
			newAction.getPlugins().add(resultPlugin);

			// ДОБАВИТЬ В КЭШ
			actionsImportedEvent(Collections.singletonList(newAction));
		} catch (Exception e) {
			log.error("Unable to create welcome discount", e);
		}
	}

	/**
	 * Searches the unfiltered active list for an automatic CASH action that has the welcome plugin
	 * type and a name matching ignoring case. Returns the first match, or null if there is none.
	 */
	private AdvertisingActionEntity getExternalDiscount(String name) {
		for (AdvertisingActionEntity action : getAdvertisingActions(null, false)) {
			if (action.getMode() == AUTOMATIC && action.getSource() == CASH
					&& action.getPluginTypeSet().contains(ActionPluginRegistry.APPLY_OBJECT_WELCOME)
					&& StringUtils.equalsIgnoreCase(action.getName(), name)) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Создает безусловную скидку для округления чека
	 *
	 * @param rate На сколько округлить(до рублей/10 рублей/и т.д.)
	 */
	@Override
	public void setRounding(Long rate) {
		deleteRoundingAction();
		if (rate == null) {
			return;
		}

		// СОЗДАТЬ СКИДКУ ОКРУГЛЕНИЯ
		AdvertisingActionEntity newAction = new AdvertisingActionEntity();
		newAction.setActive(true);
		newAction.setGuid(UUID.randomUUID().toString());
		newAction.setName(ROUNDING_ACTION);
		newAction.setSource(CASH);
		newAction.setUseRestrictions(true);
		newAction.setMode(UNCONDITIONAL);
		newAction.setPriority(1000);
		newAction.setWorksAnytime(true);
		newAction.setPlugins(new HashSet<>());

		ActionPluginEntity resultPlugin = new ActionPluginEntity();
		resultPlugin.setClassName(DiscountActionResult.class.getName());
		resultPlugin.setType(ACTION_RESULT);
		resultPlugin.setProperties(new HashSet<>());
		resultPlugin.getProperties().add(makeProperty("valueType", DiscountActionResult.ValueType.ROUND));
		resultPlugin.getProperties().add(makeProperty("value", rate));
		newAction.getPlugins().add(resultPlugin);

		// ДОБАВИТЬ В КЭШ
		actionsImportedEvent(Collections.singletonList(newAction));
	}

	/**
	 * Помечает неактивной скидку с разноском на округление чека, если она существует
	 */
	private void deleteRoundingAction() {
		AdvertisingActionEntity action = getRoundingAction();
		if (action != null) {
			action.setActive(false);
			actionsImportedEvent(Collections.singletonList(action));
		}
	}

	/**
	 * Возвращает акцию округления в чеке
	 *
	 * @return AdvertisingActionEntity
	 */
	private AdvertisingActionEntity getRoundingAction() {
		// Takes the first unconditional CASH action flagged as a round discount. The welcome
		// filter never removes an action named ROUNDING_ACTION.
		for (AdvertisingActionEntity action : getAdvertisingActions(null)) {
			if (action.getMode() == UNCONDITIONAL && action.getSource() == CASH && action.isRoundDiscount()) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Возвращает текущие данные об скидке округления
	 *
	 * @return Значение округления чека (null если скидка на округление - не существует)
	 */
	@Override
	public Long getRounding() {
		AdvertisingActionEntity action = getRoundingAction();
		if (action != null) {
			for (ActionPluginEntity plugin : action.getPlugins()) {
				if (plugin.getClassName().equals(DiscountActionResult.class.getName())) {
					for (ActionPluginPropertyEntity properties : plugin.getProperties()) {
						if (properties.getName().equals("value") && properties.getValue() != null) {
							return Long.valueOf(properties.getValue());
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void saveDiscountActions(Set<StartDiscountActionVO> actions) {
		StopTimer timerTotal = new StopTimer();
		StopTimer timer = new StopTimer();
		// Делим наши действия на равные части, чтобы небыло одновременной загрузки большого кол-ва акций
		List<List<StartDiscountActionVO>> partitions = ListUtils.partition(new ArrayList<>(actions), MAX_SAVE_ACTIONS);
		log.debug("Split actions by {} items completed in {}", MAX_SAVE_ACTIONS, timer.getElapsedTimeAsStringAndRestart());
		
		List<AdvertisingActionEntity> newActions = new ArrayList<>();
		int total = 0; // Общее количество обработанных событий. Выводим в журнал, чтобы знать какой % был загружен.
		int partitionsCount = 0;
		for(List<StartDiscountActionVO> partition : partitions) {
			partitionsCount++;

			int counter = 0;
			// Можно сделать использование одной переменной, но тогда придётся передавать и очищать newActions и партишн
			newActions.clear();
			log.debug("Work with {} actions in {} partition of {}", partition.size(), partitionsCount, partitions.size());

			// Заполняем новые действия для партишена
			for (StartDiscountActionVO action : partition) {
				total++;
				AdvertisingActionEntity newAction = createAction(action);
				if (newAction != null) {
					newActions.add(newAction);
				}

				// Каждые 10 акций - сборка мусора и короткая пауза
				if (counter++ % 10 == 0) {
					System.gc();
					ThreadUtils.sleep(100);
				}

				// Progress counts all processed actions, not just this chunk. For example, 250 of
				// 1000 gives 0.25 × 100 = 25.00 %. An empty input never reaches this division,
				// because the loop does not run.
				log.debug("Fill {} of {} newActions complete {} %",
						counter, partition.size(),
						BigDecimal.valueOf(total).divide(BigDecimal.valueOf(actions.size()), 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP));
			}
			// Сборка мусора, потому что следующим вызовом отправляем на сохранение акции.
			System.gc();
			log.debug("Fill newActions for {} actions complete in {}", partition.size(), timer.getElapsedTimeAsStringAndRestart());

			// Запускаем соранение партишена и подготавливаем коллекцию под следующий
			if (!newActions.isEmpty()) {
				actionsImportedEvent(newActions);
				log.debug("actionsImportedEvent for {} actions complete in {}", partition.size(), timer.getElapsedTimeAsStringAndRestart());
			}
			
			AdvResultPersistenceManager.clearCache();
			log.debug("AdvResultPersistenceManager.clearCache() complete in {}", timer.getElapsedTimeAsStringAndRestart());
		}
		cards.refreshCardRanges();

		log.debug("cards.refreshCardRanges() for {} actions has completed in {}\nTotal time of saveDiscountActions(actions) is {}",
				actions.size(), timer.getElapsedTimeAsStringAndRestart(),
				timerTotal.getElapsedTimeAsStringAndRestart());
	}

	/**
	 * Like the other delete methods here, this edits only the cache and makes no DAO call.
	 */
	@Override
	public void deleteAllManualActions1S() {
		cache.removeAll(TXT, MANUAL);
	}

	@Override
	public void deleteAllAutoActions1S() {
		// Card ranges are refreshed after this removal, as in the Kabinet, GUID and GUID-range
		// deletes below.
		cache.removeAll(TXT, AUTOMATIC);
		cards.refreshCardRanges();
	}

	@Override
	public void deleteAllKabinetActions() {
		cache.removeAll(KABINET);
		cards.refreshCardRanges();
	}

	@Override
	public void deleteActionByGuid(String guid) {
		cache.removeByGuids(Collections.singleton(guid));
		cards.refreshCardRanges();
	}

	@Override
	public void deleteActionByGuidRange(long guidBegin, long guidEnd) {
		cache.removeByGuidsRange(guidBegin, guidEnd);
		cards.refreshCardRanges();
	}

	@Override
	public List<ManualAdvertisingActionEntity> getManualAction() {
		// Returns the cache's manual actions without the self-calculation check that the
		// ManualAction variants make.
		return cache.getManualActions();
	}

	@Override
	public List<ManualAction> getManualActions() {
		if (VikiBundleManager.getBeanOptional(ExternalLoyaltyModule.class)
				.map(ExternalLoyaltyModule::isSelfCalculation).orElse(false)) {
			// При самостоятельном расчёте внешней лояльностью ручные акции не предлагаются
			return Collections.emptyList();
		}
		return cache.getManualActions().stream()
				.map(ManualAction::new)
				.sorted()
				.collect(Collectors.toList());
	}

	@Override
	public List<ManualAction> getPurchaseManualActions() {
		if (VikiBundleManager.getBeanOptional(ExternalLoyaltyModule.class)
				.map(ExternalLoyaltyModule::isSelfCalculation).orElse(false)) {
			// При самостоятельном расчёте внешней лояльностью ручные акции не предлагаются
			return Collections.emptyList();
		}
		return cache.getManualActions().stream()
				.filter(a -> !a.getAction().isPositional())
				.map(ManualAction::new)
				.sorted()
				.collect(Collectors.toList());
	}

	@Override
	public List<ManualAction> getPositionManualActions() {
		if (VikiBundleManager.getBeanOptional(ExternalLoyaltyModule.class)
				.map(ExternalLoyaltyModule::isSelfCalculation).orElse(false)) {
			// При самостоятельном расчёте внешней лояльностью ручные акции не предлагаются
			return Collections.emptyList();
		}
		return cache.getManualActions().stream()
				.filter(a -> a.getAction().isPositional())
				.map(ManualAction::new)
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Picks one apply plugin. With no goods and no remote ids the discount is receipt-wide: a set
	 * discount when set rows are given, otherwise a plain fixed sum or percent. Any goods or
	 * remote ids produce a composite goods discount. Optional conditions follow, and each is
	 * skipped when its maker returns null. The action is returned only if it holds at least one
	 * plugin.
	 */
	private AdvertisingActionEntity createAction(StartDiscountActionVO action) {
		AdvertisingActionEntity newAction = makePartialAction(action);
		if (action.getGoods() == null && action.getRemIds() == null) {
			if (action.getSetRows() != null) {
				addPluginToAction(newAction, makeSetFixSumOrPercentResult(action));
			} else {
				addPluginToAction(newAction, makeFixSumOrPercentResult(action.getDiscountPercent(), action.getDiscountSum()));
			}
		} else {
			addPluginToAction(newAction, makeGoodsFixSumOrPercentResult(action));
		}
		// addPluginToAction also links every property of the condition back to the action.
		addPluginToAction(newAction, makeCheckSumCondition(action.getCheckSumBegin(), action.getCheckSumEnd()));
		addPluginToAction(newAction, makeWeekDaysCondition(action.getWeekDays()));
		addPluginToAction(newAction, makeTimeCondition(action.getTimeBegin(), action.getTimeEnd()));
		addPluginToAction(newAction, makeCardRangeCondition(action.getGuid(), action.getCardRanges()));
		addPluginToAction(newAction, makeCustomerCondition(action.isCustomerInCheque(), action.isLoyalCustomerInCheque()));

		return !newAction.getPlugins().isEmpty() ? newAction : null;
	}

	/**
	 * Produces no plugin unless a customer is required on the receipt; the second flag is stored
	 * as the Boolean property loyal.
	 */
	private ActionPluginEntity makeCustomerCondition(boolean customerInCheque, boolean loyalCustomerInCheque) {
		if (!customerInCheque)
			return null;

		ActionPluginEntity resultPlugin = new ActionPluginEntity();
		resultPlugin.setClassName(PurchaseCustomerCondition.class.getName());
		resultPlugin.setType(CONDITIONAL_PLUGIN);

		Set<ActionPluginPropertyEntity> resultProperties = new HashSet<>();
		resultProperties.add(makeProperty("loyal", loyalCustomerInCheque));
		resultPlugin.setProperties(resultProperties);

		return resultPlugin;
	}
	/**
	 * A null set means no card condition, while an empty set still creates one. As a side effect,
	 * the ranges are saved through CardsService as a card category keyed by the action GUID. The
	 * plugin refers to that category by the same GUID, as the single list element categories[0].
	 */
	private ActionPluginEntity makeCardRangeCondition(String actionGuid, Set<CardRange> cardRanges) {
		if (cardRanges == null)
			return null;

		ActionPluginEntity resultPlugin = new ActionPluginEntity();
		resultPlugin.setClassName(InternalCardsCondition.class.getName());
		resultPlugin.setType(CONDITIONAL_PLUGIN); // закладываем фильтрацию по категории, а не диапазону

		resultPlugin.setProperties(new HashSet<>());
		ActionPluginPropertyEntity categories = makeProperty("categories", "", ArrayList.class);
		categories.setProperties(new HashSet<>());

		cards.saveCardCategoryWithRanges(actionGuid, cardRanges);
		ActionPluginPropertyEntity category = makeProperty("categories[0]", actionGuid);
		categories.getProperties().add(category);

		resultPlugin.getProperties().add(categories);

		return resultPlugin;
	}

	@Override
	public void saveDiscountAction(StartDiscountActionVO action) {
		AdvertisingActionEntity newAction = createAction(action);
		if (newAction != null)
			actionsImportedEvent(Collections.singletonList(newAction));
	}

	/**
	 * The value is taken from the percent first, then the fixed price, then the fixed sum. Each is
	 * stored as a long together with the matching CompositeApplyObject value type.
	 */
	private ActionPluginEntity makeGoodsFixSumOrPercentResult(StartDiscountActionVO action) {
		ActionPluginEntity resultPlugin = new ActionPluginEntity();
		resultPlugin.setClassName(CompositeApplyObject.class.getName());
		resultPlugin.setType(APPLY_OBJECT);

		Set<ActionPluginPropertyEntity> resultProperties = new HashSet<>();
		resultPlugin.setProperties(resultProperties);

		if (action.getDiscountPercent() != null) {
			resultProperties.add(makeProperty("value", action.getDiscountPercent().longValue()));
			resultProperties.add(makeProperty("valueType", CompositeApplyObject.ValueType.PERCENT));
		} else if (action.getFixPrice() != null) {
			resultProperties.add(makeProperty("value", action.getFixPrice().longValue()));
			resultProperties.add(makeProperty("valueType", CompositeApplyObject.ValueType.FIXPRICE));
		} else {
			resultProperties.add(makeProperty("value", action.getDiscountSum().longValue()));
			resultProperties.add(makeProperty("valueType", CompositeApplyObject.ValueType.FIXSUMM));
		}

		// With neither quantity bound set, the apply type is ALL and both counts are 0. With any
		// bound set, the type is MIN_CONDITION and a missing bound becomes 0. For example,
		// quantityBegin 3 and quantityEnd null give applyCount 3 and maxCount 0.
		CompositeApplyObject.ApplyType applyType = CompositeApplyObject.ApplyType.ALL;
		long maxCount = (action.getQuantityEnd() != null) ? action.getQuantityEnd() : 0;
		long applyCount = (action.getQuantityBegin() != null) ? action.getQuantityBegin() : 0;
		if ((action.getQuantityBegin() != null) || (action.getQuantityEnd() != null))
			applyType = CompositeApplyObject.ApplyType.MIN_CONDITION;

		resultProperties.add(makeProperty("maxCount", maxCount));
		resultProperties.add(makeProperty("applyCount", applyCount));
		resultProperties.add(makeProperty("applyType", applyType));
		// Goods codes become item[0], item[1] and so on, in the collection's iteration order,
		// nested under a HashSet-typed item property. Remote ids below follow the same pattern
		// under remoteId.
		if (action.getGoods() != null) {
			ActionPluginPropertyEntity itemsProperty = makeProperty("item", "", HashSet.class);
			resultProperties.add(itemsProperty);
			itemsProperty.setProperties(new HashSet<>());

			int itemIndex = 0;
			for (String goodsCode : action.getGoods()) {
				itemsProperty.getProperties().add(makeProperty("item[" + itemIndex + "]", goodsCode));
				++itemIndex;
			}
		}

		if (action.getRemIds() != null) {
			ActionPluginPropertyEntity itemsProperty = makeProperty("remoteId", "", HashSet.class);
			resultProperties.add(itemsProperty);
			itemsProperty.setProperties(new HashSet<>());

			int itemIndex = 0;
			for (String remId : action.getRemIds()) {
				itemsProperty.getProperties().add(makeProperty("remoteId[" + itemIndex + "]", remId));
				++itemIndex;
			}
		}

		return resultPlugin;
	}

	/**
	 * A fixed price is stored as setCost. Otherwise only valueType is stored: PERCENT when a
	 * percent is given, FIXPRICE when not. maxCount comes from quantityEnd, or 0 when it is
	 * absent.
	 */
	private ActionPluginEntity makeSetFixSumOrPercentResult(StartDiscountActionVO action) {
		ActionPluginEntity resultPlugin = new ActionPluginEntity();
		resultPlugin.setClassName(SetApplyObject.class.getName());
		resultPlugin.setType(APPLY_OBJECT);

		Set<ActionPluginPropertyEntity> resultProperties = new HashSet<>();
		resultPlugin.setProperties(resultProperties);

		if (action.getFixPrice() != null) {
			resultProperties.add(makeProperty("setCost", action.getFixPrice().longValue()));
		} else {
			resultProperties.add(makeProperty("valueType", (action.getDiscountPercent() != null) ? DefaultSetApplyObject.ValueType.PERCENT : DefaultSetApplyObject.ValueType.FIXPRICE));
		}

		long maxCount = (action.getQuantityEnd() != null) ? action.getQuantityEnd() : 0;
		resultProperties.add(makeProperty("maxCount", maxCount));
		ActionPluginPropertyEntity rowsProperties = makeProperty("rows", "", ArrayList.class);
		Set<ActionPluginPropertyEntity> rowsProps = new HashSet<>();

		// Тут id - это id компонента набора
		int itemIndex = 0;
		for (SetRow row : action.getSetRows()) {
			ActionPluginPropertyEntity rowProperty = makeProperty("rows[" + itemIndex + "]", "", Row.class);
			Set<ActionPluginPropertyEntity> rowProps = new HashSet<>();

			// Every row carries the same Long-typed value, the fixed price if present or else the
			// percent. Rows differ only in remote id, count and index. For example, two rows with
			// percent 10 become rows[0] and rows[1], both with value "10", and ids 0 and 1.
			rowProps.add(makeProperty("value", String.valueOf((action.getFixPrice() != null) ? action.getFixPrice() : action.getDiscountPercent()), Long.class));
			rowProps.add(makeProperty("remoteId", row.getRemId()));
			rowProps.add(makeProperty("withoutDiscount", false));
			rowProps.add(makeProperty("condition", Condition.ANY));
			rowProps.add(makeProperty("count", row.getCount().longValue()));
			rowProps.add(makeProperty("id", itemIndex));

			rowProperty.setProperties(rowProps);

			rowsProps.add(rowProperty);
			++itemIndex;
		}
		rowsProperties.setProperties(rowsProps);
		resultProperties.add(rowsProperties);

		return resultPlugin;
	}

	/**
	 * Times are cut to whole minutes, so 09:30:45 counts as 09:30. An end of 23:59 becomes 00:00.
	 * If the end then equals the start, no plugin is made. For example, 00:00 to 23:59 turns into
	 * 00:00 to 00:00, so the action gets no time condition.
	 */
	private ActionPluginEntity makeTimeCondition(LocalTime timeBegin, LocalTime timeEnd) {
		if (timeBegin == null || timeEnd == null)
			return null;

		LocalTime begin = timeBegin.truncatedTo(ChronoUnit.MINUTES);
		LocalTime end = timeEnd.truncatedTo(ChronoUnit.MINUTES);
		if (end.equals(LocalTime.of(23, 59))) {
			end = LocalTime.MIDNIGHT; // Работает до 24:00 тоже это 0:00
		}
		if (end.equals(begin)) {
			return null;
		}

		ActionPluginEntity resultPlugin = new ActionPluginEntity();
		resultPlugin.setClassName(HoursActionCondition.class.getName());
		resultPlugin.setType(CONDITIONAL_PLUGIN);

		resultPlugin.setProperties(new HashSet<>());
		ActionPluginPropertyEntity timePeriods = makeProperty("timePeriods", "", ArrayList.class);
		timePeriods.setProperties(new HashSet<>());
		ActionPluginPropertyEntity timePeriod = makeProperty("timePeriods[0]", "", TimePeriod.class);
		Set<ActionPluginPropertyEntity> timePeriodProperties = new HashSet<>();
		// Start and end hours and minutes are stored as Integer properties of the single period
		// timePeriods[0].
		timePeriodProperties.add(makeProperty("hourStart", begin.getHour()));
		timePeriodProperties.add(makeProperty("minuteStart", begin.getMinute()));
		timePeriodProperties.add(makeProperty("hourEnd", end.getHour()));
		timePeriodProperties.add(makeProperty("minuteEnd", end.getMinute()));
		timePeriod.setProperties(timePeriodProperties);
		timePeriods.getProperties().add(timePeriod);
		resultPlugin.getProperties().add(timePeriods);

		return resultPlugin;
	}

	/**
	 * Returns null for null, empty or all seven days. Otherwise the days are listed as days[0],
	 * days[1] and so on, in EnumSet order, which starts with Monday. For example, {FRIDAY, MONDAY}
	 * gives days[0]=MONDAY and days[1]=FRIDAY.
	 */
	private ActionPluginEntity makeWeekDaysCondition(EnumSet<DayOfWeek> weekDays) {
		if (weekDays == null || weekDays.isEmpty() || weekDays.containsAll(EnumSet.allOf(DayOfWeek.class)))
			return null;

		ActionPluginEntity resultPlugin = new ActionPluginEntity();
		resultPlugin.setClassName(DaysOfTheWeekCondition.class.getName());
		resultPlugin.setType(CONDITIONAL_PLUGIN);
		Set<ActionPluginPropertyEntity> resultProperties = new HashSet<>();

		ActionPluginPropertyEntity daysProperty = makeProperty("days", "", HashSet.class);
		daysProperty.setProperties(new HashSet<>());
		int i = 0;
		for (DayOfWeek dayOfWeek : weekDays)
			daysProperty.getProperties().add(makeProperty("days[" + (i++) + "]", dayOfWeek));
		resultProperties.add(daysProperty);
		resultPlugin.setProperties(resultProperties);

		return resultPlugin;
	}

	/**
	 * Copies the common fields, sets mode MANUAL or AUTOMATIC from the manual flag, and uses a
	 * fixed priority of 1000. A work period is added when either date is given. Its finish is the
	 * day after dateEnd, so dateEnd itself is still inside the period.
	 */
	private AdvertisingActionEntity makePartialAction(StartDiscountActionVO action) {
		AdvertisingActionEntity newAction = new AdvertisingActionEntity();
		newAction.setActive(action.isActive());
		newAction.setGuid(action.getGuid());
		newAction.setName(action.getName());
		newAction.setUseRestrictions(true);
		newAction.setSource(action.getSource());
		newAction.setPositional(action.isPositional());
		if (action.isManual()) {
			newAction.setMode(MANUAL);
		} else {
			newAction.setMode(AUTOMATIC);
		}
		newAction.setPriority(1000);
		newAction.setWorksAnytime(false);
		if (action.getDateBegin() != null || action.getDateEnd() != null) {
			TimestampPeriodEntity period = new TimestampPeriodEntity();
			if (action.getDateBegin() != null)
				period.setStart(DateConverters.toDate(action.getDateBegin()));
			if (action.getDateEnd() != null)
				period.setFinish(DateConverters.toDate(action.getDateEnd().plusDays(1)));
			newAction.setWorkPeriod(period);
		}
		newAction.setPlugins(new HashSet<>());
		return newAction;
	}

	/**
	 * Ignores null plugins, which lets condition makers return null to mean "no condition".
	 * Creates the plugin set if it is missing, and links every property at any depth back to the
	 * action.
	 */
	private void addPluginToAction(AdvertisingActionEntity action, ActionPluginEntity plugin) {
		if (plugin != null) {
			if (action.getPlugins() == null)
				action.setPlugins(new HashSet<>());
			action.getPlugins().add(plugin);
			fillActionToProperties(action, plugin.getProperties());
		}
	}

	/**
	 * Walks nested properties depth-first, such as rows, then rows[0], then value, setting each
	 * one's action. It stops at a null property set.
	 */
	private void fillActionToProperties(AdvertisingActionEntity action, Set<ActionPluginPropertyEntity> properties) {
		if (properties != null) {
			for (ActionPluginPropertyEntity property : properties) {
				property.setAction(action);
				fillActionToProperties(action, property.getProperties());
			}
		}
	}

	/**
	 * The percent wins when it is given: percent 5 gives value "5" with type PERCENT. Otherwise
	 * the sum is stored with type FIXSUMM.
	 */
	private ActionPluginEntity makeFixSumOrPercentResult(Long discountPercent, Long discountSum) {
		ActionPluginEntity resultPlugin = new ActionPluginEntity();
		resultPlugin.setClassName(DiscountActionResult.class.getName());
		resultPlugin.setType(APPLY_OBJECT);
		Set<ActionPluginPropertyEntity> resultProperties = new HashSet<>();
		resultProperties.add(makeProperty("value", ((discountPercent != null) ? discountPercent : discountSum)));
		resultProperties.add(makeProperty("valueType", (discountPercent != null) ? DiscountActionResult.ValueType.PERCENT : DiscountActionResult.ValueType.FIXSUMM));
		resultPlugin.setProperties(resultProperties);
		return resultPlugin;
	}

	/**
	 * Both bounds give BETWEEN, with summa set to begin and maxValue set to end. Only an end gives
	 * LESS with summa set to end, and only a begin gives MORE with summa set to begin. Neither
	 * bound gives no plugin. For example, begin null and end 5000 give summa "5000" with LESS.
	 */
	private ActionPluginEntity makeCheckSumCondition(Long sumBegin, Long sumEnd) {
		if (sumBegin == null && sumEnd == null)
			return null;

		ActionPluginEntity resultPlugin = new ActionPluginEntity();
		resultPlugin.setClassName(PurchaseAmountCondition.class.getName());
		resultPlugin.setType(CONDITIONAL_PLUGIN);
		Set<ActionPluginPropertyEntity> resultProperties = new HashSet<>();
		Long resultValue = sumBegin;
		Long resultMaxValue = sumEnd;
		TypeOfComparison resultType = PurchaseAmountCondition.TypeOfComparison.BETWEEN;
		if (sumBegin == null) {
			resultValue = sumEnd;
			resultMaxValue = null;
			resultType = PurchaseAmountCondition.TypeOfComparison.LESS;
		} else if (sumEnd == null) {
			resultType = PurchaseAmountCondition.TypeOfComparison.MORE;
		}
		resultProperties.add(makeProperty("summa", resultValue));
		if (resultMaxValue != null)
			resultProperties.add(makeProperty("maxValue", resultMaxValue));
		resultProperties.add(makeProperty("typeOfComparison", resultType));
		resultPlugin.setProperties(resultProperties);
		return resultPlugin;
	}

	private ActionPluginPropertyEntity makeProperty(String name, String value) {
		return makeProperty(name, value, String.class);
	}

	private ActionPluginPropertyEntity makeProperty(String name, long value) {
		return makeProperty(name, Long.toString(value), Long.class);
	}

	private ActionPluginPropertyEntity makeProperty(String name, int value) {
		return makeProperty(name, Integer.toString(value), Integer.class);
	}

	private ActionPluginPropertyEntity makeProperty(String name, boolean value) {
		return makeProperty(name, value ? "true" : "false", Boolean.class);
	}

	/**
	 * Every property value is a string paired with the class name it should be read as. For
	 * example, makeProperty("value", 5L) stores "5" with java.lang.Long, and true stores "true"
	 * with java.lang.Boolean.
	 */
	private ActionPluginPropertyEntity makeProperty(String name, String value, Class<?> clazz) {
		ActionPluginPropertyEntity property = new ActionPluginPropertyEntity();
		property.setName(name);
		property.setValue(value);
		property.setClassName(clazz.getName());
		return property;
	}

	/**
	 * Enums store their constant name together with the runtime class name of the value.
	 */
	private ActionPluginPropertyEntity makeProperty(String name, Enum<?> value) {
		return makeProperty(name, value.name(), value.getClass());
	}

	@Override
	public void applyExternalDiscount(PurchaseEntity purchase) {
		cache.getActiveActions(DateConverters.toDate(Now.localDateTime()), null).stream()
				.filter(a -> "Дримкас Лояльность".equalsIgnoreCase(a.getName()))
				.findFirst()
				.ifPresent(action -> {
					CashAdvResultPersistenceManager cashAdvResultPersistenceManager = new CashAdvResultPersistenceManager(loyTxDao, Collections.singletonList(action));
					LoyTransactionEntity loyTx = cashAdvResultPersistenceManager.saveOrUpdate(createLoyaltyTransaction(purchase, action));
					purchase.setLoyalTransactionId(loyTx.getId());
					cachedLoyTransaction = loyTx;
				});
	}

	/**
	 * Builds an unsaved transaction from the receipt. Cash number, shift number and purchase
	 * number default to -1 when absent, and sale time falls back to now. The operation type is
	 * true for a sale and false for a refund.
	 */
	private LoyTransactionEntity createLoyaltyTransaction(PurchaseEntity purchase, AdvertisingActionEntity action) {
		LoyTransactionEntity loyTx = new LoyTransactionEntity();
		Date nowDate = DateConverters.toDate(Now.localDateTime());
		loyTx.setCashNumber(-1L);
		loyTx.setShiftNumber(-1L);
		if (purchase.getShift() != null) {
			loyTx.setCashNumber(Optional.ofNullable(purchase.getShift().getCashNum()).orElse(-1L));
			loyTx.setShiftNumber(Optional.ofNullable(purchase.getShift().getNumShift()).orElse(-1L));
		}
		loyTx.setSaleTime(Optional.ofNullable(purchase.getDateCommit()).orElse(nowDate));
		loyTx.setPurchaseNumber(Optional.ofNullable(purchase.getNumber()).orElse(-1L));
		loyTx.setTransactionTime(nowDate);
		loyTx.setOperationType(!purchase.isRefund());
		loyTx.setDiscountValueTotal(purchase.getDiscountValueTotal());
		loyTx.setPurchaseAmount(purchase.getTotalSum());

		if (purchase.getPositions() != null) {
			// Each position gets its own adv-action record, saved through the DAO before it is
			// attached. Its discount line carries the position's discount sum, item code, quantity
			// and number, with discountPurchase set to true.
			for (PositionEntity position : purchase.getPositions()) {
				LoyDiscountPositionEntity discount = new LoyDiscountPositionEntity();
				LoyAdvActionInPurchaseEntity advAction = new LoyAdvActionInPurchaseEntity();
				advAction.setGuid(action.getGuid());
				advAction.setActionName(action.getName());
				advAction.setApplyMode(action.getMode());

				// Сохранить
				advAction = loyTxDao.saveLoyAdvAction(advAction);

				discount.setAdvAction(advAction);
				discount.setDiscountAmount(position.getSumDiscount());
				discount.setDiscountPurchase(true);
				discount.setGoodCode(position.getItem());
				discount.setQnty(position.getQnty());
				discount.setPositionOrder(position.getNumber().intValue());

				loyTx.getDiscountPositions().add(discount);
			}
		}

		return loyTx;
	}

	/**
	 * Пересчитывает скидки для всего чека
	 */
	@Override
	public void doDiscount(PurchaseEntity purchase) {
		log.info("--------------- begin discount calculation ---------------");
		long time = System.currentTimeMillis();
		currentDoDiscount(purchase);
		log.info("Total time of discount calculation = " + (System.currentTimeMillis() - time) + " ms");
		log.info("---------------- end discount calculation ----------------");
	}

	@Override
	public void doDiscountForFullRefund(PurchaseEntity refundPurchase) {
		if (refundPurchase.getDiscountValueTotal() <= 0 && (refundPurchase.getSalePurchase() == null || refundPurchase.getSalePurchase().getCards().isEmpty())) {
			refundPurchase.setLoyalTransactionId(EMPTY_LOYTRANSACTION_ID);
			return;
		}
		// удаляем прежнюю транзакцию чека возврата
		deleteLoyTransaction(refundPurchase.getLoyalTransactionId());
		// создаем новую транзакцию для чека возврата
		createLoyTxForReturnPurchase(refundPurchase);
	}

	/**
	 * A missing sale receipt or sale transaction gives the refund -1. Otherwise the sale
	 * transaction is cloned and marked as a return, with purchase number -1. The saved copy's id
	 * goes on the refund; any Throwable from saving is logged and the refund's id is left as it
	 * was.
	 */
	private void createLoyTxForReturnPurchase(PurchaseEntity refundPurchase) {
		PurchaseEntity salePurchase = refundPurchase.getSalePurchase();
		LoyTransactionEntity originalLoyTransaction = getDiscountResults(salePurchase);
		if (originalLoyTransaction == null) {
			refundPurchase.setLoyalTransactionId(EMPTY_LOYTRANSACTION_ID);
			return;
		}
		LoyTransactionEntity result = originalLoyTransaction.clone();
		result.setOperationType(LoyTransactionEntity.OPERATION_TYPE_RETURN);
		// Sale time and transaction time both take this single value built from today's date.
		result.setSaleTime(DateConverters.toDate(Now.localDate()));
		result.setTransactionTime(result.getSaleTime());
		result.setPurchaseNumber(-1L);
		LoyTransactionEntity loyTx = result;
		try {
			loyTx = loyTxDao.saveLoyTx(loyTx);
			refundPurchase.setLoyalTransactionId(loyTx.getId());
		} catch (Throwable t) {
			log.error(String.format("createLoyTxForReturnPurchase(PurchaseEntity): failed to save loy-tx [%s]", loyTx), t);
		}
	}
}
