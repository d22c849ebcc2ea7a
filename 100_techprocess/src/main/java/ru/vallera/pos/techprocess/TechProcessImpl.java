/*
 * Drives the register's purchase workflow by moving the current purchase entry through the states
 * CLEAR, WAIT_GOODS, DISCOUNT, PAYMENTS and REG_CHECK, and rejecting or ignoring calls made in the
 * wrong state. Storage goes to the check service, discounts to the loyalty service, printing to
 * the fiscal printer, and each step is announced through the events object. A sale normally runs
 * addPosition, goToDiscounts, goToPayments, addPayment, fiscalizeCheck and then saveCheck. At
 * startup with a connected printer, and again when an unfinished check is found, it reconciles the
 * last unrecorded document by comparing database counters with printer counters held in two shared
 * fields. Shift-level work is forwarded to a TechProcessShift helper, and an atomic flag lets
 * callers serialize whole-register operations.
 */
package ru.vallera.pos.techprocess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.vallera.bundles.BundleManager;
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
import ru.vallera.pos.check.InventoryEntity;
import ru.vallera.pos.check.PositionEntity;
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
import ru.vallera.pos.externalProcessings.ExternalProcessings;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SlipsContainer;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TransactionData;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PaymentType;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.exception.PaymentsSumNotEnoughException;
import ru.vallera.pos.techprocess.exception.UnresolveOperationInCurrentStateException;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.pos.user.events.UserLoginListener;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.VikiLocker;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

/**
 * The class is both the main service and a listener for check events, purchase operations and user
 * login, so the check service and the login module call back into it.
 */
@Service
public class TechProcessImpl implements CheckEvent, PurchaseOperationsListener, TechProcessInterface, UserLoginListener
{
	private static final Logger LOG = LoggerFactory.getLogger(TechProcessImpl.class);

	private final ExternalProcessings externalProcessings;
	/**
	 * Shift helper built in the constructor with a back-reference to this object. Being in the
	 * same package, it can reach the package-private fields and helpers below, such as
	 * createFiscalReportData, makeCashierFromCurrentUser, setBanknotesFromWithdrawal and the two
	 * counter fields.
	 */
	private final TechProcessShift tpShift;
	private final CatalogService catalogModule;
	private final StartLoyalService loyalModule;
	// блокировка касса в целом
	private final AtomicBoolean locked = new AtomicBoolean();
	/**
	 * These collaborators are package-private rather than private, so same-package helpers such as
	 * the shift helper can use them directly.
	 */
	final TechProcessEvents techProcessEvents;
	final VikiUserService userModule;
	final Bank bankModule;
	final CashDrawerModule drawerModule;
	final FiscalPrinter fiscalModule;
	final CheckService checkModule;

	/**
	 * Shift counters as stored in the database, including the document awaiting recovery. It
	 * starts as an empty ShiftStatusData, and this class only ever resets it to null. Every reader
	 * must therefore treat null as "nothing to recover".
	 */
	@Nullable
	ShiftStatusData dbShiftCounters = new ShiftStatusData();
	/**
	 * Shift counters as reported by the fiscal printer. Recovery checks a database counter against
	 * the printer counter minus one. It is nulled together with dbShiftCounters.
	 */
	@Nullable
	ShiftStatusData fpShiftCounters = new ShiftStatusData();

	/**
	 * Loaded in start(). It is read only by prepareServiceDocuments to decide whether
	 * EgaisDocument slips are printed, so it is null until start() has run.
	 */
	private AlcoholSettings alcoSettings;



	/**
	 * Spring constructor injection. tpShift is created before the other fields are assigned, so at
	 * the moment this is handed to the shift helper those fields are still null.
	 */
	@Autowired
	public TechProcessImpl(TechProcessEvents techProcessEvents, CheckService checkModule, CatalogService catalogModule, FiscalPrinter fiscalModule,
						   VikiUserService userModule, Bank bankModule, CashDrawerModule drawerModule, ExternalProcessings externalProcessings,
						   StartLoyalService loyalModule
						   )
	{
		tpShift = new TechProcessShift(this);
		this.techProcessEvents = techProcessEvents;
		this.externalProcessings = externalProcessings;
		this.userModule = userModule;
		this.bankModule = bankModule;
		this.drawerModule = drawerModule;
		this.catalogModule = catalogModule;
		this.fiscalModule = fiscalModule;
		this.checkModule = checkModule;
		this.loyalModule = loyalModule;
	}

	/**
	 * Runs once after injection. The object registers itself with BundleManager under
	 * TechProcessInterface so code outside Spring can look it up.
	 */
	@PostConstruct
	public void start()
	{
		StopTimer timer = new StopTimer();
		BundleManager.add(TechProcessInterface.class, this);

		// Recovery runs only with a connected printer, and the order matters. First, shifts are
		// synchronized. Next, the pending document is registered, which clears docToRecover on
		// success. Then deleteRecoveredDocument removes only the non-purchase documents that could
		// not be confirmed. After that, non-fiscal purchases are restored, and finally a
		// half-fiscalized check is put back to work, overriding the restored state.
		if (fiscalModule.isConnected())
		{
			tpShift.synchronizeShifts();
			registerRecoveredDoc();
			deleteRecoveredDocument();
			recoveryPurchases();
			findNotCommittedChecks();
		}

		techProcessEvents.addUserLoginListener(this);
		// alcoSettings becomes available only here, after recovery. None of the recovery steps
		// above read it.
		alcoSettings = SettingsManager.getSettings(AlcoholSettings.class);

		// Startup duration is logged to the separate "memory" logger at debug level.
		LoggerFactory.getLogger("memory")
				.debug("{}.start() estimate: {}", getClass().getSimpleName(), timer.getElapsedTimeAsString());
	}

	/**
	 * A DISCOUNT entry is first dropped back to WAIT_GOODS, which clears payments and discounts,
	 * because adding goods invalidates the calculated discount. After that only CLEAR and
	 * WAIT_GOODS are accepted; any other state returns false without throwing. A
	 * PositionAddingException from the check service is logged and rethrown, leaving the state
	 * untouched.
	 */
	@Override
	public boolean addPosition(PositionEntity position, InsertType insertType) throws PositionAddingException
	{
		LOG.info("TechProcess add position {}", position);
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT)
		{
			goToWaitGoods();
		}

