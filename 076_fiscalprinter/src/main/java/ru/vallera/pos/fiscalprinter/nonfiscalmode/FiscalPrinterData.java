/*
 * Keeps the counters and state of a printer that has no fiscal mode in a key-value text file under
 * the fiscal printer module directory, with every number and flag stored as text. Each setter
 * changes the in-memory Properties and then rewrites the whole file through updateState, so every
 * inc* call reads, adds and saves at once. A missing numeric or boolean key is filled on first
 * read by setInitialState plus resetShiftCounters, and the read is then retried. loadState should
 * run before the counters are used, so that stored values are read rather than replaced by these
 * defaults.
 */
package ru.vallera.pos.fiscalprinter.nonfiscalmode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.cynelin.key.CynelinKeyData;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

/**
 * Класс для хранения состояния и значений счетчиков фискальника в файле формата .properties
 */
public class FiscalPrinterData {

	private static final String COUNTERS_EMULATOR_FILE = "counters.emulator.properties";
	/**
	 * Used by both loadState and updateState; its parent directory is created on every save, so
	 * the file can be written on first start.
	 */
	private final Path countersFile = Constants.PATH_MODULES.resolve(Constants.FISCAL_PRINTER).resolve(COUNTERS_EMULATOR_FILE);
	/**
	 * In-memory copy that every getter reads; the file is read only in loadState, and
	 * Properties.load adds or replaces keys without clearing the ones already held.
	 */
	private final Properties properties = new Properties();

	public void setSenderEmail(String senderEmail) {
		setStringProperty("SenderEmail", senderEmail);
	}

	public String getSenderEmail() {
		return getStringProperty("SenderEmail");
	}

	public String getRegNum() {
		return getStringProperty("RegNum");
	}

	public void setRegNum(String regNum) {
		setStringProperty("RegNum", regNum);
	}

	public boolean isShiftOpen() throws FiscalPrinterException {
		return getBooleanProperty("ShiftOpen");
	}

	public void setShiftOpen() {
		setBooleanProperty("ShiftOpen", true);
		// The open time is saved with the same pattern that getShiftOpenTime parses it with; each
		// of the two setters rewrites the file on its own.
		setStringProperty("OpenDateTime", Now.localDateTime().format(Pattern.DDMMYYYY_HHmmss_dash_colon.formatter()));
	}

	public void setShiftClose() {
		setBooleanProperty("ShiftOpen", false);
	}

	public long getShiftNum() throws FiscalPrinterException {
		return getLongProperty("ShiftNum");
	}

	public void setShiftNum(Long shiftNum) {
		setLongProperty("ShiftNum", shiftNum);
	}

	public void incShiftNum() throws FiscalPrinterException {
		// With ShiftNum absent, getShiftNum first seeds it to 1, so the first increment stores 2.
		setLongProperty("ShiftNum", getShiftNum() + 1);
	}

	public long getSPND() throws FiscalPrinterException {
		return getLongProperty("SPND");
	}

	private void setSPND(long docNum) {
		setLongProperty("SPND", docNum);
	}

	public void incSPND() throws FiscalPrinterException {
		setLongProperty("SPND", getSPND() + 1);
	}

	public long getFiscalDocumentNumber() throws FiscalPrinterException {
		return getLongProperty("KPK");
	}

	private void setFiscalDocumentNumber(long kpk) {
		setLongProperty("KPK", kpk);
	}

	public void incFiscalDocumentNumber() throws FiscalPrinterException {
		setLongProperty("KPK", getFiscalDocumentNumber() + 1);
	}

	public void setLastFiscalSign(String sign) {
		setStringProperty("FiscalSign", sign);
	}

	public long getCountAnnul() throws FiscalPrinterException {
		return getLongProperty("CountAnnul");
	}

	private void setCountAnnul(long value) {
		setLongProperty("CountAnnul", value);
	}

	public void incCountAnnul() throws FiscalPrinterException {
		setLongProperty("CountAnnul", getCountAnnul() + 1);
	}

	public long getCountCashIn() throws FiscalPrinterException {
		return getLongProperty("CountCashIn");
	}

	private void setCountCashIn(long value) {
		setLongProperty("CountCashIn", value);
	}

	public void incCountCashIn() throws FiscalPrinterException {
		setCountCashIn(getCountCashIn() + 1);
	}

