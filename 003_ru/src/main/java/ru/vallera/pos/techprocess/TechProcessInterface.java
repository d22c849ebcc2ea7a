/*
 * Declares the operations callers drive on the tech process: finding products, editing positions
 * and payments, moving between the goods, discount and payment stages, and closing, deferring,
 * saving or fiscalizing a check. It also covers printing copies and reports, running shift and
 * cash scenarios, and an operation lock that a caller sets with a stop action and later releases.
 * Check-level calls report failure by throwing, while the scenario calls return nothing and take a
 * listener instead.
 */
package ru.vallera.pos.techprocess;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.payments.PaymentEntity;

public interface TechProcessInterface {

	/**
	 * напечатать полную копию чека
	 * @param purchase
	 * @throws FiscalPrinterException 
	 */
	public void printFullCheckCopy(PurchaseEntity purchase) throws FiscalPrinterException;

	public ProductEntity searchProduct(String candidate);

	/**
	 * Returns a boolean and may also throw any Exception, so callers need to handle both a false
	 * result and a failure.
	 */
	public boolean addPosition(PositionEntity position, InsertType insertType) throws Exception;

	public void changePosition(PositionEntity position);

	public void addPayment(PaymentEntity pb) throws Exception;

	public void cancelCheck() throws Exception;

	public void goToDiscounts();

	public void goToDiscountsForDefer();

	public void goToPayments();

	public void deletePosition(PositionEntity position) throws CashException;

	public void goToWaitGoods();

	public void printDeferCheck(PurchaseEntity purchase, boolean printDeferReceipt, boolean printCourierSlip) throws FiscalPrinterException;

	/**
	 * Fiscalizing and tare printing throw CashException, whereas the copy and defer printing calls
	 * throw FiscalPrinterException.
	 */
	public void fiscalizeCheck(PurchaseEntity purchase) throws CashException;

	public void deferCheck(PurchaseEntity purchase);

	public void saveCheck(PurchaseEntity purchase);

	public void printCheckCopy(PurchaseEntity purchase) throws FiscalPrinterException;

	public void printSecondCheck(PurchaseEntity purchase) throws FiscalPrinterException;

	public void printTareOpenDocument(PurchaseEntity purchase) throws CashException;

	/**
	 * cashOut, openShift, closeShift, cashIn and XReport declare no checked exceptions and return
	 * nothing. The listener type sets which callbacks can carry results back; CloseShiftListener,
	 * for instance, has percentDone, errorTryRepeat and finish with the set of errors.
	 */
	public void cashOut(CashOutScenarioListener listener);

	public void openShift(DefaultScenarioListener listener, boolean fromTrivialProcess);

	public void closeShift(CloseShiftListener listener, boolean noDialogs, boolean forIntegration);

	public void cashIn(CashInScenarioListener listener);

	public void XReport(DefaultScenarioListener listener);

	public void printCorrection(Correction correction) throws CashException;

	public void printDepartReport(DepartReport departReport) throws FiscalPrinterException;

	/**
	 * Печать отчета о состоянии расчетов на текущий момент
	 * @throws CashException
	 */
	public void printCurrentFNReport() throws CashException;

	/**
	 * Идёт ли сейчас операция (которую нельзя прерывать)
	 * @return
	 */
	boolean isOperationLocked();

	/**
	 * Запрещаем текущий пользователю операции, кроме отмены текущей
	 */
	void lockOperation(Runnable stopRunnable);

	/**
	 * Разрешаем юзеру опять поработать
	 */
	void unlockOperation();

	/**
	 * Получить сервис для работы с чеком
	 * @return
	 */
	CheckService getCheckService();
}
