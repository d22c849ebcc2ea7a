/*
 * Runs a point-of-sale receipt through its whole life: positions are added, changed and deleted,
 * discounts come from the internal or the external loyalty module, payments are taken, and fiscal,
 * annulled, deferred, copy and correction documents go to the fiscal printer. A per-receipt state
 * held in the check service's current purchase entry (CLEAR, WAIT_GOODS, DISCOUNT, PAYMENTS,
 * REG_CHECK) decides which operations are allowed. Most methods read that state, call the check
 * service, then update the customer display and fire tech-process events. Shift operations are
 * handed to a TechProcessShift built around this object, and the two shift-counter caches read
 * during recovery are package-visible. At start-up an asynchronous task registers or deletes
 * documents left half-done, restores open receipts and only then publishes the service.
 */
package ru.vallera.pos.techprocess;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.vallera.bundles.BundleManager;
import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.cashdrawer.CashDrawerModule;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.CheckEvent;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionExtDataKey;
import ru.vallera.pos.check.PositionLotteryEntity;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseEntry;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.ReportShiftType;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.check.events.PurchaseOperationsListener;
import ru.vallera.pos.check.exception.PositionAddingException;
import ru.vallera.pos.check.exception.ShiftMustCloseException;
import ru.vallera.pos.customerdisplay.CustomerDisplay;
import ru.vallera.pos.customerdisplay.CustomerDisplayPaymentType;
import ru.vallera.pos.egais.TareData;
import ru.vallera.pos.externalProcessings.ExternalProcessings;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LotterySlip;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SlipsContainer;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TransactionData;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PaymentType;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.exception.PaymentsSumNotEnoughException;
import ru.vallera.pos.techprocess.exception.UnresolveOperationInCurrentStateException;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.pos.user.events.UserLoginListener;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.lottery.LotteryService;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

/**
 * Registers itself as a login listener and as the TechProcessInterface bundle only at the end of
 * the asynchronous start task, so callers that reach it through those routes find it only after
 * recovery has run.
 */
@Service
public class TechProcessImpl implements CheckEvent, PurchaseOperationsListener, TechProcessInterface, UserLoginListener {

	private static final Logger LOG = LoggerFactory.getLogger(TechProcessImpl.class);

	private final ExternalProcessings externalProcessings;
	private final TechProcessShift tpShift;
	private final StartLoyalService loyalModule;
	private final ExternalLoyaltyModule externalLoyalty;
	private final CustomerDisplay customerDisplay;
	/**
	 * Set by lockOperation and cleared by unlockOperation; while it is set, other callers of
	 * lockOperation keep polling.
	 */
	private final AtomicBoolean locked = new AtomicBoolean();

	/**
	 * These collaborators are package-visible rather than private, so other classes in this
	 * package can use them directly.
	 */
	final CatalogService catalogModule;
	final TechProcessEvents techProcessEvents;
	final VikiUserService userModule;
	final Bank bankModule;
	final PaymentSystem paymentSystemModule;
	final CashDrawerModule drawerModule;
	final FiscalPrinter fiscalModule;
	final CheckService checkModule;
	/**
	 * Filled by the callback registered in start(), possibly later than this bean; while it is
	 * null, prepareLotterySlips adds no lottery slips.
	 */
	private LotteryService lotteryService;

	// кэш с данными, полученными из БД о счетчиках ККТ за смену.
	@Nullable
	ShiftStatusData dbShiftCounters = new ShiftStatusData();
	// кэш с данными, полученными от ККТ о счетчиках ККТ за смену.
	@Nullable
	ShiftStatusData fpShiftCounters = new ShiftStatusData();
	/**
	 * Both settings are loaded only at the end of the asynchronous start task, so service-document
	 * filtering and opened-tare handling rely on start having finished.
	 */
	private AlcoholSettings alcoSettings;
	private EgaisSettings egaisSettings;

	public TechProcessImpl(TechProcessEvents techProcessEvents, CheckService checkModule, CatalogService catalogModule,
						   FiscalPrinter fiscalModule, VikiUserService userModule, Bank bankModule,
						   PaymentSystem paymentSystemModule, CashDrawerModule drawerModule, ExternalProcessings externalProcessings,
						   StartLoyalService loyalModule, ExternalLoyaltyModule externalLoyalty,
						   CustomerDisplay customerDisplay, DBService dbService) {
		// TechProcessShift receives this object before any field below is assigned, so its
		// constructor must not read those fields.
		tpShift = new TechProcessShift(this, dbService);

		this.techProcessEvents = techProcessEvents;
		this.externalProcessings = externalProcessings;
		this.userModule = userModule;
		this.bankModule = bankModule;
		this.paymentSystemModule = paymentSystemModule;
		this.drawerModule = drawerModule;
		this.catalogModule = catalogModule;
		this.fiscalModule = fiscalModule;
		this.checkModule = checkModule;
		this.loyalModule = loyalModule;
		this.externalLoyalty = externalLoyalty;
		this.customerDisplay = customerDisplay;
		// Lets the check service receive payment-type choices made on the customer display.
		this.customerDisplay.addPaymentTypeListener(checkModule);
	}

	public void start() {
		// Times only the synchronous part; the asynchronous recovery below usually runs after this
		// timing is logged.
		StopTimer timer = new StopTimer();
		CoreExecutor.runAsync(() -> {
			// Ждем смены состояния фискалки, не дольше минуты
			ThreadUtils.waitWhile(fiscalModule::isAvailable, Duration.ofMillis(100), Duration.ofMinutes(1));

			// Shift synchronisation and registration of a recovered document need the printer's
			// counters, so both are skipped when the printer is not connected.
			if (fiscalModule.isConnected()) {
				tpShift.synchronizeShifts();
				registerRecoveredDoc();
			} else {
				LOG.warn(">>>>>>>> fiscalModule.isConnected() = false!!!");
			}

			// Runs after registerRecoveredDoc, which clears the pending document once it registers
			// it; any non-receipt document still pending here is deleted, including every one when
			// the printer was not connected.
			deleteRecoveredDocument();

			// Receipts are restored after recovery, so the state chosen for the current entry
			// reflects the recovered data.
			recoveryPurchases();

			resetShiftAndSyncData();
			// The listener is added after the shift reset, so a login during recovery opens no
			// cash session through this object.
			techProcessEvents.addUserLoginListener(this);

			alcoSettings = SettingsManager.getSettings(AlcoholSettings.class);
			egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
			// Publishing last means lookups of TechProcessInterface through the bundle manager
			// find this object only once recovery, reset and settings loading are done.
			BundleManager.add(TechProcessInterface.class, this);
		}, this.getClass());
		VikiBundleManager.getBeanWhenAvailable(LotteryService.class, service -> lotteryService = service);

		LoggerFactory.getLogger("memory").debug("{}.start() estimate: {}", this.getClass().getSimpleName(), timer.getElapsedTimeAsString());
	}