	public long getSumCashIn() throws FiscalPrinterException {
		return getLongProperty("SumCashIn");
	}

	/**
	 * The amount is also added to CashAmount, so a cash-in raises the drawer balance; the Long is
	 * unboxed, so it must not be null.
	 */
	public void incSumCashIn(Long sum) throws FiscalPrinterException {
		setSumCashIn(getSumCashIn() + sum);
		incCashAmount(sum);
	}

	private void setSumCashIn(long value) {
		setLongProperty("SumCashIn", value);
	}

	public long getCountCashOut() throws FiscalPrinterException {
		return getLongProperty("CountCashOut");
	}

	private void setCountCashOut(long value) {
		setLongProperty("CountCashOut", value);
	}

	public void incCountCashOut() throws FiscalPrinterException {
		setCountCashOut(getCountCashOut() + 1);
	}

	public long getSumCashOut() throws FiscalPrinterException {
		return getLongProperty("SumCashOut");
	}

	public void incSumCashOut(long sum) throws FiscalPrinterException {
		// SumCashOut keeps the full amount, while CashAmount goes down through decCashAmount,
		// which stops at zero.
		setSumCashOut(getSumCashOut() + sum);
		decCashAmount(sum);
	}

	private void setSumCashOut(long value) {
		setLongProperty("SumCashOut", value);
	}

	public long getCashAmount() throws FiscalPrinterException {
		return getLongProperty("CashAmount");
	}

	private void setCashAmount(long value) {
		setLongProperty("CashAmount", value);
	}

	public void incCashAmount(long value) throws FiscalPrinterException {
		long start = getCashAmount();
		setLongProperty("CashAmount", start + value);
	}

	public void decCashAmount(long value) throws FiscalPrinterException {
		// Example: a balance of 500 with 700 taken out gives -200, and 0 is stored instead; the
		// balance never goes negative.
		long amount = getCashAmount() - value;
		if (amount < 0) {
			amount = 0L;
		}
		setLongProperty("CashAmount", amount);
	}

	private void setSumSale(long value) {
		setLongProperty("SumSale", value);
	}

	private void setSumSaleCash(long value) {
		setLongProperty("SumSaleCash", value);
	}

	private void setSumSaleCashless(long value) {
		setLongProperty("SumSaleCashless", value);
	}

	public long getSumSale() throws FiscalPrinterException {
		return getLongProperty("SumSale");
	}

	public long getSumSaleCash() throws FiscalPrinterException {
		return getLongProperty("SumSaleCash");
	}

	public long getSumSaleCashless() throws FiscalPrinterException {
		return getLongProperty("SumSaleCashless");
	}

	public void incSumSale(long value) throws FiscalPrinterException {
		// Only SumSale changes here; the cash and cashless sums, the sale count and CashAmount are
		// each updated by a separate call.
		long start = getSumSale();
		setSumSale(start + value);
	}

	public void incSumSaleCash(long value) throws FiscalPrinterException {
		long start = getSumSaleCash();
		setSumSaleCash(start + value);
	}

	public void incSumSaleCashless(long value) throws FiscalPrinterException {
		long start = getSumSaleCashless();
		setSumSaleCashless(start + value);
	}

	public void setCountSale(long value) {
		setLongProperty("CountSale", value);
	}

	public long getCountSale() throws FiscalPrinterException {
		return getLongProperty("CountSale");
	}

	public void incCountSale() throws FiscalPrinterException {
		long start = getCountSale();
		setCountSale(start + 1);
	}

	private void setSumReturn(long value) {
		setLongProperty("SumReturn", value);
	}

	private void setSumReturnCash(long value) {
		setLongProperty("SumReturnCash", value);
	}

	private void setSumReturnCashless(long value) {
		setLongProperty("SumReturnCashless", value);
	}

	public long getSumReturn() throws FiscalPrinterException {
		return getLongProperty("SumReturn");
	}

	public long getSumReturnCash() throws FiscalPrinterException {
		return getLongProperty("SumReturnCash");
	}

	public long getSumReturnCashless() throws FiscalPrinterException {
		return getLongProperty("SumReturnCashless");
	}

	public void incSumReturn(long value) throws FiscalPrinterException {
		long start = getSumReturn();
		setSumReturn(start + value);
	}

