/*
 * Emulates a fiscal printer on an ordinary receipt printer. Documents are printed as text lines
 * and barcodes through the ReceiptPrinter, while shift, document and cash counters live in a
 * FiscalPrinterData object that start loads and updateState saves after each change. printDocument
 * is the main path: it prints the sections, raises the document counter, then updates the sale,
 * return, cash or shift counters according to the document type. Most getters read
 * FiscalPrinterData and turn any exception into a FiscalPrinterException through prepareException,
 * which also logs it. The printer field is never assigned here, so it must be set before any
 * printing call.
 */
package ru.vallera.pos.fiscalprinter.nonfiscalmode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.fiscalprinter.DocumentSection;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LastDocumentData;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.ResBundleFiscalPrinter;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.utils.time.Now;

public abstract class AbstractNonFiscalModePrinter implements FiscalPrinterPlugin {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractNonFiscalModePrinter.class);
	/**
	 * Marker that splits a line into alternating text and barcode pieces, for example
	 * "A@barcode@123@barcode@B" gives Text "A", BarCode "123", Text "B".
	 */
	private static final String BAR_CODE_SEPARATOR = "@barcode@";

	/**
	 * Holds the counters and shift state; created in the constructor so getters work even before
	 * start.
	 */
	protected FiscalPrinterData fiscalData;

	protected ReceiptPrinter printer;

	/**
	 * Kept only in memory, starting at 1; it is not written to fiscalData.
	 */
	private long cashNumber = 1;

	/**
	 * Stays null until start gets past loading state and reading settings, and getInfo returns it
	 * as is.
	 */
	private NonFiscalModeFPInfo fpInfo;

	protected AbstractNonFiscalModePrinter() {
		fiscalData = new FiscalPrinterData();
	}

	@Override
	public void start() throws FiscalPrinterException {
		// Every failure is only logged, so start never throws; if it fails early, fpInfo stays
		// null. loadState runs first so getRegNum can find a stored registration number.
		try {
			fiscalData.loadState();
			fpInfo = new NonFiscalModeFPInfo(SettingsManager.getSettings(CashSettings.class).getShopINN(), getRegNum());
			refreshTax20();
		} catch (Exception e) {
			logException(e);
		}
	}

	private static void logException(Exception fpe) {
		LOG.error(fpe.getMessage(), fpe);
	}

	private static void logInfo(String info) {
		LOG.info(info);
	}

	@Override
	public long getLastFiscalDocumentNumber() throws FiscalPrinterException {
		try {
			return fiscalData.getFiscalDocumentNumber();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public LastDocumentData getLastDocumentData() {
		try {
			return new LastDocumentData()
					.setFiscalDocumentNumber(fiscalData.getFiscalDocumentNumber())
					.setFiscalDocumentSign(fiscalData.getFiscalDocumentSign());
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	/**
	 * Builds a number only when none is stored, as "NFM.0.<cash number>.<current millis>", for
	 * example "NFM.0.3.<millis>" for cash 3, and keeps it in fiscalData so later calls return the
	 * same value.
	 */
	private String getRegNum() throws FiscalPrinterException {
		String result = fiscalData.getRegNum();
		if (result == null) {
			result = "NFM.0." + SettingsManager.getSettings(CashSettings.class).getCashNumber() + "." + System.currentTimeMillis();
			fiscalData.setRegNum(result);
		}
		return result;
	}

	@Override
	public long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException {
		try {
			return fiscalData.getShiftNum();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public boolean isShiftOpen() throws FiscalPrinterException {
		try {
			return fiscalData.isShiftOpen();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	/**
	 * Changes the shared Tax constants for the whole program: rates 20 and 120 when the flag is
	 * set, otherwise 18 and 118. It runs at start and after each shift opening.
	 */
	protected void refreshTax20() {
		if (fiscalData.isTax20Activate()) {
			Tax.NDS_20.setDescription("НДС 20%");
			Tax.NDS_20.setRate(20);
			Tax.NDS_20_CALCULATED.setDescription("НДС Расчетная 20%");
			Tax.NDS_20_CALCULATED.setRate(120);
		} else {
			Tax.NDS_20.setDescription("НДС 18%");
			Tax.NDS_20.setRate(18);
			Tax.NDS_20_CALCULATED.setDescription("НДС Расчетная 18%");
			Tax.NDS_20_CALCULATED.setRate(118);
		}
	}

	@Override
	public void openShift(Cashier cashier, boolean printDocument) throws FiscalPrinterException {
		try {
			// Counters are reset before the shift is marked open and saved, so the new shift
			// starts from zero. Nothing is printed, and the cashier and printDocument arguments
			// are not used.
			fiscalData.resetShiftCounters();
			fiscalData.setShiftOpen();
			fiscalData.updateState();
			refreshTax20();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	/**
	 * Returns the SPND counter, which printDocument and printServiceDocument raise for every
	 * document they print.
	 */
	public long getLastDocNum() throws FiscalPrinterException {
		try {
			return fiscalData.getSPND();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public long getLastDocNumAfterCheckFiscalization() throws FiscalPrinterException {
		return getLastDocNum();
	}

	@Override
	public ShiftCounters getShiftCounters() throws FiscalPrinterException {
		// Each value is logged and then copied. The cash end sum is the running cash amount, not a
		// stored per-shift value.
		ShiftCounters sc = new ShiftCounters();
		logInfo("cashAmount =" + getCashAmount());
		sc.setSumCashEnd(getCashAmount());
		logInfo("sumSale =" + fiscalData.getSumSale());
		sc.setSumSale(fiscalData.getSumSale());
		logInfo("sumReturn =" + fiscalData.getSumReturn());
		sc.setSumReturn(fiscalData.getSumReturn());
		logInfo("countSale =" + fiscalData.getCountSale());
		sc.setCountSale(fiscalData.getCountSale());
		logInfo("countReturn =" + fiscalData.getCountReturn());
		sc.setCountReturn(fiscalData.getCountReturn());
		logInfo("sumCashIn =" + fiscalData.getSumCashIn());
		sc.setSumCashIn(fiscalData.getSumCashIn());
		logInfo("sumCashOut =" + fiscalData.getSumCashOut());
		sc.setSumCashOut(fiscalData.getSumCashOut());
		logInfo("countCashIn =" + fiscalData.getCountCashIn());
		sc.setCountCashIn(fiscalData.getCountCashIn());
		logInfo("countCashOut =" + fiscalData.getCountCashOut());
		sc.setCountCashOut(fiscalData.getCountCashOut());
		logInfo("sumSaleCash =" + fiscalData.getSumSaleCash());
		sc.setSumCashPurchase(fiscalData.getSumSaleCash());
		logInfo("sumReturnCash =" + fiscalData.getSumReturnCash());
		sc.setSumCashReturn(fiscalData.getSumReturnCash());
		logInfo("sumSaleCashless =" + fiscalData.getSumSaleCashless());
		sc.setSumCashlessPurchase(fiscalData.getSumSaleCashless());
		logInfo("sumReturnCashless =" + fiscalData.getSumReturnCashless());
		sc.setSumCashlessReturn(fiscalData.getSumReturnCashless());
		return sc;
	}

	@Override
	public void printCheck(Check check) throws FiscalPrinterException {
		// Prints nothing from the check; it only probes the printer, so an unavailable printer
		// shows up as an exception. Counters change only in printDocument.
		isPrinterAvailable();
	}

	@Override
	public void printMoneyDocument(Money moneyDocument, Long sybasePKB) throws FiscalPrinterException {
		isPrinterAvailable();
	}

	@Override
	public void printXReport(Report xReport) throws FiscalPrinterException {
		// With an empty section list only the feed and cut are printed, but printDocument still
		// counts the report. A Z report that is not a copy also closes the shift there.
		printDocument(new ArrayList<DocumentSection>(), xReport);
	}

	@Override
	public void printZReport(Report zReport, boolean printDocument) throws FiscalPrinterException {
		printDocument(new ArrayList<DocumentSection>(), zReport);
	}

	@Override
	public LocalDateTime getDate() throws FiscalPrinterException {
		return fiscalData.getDate();
	}

	/**
	 * Probes the printer by printing an empty line; any failure becomes a FiscalPrinterException.
	 */
	private void isPrinterAvailable() throws FiscalPrinterException {
		try{
			printer.printLine("");
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public boolean isMoneyDrawerOpen() throws FiscalPrinterException {
		// Not wrapped, so exceptions from the printer reach the caller unchanged.
		return printer.isCashDrawerOpen();
	}

	@Override
	public void openMoneyDrawer() throws FiscalPrinterException {
		printer.openCashDrawer();
	}

	@Override
	public void setDate(LocalDateTime date) throws FiscalPrinterException {
		fiscalData.setDate(date);
	}

	@Override
	public void printServiceDocument(SimpleServiceDocument document) throws FiscalPrinterException {
		try {
			printer.openDocument();

			printer.setFont(Font.NORMAL);
			for (Row row : document.getRows()) {
				// Without barcode support every row, barcodes included, is printed as its text
				// value. With support, rows that are neither Text nor BarCode are skipped.
				if (row instanceof Text || !isBarCodeSupported()) {
					printer.printLine(row.getValue());
				} else if (row instanceof BarCode) {
					printer.printBarcode((BarCode) row);
				}
			}
			printer.skipAndCut();

			printer.closeDocument();

			// The counter rises only after the document is closed, so a failed print leaves it
			// unchanged.
			fiscalData.incSPND();
			fiscalData.updateState();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public long getCashNumber() throws FiscalPrinterException {
		return cashNumber;
	}

	@Override
	public void setCashNumber(long cashNumber) throws FiscalPrinterException {
		this.cashNumber = cashNumber;
	}

	@Override
	public int getMaxCharRow() {
		return printer.getMaxCharRow(Font.NORMAL);
	}

	@Override
	public long getShiftNumber() throws FiscalPrinterException {
		try {
			return fiscalData.getShiftNum();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public long getCountCashIn() throws FiscalPrinterException {
		try {
			return fiscalData.getCountCashIn();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public long getCountCashOut() throws FiscalPrinterException {
		try {
			return fiscalData.getCountCashOut();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public long getCountAnnul() throws FiscalPrinterException {
		try {
			return fiscalData.getCountAnnul();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public long getSPND() throws FiscalPrinterException {
		try {
			return fiscalData.getSPND();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public long getCashAmount() throws FiscalPrinterException {
		try {
			return fiscalData.getCashAmount();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	@Override
	public StatusFP getStatus() throws FiscalPrinterException {
		LOG.info(" getStatus ");
		try {
			return printer.getStatus();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	/**
	 * Returns null for every shift number, so callers have to handle a missing result.
	 */
	@Override
	public ShiftCounters getShiftCounters(long shiftNumber) throws FiscalPrinterException {
		return null;
	}

	@Override
	public LocalDateTime getLastFiscalOperationDate() {
		// Reports the current time rather than the time of any stored operation.
		return Now.localDateTime();
	}

	@Override
	public void postProcessNegativeScript() throws FiscalPrinterException {
		stop();
	}

	@Override
	public void printDocument(List<DocumentSection> document, FiscalDocument fiscalDocument) throws FiscalPrinterException {
		try {
			// Printing comes first. If it throws, no counter changes and nothing is saved.
			printDocumentByTemplate(document);
			fiscalData.incSPND();
			if (fiscalDocument instanceof Check) {
				Check check = (Check) fiscalDocument;
				// An annulled check only raises the annul count. Copies, deferred checks and
				// FullCheckCopy documents change no money counters, though SPND has already been
				// raised.
				if (check.isAnnul()) {
					fiscalData.incCountAnnul();
				} else if (!check.isCopy() && !check.isDefer() && !(check instanceof FullCheckCopy)) {
					fiscalData.incFiscalDocumentNumber();
					long payments_summ = 0;
					long cash_summ = 0;
					for (Payment p : check.getPayments()) {
						payments_summ += p.getSum();
						// Payment index 0 counts as cash, and every other index counts as
						// cashless.
						if (p.getIndexPayment() == 0) {
							cash_summ += p.getSum();
						}
					}

					if (check.getType() == CheckType.INFLOW) {
						// surch is the change, meaning payments above the check total. Example:
						// total 950 paid with 1000 in cash gives surch 50, so cash amount and
						// sumSale each grow by 950, sumSaleCash by 1000 and sumSaleCashless by 0.
						long surch = payments_summ - check.getCheckSumEnd();
						fiscalData.incCashAmount(cash_summ - surch);
						fiscalData.incSumSale(payments_summ - surch);
						fiscalData.incSumSaleCash(cash_summ);
						fiscalData.incSumSaleCashless(payments_summ - cash_summ);
						fiscalData.incCountSale();
					} else if (check.getType() == CheckType.INFLOW_REFUND) {
						// A refund takes the whole cash part out of the drawer with no change
						// correction, and it adds to the return totals.
						fiscalData.decCashAmount(cash_summ);
						fiscalData.incSumReturn(payments_summ);
						fiscalData.incSumReturnCash(cash_summ);
						fiscalData.incSumReturnCashless(payments_summ - cash_summ);
						fiscalData.incCountReturn();
					} else if (check.getType() == CheckType.OUTFLOW) {
						// Outflow checks only move the cash amount. An outflow refund adds cash
						// minus change, the same way a sale does, but leaves the sale totals
						// alone.
						fiscalData.decCashAmount(cash_summ);
					} else if (check.getType() == CheckType.OUTFLOW_REFUND) {
						long surch = payments_summ - check.getCheckSumEnd();
						fiscalData.incCashAmount(cash_summ - surch);
					}
				}
			} else if (fiscalDocument instanceof Report) {
				// Only an original Z report raises the shift number and the fiscal document number
				// and closes the shift. The counters stay as they are until the next openShift
				// resets them.
				if ((((Report) fiscalDocument).isZReport()) && !((Report) fiscalDocument).isCopy()) {
					fiscalData.incShiftNum();
					fiscalData.incFiscalDocumentNumber();
					fiscalData.setShiftClose();
				}
			} else if (fiscalDocument instanceof Money) {
				Money money = (Money) fiscalDocument;
				// Cash-in and cash-out change only their own counts and sums, not the cash amount.
				// Other operation types change nothing.
				if (money.getOperationType() == InventoryOperationType.CASH_IN) {
					fiscalData.incCountCashIn();
					fiscalData.incSumCashIn(((Money) fiscalDocument).getValue());
				} else if (money.getOperationType() == InventoryOperationType.CASH_OUT) {
					fiscalData.incCountCashOut();
					fiscalData.incSumCashOut(((Money) fiscalDocument).getValue());
				}
			}
			// One save after all counter changes, so a document's updates are stored together.
			fiscalData.updateState();
		} catch (Exception e) {
			throw prepareException(e);
		}
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw prepareException(e)".
	 * A null argument gives the wrong-template error. A FiscalPrinterException passes through
	 * unchanged, and any other exception is replaced by a generic unknown error after it is
	 * logged.
	 */
	protected FiscalPrinterException prepareException(Exception e) {
		if (e == null) {
			final FiscalPrinterException fpe = new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_WRONG_TEMPLATE"),
					CashErrorType.FISCAL_ERROR);
			logException(fpe);
			return fpe;
		}
		logException(e);
		return (e instanceof FiscalPrinterException) ? (FiscalPrinterException) e : new FiscalPrinterException(ResBundleFiscalPrinter.getString("UNKNOWN_ERROR"), CashErrorType.FISCAL_ERROR);
	}

	/**
	 * Печатаем документ по заданному шаблону
	 */
	private void printDocumentByTemplate(List<DocumentSection> sectionList) {
		// Each section is printed in order, then the paper is fed and cut. An empty list prints
		// only the cut.
		printer.openDocument();
		for (DocumentSection section : sectionList) {
			printSection(section.getContent());
		}
		printer.skipAndCut();
		printer.closeDocument();
	}

	private void printSection(List<FontLine> stringList) throws FiscalPrinterException {
		for (FontLine line : stringList) {
			// Null lines and lines with empty content are skipped.
			if (line != null && !line.getContent().isEmpty()) {
				printLine(line);
			}
		}
	}

	/**
	 * The font is set before printing. Barcode markers are parsed only when the printer supports
	 * barcodes; otherwise the line, markers included, is printed as plain text.
	 */
	public void printLine(FontLine line) throws FiscalPrinterException {
		printer.setFont(line.getFont());
		if (isBarCodeSupported() && containsBarCode(line.getContent())) {
			for (Row printObject : parseLineContent(line.getContent())) {
				if (printObject instanceof Text) {
					printer.printLine(printObject.getValue());
				} else if (printObject instanceof BarCode) {
					printer.printBarcode((BarCode) printObject);
				}
			}
		} else {
			printer.printLine(line.getContent());
		}
	}

	protected boolean containsBarCode(String content) {
		return content.contains(BAR_CODE_SEPARATOR);
	}

	protected List<Row> parseLineContent(String content) {
		// Even tokens become Text and odd ones become BarCode. String.split keeps a leading empty
		// token but drops trailing ones, so "@barcode@123" gives an empty Text and then BarCode
		// "123", while "A@barcode@123@barcode@" gives only "A" and "123".
		String[] tokens = content.split(BAR_CODE_SEPARATOR);
		List<Row> printObjects = new ArrayList<>();

		for (int i = 0; i < tokens.length; i++) {
			if (i % 2 == 0) {
				printObjects.add(new Text(tokens[i]));
			} else {
				printObjects.add(new BarCode(tokens[i]));
			}
		}
		return printObjects;
	}

	@Override
	public int getMaxCharRow(Font font) {
		return printer.getMaxCharRow(font);
	}


	/**
	 * Ignores its arguments and prints nothing; printing goes through printDocument.
	 */
	public void print(List<FontLine> stringList, FiscalDocument document) throws FiscalPrinterException {
	}

	/**
	 * The shop organization and address setters ignore their values, so nothing about the shop is
	 * stored.
	 */
	@Override
	public void setShopOrganization(String shopOrganization) throws FiscalPrinterException {
	}

	@Override
	public void setShopAddress(String shopAddr) throws FiscalPrinterException {
	}

	public boolean isBarCodeSupported() {
		return printer.isBarCodeSupported();
	}

	@Override
	public FiscalPrinterInfo getInfo() {
		return fpInfo;
	}

	/**
	 * Always reports this printer as an emulator.
	 */
	public boolean isEmulator() {
		return true;
	}
}