	/**
	 * Accepts a position only while the receipt is CLEAR or WAIT_GOODS. A receipt in DISCOUNT is
	 * first rolled back by goToWaitGoods, which drops its discounts and payments, while a receipt
	 * in PAYMENTS is not rolled back, so the method returns false. A PositionAddingException from
	 * the check service is logged and rethrown, and no event or display update happens.
	 */
	public boolean addPosition(PositionEntity position, InsertType insertType) throws PositionAddingException {
		LOG.info("TechProcess add position {}", position);
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT)
			goToWaitGoods();
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.CLEAR
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS) {
			try {
				checkModule.addPosition(position, true, insertType);
				// The check service may move the entry to DISCOUNT while adding; only otherwise is
				// the state forced to WAIT_GOODS.
				if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.DISCOUNT)
					checkModule.getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);

				getTechProcessEvents().eventAddGoods(position.getPurchase(), position);

				customerDisplay.addPosition(position, position.getPurchase(), getAvailablePaymentTypes());

				return true;
			} catch (PositionAddingException e) {
				LOG.error("Cannot add position to cheque", e);
				throw e;
			}
		} else {
			LOG.error("Wrong cheque state {}. Cannot add position.", checkModule.getCurrentPurchaseEntry().getState());

			return false;
		}
	}

	/**
	 * Because && binds tighter than ||, CASH is always offered, CASHLESS only when the bank module
	 * is enabled, and QR_CODE only when at least one payment-system processing is active.
	 */
	public CustomerDisplayPaymentType[] getAvailablePaymentTypes() {
		return Stream.of(CustomerDisplayPaymentType.values()).filter(type -> type == CustomerDisplayPaymentType.CASH ||
						type == CustomerDisplayPaymentType.CASHLESS && bankModule.isEnabled()
								|| type == CustomerDisplayPaymentType.QR_CODE && !paymentSystemModule.getActiveProcessings().isEmpty())
												 .toArray(CustomerDisplayPaymentType[]::new);
	}

	/**
	 * Проверка, может ли кассир производить операции над документами.
	 *
	 * @return признак, что кассир не может производить операции
	 */
	private boolean cantRetailNow() {
		// Operations are allowed, giving false, only when the shift is open, not reported as over,
		// and the printer accepts its own date; a printer error while asking counts as not
		// allowed.
		if (this.fiscalModule.isShiftOpen() && !this.fiscalModule.isShiftOver()) {
			try {
				return !this.fiscalModule.isFiscalPrinterDateAllowToWork();
			} catch(FiscalPrinterException e) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Only a shift-closing report qualifies; it is accepted when the printer reports no last
	 * counter, or when the printer counted exactly one document more than the database, e.g.
	 * database 41 and printer 42.
	 */
	private boolean zReportCanBeRegisteredOnRecover(ReportShiftEntity document, Long dbShiftLastKpk, Long fpShiftLastKpk) {
		return document.getReportShiftType() == ReportShiftType.CLOSE_SHIFT
				&& (fpShiftLastKpk == null || Objects.equals(dbShiftLastKpk, fpShiftLastKpk - 1));
	}

	/**
	 * Same one-ahead test for an ordinary receipt: database 41 and printer 42 gives true, while
	 * equal counters give false.
	 */
	private boolean registeredCheckCanBeRegisteredOnRecover(Long dbShiftLastKpk, Long fpShiftLastKpk) {
		return dbShiftLastKpk.equals(fpShiftLastKpk - 1);
	}

	/**
	 * Withdrawals use the same rule: the printer must have counted exactly one more cash-out than
	 * the database.
	 */
	private boolean cashOutCanBeRegisteredOnRecover(Long dbCountCashOut, Long fpCountCashOut) {
		return dbCountCashOut.equals(fpCountCashOut - 1);
	}

	/**
	 * Collects every payment transaction that produced bank slips into one container sized for the
	 * printer's fonts; transactions without slips are skipped, and when none has slips the check
	 * gets no container at all.
	 */
	private void preparePrintCheck(Check check, PurchaseEntity purchase) {

		List<TransactionData> slips = purchase.getTransactions().stream()
				.filter(t -> !t.getSlips().isEmpty())
				.map(TransactionData::new)
				.collect(Collectors.toList());

		if (!slips.isEmpty()) {

			SlipsContainer slipsContainer = new SlipsContainer(ResBundleTechProcess.getString("BANK_SLIP_HEADER"));
			// The container's default width comes from the printer's default font, while the slip
			// width below comes from the printer's separate slip font.
			slipsContainer.setDefaultWidth(fiscalModule.getMaxCharRow(Font.DEFAULT));
			Font slipFont = fiscalModule.getSlipFont();
			slipsContainer.setSlipFont(slipFont);
			slipsContainer.setSlipWidth(fiscalModule.getMaxCharRow(slipFont));
			slipsContainer.getSlips().addAll(slips);

			check.setCheckSlipsContainer("BankCardPaymentEntity", slipsContainer);
		}
	}

	public void printDepartReport(DepartReport departReport) throws FiscalPrinterException {

		// The report is stamped with the user logged in now, not the user of any earlier document.
		departReport.setCashier(makeCashierFromCurrentUser());
		fiscalModule.printDepartReport(departReport);
	}

	/**
	 * Handled as a document of its own: the check service creates it and marks fiscalisation
	 * started, the printer's returned value is recorded, fiscalizeProceed moves the entry to
	 * REG_CHECK, and saveCheck then clears it back to CLEAR.
	 */
	public void printCurrentFNReport() throws CashException {
		Cashier cashier = new Cashier(userModule.getCurrentUser());

		PurchaseEntity purchase = checkModule.addCurrentReport();
		checkModule.fiscalizeStart();

		String value = fiscalModule.printCurrentFNReport(cashier);
		checkModule.fiscalizeCheck(value);

		fiscalizeProceed(purchase, true);
		saveCheck(purchase);
	}

	/**
	 * Восстановление текущего списка чеков после рестарта.
	 */
	private void recoveryPurchases() {
		checkModule.restoreNonFiscalChecks();

		PurchaseEntry entry = checkModule.getCurrentPurchaseEntry();
		// With no restored current receipt there is no state to infer.
		if (entry.getCheck() != null) {
			definePurchaseState(entry);
		}
	}

	/**
	 * Infers the state from restored data: any payment gives PAYMENTS; no payments but a linked
	 * sale receipt gives DISCOUNT, keeping the sale's discounts; otherwise discounts are cleared
	 * and the receipt goes back to WAIT_GOODS.
	 */
	private void definePurchaseState(PurchaseEntry checkEntry) {
		PurchaseEntity check = checkEntry.getCheck();

		if (!check.isNoPayments()) {
			checkEntry.setState(StatePurchase.PAYMENTS);
			return;
		}

		if (check.getSalePurchase() != null) {
			checkEntry.setState(StatePurchase.DISCOUNT);
			return;
		}

		checkModule.clearDiscounts();
		// The discount event is sent only when a user is logged in, which at start-up may not yet
		// be so.
		if (userModule.getCurrentUser() != null)
			getTechProcessEvents().eventPurchaseDiscount(checkModule.getCheckWithNumber(), check.getDiscountValueTotal());

		checkEntry.setState(StatePurchase.WAIT_GOODS);
	}

	/**
	 * Поиск не зарегистрированных чеков В таблице чеков поиск регистрировавшихся кас чеков, для которых нет
	 * регистрации.
	 */
	private void findNotCommittedChecks() {
		// Only the current shift is searched; without a shift there is nothing to resume.
		ShiftEntity curShift = checkModule.getShift();
		if (curShift == null)
			return;

		PurchaseEntity check = checkModule.getFiscalStartedCheck(curShift);
		if (check != null) {
			LOG.info("TP.findNotCommittedChecks(): non-fiscalized receipt [{}] was detected", check);
			// A receipt whose fiscalisation began but did not complete becomes current again in
			// PAYMENTS, so fiscalizeCheck can be run for it once more; a fiscal number already
			// stored on it makes that call skip fiscalizeStart.
			checkModule.setCheckToWork(check, true);
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.PAYMENTS);
		}
	}

	/**
	 * Same state rules as addPosition, with one exception: a refund made against an existing sale
	 * receipt in DISCOUNT keeps its discounts, because they mirror the sale, and the state check
	 * is skipped.
	 */
	public void changePosition(PositionEntity position) {
		LOG.info("changePosition {} to the new quantity {}", position, position.getQnty());
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT
				&& position.getPurchase().isRefund() && position.getPurchase().getSalePurchase() != null) {
			LOG.debug("Скидки не откатываем так как это возврат по чеку и скидки в нем как в чеке продажи");
		} else {
			if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT)
				goToWaitGoods();
			if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.CLEAR && checkModule
					.getCurrentPurchaseEntry().getState() != StatePurchase.WAIT_GOODS) {
				LOG.warn("Wrong cheque state {}. Cannot change position.", checkModule.getCurrentPurchaseEntry().getState());
				return;
			}
		}

		try {
			checkModule.changePosition(position);
            // After the change the state is WAIT_GOODS unless the check service moved it to
            // DISCOUNT.
            if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.DISCOUNT)
                checkModule.getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);

			customerDisplay.addPosition(position, position.getPurchase(), getAvailablePaymentTypes());
        } catch (RuntimeException exception) {
            // On failure the display is reset to the stored version of the same position, found by
            // id among the receipt's positions, so the rejected change is not shown; the exception
            // then propagates.
            LOG.error("Cannot change cheque position");
			position.getPurchase().getPositions().stream().filter(p -> p.getId().equals(position.getId())).findFirst()
					.ifPresent(pos -> customerDisplay.addPosition(pos, pos.getPurchase(), getAvailablePaymentTypes()));
			throw exception;
		}
	}

	public void deletePosition(PositionEntity position) throws CashException {
		LOG.info("deletePosition {}", position);
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT)
			goToWaitGoods();

		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.CLEAR
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS) {
			// External processings are told before the check service removes the position, so they
			// are notified even when the removal then fails.
			externalProcessings.deletePosition(position);
			boolean isDeleted = checkModule.deletePosition(position);
			// When the last position goes, the receipt returns to CLEAR and, if the printer info
			// reports useFfd12, the printer's collected mark codes are cleared; if that clear
			// fails the method logs and returns, skipping the isDeleted check below.
			if (checkModule.checkIsAbsent()) { // корзина пустая
				checkModule.getCurrentPurchaseEntry().setState(StatePurchase.CLEAR);
				customerDisplay.readyForCustomer();
				if (fiscalModule.getInfo().useFfd12()) {
					try {
						this.fiscalModule.clearMarkCodes();
					} catch (CashException e) {
						LOG.error("Unable to clear mark codes", e);
						return;
					}
				}
			} else if (isDeleted)
				customerDisplay.addPosition(checkModule.getCheckOrNextCheckStub().getLastPosition(),
						checkModule.getCheckOrNextCheckStub(), getAvailablePaymentTypes());

			// Also reached on the empty-basket path, so a failed removal still raises
			// CashException there.
			if (!isDeleted) {
				String error = ResBundleTechProcess.getString("CHECK_MODULE_ERROR");
				LOG.error(error);
				throw new CashException(error);
			}
		} else {
			// The message is the resource text followed directly by the current state name.
			String error = ResBundleTechProcess.getString("PURCHASE_AT_WRONG_STATE")
					+ checkModule.getCurrentPurchaseEntry().getState();
			LOG.error(error);
			throw new CashException(error);
		}
	}

	/**
	 * Allowed in all four working states but not in REG_CHECK; ShiftMustCloseException is thrown
	 * when cantRetailNow holds, and with no current receipt the method returns silently.
	 */
	public void cancelCheck() throws CashException {
		LOG.info("cancelCheck start");

		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.CLEAR
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.PAYMENTS) {

			if (cantRetailNow()) {
				LOG.error("Cannot cancel the cheque now - shift must be closed.");
				throw new ShiftMustCloseException(ResBundleTechProcess.getString("SHIFT_MUST_CLOSE"));
			}

			PurchaseEntity purchase = checkModule.getCheck();
			if (purchase == null)
				return;

			// The start-annul event and display reset come before anything is printed, so
			// listeners see the start even if printing fails later.
			eventPurchaseStartAnnul(purchase);
			customerDisplay.readyForCustomer();

			LOG.info("cancelCheck {}", purchase);

			checkModule.cancelCheckStart();
			externalProcessings.purchaseCanceled(purchase);

			// Only a receipt with positions needs an annulment document on the printer; an empty
			// one is cancelled in the database only.
			if (purchase.getPositions() != null && !purchase.getPositions().isEmpty()) {
				Check check = createFiscalCheck(purchase);

				preparePrintCheck(check, purchase);

				check.setAnnul(true);

				try {
					String value = fiscalModule.printCheck(check, null);
					// The value returned by the printer is stored as the fiscal number before the
					// cancellation is recorded.
					purchase.setFiscalDocNum(value);
					checkModule.cancelCheck(purchase);

					List<ServiceDocument> serviceDocuments = prepareServiceDocuments(purchase);
					for (ServiceDocument serviceDoc : serviceDocuments) {
						try {
							fiscalModule.printServiceDocument(serviceDoc);
						} catch (FiscalPrinterException exception) {
							// печать чека на отмену прошла успешно, а вот с печатью сервисных документов
							// не срослось
							LOG.error("Fault printing document on cheque cancel.", exception);
							// A failing service document is rethrown, so cancelCheckFinish is
							// skipped although the annulment was already printed and recorded by
							// cancelCheck.
							throw exception;
						}
					}

					cancelCheckFinish(purchase);
				} catch (FiscalPrinterException exception) {
					LOG.error("Fault print cheque on cancel operation.", exception);
					throw exception;
				}
			} else {
				checkModule.cancelCheck(purchase);
				cancelCheckFinish(purchase);
			}
		} else {
			LOG.warn("Wrong cheque state {}. Cannot cancel the cheque.", checkModule.getCurrentPurchaseEntry().getState());
		}
	}

	/**
	 * State goes to CLEAR before the annul event fires, so listeners already see an empty current
	 * entry.
	 */
	private void cancelCheckFinish(PurchaseEntity purchase) {
		checkModule.cancelCheckFinish(purchase);
		checkModule.getCurrentPurchaseEntry().setState(StatePurchase.CLEAR);
		eventPurchaseAnnul(purchase);
	}

	/**
	 * The copy is credited to the cashier of the purchase's own session rather than the current
	 * user, and each payment is rebuilt from the stored payment entity with its sum as a long.
	 */
	public void printFullCheckCopy(PurchaseEntity purchase) throws FiscalPrinterException {
		LOG.info("printFullCheckCopy {}", purchase);

		FullCheckCopy fullCheckCopy = new FullCheckCopy(purchase, new Cashier(purchase.getSession().getUser()));
		preparePrintCheck(fullCheckCopy, purchase);

		for (PaymentEntity paymentEntity : purchase.getPayments()) {
			PaymentType paymentType = paymentEntity.getPaymentSettings();
			fullCheckCopy.getPayments().add(new Payment(paymentType.getName(), paymentType.getPaymentTypeFiscalNum(), paymentEntity.getSumPay().longValue()));
		}

		fullCheckCopy.setCheckSumStart(purchase.getCheckSumStart());
		fullCheckCopy.setCheckSumEnd(purchase.getCheckSumEnd());
		fullCheckCopy.setDiscountValueTotal(purchase.getDiscountValueTotal());

		fiscalModule.printFullCheckCopy(fullCheckCopy);
	}

	public void printCheckCopy(PurchaseEntity purchase) throws FiscalPrinterException {
		LOG.info("printCheckCopy {}", purchase);

		// A plain copy: marked as copy, carrying the original fiscal document number and, below,
		// the purchase's additional requisite name and value.
		Check checkCopy = new Check(purchase, new Cashier(purchase.getSession().getUser())).setCopy(true)
				.setFiscalDocumentNumber(purchase.getFiscalDocumentNumber());

		preparePrintCheck(checkCopy, purchase);

		for (PaymentEntity paymentEntity : purchase.getPayments()) {
			PaymentType paymentType = paymentEntity.getPaymentSettings();
			checkCopy.getPayments().add(new Payment(paymentType.getName(), paymentType.getPaymentTypeFiscalNum(), paymentEntity.getSumPay().longValue()));
		}

		checkCopy.setDiscountValueTotal(purchase.getDiscountValueTotal());
		checkCopy.setCheckSumStart(purchase.getCheckSumStart());
		checkCopy.setCheckSumEnd(purchase.getCheckSumEnd());

		checkCopy.setAdditionalRequisiteName(purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME));
		checkCopy.setAdditionalRequisiteValue(purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE));

		// Printed with a null counter, so no database counter accompanies a copy.
		fiscalModule.printCheck(checkCopy, null);

		eventPurchaseCopyPrint(purchase);

		// Lottery slips are rebuilt before service documents are reprinted, so the copy includes
		// one slip per live lottery position; a failing service document is logged and the rest
		// still print.
		prepareLotterySlips(purchase);
		for (ServiceDocument document : purchase.getServiceDocs()) {
			if (document instanceof SimpleServiceDocument)
				((SimpleServiceDocument) document).updateDoc(checkCopy.getCashier());
			else if (document instanceof FiscalDocument)
				((FiscalDocument) document).setCashier(checkCopy.getCashier());

			try {
				fiscalModule.printServiceDocument(document);
			} catch (FiscalPrinterException e) {
				LOG.error("Error printing service document {}", document);
			}
		}
		// Passing false fires no end event and leaves the entry's state unchanged.
		fiscalizeProceed(purchase, false);
	}

	@Override
	public void printTareOpenDocument(PurchaseEntity purchase) throws CashException {
		// Overload that throws away the list of tare mark codes deleted while registering opened
		// tare.
		printTareOpenDocument(purchase, deleted -> {});
	}

	public void printTareOpenDocument(PurchaseEntity purchase, Consumer<List<TareData>> deletedMarkCodes)
			throws CashException
	{
			// fiscalizeStart runs only while the receipt has no fiscal number, so handling a
			// receipt that already has one does not start it twice.
			if (purchase.getFiscalDocNum() == null) {
				checkModule.fiscalizeStart();
			}

			externalProcessings.beforeFiscalize(purchase);

			Check check = createFiscalCheck(purchase);
			// The database counter sent with the document is the shift's last fiscal document
			// number here, since a tare-opening check is not an annulment.
			Long counter = getProperCheckDBCounter(check);
			check.setTareOpen(true);

			preparePrintCheck(check, purchase);

			String value = fiscalModule.printCheck(check, counter);

			// printServiceDocuments already moves the entry to REG_CHECK, which is the state the
			// closing saveCheck needs to clear the receipt.
			printServiceDocuments(purchase);

			checkModule.fiscalizeCheck(value);

			fiscalizeProceed(purchase, true);

			List<TareData> deletedList = new ArrayList<>();
			// Only positions with a valid excise barcode are recorded as opened tare; tare data
			// returned by the catalog goes to the consumer only when isSendDocsToCRPT is on and
			// the position is marked writeOffRest.
			for (PositionEntity position : purchase.getPositions()) {
				if (EdoUtils.isValid(position.getExciseBarcode())) {
					TareData deleted = catalogModule.insertOpenedTare(position);
					if (deleted != null && egaisSettings.isSendDocsToCRPT() && position.isWriteOffRest())
						deletedList.add(deleted);
				}
			}
			if (!deletedList.isEmpty())
				deletedMarkCodes.accept(deletedList);

			// Reached only when printing succeeded; a printer exception earlier propagates and
			// leaves the mark codes and the receipt in place.
			this.fiscalModule.clearMarkCodes();
			saveCheck(purchase);
	}

	/**
	 * validateCompleteCheck runs before printing, so if the database counter sits one below this
	 * check's fiscal number, shifts are resynchronised and the pending document registered first.
	 */
	public void printSecondCheck(PurchaseEntity purchase) throws FiscalPrinterException {
		Check check = createFiscalCheck(purchase);
		Long counter = validateCompleteCheck(check);
		check.setSecondCopy(true);
		preparePrintCheck(check, purchase);
		fiscalModule.printCheck(check, counter);
	}

	public void printDeferCheck(PurchaseEntity purchase, boolean firstCopy, boolean isVoid) throws FiscalPrinterException {
		Check check = createFiscalCheck(purchase);
		// Like every print here, the counter depends on the annul flag: cancelled-purchase count
		// for annulments, last fiscal number otherwise.
		final Long counter = getProperCheckDBCounter(check);
		preparePrintCheck(check, purchase);
		check.setDefer(true);
		check.setVoid(isVoid);
		check.setFirstCopy(firstCopy);
		fiscalModule.printCheck(check, counter);
	}

	public void fiscalizeCheck(PurchaseEntity purchase) throws CashException {
		LOG.info("fiscalizeCheck {}", purchase);
		// In CLEAR the receipt is taken as already printed, so only a warning is logged; any state
		// but PAYMENTS throws UnresolveOperationInCurrentStateException.
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.CLEAR) {
			LOG.warn("Try to print fiscalized check:\n{}", getFiscalizationFailureString(purchase));
		} else if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.PAYMENTS) {
			LOG.error("Fiscalization failed:\n{}", getFiscalizationFailureString(purchase));
			throw new UnresolveOperationInCurrentStateException();
		} else {
			if (cantRetailNow()) {
				LOG.error("Cannot fiscalize the cheque now - shift must be closed.");
				throw new ShiftMustCloseException(ResBundleTechProcess.getString("SHIFT_MUST_CLOSE"));
			}

			// A positive surcharge stops fiscalisation with PaymentsSumNotEnoughException; zero or
			// a negative value lets it proceed.
			long surcharge = checkModule.getSurchargeValue();
			if (surcharge > 0) {
				LOG.error("Payments sum not enough to fiscalize the cheque. Surcharge = {}, checksum = {}", surcharge,
						purchase.getCheckSumEnd());
				throw new PaymentsSumNotEnoughException(ResBundleTechProcess.getString("PAYMENTS_SUM_NOT_ENOUGH"));
			}

			if (purchase.getFiscalDocNum() == null) {
				checkModule.fiscalizeStart();
				LOG.info("fiscalizeStart complete {}", purchase);
			}

			externalProcessings.beforeFiscalize(purchase);

			// createFiscalCheck sets the flag when any payment type uses the cash drawer, and the
			// drawer opens before printing starts.
			AtomicBoolean openDrawer = new AtomicBoolean();
			Check check = createFiscalCheck(purchase, openDrawer);

			if (drawerModule != null && openDrawer.get())
				drawerModule.openDrawer();

			printCheck(purchase, check);
			// After printing, counters are compared again so a database counter left one behind
			// the printed number triggers recovery at once.
			validateCompleteCheck(check);
		}
	}

	/**
	 * Returns the database counter for this check; with counter 10 and fiscal document number 11
	 * shifts are resynchronised and the pending document registered, while a null on either side
	 * does nothing.
	 */
	private Long validateCompleteCheck(Check check) {
		Long counter = getProperCheckDBCounter(check);
		if (counter != null && check.getFiscalDocumentNumber() != null && counter == check.getFiscalDocumentNumber() - 1) {
			LOG.warn("Found not completed check {}", counter);
			tpShift.synchronizeShifts();
			registerRecoveredDoc();

			// Both caches are dropped after recovery, so registerRecoveredDoc returns early until
			// they are filled again.
			dbShiftCounters = null;
			fpShiftCounters = null;
		}
		return counter;
	}

	/**
	 * The start-defer event fires before any check; deferral happens only in a working state, for
	 * a non-null receipt with no payments, and otherwise nothing else is done.
	 */
	public void deferCheck(PurchaseEntity purchase) {

		LOG.info("deferCheck {}", purchase);
		eventPurchaseStartDefer(purchase);

		if ((checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.CLEAR
					|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS
					|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT
					|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.PAYMENTS)
			&& purchase != null && purchase.isNoPayments()) {

			if (cantRetailNow()) {
				LOG.error("Cannot defer the cheque now - shift must be closed.");
				throw new ShiftMustCloseException(ResBundleTechProcess.getString("SHIFT_MUST_CLOSE"));
			}

			checkModule.deferCheck(purchase);
			// After deferring, the entry returns to CLEAR for the next receipt.
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.CLEAR);
		}
	}

	private Check createFiscalCheck(PurchaseEntity purchase) {
		// For printing paths that never open the drawer; the flag is created and discarded.
		return createFiscalCheck(purchase, new AtomicBoolean());
	}

	private Check createFiscalCheck(PurchaseEntity purchase, AtomicBoolean openDrawer) {
		// The check is built for the user logged in now, not for the purchase's session user.
		Check check = new Check(purchase, userModule.getCurrentUser());
		initPaymentsInCheck(check, purchase, openDrawer);

		return check;
	}

	private void initPaymentsInCheck(Check check, PurchaseEntity purchase, AtomicBoolean openDrawer) {
		// The payment transaction is always initialised; with no payments the flag is left
		// untouched and the check carries no payments.
		check.initPaymentTransaction(purchase);
		List<PaymentEntity> paymentEntities = purchase.getPayments();
		if (paymentEntities == null || paymentEntities.isEmpty())
			return;

		openDrawer.set(false);
		for (PaymentEntity paymentEntity : paymentEntities) {
			Payment pay = convertPaymentEntityToVO(paymentEntity);
			check.getPayments().add(pay);

			// The drawer is never opened for external purchases; otherwise one payment whose type
			// uses the cash drawer is enough.
			if (!purchase.isExternal() && paymentEntity.getPaymentSettings().getUseCashDrawer())
				openDrawer.set(true);
		}
	}

	private Payment convertPaymentEntityToVO(PaymentEntity payment) {
		PaymentType paymentType = payment.getPaymentSettings();
		return new Payment(paymentType.getName(), paymentType.getPaymentTypeFiscalNum(), payment.getSumPay());
	}

	private String getFiscalizationFailureString(PurchaseEntity purchase) {
		return "check = " + purchase + "\nstate = " + checkModule.getCurrentPurchaseEntry().getState();
	}

	/**
	 * Builds the documents printed after a receipt, stamped with the current user: non-empty
	 * simple documents are updated, fiscal documents get the cashier, alcohol documents are left
	 * out when slip printing is off, and any other document type is not included. A null purchase
	 * or one with no service documents gives an empty list.
	 */
	private List<ServiceDocument> prepareServiceDocuments(PurchaseEntity purchase) {
		if (purchase == null)
			return Collections.emptyList();

		prepareLotterySlips(purchase);
		if (purchase.getServiceDocs().isEmpty())
			return Collections.emptyList();

		List<ServiceDocument> result = new ArrayList<>();
		Cashier cashier = makeCashierFromCurrentUser();
		for (ServiceDocument document : purchase.getServiceDocs()) {
			if (document instanceof SimpleServiceDocument) {
				if (((SimpleServiceDocument) document).isNotEmpty()) {
					((SimpleServiceDocument) document).updateDoc(cashier);
					result.add(document);
				}
			} else if (document instanceof FiscalDocument) {
				((FiscalDocument) document).setCashier(cashier);
				if (document instanceof EgaisDocument && !alcoSettings.isPrintSlip())
					continue;
				result.add(document);
			}
		}

		return result;
	}

	/**
	 * Can be called repeatedly: old lottery slips are removed and one new slip is added per
	 * non-cancelled lottery position that has a slip, using the printer firmware's BIOS version.
	 * Cancelled purchases are left untouched, and with no lottery service or printing off the old
	 * slips are only removed.
	 */
	private void prepareLotterySlips(PurchaseEntity purchase) {
		if (purchase.isCancelled())
			return;

		purchase.getServiceDocs().removeIf(doc -> doc instanceof LotterySlip);

		if (lotteryService != null && lotteryService.isPrintSlip()) {
			purchase.getServiceDocs().addAll(purchase.getPositions().stream()
					.filter(pos -> pos instanceof PositionLotteryEntity)
					.map(pos -> (PositionLotteryEntity) pos)
					.filter(pos -> !pos.isCancelled() && pos.getSlip() != null)
					.map(pos -> new LotterySlip(pos.getSlip(), this.fiscalModule.getInfo().getFirmware().getPrinterBIOSVersion()))
					.collect(Collectors.toList()));
		}
	}

	/**
	 * Prints the receipt only while it has no fiscal number; a receipt that already has one only
	 * has that number recorded again and its service documents printed, so a repeated
	 * fiscalizeCheck prints no second receipt.
	 */
	private void printCheck(PurchaseEntity purchase, Check check) throws CashException {
		LOG.info("printCheck {}", purchase);

		// The absolute surcharge is shown, so a negative value such as change due appears as a
		// positive amount.
		customerDisplay.printPurchase(purchase, Math.abs(purchase.calculateSurcharge()));

		preparePrintCheck(check, purchase);

		if (purchase.getFiscalDocNum() == null) {
			Long counter = getProperCheckDBCounter(check);
			String value = fiscalModule.printCheck(check, counter);

			// Print time, fiscal document number, sign and receipt number are copied from the
			// printed check onto the purchase before the check service records the fiscal value.
			purchase.addExtData(PurchaseExtDataKey.FN_PRINT_DATETIME,
					Pattern.DDMMYYYY_HHmm_dash_colon.formatter().format(check.getDateForPrint()));
			purchase.setFiscalDocumentNumber(check.getFiscalDocumentNumber());
			purchase.setFiscalDocumentSign(check.getFiscalDocumentSign());
			purchase.setNumber(check.getCheckNumber());
			checkModule.fiscalizeCheck(value);

			LOG.info("fiscalizeCheck complete {}", purchase);
			// The purchase is read again from the check service after fiscalizeCheck, and the
			// steps below work on that instance.
			purchase = checkModule.getCheck();
			LOG.info("checkModule.getCheck() = {}", purchase);
			eventPurchasePrint(purchase);

			try {
				externalProcessings.purchaseFiscalized(purchase);
			} finally {
				printServiceDocuments(purchase);
				loyalModule.confirmDiscount(purchase);
			}
			// Positions poured from a tap reduce the opened-tare stock by the quantity sold.
			for (PositionEntity position : purchase.getPositions())
				if (position.getTap() != null)
					catalogModule.updateOpenedTare(position.getItem(), position.getTap(), position.getQntyBigDecimal());
		} else {
			LOG.warn("Чек был фискализирован (КПК = {}), печатаем сервисные документы",purchase.getFiscalDocNum());
			checkModule.fiscalizeCheck(purchase.getFiscalDocNum());
			printServiceDocuments(purchase);
			loyalModule.confirmDiscount(purchase);
		}
	}

	private Long getProperCheckDBCounter(Check check) {
		// Annulments are matched against the shift's cancelled-purchase count, every other check
		// against the shift's last fiscal document number.
		return check.isAnnul() ? checkModule.getCountCancelledPurchase(checkModule.getShift())
				: checkModule.getLastFiscalDocNum(checkModule.getShift());
	}

	/**
	 * Prints each prepared document in order; the first printer failure stops the rest and skips
	 * fiscalizeProceed, so the state stays as it was.
	 */
	private void printServiceDocuments(PurchaseEntity purchase) throws CashException {
		for (ServiceDocument serviceDoc : prepareServiceDocuments(purchase)) {
			fiscalModule.printServiceDocument(serviceDoc);
		}
		fiscalizeProceed(purchase, true);
	}

	private void fiscalizeProceed(PurchaseEntity purchase, boolean fiscalizeOnFinish) {
		// With true, the purchase-end event fires and the entry moves to REG_CHECK, the state
		// saveCheck needs; with false nothing happens.
		if (fiscalizeOnFinish) {
			getTechProcessEvents().eventPurchaseEnd(purchase);
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.REG_CHECK);
		}
	}

	public void saveCheck(PurchaseEntity purchase) {
		LOG.info("saveCheck {} ", purchase);

		// Only REG_CHECK clears the receipt and returns to CLEAR; WAIT_GOODS is treated as already
		// handled, and any other state is only logged.
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.REG_CHECK) {
			checkModule.clearCheck(purchase);
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.CLEAR);
		} else if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS) {
			LOG.debug("Cheque state already {}. Skip operation", checkModule.getCurrentPurchaseEntry().getState());
		} else {
			LOG.error("Wrong cheque state {}. Cannot save the cheque.", checkModule.getCurrentPurchaseEntry().getState());
		}
	}

	public void openShift(DefaultScenarioListener listener, boolean printDocument) {
		// Shift opening and closing, X-report, cash-in and cash-out are all handed to
		// TechProcessShift with the caller's listener.
		tpShift.openShift(listener, printDocument);
	}

	public void closeShift(CloseShiftListener closeShiftListener, boolean external, boolean printDocument) {
		tpShift.closeShift(closeShiftListener, external, printDocument);
	}

	public void XReport(DefaultScenarioListener listener) {
		tpShift.XReport(listener);
	}

	Report createFiscalReportData(ReportShiftEntity reportShift) {
		Report report = new Report();
		// The current user fills both cashier and shift opener, and the shift number is null when
		// the report has no shift.
		Cashier cashier = makeCashierFromCurrentUser();

		report.setCashier(cashier);
		report.setShiftOpener(cashier);
		report.setDocumentNumber(reportShift.getNumber());
		report.setShiftNum(reportShift.getShift() != null ? reportShift.getShift().getNumShift() : null);
		return report;
	}

	public void cashIn(CashInScenarioListener callback) {
		tpShift.cashIn(callback);
	}

	public void cashOut(CashOutScenarioListener cashOutScenarioListener) {
		tpShift.cashOut(cashOutScenarioListener);
	}

	private void userLoginSuccess(UserEntity userOut) {
		// Wraps the logged-in user into the check package's own UserEntity to open a cash session.
		checkModule.createSessionCash(new ru.vallera.pos.check.UserEntity(userOut));
	}

	private void resetShiftAndSyncData() {
		// Start-up order: shift state reset, unfinished fiscalisation resumed when a shift exists,
		// uncompleted deferrals deleted, and both counter caches dropped.
		tpShift.resetShift();

		if (checkModule.getShift() != null) {
			findNotCommittedChecks();
		}
		checkModule.deleteUncompletedDefer();
		// сброс данных кэша по счетчикам ККТ, полученным от ККТ и из БД
		this.dbShiftCounters = null;
		this.fpShiftCounters = null;
	}

	@Override
	public void eventAccessDenied() {
		// do nothing
	}

	@Override
	public void eventUserLogin(UserEntity loggedUser) {
		userLoginSuccess(loggedUser);
	}

	@Override
	public void eventUserLogout(UserEntity loggedUser) {
		checkModule.closeSessionCash();
		// Logout closes the cash session and takes the customer display out of service.
		customerDisplay.outOfService();
	}

	/**
	 * Rolls a receipt back from DISCOUNT or PAYMENTS to WAIT_GOODS, clearing payments and
	 * discounts. The state is set before the deletions and quantity changes below because
	 * deletePosition and changePosition accept only CLEAR or WAIT_GOODS. Other states only log an
	 * error.
	 */
	public void goToWaitGoods() {
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.PAYMENTS) {
			LOG.info("goToWaitGoods");

			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);
			checkModule.clearPayments();
			checkModule.clearDiscounts();

			PurchaseEntity purchase = checkModule.getCheck();

			// With external self-calculation, the external system is told the purchase is dropped,
			// and its errors are only logged, before its three extra-data keys are cleared.
			if (externalLoyalty.isSelfCalculation()) {
				if (purchase.hasExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID)) {
					try {
						externalLoyalty.confirmPurchase(purchase, false, s -> {});
					} catch (Exception e) {
						LOG.warn("Can't send discard purchase in external loyalty system. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
					}
				}

				purchase.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE, null);
				purchase.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_BONUS_SPEND_SUM, null);
				purchase.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID, null);
				try {
					// Flagged positions are first copied into a separate list so deleting them
					// does not change the list being streamed; the first failure stops further
					// deletions and is logged.
					List<PositionEntity> doDelete = purchase.getPositions()
							.stream()
							.filter(pos -> "True".equalsIgnoreCase(pos.getExtData(PositionExtDataKey.EXTERNAL_LOYALTY_ADDED)))
							.collect(Collectors.toCollection(LinkedList::new));

					for (PositionEntity delPos : doDelete) {
						deletePosition(delPos);
					}
				} catch (Exception e) {
					LOG.error("Can't delete position", e);
				}
				// Positions whose quantity was changed by external loyalty get the stored original
				// quantity back at start price and no discount: sum is quantity times start price
				// divided by 1000, e.g. 1500 × 20000 / 1000 = 30000. A stored value that is not a
				// number throws NumberFormatException out of this method.
				for (PositionEntity position : purchase.getPositions()) {
					Optional.ofNullable(position.getExtData(PositionExtDataKey.EXTERNAL_LOYALTY_ORIGINAL_QUANTITY))
							.map(Long::parseLong)
							.ifPresent(quantity -> {
								position.addExtData(PositionExtDataKey.EXTERNAL_LOYALTY_ORIGINAL_QUANTITY, null);
								position.addExtData(PositionExtDataKey.EXTERNAL_LOYALTY_ADDED, null);
								changePosition(position.setQnty(quantity)
										.setPriceEnd(position.getPriceStart())
										.setSum((quantity * position.getPriceStart() / 1000))
										.setSumDiscount(0L));
							});
				}
				// The restored receipt is saved before the internal loyalty discount below is
				// cancelled.
				checkModule.saveDocument(purchase);
			}

			loyalModule.cancelDiscount(purchase);

			getTechProcessEvents().eventWaitGoods(checkModule.getCheckWithNumber());
			customerDisplay.addPosition(purchase.getLastPosition(), purchase, getAvailablePaymentTypes());
		} else {
			LOG.error("Can't execute goToWaitGoods(). Check state is: {}", checkModule.getCurrentPurchaseEntry().getState());
		}
	}

	/**
	 * Synchronized so two recalculations on this instance cannot interleave; payments are cleared
	 * even when the method then returns early for an empty receipt.
	 */
	public synchronized void goToDiscounts() {
		LOG.info("goToDiscounts");

		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.PAYMENTS) {
			checkModule.clearPayments();

			PurchaseEntity check = checkModule.getCheck();

			// Discounts are rebuilt from scratch for sales, deferred receipts and refunds without
			// a linked sale, and a refund against a sale keeps its original discounts; the receipt
			// is read again because clearing may change it.
			if (check != null && (check.isSale() || check.isDeferred() || check.isRefund() && check.getSalePurchase() == null)) {
				checkModule.clearDiscounts();
				check = checkModule.getCheck();
			}

			// An empty receipt leaves the state unchanged.
			if (check == null || check.getPositions() == null || check.getPositions().size() == 0)
				return;

			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.DISCOUNT);

			// A receipt without a shift gets the current one only for the discount calculation and
			// is set back to null afterwards.
			ShiftEntity originalCheckShift = check.getShift();
			if (originalCheckShift == null)
				check.setShift(checkModule.getShift());

			// Refunds against a receipt, corrections and tare openings take the full-refund
			// discount path instead of the loyalty calculation.
			if (!check.isRefundByCheck() && !check.isCorrection() && !check.isTareOpening()) {
				if (externalLoyalty.isSelfCalculation()) {
					PurchaseCustomerEntity customer = check.getCustomer();
					// The external apply type is chosen once per receipt, only for a loyal
					// customer and only when none is set yet; goToWaitGoods clears it.
					if (customer != null && customer.isLoyal() && !check.hasExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE)) {
						if (customer.getDiscountType() == DiscountType.SUM) {
							// Spending bonus points needs a positive rate and a non-zero discount;
							// spend sum is the discount moved two places left divided by the rate
							// at scale 2, half-up: 5000 with rate 2 gives 50.00 / 2 = 25.00, with
							// rate 3 gives 16.67.
							if (customer.getBonusRate() != null && customer.getBonusRate().compareTo(BigDecimal.ZERO) > 0 && customer.getDiscount() != null && customer.getDiscount() != 0) {
								BigDecimal spendSum = BigDecimal
										.valueOf(customer.getDiscount())
										.movePointLeft(2)
										.divide(customer.getBonusRate(), RoundingMode.HALF_UP);

								check.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE, ru.cynelin.loyalty.domain.DiscountType.SPEND_POINTS.name());
								check.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_BONUS_SPEND_SUM, BigDecimalConverter.formatSum(spendSum));
							} else {
								check.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE, ru.cynelin.loyalty.domain.DiscountType.ADD_POINTS.name());
							}
						} else if (customer.getDiscountType() == DiscountType.PERCENT) {
							// A non-negative percent gives a discount, a negative one gives adding
							// points.
							if (customer.getDiscount() >= 0)
								check.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE, ru.cynelin.loyalty.domain.DiscountType.DISCOUNT.name());
							else
								check.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE, ru.cynelin.loyalty.domain.DiscountType.ADD_POINTS.name());
						}
					}
					// The receipt returned by the external module replaces the local one for the
					// shift restore and the save below.
					check = externalLoyalty.calculateDiscount(check);
				} else {
					loyalModule.doDiscount(check);
				}

				getTechProcessEvents().eventPurchaseDiscount(checkModule.getCheckWithNumber(), check.getDiscountValueTotal());

				PurchaseEntity purchase = checkModule.getCheckOrNextCheckStub();
				customerDisplay.addPosition(purchase.getLastPosition(), purchase, getAvailablePaymentTypes());
			} else {
				loyalModule.doDiscountForFullRefund(check);
			}

			if (originalCheckShift == null)
				check.setShift(null);

			checkModule.updatePurchaseEntity(check);
		}
	}

	/**
	 * Variant for deferred receipts: payments and discounts are not cleared, and the full-refund
	 * discount path is always taken whatever the receipt type.
	 */
	public synchronized void goToDiscountsForDefer() {
		LOG.info("goToDiscounts");

		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.PAYMENTS) {


			PurchaseEntity check = checkModule.getCheck();
			if (check == null || check.getPositions() == null || check.getPositions().size() == 0)
				return;

			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.DISCOUNT);

			ShiftEntity originalCheckShift = check.getShift();
			if (originalCheckShift == null)
				check.setShift(checkModule.getShift());

			loyalModule.doDiscountForFullRefund(check);

			if (originalCheckShift == null)
				check.setShift(null);

			checkModule.updatePurchaseEntity(check);
		}
	}

	public void goToPayments() {
		LOG.info("goToPayments");

		// Only DISCOUNT or WAIT_GOODS move on, so a repeated call in PAYMENTS does nothing and the
		// display subtotal is not refreshed.
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS) {
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.PAYMENTS);
			customerDisplay.subTotal(checkModule.getCheckOrNextCheckStub());
		}
	}

	public void addPayment(PaymentEntity payment) {
		LOG.info("addPayment {} {}", payment.getClass().getSimpleName(), payment.getSumPay());

		// Payments are taken only in PAYMENTS; in any other state the call is logged and ignored
		// without an exception.
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.PAYMENTS) {
			checkModule.addPayment(payment);
			customerDisplay.addPayment(payment, checkModule.getCheckOrNextCheckStub());
		} else
			LOG.error("Cannot add payment due to incorrect check state. State is: {}, but PAYMENTS is needed", checkModule.getCurrentPurchaseEntry().getState());
	}

	public void removePayment(PaymentEntity payment) {
		LOG.info("removePayment {} {}", payment.getClass().getSimpleName(),
				payment.getSumPay());

		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.PAYMENTS) {
			checkModule.removePayment(payment);
		} else
			LOG.error("Cannot remove payment due to incorrect check state. State is: {}, but PAYMENTS is needed", checkModule.getCurrentPurchaseEntry().getState());
	}

	public ProductEntity searchProduct(String code) {
		return catalogModule.searchProduct(code);
	}

	public void checkCanceled(PurchaseEntity purchase) {
		// Both listener callbacks cancel the internal loyalty discount of the affected purchase.
		loyalModule.cancelDiscount(purchase);
	}

	public void checkDeleted(PurchaseEntity purchase) {
		loyalModule.cancelDiscount(purchase);
	}

	Cashier makeCashierFromCurrentUser() {
		return new Cashier(userModule.getCurrentUser());
	}

	/**
	 * Регистрация восстановленного документа.
	 */
	void registerRecoveredDoc() {
		try {
			DocumentEntity lastDoc = checkModule.getLastDocument();
			if (lastDoc != null && lastDoc instanceof PurchaseEntity) {
				final PurchaseEntity p = (PurchaseEntity) lastDoc;
				loyalModule.confirmDiscount(p);
			}
		} catch (Exception e) {
			LOG.error("There's no last document.");
		}

		// Needs the database cache with a pending document and an open shift; otherwise nothing is
		// recovered.
		if (dbShiftCounters == null || dbShiftCounters.getDocToRecover() == null || !dbShiftCounters.isShiftOpen())
			return;
		// The SPND part comes from the printer cache and is empty when the cache or value is
		// missing.
		String spnd = Optional.ofNullable(fpShiftCounters).map(ShiftStatusData::getSPND).map(Object::toString).orElse("");
		DocumentEntity docToRecover = dbShiftCounters.getDocToRecover();
		if (docToRecover instanceof PurchaseEntity) {
			final PurchaseEntity p = (PurchaseEntity) docToRecover;
			// Registered receipts, and fully paid receipts with no status, take the else branch;
			// other statuses are handled here.
			if (p.getCheckStatus() != CheckStatus.Registered && (p.getCheckStatus() != null || !p.isTotalPaid())) {
				if (p.getCheckStatus() == CheckStatus.Cancelled) {
					// Annul counts of database 3 and printer 4 mean the printer holds one more
					// annulment, so the receipt is recorded as cancelled with fiscal number "4;"
					// plus SPND; otherwise fiscalizeCanceled is used.
					if (dbShiftCounters.getCountAnnul().equals(fpShiftCounters.getCountAnnul() - 1)) {
						p.setFiscalDocNum(fpShiftCounters.getCountAnnul() + ";" + spnd);
						checkModule.cancelCheck(p);
						dbShiftCounters.setDocToRecover(null);
						LOG.info("Восстановленный аннулированный чек зарегистрирован.");
					} else {
						checkModule.fiscalizeCanceled(p);
					}
				} else {
					LOG.warn("Некорректный чек для восстановления.");
				}
			} else {
				// When the printer does not hold exactly one more document, the receipt is treated
				// as unregistered and handed to fiscalizeCanceled.
				if (registeredCheckCanBeRegisteredOnRecover(dbShiftCounters.getLastKpk(), fpShiftCounters.getLastKpk())) {
					p.setFiscalDocNum(fpShiftCounters.getLastKpk() + ";" + spnd);
					checkModule.fiscalizeRecoveredCheck(p);
					dbShiftCounters.setDocToRecover(null);
					LOG.info("Восстановленный чек ({}) зарегистрирован.", p);

					externalProcessings.purchaseFiscalizedRecovery(p);
				} else {
					checkModule.fiscalizeCanceled(p);
				}
			}
		} else if (docToRecover instanceof IntroductionEntity) {
			// Cash-in uses the same one-ahead rule; without a match the document stays pending,
			// and at start-up deleteRecoveredDocument then removes it.
			if (dbShiftCounters.getCountCashIn().equals(fpShiftCounters.getCountCashIn() - 1)) {
				IntroductionEntity document = (IntroductionEntity) docToRecover;
				document.setFiscalDocNum(fpShiftCounters.getCountCashIn() + ";" + spnd);
				checkModule.saveIntroduction(document);
				dbShiftCounters.setDocToRecover(null);
				LOG.info("Восстановленный чек внесения зарегистрирован.");
			}
		} else if (docToRecover instanceof WithdrawalEntity) {
			if (cashOutCanBeRegisteredOnRecover(dbShiftCounters.getCountCashOut(), fpShiftCounters.getCountCashOut())) {
				WithdrawalEntity document = (WithdrawalEntity) docToRecover;
				document.setFiscalDocNum(fpShiftCounters.getCountCashOut() + ";" + spnd);
				// Inventories are cleared before the withdrawal is saved.
				document.setInventories(null);
				checkModule.saveWithdrawal(document);
				dbShiftCounters.setDocToRecover(null);
				LOG.info("Восстановленный чек изъятия зарегистрирован.");
			}
		} else if (docToRecover instanceof ReportShiftEntity) {
			ReportShiftEntity document = (ReportShiftEntity) docToRecover;
			if (zReportCanBeRegisteredOnRecover(document, dbShiftCounters.getLastKpk(), fpShiftCounters.getLastKpk())) {
				document.setFiscalDocNum(fpShiftCounters.getLastKpk() + ";" + spnd);
				// The report's shift is made current before saving, so the closeShift call below
				// closes that shift.
				checkModule.setShiftToWork(document.getShift());
				checkModule.saveReportShift(document);
				dbShiftCounters.setDocToRecover(null);
				LOG.info("Восстановленный Z отчет зарегистрирован.");

				checkModule.closeShift(checkModule.getShift());
				LOG.info("Смена была успешно закрыта.");
			}
		} else {
			LOG.warn("Некорректный документ для восстановления:{}", docToRecover);
		}
	}
	
	/**
	 * Удаление незарегистрированного документа, кроме чека.
	 */
	private void deleteRecoveredDocument() {
		// Pending receipts are kept and any other pending document is deleted; at start-up this
		// runs right after registerRecoveredDoc, so only documents it did not register are left
		// here.
		if (dbShiftCounters == null || dbShiftCounters.getDocToRecover() == null)
			return;
		DocumentEntity docToDelete = dbShiftCounters.getDocToRecover() instanceof PurchaseEntity ? null : dbShiftCounters.getDocToRecover();
		if (docToDelete != null) {
			checkModule.deleteDocumentFromDB(docToDelete);
			LOG.info("Незарегистрированный документ удален: {}", docToDelete);
		}
	}

	@Override
	public void eventPurchaseAnnul(PurchaseEntity purchase) {
		getTechProcessEvents().eventPurchaseAnnul(purchase);
	}

	@Override
	public void eventPurchaseStartAnnul(PurchaseEntity purchase) {
		getTechProcessEvents().eventPurchaseStartAnnul(purchase);
	}

	@Override
	public void eventPurchaseStartDefer(PurchaseEntity purchase) {
		getTechProcessEvents().eventPurchaseStartDefer(purchase);
	}

	@Override
	public void eventPurchasePrint(PurchaseEntity purchase) {
		getTechProcessEvents().eventPurchasePrint(purchase);
	}

	@Override
	public void eventPurchaseCopyPrint(PurchaseEntity purchase) {
		getTechProcessEvents().eventPurchaseCopyPrint(purchase);
	}

	private TechProcessEvents getTechProcessEvents() {
		return techProcessEvents;
	}

	public void printCorrection(Correction correction) throws CashException {
		// The correction becomes the current receipt in WAIT_GOODS. On a printer failure the
		// document is deleted and the exception rethrown, while the finally block still moves the
		// entry to REG_CHECK and saves, so the entry ends in CLEAR either way.
		checkModule.addCorrection(correction);
		checkModule.getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);

		PurchaseEntity purchase = checkModule.getCheck();

		if (purchase.getFiscalDocNum() == null) {
			checkModule.fiscalizeStart();
		}

		try {
			String value = fiscalModule.printCorrection(correction);

			purchase.setFiscalDocumentNumber(correction.getFiscalDocumentNumber());
			purchase.setFiscalDocumentSign(correction.getFiscalDocumentSign());
			checkModule.fiscalizeCheck(value);
		} catch (FiscalPrinterException e) {
			checkModule.deleteDocumentFromDB(purchase);
			throw e;
		} finally {
			fiscalizeProceed(purchase, true);
			saveCheck(purchase);
		}
	}

	public boolean isOperationLocked() {
		return locked.get();
	}

	@Override
	public void lockOperation(@NotNull Runnable onLongWait) {
		lockOperation(onLongWait, () -> {});
	}

	/**
	 * Polls the flag every 300 ms, runs onLongWait once after one second, and after ten minutes
	 * throws CashException with the busy message; onReady runs only if onLongWait ran, even when
	 * the wait ends with that exception.
	 */
	public void lockOperation(@NotNull Runnable onLongWait, @NotNull Runnable onReady) {
		Timer timer = Timer.of(Duration.ofMinutes(10));

		boolean onLongWaitRun = false;
		try {
			while (locked.get()) {
				ThreadUtils.sleep(Duration.ofMillis(300));
				if (!onLongWaitRun && timer.getElapsed().getSeconds() >= 1) {
					onLongWaitRun = true;
					onLongWait.run();
					// обнуляем, чтобы потом обратно не запустить
					onLongWait = null;
				}
				if (timer.isExpired()) {
					throw new CashException("Касса занята");
				}
			}
			// Each successful call must be paired with unlockOperation, or the next caller waits
			// ten minutes and then fails.
			locked.set(true);
		} finally {
			if (onLongWaitRun) {
				onReady.run();
			}
		}
	}

	public void unlockOperation() {
		locked.set(false);
	}

	public CheckService getCheckService() {
		return checkModule;
	}

	public VikiUserService geUserModule() {
		return userModule;
	}

	/**
	 * The catalog is switched first; then on a current sale receipt each 20% position moves to 22%
	 * and each 20/120 position to 22/122, reapplied through changePosition under its state rules.
	 * A failure on one position is logged and the loop goes on, and other taxes and non-sale
	 * receipts are left as they are.
	 */
	public void switchTax22() {
		catalogModule.switchTax22();

		PurchaseEntity check = checkModule.getCheck();
		if (check == null || !check.isSale())
			return;

		for (PositionEntity position : check.getPositions()) {
			switch (position.getTax()) {
				case NDS_20:
					try {
						position.setTax(Tax.NDS_22);
						changePosition(position);
					} catch (Exception e) {
						LOG.error("Can't switch tax 20% to 22%. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
					}
					break;
				case NDS_20_CALCULATED:
					try {
						position.setTax(Tax.NDS_22_CALCULATED);
						changePosition(position);
					} catch (Exception e) {
						LOG.error("Can't switch tax 20/120 to 22/122. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
					}
					break;
			}
		}
	}
}