		if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.CLEAR && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.WAIT_GOODS)
		{
			LOG.error("Wrong cheque state {}. Cannot add position.", checkModule.getCurrentPurchaseEntry().getState());
			return false;
		}
		try
		{
			checkModule.addPosition(position, true, insertType);
		}
		catch (PositionAddingException e)
		{
			LOG.error("Cannot add position to cheque", e);
			throw e;
		}
		// If adding the position left the entry in DISCOUNT, that state is kept. Otherwise the
		// entry moves to WAIT_GOODS, which is how a new purchase leaves CLEAR.
		if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.DISCOUNT)
		{
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);
		}
		// Listeners receive the current check, or a stub for the next check when none exists yet,
		// together with the position just added.
		getTechProcessEvents().eventAddGoods(checkModule.getCheckOrNextCheckStub(), position);

		return true;
	}

	/**
	 * Returns true when trading is not allowed: no open shift, a shift past its limit, or a
	 * printer date that forbids work. A printer error while asking about the date also counts as
	 * "cannot trade", so fiscal operations fail closed.
	 */
	private boolean cantRetailNow()
	{
		if (!checkModule.isShiftOpened() || checkModule.isShiftOver())
		{
			return true;
		}
		try
		{
			return !fiscalModule.isFiscalPrinterDateAllowToWork();
		}
		catch (FiscalPrinterException e)
		{
			return true;
		}
	}

	/**
	 * Z-отчет может быть зарегистрирован при восстановлении, если это отчет закрытия смены и
	 * последний КПК в базе на единицу меньше КПК регистратора (Q(tp) = kpk(fp) -1), либо КПК регистратора неизвестен.
	 *
	 * @return Возможность регистрации Z-отчета на регистраторе
	 */
	private boolean zReportCanBeRegisteredOnRecover(ReportShiftEntity document, Long dbShiftLastKpk, Long fpShiftLastKpk)
	{
		// Example: a CLOSE_SHIFT report with database 41 and printer 42 gives true. Printer 43
		// gives false. A null printer value gives true for a close-shift report. Any other report
		// type is always false.
		return document.getReportShiftType() == ReportShiftType.CLOSE_SHIFT && (fpShiftLastKpk == null || Objects.equals(dbShiftLastKpk, fpShiftLastKpk - 1));
	}

	/**
	 * Возможность регистрации чека на регистраторе. В базе данных (cPK = kPK -1).
	 */
	private boolean registeredCheckCanBeRegisteredOnRecover(Long dbShiftLastKpk, Long fpShiftLastKpk)
	{
		// Example: database 10 and printer 11 means the printer holds exactly one check the
		// database lacks, so the result is true; printer 12 gives false. Both values must be
		// non-null, because the subtraction unboxes the printer value.
		return dbShiftLastKpk.equals(fpShiftLastKpk - 1);
	}

	/**
	 * Возможность регистрации изъятия на регистраторе. Если счетчик изъятий в базе на единицу меньше счетчика регистратора.
	 */
	private boolean cashOutCanBeRegisteredOnRecover(Long dbCountCashOut, Long fpCountCashOut)
	{
		// Same one-step rule as for checks, applied to withdrawal counters. Example: database 3
		// and printer 4 gives true, while equal counters give false.
		return dbCountCashOut.equals(fpCountCashOut - 1);
	}

	/**
	 * Добавляем в чек данные по банковским платежам (транзакции).
	 *
	 * @param check Сформированный чек для печати
	 * @param purchase Покупка
	 */
	private void preparePrintCheck(Check check, PurchaseEntity purchase)
	{
		// Only transactions that carry at least one slip are turned into TransactionData. For
		// example, a purchase with two card transactions, one of them without slips, yields a
		// single entry.
		List<TransactionData> slips = purchase.getTransactions().stream()
				.filter(t -> !t.getSlips().isEmpty())
				.map(TransactionData::new)
				.collect(Collectors.toList());
		// With no slips the check is left unchanged. Otherwise one container is sized to the
		// printer's maximum row width and attached under the "BankCardPaymentEntity" key.
		if (!slips.isEmpty())
		{
			SlipsContainer slipsContainer = new SlipsContainer("БАНКОВСКИЕ ОПЛАТЫ");
			slipsContainer.setRibbonWidth(fiscalModule.getMaxCharRow());
			slipsContainer.getSlips().addAll(slips);
			check.setCheckSlipsContainer("BankCardPaymentEntity", slipsContainer);
		}
	}

	@Override
	public void printDepartReport(DepartReport departReport) throws FiscalPrinterException
	{
		// The report is stamped with the currently logged-in user before printing.
		departReport.setCashier(makeCashierFromCurrentUser());
		fiscalModule.printDepartReport(departReport);
	}

	@Override
	public void printCurrentFNReport() throws CashException
	{
		// The steps run in order: a report purchase is created, fiscalization is marked as
		// started, and the report is printed. The returned value is then stored, the purchase is
		// ended (REG_CHECK), and saveCheck clears it back to CLEAR. If printing throws, none of
		// the later steps run.
		Cashier cashier = new Cashier(userModule.getCurrentUser());
		PurchaseEntity purchase = checkModule.addCurrentReport();
		checkModule.fiscalizeStart();
		String value = fiscalModule.printCurrentFNReport(cashier);
		checkModule.fiscalizeCheck(value);
		fiscalizeProceed(purchase, true);
		saveCheck(purchase);
	}

	private void recoveryPurchases()
	{
		// Non-fiscal purchases are restored from storage first. A state is then chosen only if a
		// current check exists.
		checkModule.restoreNonFiscalChecks();
		PurchaseEntry entry = checkModule.getCurrentPurchaseEntry();
		if (entry.getCheck() != null)
		{
			definePurchaseState(entry);
		}
	}

	/**
	 * Rebuilds the state of a restored purchase by priority. Any payment means PAYMENTS.
	 * Otherwise, a linked sale purchase means DISCOUNT. Otherwise discounts are cleared and the
	 * entry returns to WAIT_GOODS.
	 */
	private void definePurchaseState(PurchaseEntry checkEntry)
	{
		PurchaseEntity check = checkEntry.getCheck();
		if (!check.isNoPayments())
		{
			checkEntry.setState(StatePurchase.PAYMENTS);
			return;
		}
		if (check.getSalePurchase() != null)
		{
			checkEntry.setState(StatePurchase.DISCOUNT);
			return;
		}
		checkModule.clearDiscounts();
        // At startup no user may be logged in yet, so the discount event is sent only when a
        // current user exists.
        if (userModule.getCurrentUser() != null)
        {
			getTechProcessEvents().eventPurchaseDiscount(checkModule.getCheckWithNumber(), check.getDiscountValueTotal());    
        }
		checkEntry.setState(StatePurchase.WAIT_GOODS);
	}

	/**
	 * Поиск чека текущей смены, фискализация которого была начата, но не завершена.
	 * Найденный чек возвращается в работу в состоянии оплаты.
	 */
	private void findNotCommittedChecks()
	{
		// Without a current shift there is nothing to resume.
		ShiftEntity curShift = checkModule.getShift();
		if (null == curShift)
		{
			return;
		}
		PurchaseEntity check = checkModule.getFiscalStartedCheck(curShift);
		if (null != check)
		{
			LOG.info("TP.findNotCommittedChecks(): non-fiscalized receipt [{}] was detected", check);
			// The found check becomes current in PAYMENTS so the cashier can call fiscalizeCheck
			// again. If the purchase already has a fiscal document number, fiscalizeCheck skips
			// fiscalizeStart and printCheck takes its reprint branch.
			checkModule.setCheckToWork(check, true);
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.PAYMENTS);
		}
	}

	@Override
	public void changePosition(PositionEntity position)
	{
		LOG.info("changePosition {} to the new quantity {}", position, position.getQnty());
		// For a refund by check in DISCOUNT, the discounts copy those of the original sale, so
		// they are kept and no state check is made. Every other case follows the same
		// DISCOUNT-to-WAIT_GOODS and CLEAR/WAIT_GOODS rules as addPosition, except that a wrong
		// state only returns.
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT && position.getPurchase().isRefund() &&
				position.getPurchase().getSalePurchase() != null)
		{
			LOG.debug("Скидки не откатываем так как это возврат по чеку и скидки в нем как в чеке продажи");
		}
		else
		{
			if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT)
			{
				goToWaitGoods();
			}

			if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.CLEAR && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.WAIT_GOODS)
			{
				LOG.warn("Wrong cheque state {}. Cannot change position.", checkModule.getCurrentPurchaseEntry().getState());
				return;
			}
		}

		try
		{
			checkModule.changePosition(position);

			// As in addPosition, DISCOUNT survives the change; any other state becomes WAIT_GOODS.
			if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.DISCOUNT)
			{
				checkModule.getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);
			}
		}
		catch (RuntimeException exception)
		{
			// The failure is logged without the stack trace and rethrown unchanged to the caller.
			LOG.error("Cannot change cheque position");
			throw exception;
		}
	}

	@Override
	public void deletePosition(PositionEntity position) throws CashException
	{
		LOG.info("deletePosition {}", position);
		// State handling matches addPosition, but a wrong state throws a CashException carrying
		// the localized message plus the current state.
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT)
		{
			goToWaitGoods();
		}

		if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.CLEAR && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.WAIT_GOODS)
		{
			String error = ResBundleTechProcess.getString("PURCHASE_AT_WRONG_STATE") + checkModule.getCurrentPurchaseEntry().getState();
			LOG.error(error);
			throw new CashException(error);
		}

		// External processing is told about the deletion before the check service removes the
		// position, so it still sees the position inside its purchase.
		externalProcessings.deletePosition(position);
		boolean isDeleted = checkModule.deletePosition(position);

		// The entry returns to CLEAR when the check is gone. This happens before the failure check
		// below, so it applies even when deletion reported false.
		if (checkModule.checkIsAbsent())
		{
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.CLEAR);
		}

		if(!isDeleted)
		{
			String error = ResBundleTechProcess.getString("CHECK_MODULE_ERROR");
			LOG.error(error);
			throw new CashException(error);
		}
	}

	@Override
	public void cancelCheck() throws CashException
	{
		LOG.info("cancelCheck start");
		// Only CLEAR, WAIT_GOODS, DISCOUNT and PAYMENTS can be cancelled. A check already in
		// REG_CHECK is left alone with just a warning.
		if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.CLEAR && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.WAIT_GOODS
				&& checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.DISCOUNT && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.PAYMENTS)
		{
			LOG.warn("Wrong cheque state {}. Cannot cancel the cheque.", checkModule.getCurrentPurchaseEntry().getState());
			return;
		}

		// The shift check comes after the state check, so a wrong state returns quietly while a
		// closed or expired shift throws.
		if (cantRetailNow())
		{
			LOG.error("Cannot cancel the cheque now - shift must be closed.");
			throw new ShiftMustCloseException(ResBundleTechProcess.getString("SHIFT_MUST_CLOSE"));
		}

		// With no current purchase there is nothing to annul. This return happens before any event
		// is fired.
		PurchaseEntity purchase = checkModule.getCheck();
		if (purchase == null)
		{
			return;
		}
		eventPurchaseStartAnnul(purchase);
		LOG.info("cancelCheck {}", purchase);

		checkModule.cancelCheckStart();
		externalProcessings.purchaseCanceled(purchase);

		// Only a purchase with positions prints an annulled check. An empty purchase is cancelled
		// in storage without touching the printer.
		if (purchase.getPositions() != null && !purchase.getPositions().isEmpty())
		{
			Check check = createFiscalCheck(purchase);
			preparePrintCheck(check, purchase);
			check.setAnnul(true);

			try
			{
				// The annulled check is printed with a null counter. The returned fiscal value is
				// stored on the purchase before the database cancellation so it is saved with it.
				String value = fiscalModule.printCheck(check, null);
				purchase.setFiscalDocNum(value);
				checkModule.cancelCheck(purchase);
				// Service documents are printed only after the cancellation is stored. A printer
				// error here is rethrown, which skips cancelCheckFinish and leaves the state
				// unchanged.
				for (ServiceDocument serviceDoc : prepareServiceDocuments(purchase))
				{
					try
					{
						fiscalModule.printServiceDocument(serviceDoc);
					}
					catch (FiscalPrinterException exception)
					{
						LOG.error("Fault printing document on cheque cancel.", exception);
						throw exception;
					}
				}
				cancelCheckFinish(purchase);
			}
			catch (FiscalPrinterException exception)
			{
				LOG.error("Fault print cheque on cancel operation.", exception);
				throw exception;
			}
		}
		else
		{
			checkModule.cancelCheck(purchase);
			cancelCheckFinish(purchase);
		}
	}

	/**
	 * Завершает аннулирование чека: переводит покупку в состояние CLEAR и рассылает событие аннулирования.
	 */
	private void cancelCheckFinish(PurchaseEntity purchase)
	{
		// The storage call comes before the state reset and the annul event, so listeners see a
		// finished cancellation.
		checkModule.cancelCheckFinish(purchase);
		checkModule.getCurrentPurchaseEntry().setState(StatePurchase.CLEAR);
		eventPurchaseAnnul(purchase);
	}

	@Override
	public void printFullCheckCopy(PurchaseEntity purchase) throws FiscalPrinterException
	{
		LOG.info("printFullCheckCopy {}", purchase);
		// A full copy uses the cashier of the purchase's own session, not the current user.
		// Neither the purchase state nor the database is changed.
		FullCheckCopy fullCheckCopy = new FullCheckCopy(purchase, new Cashier(purchase.getSession().getUser()));

		preparePrintCheck(fullCheckCopy, purchase);

		for (PaymentEntity paymentEntity : purchase.getPayments())
		{
			PaymentType paymentType = paymentEntity.getPaymentSettings();
			// Payment sums are narrowed with longValue() for the copy's Payment objects.
			fullCheckCopy.getPayments().add(new Payment(paymentType.getName(), paymentType.getPaymentTypeFiscalNum(), paymentEntity.getSumPay().longValue()));
		}

		fullCheckCopy.setCheckSumStart(purchase.getCheckSumStart());
		fullCheckCopy.setCheckSumEnd(purchase.getCheckSumEnd());
		fullCheckCopy.setDiscountValueTotal(purchase.getDiscountValueTotal());

		fiscalModule.printFullCheckCopy(fullCheckCopy);
	}

	@Override
	public void printCheckCopy(PurchaseEntity purchase) throws FiscalPrinterException
	{
		LOG.info("printCheckCopy {}", purchase);
		// A copy is marked as such and keeps the original fiscal document number and cashier from
		// the purchase's session.
		Check checkCopy = new Check(purchase, new Cashier(purchase.getSession().getUser())).setCopy(true)
				.setFiscalDocumentNumber(purchase.getFiscalDocumentNumber());

		preparePrintCheck(checkCopy, purchase);

		for (PaymentEntity paymentEntity : purchase.getPayments())
		{
			PaymentType paymentType = paymentEntity.getPaymentSettings();
			checkCopy.getPayments().add(new Payment(paymentType.getName(), paymentType.getPaymentTypeFiscalNum(), paymentEntity.getSumPay().longValue()));
		}
		checkCopy.setDiscountValueTotal(purchase.getDiscountValueTotal());
		checkCopy.setCheckSumStart(purchase.getCheckSumStart());
		checkCopy.setCheckSumEnd(purchase.getCheckSumEnd());

		// The additional requisite name and value are taken from the purchase's extended data so
		// the copy matches the original.
		checkCopy.setAdditionalRequisiteName(purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME));
		checkCopy.setAdditionalRequisiteValue(purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE));

		fiscalModule.printCheck(checkCopy, null);
		eventPurchaseCopyPrint(purchase);
		// Service documents are reprinted with the copy's cashier; simple documents are updated,
		// fiscal documents get the cashier set.
		for (ServiceDocument document : purchase.getServiceDocs())
		{
			if (document instanceof SimpleServiceDocument)
			{
				((SimpleServiceDocument) document).updateDoc(checkCopy.getCashier());
			}
			else if (document instanceof FiscalDocument)
			{
				((FiscalDocument) document).setCashier(checkCopy.getCashier());
			}

			try
			{
				fiscalModule.printServiceDocument(document);
			}
			catch (FiscalPrinterException e)
			{
				// A failure on one service document is only logged, so the remaining documents
				// still print.
				LOG.error("Error printing service document {}", document);
			}
		}
		// Passing false means no end event and no move to REG_CHECK, so a copy leaves the current
		// purchase's state as it was.
		fiscalizeProceed(purchase, false);
	}

	@Override
	public void printTareOpenDocument(PurchaseEntity purchase) throws CashException
	{
		// fiscalizeStart runs only on the first attempt. A purchase that already holds a fiscal
		// number is resumed without restarting.
		if (purchase.getFiscalDocNum() == null)
		{
			checkModule.fiscalizeStart();
		}
		externalProcessings.beforeFiscalize(purchase);
		Check check = createFiscalCheck(purchase);
		// The database counter is read before the tare flag is set. It therefore comes from the
		// last fiscal number, not the cancelled count.
		Long counter = getProperCheckDBCounter(check);
		check.setTareOpen(true);
		preparePrintCheck(check, purchase);
		String value = fiscalModule.printCheck(check, counter);
		// printServiceDocuments already fires the end event and sets REG_CHECK. fiscalizeProceed
		// below runs it again, and saveCheck then clears the entry to CLEAR.
		printServiceDocuments(purchase); //Также печатает сервисные документы
		checkModule.fiscalizeCheck(value);
		fiscalizeProceed(purchase, true);
		saveCheck(purchase);
	}

	@Override
	public void printSecondCheck(PurchaseEntity purchase) throws FiscalPrinterException
	{
		Check check = createFiscalCheck(purchase);
		// The unfinished-check check runs before printing. Its counter is passed to the printer,
		// and it may trigger a shift resync first. The purchase state is never changed.
		Long counter = validateCompleteCheck(check);
		check.setSecondCopy(true);
		preparePrintCheck(check, purchase);
		fiscalModule.printCheck(check, counter);
	}

	@Override
	public void printDeferCheck(PurchaseEntity purchase, boolean firstCopy, boolean isVoid) throws FiscalPrinterException
	{
		Check check = createFiscalCheck(purchase);
		// A deferred check is printed with the database counter. The firstCopy and isVoid flags
		// choose which variant the printer produces, and the purchase state is not changed.
		Long counter = getProperCheckDBCounter(check);
		preparePrintCheck(check, purchase);
		check.setDefer(true);
		check.setVoid(isVoid);
		check.setFirstCopy(firstCopy);
		fiscalModule.printCheck(check, counter);
	}

	@Override
	public void fiscalizeCheck(PurchaseEntity purchase) throws CashException
	{
		LOG.info("fiscalizeCheck {}", purchase);
		// CLEAR is taken to mean the check was already printed and saved, so the call returns
		// quietly. Any other state except PAYMENTS throws.
		if(checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.CLEAR)
		{
			LOG.warn("Try to print fiscalized check:\n{}", getFiscalizationFailureString(purchase));
			return;
		}
		else if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.PAYMENTS)
		{
			LOG.error("Fiscalization failed:\n{}", getFiscalizationFailureString(purchase));
			throw new UnresolveOperationInCurrentStateException();
		}

		if (cantRetailNow())
		{
			LOG.error("Cannot fiscalize the cheque now - shift must be closed.");
			throw new ShiftMustCloseException(ResBundleTechProcess.getString("SHIFT_MUST_CLOSE"));
		}

		long surcharge = checkModule.getSurchargeValue();
		// Any positive surcharge means the payments do not cover the check and blocks
		// fiscalization. Zero or negative values pass.
		if (surcharge > 0)
		{
			LOG.error("Payments sum not enough to fiscalize the cheque. Surcharge = {}, checksum = {}", surcharge, purchase.getCheckSumEnd());
			throw new PaymentsSumNotEnoughException(ResBundleTechProcess.getString("PAYMENTS_SUM_NOT_ENOUGH"));
		}

		// A purchase resumed by findNotCommittedChecks already has a fiscal number, so
		// fiscalizeStart is skipped for it.
		if (purchase.getFiscalDocNum() == null)
		{
			checkModule.fiscalizeStart();
			LOG.info("fiscalizeStart complete {}", purchase);
		}

		externalProcessings.beforeFiscalize(purchase);

		// createFiscalCheck sets the flag when any payment type uses the cash drawer. The drawer
		// is opened before printing, and a missing drawer module is tolerated.
		AtomicBoolean openDrawer = new AtomicBoolean();
		Check check = createFiscalCheck(purchase, openDrawer);
		if (drawerModule != null && openDrawer.get())
		{
			drawerModule.openDrawer();
		}

		printCheck(purchase, check);
		// Once printing has finished, the database counter is compared with the printer's document
		// number to detect a check the database did not record.
		validateCompleteCheck(check);
	}

	/**
	 * Проверка завершённости последнего чека.
	 * <p/>
	 * Если выявлен незаверошенный чек, помечаем для повторной синхронизации с ФР, что триггерит дальнейшее восстановление.
	 */
	private Long validateCompleteCheck(Check check)
	{
		Long counter = getProperCheckDBCounter(check);
		// Example: database counter 57 and printer document number 58 means the printer holds one
		// more check. In that case shifts are resynced, the pending document is registered, and
		// both counter caches are dropped. A null on either side skips all of this, and the
		// counter is returned in every case.
		if (counter != null && check.getFiscalDocumentNumber() != null && counter == check.getFiscalDocumentNumber() - 1)
		{
			LOG.warn("Found not completed check {}", counter);
			tpShift.synchronizeShifts();
			registerRecoveredDoc();
			dbShiftCounters = null; //Кэш сохраненных счетчиков базы
			fpShiftCounters = null; //kpk фр
		}
		return counter;
	}

	@Override
	public void deferCheck(PurchaseEntity purchase)
	{
		LOG.info("deferCheck {}", purchase);
		// The start-defer event is sent before any state check, so listeners see it even when
		// nothing is deferred.
		eventPurchaseStartDefer(purchase);
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.CLEAR || checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS
				|| checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT || checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.PAYMENTS)
		{
			// Only a non-null purchase without payments is deferred. A purchase with payments or a
			// state outside the four listed is ignored without error.
			if (purchase != null && purchase.isNoPayments())
			{
				if (cantRetailNow())
				{
					LOG.error("Cannot defer the cheque now - shift must be closed.");
					throw new ShiftMustCloseException(ResBundleTechProcess.getString("SHIFT_MUST_CLOSE"));
				}
				// After deferral the entry returns to CLEAR so a new purchase can start.
				checkModule.deferCheck(purchase);
				checkModule.getCurrentPurchaseEntry().setState(StatePurchase.CLEAR);
			}
		}
	}

	private Check createFiscalCheck(PurchaseEntity purchase)
	{
		// This overload throws away the drawer flag; it is used where no drawer decision is
		// needed.
		return createFiscalCheck(purchase, new AtomicBoolean());
	}

	private Check createFiscalCheck(PurchaseEntity purchase, AtomicBoolean openDrawer)
	{
		// The Check is built with the current user as cashier, unlike the copy methods, which use
		// the purchase's session user.
		Check check = new Check(purchase, userModule.getCurrentUser());
		initPaymentsInCheck(check, purchase, openDrawer);
		return check;
	}

	private void initPaymentsInCheck(Check check, PurchaseEntity purchase, AtomicBoolean openDrawer)
	{
		// The payment transaction is initialized before payments are added.
		check.initPaymentTransaction(purchase);
		List<PaymentEntity> paymentEntities = purchase.getPayments();
		// The flag is reset to false only when payments exist, and becomes true if any payment
		// type uses the drawer, unless the purchase is external. Example: cash plus card on an
		// internal purchase, with cash using the drawer, gives true.
		if (paymentEntities != null && !paymentEntities.isEmpty())
		{
			openDrawer.set(false);
			for (PaymentEntity paymentEntity : paymentEntities)
			{
				Payment pay = convertPaymentEntityToVO(paymentEntity);
				check.getPayments().add(pay);
				if (!purchase.isExternal())
				{
					if (paymentEntity.getPaymentSettings().getUseCashDrawer())
					{
						openDrawer.set(true);
					}
				}
			}
		}
	}

	private Payment convertPaymentEntityToVO(PaymentEntity payment)
	{
		PaymentType paymentType = payment.getPaymentSettings();
		// Here the sum is passed as returned by getSumPay, while the copy methods narrow it with
		// longValue().
		return new Payment(paymentType.getName(), paymentType.getPaymentTypeFiscalNum(), payment.getSumPay());
	}

	private String getFiscalizationFailureString(PurchaseEntity purchase)
	{
		return "check = " + purchase + "\nstate = " + checkModule.getCurrentPurchaseEntry().getState();
	}

	private List<ServiceDocument> prepareServiceDocuments(PurchaseEntity purchase)
	{
		// A null purchase or one without service documents yields an immutable empty list.
		if(purchase != null && !purchase.getServiceDocs().isEmpty())
		{
			List<ServiceDocument> result = new ArrayList<>();
			Cashier cashier = makeCashierFromCurrentUser();
			for (ServiceDocument document : purchase.getServiceDocs())
			{
				if (document instanceof SimpleServiceDocument)
				{
					// Empty simple documents are dropped. Example: [empty simple, filled simple,
					// EgaisDocument] with slip printing off gives only the filled simple document.
					if (((SimpleServiceDocument) document).isNotEmpty())
					{
						((SimpleServiceDocument) document).updateDoc(cashier);
						result.add(document);
					}
				}
				else if (document instanceof FiscalDocument)
				{
					((FiscalDocument) document).setCashier(cashier);
					// The cashier is set on an EgaisDocument before the slip setting is checked,
					// so a skipped document is still updated. Service documents of any other type
					// are left out.
					if (document instanceof EgaisDocument && !alcoSettings.isPrintSlip())
					{
						continue;
					}
					result.add(document);
				}
			}
			return result;
		}
		return Collections.emptyList();
	}

	private void printCheck(PurchaseEntity purchase, Check check) throws CashException
	{
		LOG.info("printCheck {}", purchase);
		preparePrintCheck(check, purchase);

		// A purchase without a fiscal number takes the first-print path; one that has a number
		// goes to the reprint branch below.
		if (purchase.getFiscalDocNum() == null)
		{
			Long counter = getProperCheckDBCounter(check);
			String value = fiscalModule.printCheck(check, counter);
			// The print time is stored in the purchase's extended data, formatted with
			// Pattern.DDMMYYYY_HHmm_dash_colon. The document number, sign and check number are
			// copied from the printed check.
			purchase.addExtData(PurchaseExtDataKey.FN_PRINT_DATETIME, Pattern.DDMMYYYY_HHmm_dash_colon.formatter().format(check.getDateForPrint()));
			purchase.setFiscalDocumentNumber(check.getFiscalDocumentNumber());
			purchase.setFiscalDocumentSign(check.getFiscalDocumentSign());
			purchase.setNumber(check.getCheckNumber());
			checkModule.fiscalizeCheck(value);
			LOG.info("fiscalizeCheck complete {}", purchase);
			// The purchase is re-read from the check service after fiscalization, so the event,
			// external processing and service documents all work on the stored entity.
			purchase = checkModule.getCheck();
			LOG.info("checkModule.getCheck() = {}", purchase);
			eventPurchasePrint(purchase);
			// The finally block makes service documents print and the discount get confirmed even
			// if external processing throws, because the check is already fiscal by then.
			try
			{
				externalProcessings.purchaseFiscalized(purchase);
			}
			finally
			{
				// сервисные документы печатаются только после чека при первоначальной печати
				printServiceDocuments(purchase);
				loyalModule.confirmDiscount(purchase);
			}
		}
		else // Данная ситуация возникает при повторной печати чека
		{
			LOG.warn("Чек был фискализирован (КПК = {}), печатаем сервисные документы", purchase.getFiscalDocNum());
			// On a reprint the stored fiscal number is written again, then service documents are
			// printed and the discount is confirmed. Printing the check again is skipped.
			checkModule.fiscalizeCheck(purchase.getFiscalDocNum());
			printServiceDocuments(purchase);
			loyalModule.confirmDiscount(purchase);
		}
	}

	private Long getProperCheckDBCounter(Check check)
	{
		// An annulled check uses the current shift's cancelled-purchase count; any other check
		// uses the shift's last fiscal document number.
		return check.isAnnul() ? checkModule.getCountCancelledPurchase(checkModule.getShift()) : checkModule.getLastFiscalDocNum(checkModule.getShift());
	}

	private void printServiceDocuments(PurchaseEntity purchase) throws CashException
	{
		// A printer error on any document stops the loop and skips fiscalizeProceed, leaving the
		// state unchanged.
		for (ServiceDocument serviceDoc : prepareServiceDocuments(purchase))
		{
			fiscalModule.printServiceDocument(serviceDoc);
		}
		fiscalizeProceed(purchase, true);
	}

	/**
	 * Продолжение работ по чеку после события его фискализации
	 *
	 * @param purchase          - завершенный в фискализации чек
	 * @param fiscalizeOnFinish - фискализовался ли чек сейчас
	 */
	private void fiscalizeProceed(PurchaseEntity purchase, boolean fiscalizeOnFinish)
	{
		// Only a real fiscalization fires the end event and moves to REG_CHECK. That is the state
		// saveCheck needs before it clears the purchase.
		if (fiscalizeOnFinish)
		{
			getTechProcessEvents().eventPurchaseEnd(purchase);
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.REG_CHECK);
		}
	}

	@Override
	public void saveCheck(PurchaseEntity purchase)
	{
		LOG.info("saveCheck {} ", purchase);
		// REG_CHECK clears the stored purchase and returns the entry to CLEAR. WAIT_GOODS is
		// treated as already handled, and any other state is only logged.
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.REG_CHECK)
		{
			checkModule.clearCheck(purchase);
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.CLEAR);
		}
		else if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS)
		{
			LOG.debug("Cheque state already {}. Skip operation", checkModule.getCurrentPurchaseEntry().getState());
		}
		else
		{
			LOG.error("Wrong cheque state {}. Cannot save the cheque.", checkModule.getCurrentPurchaseEntry().getState());
		}
	}

	@Override
	public void openShift(DefaultScenarioListener listener, boolean printDocument)
	{
		// Shift operations, reports and cash movements go straight to the shift helper together
		// with their listeners; this class adds no state checks for them.
		tpShift.openShift(listener, printDocument);
	}

	@Override
	public void closeShift(CloseShiftListener closeShiftListener, boolean external, boolean printDocument)
	{
		tpShift.closeShift(closeShiftListener, external, printDocument);
	}

	@Override
	public void XReport(DefaultScenarioListener listener)
	{
		tpShift.XReport(listener);
	}

	Report createFiscalReportData(ReportShiftEntity reportShift)
	{
		// The current user is recorded as both the cashier and the shift opener. The shift number
		// is null when the report has no shift.
		Report report = new Report();
		Cashier cashier = makeCashierFromCurrentUser();
		report.setCashier(cashier);
		report.setShiftOpener(cashier);
		report.setDocumentNumber(reportShift.getNumber());
		report.setShiftNum(reportShift.getShift() != null ? reportShift.getShift().getNumShift() : null);
		return report;
	}

	@Override
	public void cashIn(CashInScenarioListener callback)
	{
		tpShift.cashIn(callback);
	}

	@Override
	public void cashOut(CashOutScenarioListener cashOutScenaryListener)
	{
		tpShift.cashOut(cashOutScenaryListener);
	}

	private void userLoginSuccess(UserEntity userOut)
	{
		// The cash session is created synchronously before anything else. The resync then runs on
		// the core executor while this thread waits on a new VikiLocker.
		checkModule.createSessionCash(new ru.vallera.pos.check.UserEntity(userOut));
		VikiLocker locker = new VikiLocker();
		CoreExecutor.runAsync(this::resetShiftAndSyncData, TechProcessImpl.class, "resetShiftAndSyncData");
		locker.await();
	}

	private void resetShiftAndSyncData()
	{
		// Shift reset and the search for half-fiscalized checks need the printer.
		if (fiscalModule.isConnected())
		{
			tpShift.resetShift();
			if (checkModule.getShift() != null)
			{
				findNotCommittedChecks();
			}
		}
		// The counters are nulled whether or not the printer is connected. registerRecoveredDoc
		// and deleteRecoveredDocument then return early until the counters are set again.
		dbShiftCounters = null;
		fpShiftCounters = null;
	}

	@Override
	public void eventAccessDenied()
	{
		// Do nothing
	}

	@Override
	public void eventUserLogin(UserEntity loggedUser)
	{
		userLoginSuccess(loggedUser);
	}

	@Override
	public void eventUserLogout(UserEntity loggedUser)
	{
		// Logout only closes the cash session; the purchase state is kept.
		checkModule.closeSessionCash();
	}

	@Override
	public void goToWaitGoods()
	{
		// The method only leaves DISCOUNT or PAYMENTS; other states are logged and left as they
		// are. That is why addPosition and its siblings call it only when in DISCOUNT.
		if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.DISCOUNT && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.PAYMENTS)
		{
			LOG.error("Can't execute goToWaitGoods(). Check state is: {}", checkModule.getCurrentPurchaseEntry().getState());
			return;
		}
		LOG.info("goToWaitGoods");
		// The state is set before payments and discounts are cleared and the loyalty discount is
		// cancelled. The wait-goods event is sent last, with the numbered check.
		checkModule.getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);
		checkModule.clearPayments();
		checkModule.clearDiscounts();

		PurchaseEntity purchase = checkModule.getCheck();
		loyalModule.cancelDiscount(purchase);
		getTechProcessEvents().eventWaitGoods(checkModule.getCheckWithNumber());
	}

	@Override
	public synchronized void goToDiscounts()
	{
		LOG.info("goToDiscounts");
		// Synchronized, so two discount calculations cannot interleave on the same check. Only
		// WAIT_GOODS, DISCOUNT and PAYMENTS are accepted.
		if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.WAIT_GOODS && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.DISCOUNT && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.PAYMENTS)
		{
			LOG.error("Wrong cheque state {}. Cannot go to discounts.", checkModule.getCurrentPurchaseEntry().getState());
			return;
		}
		// Payments are always cleared, because a new discount may change the amount due.
		checkModule.clearPayments();
		PurchaseEntity check = checkModule.getCheck();

		// Discounts are recalculated from scratch for a sale or a refund without a linked sale. A
		// refund by check keeps the discounts of its original sale.
		if (check != null && (check.isSale() || (check.isRefund() && check.getSalePurchase() == null)))
		{
			checkModule.clearDiscounts();
			check = checkModule.getCheck();
		}
		// An empty check returns without changing state, although its payments have already been
		// cleared.
		if (check == null || check.getPositions() == null || check.getPositions().size() == 0)
		{
			return;
		}
		checkModule.getCurrentPurchaseEntry().setState(StatePurchase.DISCOUNT);
		ShiftEntity originalCheckShift = check.getShift();
		// A check without a shift is given the current shift only for the loyalty calculation. It
		// is reset to null afterwards so the stored entity keeps no shift.
		if (null == originalCheckShift)
		{
			check.setShift(checkModule.getShift());
		}
		// A refund by check uses the full-refund calculation and sends no discount event. Other
		// checks send the new discount total.
		if (check.isRefundByCheck())
		{
			loyalModule.doDiscountForFullRefund(check);
		}
		else
		{
			loyalModule.doDiscount(check);
			getTechProcessEvents().eventPurchaseDiscount(checkModule.getCheckWithNumber(), check.getDiscountValueTotal());
		}

		if (null == originalCheckShift)
		{
			check.setShift(null);
		}

		// The updated entity is saved first, and then the prices of the check's excise bottles are
		// updated.
		checkModule.updatePurchaseEntity(check);
		checkModule.updateExciseBottlesPrices(check);
	}

	@Override
	public synchronized void goToDiscountsForDefer()
	{
		LOG.info("goToDiscounts");
		// Unlike goToDiscounts, neither payments nor discounts are cleared here. The full-refund
		// calculation is used for every check.
		if (checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.WAIT_GOODS && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.DISCOUNT && checkModule.getCurrentPurchaseEntry().getState() != StatePurchase.PAYMENTS)
		{
			LOG.error("Wrong cheque state {}. Cannot go to discounts.", checkModule.getCurrentPurchaseEntry().getState());
			return;
		}

		PurchaseEntity check = checkModule.getCheck();

		if (check == null || check.getPositions() == null || check.getPositions().size() == 0)
		{
			return;
		}
		checkModule.getCurrentPurchaseEntry().setState(StatePurchase.DISCOUNT);
		ShiftEntity originalCheckShift = check.getShift();

		if (null == originalCheckShift)
		{
			check.setShift(checkModule.getShift());
		}

		loyalModule.doDiscountForFullRefund(check);

		if (null == originalCheckShift)
		{
			check.setShift(null);
		}

		checkModule.updatePurchaseEntity(check);
		checkModule.updateExciseBottlesPrices(check);
	}

	@Override
	public void goToPayments()
	{
		LOG.info("goToPayments");
		// Payment entry opens only from DISCOUNT or WAIT_GOODS. Any other state, PAYMENTS
		// included, is ignored without a log.
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT || checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.WAIT_GOODS)
		{
			checkModule.getCurrentPurchaseEntry().setState(StatePurchase.PAYMENTS);
		}
	}

	@Override
    public void addPayment(PaymentEntity payment)
	{
		LOG.info("addPayment {} {}", payment.getClass().getSimpleName(), payment.getSumPay());
		// A payment outside PAYMENTS is logged and dropped; the caller gets no exception.
		if (checkModule.getCurrentPurchaseEntry().getState() == StatePurchase.PAYMENTS)
		{
			checkModule.addPayment(payment);
		}
		else
		{
			LOG.error("Cannot add payment due to incorrect check state. State is: {}, but PAYMENTS is needed", checkModule.getCurrentPurchaseEntry().getState());
		}
	}

	@Override
	public ProductEntity searchProduct(String code)
	{
		return catalogModule.searchProduct(code);
	}

	@Override
	public void checkCanceled(PurchaseEntity purchase)
	{
		// Callbacks from the check service on cancellation or deletion both revoke the loyalty
		// discount for that purchase.
		loyalModule.cancelDiscount(purchase);
	}

	@Override
	public void checkDeleted(PurchaseEntity purchase)
	{
		loyalModule.cancelDiscount(purchase);
	}

	/**
	 * Package-private so the shift helper can build cashiers for its own documents.
	 */
	Cashier makeCashierFromCurrentUser()
	{
		return new Cashier(userModule.getCurrentUser());
	}

	private void registerRecoveredDoc()
	{
		try
		{
			// The last stored purchase has its loyalty discount confirmed. Any exception,
			// including the absence of a last document, is only logged so recovery can go on.
			DocumentEntity lastDoc = checkModule.getLastDocument();
			if (lastDoc instanceof PurchaseEntity)
			{
				PurchaseEntity p = (PurchaseEntity) lastDoc;
				loyalModule.confirmDiscount(p);
			}
		}
		catch (Exception e)
		{
			LOG.error("There's no last document.");
		}

		if (dbShiftCounters == null || dbShiftCounters.getDocToRecover() == null)
		{
			//не обнаружена ошибка
			return;
		}

		// Recovery is attempted only while the database shift is open. Each branch checks that the
		// printer counter is exactly one ahead of the database counter, which shows the printer
		// registered the document.
		if (dbShiftCounters.isShiftOpen())
		{
			// The fiscal number suffix is taken from the printer's SPND, or is empty when the
			// printer counters or SPND are missing. Example: printer count 42 gives "42;" followed
			// by that suffix.
			String spnd = Optional.ofNullable(fpShiftCounters).map(ShiftStatusData::getSPND).map(Objects::toString).orElse("");

			DocumentEntity docToRecover = dbShiftCounters.getDocToRecover();
			if (docToRecover instanceof PurchaseEntity)
			{
				//Печатали чек
				PurchaseEntity purchase = (PurchaseEntity) docToRecover;
				//Случай, когда чек зарегистрирован
				if (purchase.getCheckStatus() == CheckStatus.Registered || (purchase.getCheckStatus() == null && purchase.isTotalPaid()))
				{
					if (registeredCheckCanBeRegisteredOnRecover(dbShiftCounters.getLastKpk(), fpShiftCounters.getLastKpk()))
					{
						purchase.setFiscalDocNum(fpShiftCounters.getLastKpk() + ";" + spnd);
						checkModule.fiscalizeRecoveredCheck(purchase);
						dbShiftCounters.setDocToRecover(null);
						LOG.info("Восстановленный чек ({}) зарегистрирован.", purchase);
						externalProcessings.purchaseFiscalizedRecovery(purchase);
					}
					else
					{
						// When the counters do not line up, the purchase was not printed and is
						// marked as a cancelled fiscalization.
						checkModule.fiscalizeCanceled(purchase);
					}
				}
				else if (purchase.getCheckStatus() == CheckStatus.Cancelled)
				{
					// Annulled checks are matched on the cancellation counter rather than the last
					// document number.
					if (dbShiftCounters.getCountAnnul().equals(fpShiftCounters.getCountAnnul() - 1))
					{
						purchase.setFiscalDocNum(fpShiftCounters.getCountAnnul() + ";" + spnd);
						checkModule.cancelCheck(purchase);
						dbShiftCounters.setDocToRecover(null);
						LOG.info("Восстановленный аннулированный чек зарегистрирован.");
					}
					else
					{
						checkModule.fiscalizeCanceled(purchase);
					}
				}
				else
				{
					LOG.warn("Некорректный чек для восстановления.");
				}
			}
			else if (docToRecover instanceof IntroductionEntity)
			{
				//Случай, когда внесение зарегистрировано
				if (dbShiftCounters.getCountCashIn().equals(fpShiftCounters.getCountCashIn() - 1))
				{
					IntroductionEntity document = (IntroductionEntity) docToRecover;
					document.setFiscalDocNum(fpShiftCounters.getCountCashIn() + ";" + spnd);
					checkModule.saveIntroduction(document);
					dbShiftCounters.setDocToRecover(null);
					LOG.info("Восстановленный чек внесения зарегистрирован.");
				}
			}
			else if (docToRecover instanceof WithdrawalEntity)
			{
				//Случай, когда изъятие зарегистрировано
				if (cashOutCanBeRegisteredOnRecover(dbShiftCounters.getCountCashOut(), fpShiftCounters.getCountCashOut()))
				{
					WithdrawalEntity document = (WithdrawalEntity) docToRecover;
					document.setFiscalDocNum(fpShiftCounters.getCountCashOut() + ";" + spnd);
					// Inventories are dropped before the recovered withdrawal is saved.
					document.setInventories(null);
					checkModule.saveWithdrawal(document);
					dbShiftCounters.setDocToRecover(null);
					LOG.info("Восстановленный чек изъятия зарегистрирован.");
				}
			}
			else if (docToRecover instanceof ReportShiftEntity)
			{
				//Случай, когда Z отчет зарегистрирован
				ReportShiftEntity document = (ReportShiftEntity) docToRecover;
				if (zReportCanBeRegisteredOnRecover(document, dbShiftCounters.getLastKpk(), fpShiftCounters.getLastKpk()))
				{
					document.setFiscalDocNum(fpShiftCounters.getLastKpk() + ";" + spnd);
					// The report's shift is made current before the report is saved. The shift is
					// then closed, completing the interrupted Z-report.
					checkModule.setShiftToWork(document.getShift());
					checkModule.saveReportShift(document);
					dbShiftCounters.setDocToRecover(null);
					LOG.info("Восстановленный Z отчет зарегистрирован.");

					checkModule.closeShift(checkModule.getShift());
					LOG.info("Смена была успешно закрыта.");
				}
			}
			else
			{
				LOG.warn("Некорректный документ для восстановления:{}", docToRecover);
			}
		}
	}

	private void deleteRecoveredDocument()
	{
		if (dbShiftCounters == null || dbShiftCounters.getDocToRecover() == null)
		{
			//не обнаружена ошибка
			return;
		}
		else
		{
			// Purchases are never deleted here; they are handled by fiscalizeCanceled or
			// restoreNonFiscalChecks. Any other document still pending after registration was not
			// printed and is removed.
			final DocumentEntity docToDelete = dbShiftCounters.getDocToRecover() instanceof PurchaseEntity ? null : dbShiftCounters.getDocToRecover();
			if (docToDelete != null)
			{
				checkModule.deleteDocumentFromDB(docToDelete);
				LOG.info("Незарегистрированный документ удален: {}", docToDelete);
			}
		}
	}

	@Override
	public void eventPurchaseAnnul(PurchaseEntity purchase)
	{
		// These listener methods forward each purchase event unchanged to the events object.
		getTechProcessEvents().eventPurchaseAnnul(purchase);
	}

	@Override
	public void eventPurchaseStartAnnul(PurchaseEntity purchase)
	{
		getTechProcessEvents().eventPurchaseStartAnnul(purchase);
	}

	@Override
	public void eventPurchaseStartDefer(PurchaseEntity purchase)
	{
		getTechProcessEvents().eventPurchaseStartDefer(purchase);

	}

	@Override
	public void eventPurchasePrint(PurchaseEntity purchase)
	{
		getTechProcessEvents().eventPurchasePrint(purchase);
	}

	@Override
	public void eventPurchaseCopyPrint(PurchaseEntity purchase)
	{
		getTechProcessEvents().eventPurchaseCopyPrint(purchase);
	}

	private TechProcessEvents getTechProcessEvents()
	{
		return techProcessEvents;
	}

	@Override
	public void printCorrection(Correction correction) throws CashException
	{
		// The correction is stored as a check, and the entry is set to WAIT_GOODS. getCheck must
		// then return that purchase, since it is used without a null test.
		checkModule.addCorrection(correction);
		checkModule.getCurrentPurchaseEntry().setState(StatePurchase.WAIT_GOODS);
		PurchaseEntity purchase = checkModule.getCheck();
		if (purchase.getFiscalDocNum() == null)
		{
			checkModule.fiscalizeStart();
		}

		try
		{
			String value = fiscalModule.printCorrection(correction);
			purchase.setFiscalDocumentNumber(correction.getFiscalDocumentNumber());
			purchase.setFiscalDocumentSign(correction.getFiscalDocumentSign());
			checkModule.fiscalizeCheck(value);
		}
		catch (FiscalPrinterException e)
		{
			// If printing fails, the stored purchase is deleted and the error rethrown.
			checkModule.deleteDocumentFromDB(purchase);
			throw e;
		}
		finally
		{
			// The finally block runs even on failure: it moves the entry to REG_CHECK, and
			// saveCheck then clears it back to CLEAR.
			fiscalizeProceed(purchase, true);
			saveCheck(purchase);
		}
	}

	void setBanknotesFromWithdrawal(WithdrawalEntity withdrawal, Money money)
	{
		if (withdrawal.getInventories() != null)
		{
			// The inventory list is sorted in place by the natural order of InventoryEntity, and
			// one bank note per entry is appended to money. A null inventory list leaves money
			// unchanged.
			Collections.sort(withdrawal.getInventories());

			for (InventoryEntity inventory : withdrawal.getInventories())
			{
				BankNote bankNote = new BankNote();

				bankNote.setValue(inventory.getBankNoteValue());
				bankNote.setCount(inventory.getCount());

				money.getBankNotes().add(bankNote);
			}
		}
	}

	@Override
	public boolean isOperationLocked()
	{
        return locked.get();
	}

	/**
	 * If the flag is already free it is set at once and the callback is not run. Otherwise the
	 * flag is polled once a second. After the first second of waiting, onLongWait runs once and is
	 * then forgotten. After ten minutes a CashException("Касса занята") is thrown. Example: a lock
	 * held for three seconds runs the callback once, then takes the lock.
	 */
	public void lockOperation(@Nullable Runnable onLongWait)
	{
		Timer timer = Timer.of(Duration.ofMinutes(10));
        while (locked.get())
		{
			ThreadUtils.sleep(Duration.ofSeconds(1));
			if (onLongWait != null && timer.getElapsed().getSeconds() >= 1)
			{
				onLongWait.run();
				onLongWait = null;
			}
			if (timer.isExpired())
			{
				throw new CashException("Касса занята");
			}
		}

		locked.set(true);
	}

	@Override
	public void unlockOperation()
	{
        // The flag is cleared no matter which caller set it.
        locked.set(false);
	}

	public CheckService getCheckService()
	{
		// Gives callers direct access to the shared check service.
		return checkModule;
	}

}