	public void incSumReturnCash(long value) throws FiscalPrinterException {
		long start = getSumReturnCash();
		setSumReturnCash(start + value);
	}

	public void incSumReturnCashless(long value) throws FiscalPrinterException {
		long start = getSumReturnCashless();
		setSumReturnCashless(start + value);
	}

	public void setCountReturn(long value) {
		setLongProperty("CountReturn", value);
	}

	public long getCountReturn() throws FiscalPrinterException {
		return getLongProperty("CountReturn");
	}

	public void incCountReturn() throws FiscalPrinterException {
		long start = getCountReturn();
		setCountReturn(start + 1);
	}

	/**
	 * Zeroes only the per-shift counts and sums; ShiftNum, SPND, KPK and CashAmount are left
	 * alone, so the cash balance carries over into the next shift. Each setter saves the file, so
	 * this writes it thirteen times.
	 */
	public void resetShiftCounters() {
		setCountAnnul(0);
		setCountCashIn(0);
		setCountCashOut(0);
		setSumCashIn(0);
		setSumCashOut(0);
		setSumSale(0);
		setSumSaleCash(0);
		setSumSaleCashless(0);
		setCountSale(0);
		setSumReturn(0);
		setSumReturnCash(0);
		setSumReturnCashless(0);
		setCountReturn(0);
	}

	//Инициализация свойств для фискальника при первом запуске или при не
	//корректном чтении файла со свойствами
	private void setInitialState() {
		// Sets the shift flag, the three document and shift numbers and the cash balance, but not
		// the shift counters, which is why every caller follows it with resetShiftCounters.
		setShiftClose();
		setShiftNum(1L);
		setSPND(1L);
		setFiscalDocumentNumber(1L);
		setCashAmount(0L);
		setBooleanProperty("useFN", true);//True для работы с ФН по умолчанию
	}

	//Загрузка фаила со счетчиками и последним номером смены
	public void loadState() throws Exception {
		// An existing file is loaded as it stands, and keys missing from it are seeded later on
		// first read; with no file, defaults are set and written out at once. A read error is
		// passed on to the caller.
		File file = countersFile.toFile();

		if (file.exists()) {
			try (InputStream is = new FileInputStream(file)) {
				properties.load(is);
			}
		} else {
			setInitialState();
			resetShiftCounters();
			updateState();
		}
	}

	//Сохранение фаила со счетчиками и номером смены
	public void updateState() throws FiscalPrinterException {
		try {
			// Properties.store cannot create missing folders, so the directory is made first; this
			// does nothing when it already exists.
			Files.createDirectories(countersFile.getParent());
		} catch (IOException e) {
			throw new FiscalPrinterException(e.getMessage());
		}
		// FileOutputStream truncates the file, so each save writes out the full set of properties;
		// an IOException comes back as a FiscalPrinterException carrying only its message.
		try (OutputStream out = new FileOutputStream(countersFile.toFile())) {
			properties.store(out, "Fiscal printer state");
		} catch (IOException e) {
			throw new FiscalPrinterException(e.getMessage());
		}
	}

	protected long getLongProperty(String name) throws FiscalPrinterException {
		String p = getStringProperty(name);
		// Seeding rewrites every seeded key, not just the missing one: with ShiftNum=5 stored and
		// CountSale absent, getCountSale also sets ShiftNum back to 1.
		if (p == null) {
			setInitialState(); //Устанавливаем начальные параметры для фискального регистратора
			resetShiftCounters(); //Обнуляем счетчики для смены
			p = getStringProperty(name);//Считываем заново
		}
		try {
			// A value that is not a whole number, or a key that seeding does not set and so is
			// still null, ends up here as a FiscalPrinterException naming the file, key and value.
			return Long.parseLong(p);
		} catch(Exception e){
			throw new FiscalPrinterException("Uncorrect value of property: "
					+ "file - " + countersFile + "/n"
					+ "property name - " + name + "/n"
					+ "property value - " + p + ", instead of long value./n");
		}
	}

	protected void setLongProperty(String name, long value) {
		setStringProperty(name, Long.toString(value));
	}

	private boolean getBooleanProperty(String name) {
		String p = getStringProperty(name);
		if (p == null) {
			setInitialState(); //Устанавливаем начальные параметры для фискального регистратора
			resetShiftCounters(); //Обнуляем счетчики для смены
			p = getStringProperty(name);//Считываем заново
		}
		// Only the text true, in any letter case, reads as true; values such as yes or 1 read as
		// false.
		return p.equalsIgnoreCase("TRUE");
	}

	private void setBooleanProperty(String name, boolean value) {
		setStringProperty(name, Boolean.toString(value));
	}

	private String getStringProperty(String name) {
		return properties.getProperty(name);
	}

	private void setStringProperty(String name, String value) {
		// Properties rejects null values, so a null value throws here before anything is saved.
		properties.setProperty(name, value);
		try {
			// A failed save is dropped on purpose, so the in-memory value changes even when the
			// file keeps the old one.
			updateState();
		} catch (FiscalPrinterException ignored) {
		}
	}

    public void setZOnClosedShift(boolean ignored) {

    }

	public Registry getRegistry() {
		return null;
	}

	public void setRegistry(Registry ignored) {
		
	}

	public void setMaxCharRow(int ignored) {
		
	}

	public void putDiscount(boolean ignored, String ignored2, DiscType ignored3, long ignored4) throws FiscalPrinterException {

	}

	public void putCheckPosition(Long ignored, String ignored1, Tax ignored2, long ignored3, long ignored4, long ignored5) throws FiscalPrinterException {
		
	}

	public void doCashOperation(InventoryOperationType ignored, long ignored1, Cashier ignored2) throws FiscalPrinterException {
		
	}

	public void xReport(Cashier ignored) throws FiscalPrinterException {
		
	}

	public void printCutter() throws FiscalPrinterException {
		
	}

	public void zReport(Cashier ignored) throws FiscalPrinterException {
		
	}

	public void printBarcode(BarCode ignored) throws FiscalPrinterException {
		
	}

	public void skipAndCut() throws FiscalPrinterException {
		
	}

	public void setINN(String ignored) throws FiscalPrinterException {
		
	}

	public int getMaxCharRow(Font ignored) {
		return 0;
	}

	public StatusFP getStatus() throws FiscalPrinterException {
		return null;
	}

	public boolean isCheckOpen() throws FiscalPrinterException {
		return false;
	}

	public String closeCheck(BarCode ignored) throws FiscalPrinterException {
		// Each call returns a new random string of ten digits, and nothing is saved.
		return RandomStringUtils.randomNumeric(10);
	}

	public void subTotal() throws Exception {
		
	}

	public void cancelCheque() throws FiscalPrinterException {
		
	}

	public void putCheckPayment(int ignored, long ignored1) throws FiscalPrinterException {
		
	}

	public void printLine(Text ignored) throws FiscalPrinterException {
		
	}

	public void printLine(FontLine ignored) throws FiscalPrinterException {
		
	}

	public void printLine(String ignored) throws FiscalPrinterException {
		
	}

	public void openMoney(Cashier ignored, Long ignored2) throws FiscalPrinterException {
		
	}

	public void openCheck(Check ignored) throws FiscalPrinterException {
		
	}

	public List<String> getRequisites() throws FiscalPrinterException {
		return Collections.emptyList();
	}

	public boolean isBarCodeSupported() {
		return false;
	}

	public Long getIncrescentTotal() throws FiscalPrinterException {
		return null;
	}

	public boolean isCashDrawerOpen() throws FiscalPrinterException {
		return false;
	}

	public void openDrawer() throws FiscalPrinterException {
		
	}

	public void recreatePrinterFile() {
		
	}

	public void printLogo() {

	}

	public void setDate(LocalDateTime ignored) {
		// The offset is always stored as zero, so getDate afterwards returns the current time.
		setLongProperty("FiscalDateTimeOffset", 0);
	}

	public LocalDateTime getDate() {
		try {
			// Reloads the file first so that an offset written there is seen; if loading fails,
			// the values already in memory are used.
			loadState();
		} catch (Exception ignored) {}
		
		String fiscalDateTime = getStringProperty("FiscalDateTimeOffset");
		// isNumeric accepts digits only, so a missing key or a signed value such as -5000 gives
		// the plain current time; a stored 3600000 gives a time one hour ahead.
		if(StringUtils.isNumeric(fiscalDateTime)) {
			Duration duration = Duration.ofMillis(Integer.parseInt(fiscalDateTime));
			return Now.localDateTime().plus(duration);
		}
		
		return Now.localDateTime();	
	}

	public String getFactoryNum() {
		return getStringProperty("FactoryNum");
	}
	
	public void setFactoryNum(String factoryNum) {
		setStringProperty("FactoryNum", factoryNum);
	}
	
	public void fnRegistration(String ignored, String ignored2, Set<TaxMode> ignored3, Set<WorkMode> ignored4) throws FiscalPrinterException {
		
	}
	
	public void technologicalReset() {
		
	}
	
	public void closeFNArchive() {
		
	}
	
	public boolean isArchiveClosed() {
		return false;
	}
	public Set<WorkMode> getWorkModes(){
		return Collections.emptySet();
	}
	
	public Set<TaxMode> getTaxModes() {
		return Collections.emptySet();
	}
	
	public long getTaxMode() {
		return 0;
	}
	
	public void authorize(LocalDateTime ignored, String ignored2, VikiFiscalModel ignored3){}

    public boolean isAuthorized() throws FiscalPrinterException {
        return false;
    }

    public VikiFiscalModel getVikiFiscalModel(){
		return VikiFiscalModel.UNKNOWN;
	}

	public String getPrinterSerialNumber() throws FiscalPrinterException {
		return null;
	}

	public long getCashback() {
		return 0;
	}
	
	public void setFNRegistered(boolean ignored) {
		
	}
	public boolean isFNRegistered() {
		return false;
	}

	public boolean useFN() {
		return true;
	}

	public boolean isFiscalMode() {
		return false;
	}

	public long getNotSentDocuments() {
		return 0;
	}

	public void setNotSentDocuments(long ignored) {
		
	}

	public void setTaxMode(Set<TaxMode> ignored) {
		
	}

	public void setTaxMode(long ignored) {
		
	}

	public boolean isTestFN() {
		return false;
	}
	
	public void incNotSentDocuments() {
		
	}
	
	public void openServiceDocument() throws FiscalPrinterException {
		
	}

	public LocalDateTime getEKLZActivizationDate() throws FiscalPrinterException {
		return null;
	}
	
	public LocalDate getFirstUnsentDocumentDate() {
		return null;
	}
	
	public void setFirstUnsentDocumentDate(LocalDate ignored) {
		
	}
	
	public void setShopOrganization(String ignored) throws FiscalPrinterException {
		
	}

	public String getShopOrganization() throws FiscalPrinterException {
		return null;
	}
	
	public void setShopAddress(String ignored) throws FiscalPrinterException {
		
	}

	public String getShopAddress() throws FiscalPrinterException {
		return null;
	}
	
	public void setPaymentPlace(String ignored) throws FiscalPrinterException {
		
	}

	public String getPaymentPlace() throws FiscalPrinterException {
		return null;
	}

	public FFDVersion getVersionFFD() {
		return FFDVersion.FFD_v1_0;
	}

	public String getFnNumber() {
		return null;
	}
	
	public boolean isNeedUpgrade() {
		return false;
	}
	
	public void setNeedUpgrade(boolean ignored) {
		
	}

	public int getFirmwareId() {
		return 1;
	}

	public void setFirmwareId(int ignored) {
		
	}
	
	public String getFirmwareType() {
		return "UNKNOWN";
	}
	
	public void setFirmwareType(String ignored) {
		
	}

	public LocalDate getExpirationDate() {
		return null;
	}

	public void setExpirationDate(LocalDate ignored) {
		
	}

	public String getFiscalDocumentSign() {
		// Returns the value saved by setLastFiscalSign, or null if none has been saved.
		return getStringProperty("FiscalSign");
	}

	public Map<Integer, LicenseInfo> getLicenses() {
		return CynelinKeyData.DEFAULT_LICENSES;
	}

	public boolean isTax20Activate() {
		return true;
	}

	public LocalDateTime getShiftOpenTime() {
		String date = getStringProperty("OpenDateTime");
		// Returns null if no shift has ever been opened, since only setShiftOpen writes
		// OpenDateTime.
		return date != null ? LocalDateTime.parse(date, Pattern.DDMMYYYY_HHmmss_dash_colon.formatter()) : null;
	}
}
