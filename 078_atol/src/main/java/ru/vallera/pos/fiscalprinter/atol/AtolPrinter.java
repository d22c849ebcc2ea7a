/*
 * Drives an ATOL fiscal printer through the driver handle fptr, which every method shares.
 * startIfConfigured picks a COM port and calls start, which loads the native library, points the
 * driver log at the application log, opens the connection and builds info. After that, each
 * operation sets numeric driver parameters on fptr and then calls one driver command, so a value
 * read back always comes from the command just before it. printDocument sends each document type
 * to a template method that opens a fiscal or nonfiscal document, prints its sections, registers
 * goods and payments, and closes through closeDocument and checkAndContinue. CRPT export and FN
 * document reading walk the driver's record reader and turn each record into tag-length-value
 * bytes.
 */
package ru.vallera.pos.fiscalprinter.atol;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.IFptr;
import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.DocumentSection;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.FiscalRegistrationData;
import ru.vallera.pos.fiscalprinter.FnDocument;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LastDocumentData;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.PluginUtils;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscountsReport;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Goods;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Image;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextSize;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterConfigException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.fiscalprinter.tlv.TLVParser;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.registration.RegistrationType;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.GoodsType;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

// класс фискальника АТОЛ
public class AtolPrinter implements FiscalPrinterPlugin {

	/**
	 * Timings and results of each driver call go to this separate logger category, so driver
	 * tracing can be switched on apart from the main log.
	 */
	private final static Logger logger = LoggerFactory.getLogger(AtolPrinter.class);
	private static final Logger lowLevelLogger = LoggerFactory.getLogger("ru.vallera.pos.fiscalprinter.atol.driver");

	/**
	 * Tag sets that filter requisites: getCompositeRequisite copies only a requisite whose tag is
	 * listed, and putPaymentAgent(Check) accepts tags from either of the first two sets.
	 */
	private static final int[] TAGS_AGENT_INFO = {1005, 1016, 1026, 1044, 1073, 1074, 1075};
	private static final int[] TAGS_SUPPLIER_INFO = {1171, 1225};
	/**
	 * The two tags openFiscalDocument fills from the check's additional requisite name and value
	 * before packing them into one composite value.
	 */
	private static final int[] ADDITIONAL_REQUISITE_INFO = {1085, 1086};

	/**
	 * The Windows setx command that sets a machine-wide variable; %s receives the absolute path of
	 * the driver log properties file written in start.
	 */
	private static final String SET_ENVIRONMENT_VARIABLE_COMMAND = "setx.exe /M DTO10_LOG_CONFIG_FILE \"%s\"";

	/**
	 * Created in start. Every driver call in this class goes through this single handle, so no
	 * method works before start has run.
	 */
	private IFptr fptr;
	private String port;
	/**
	 * Built in start from the open connection and stays null until then; keyActivation and
	 * getLicenseState check it for null, while most other methods use it directly.
	 */
	private AtolPrinterInfo info;
	private EdoSettings edoSettings;
	/**
	 * Cached by getMaxCharRow after the first query and never reset, even if start runs again.
	 */
	private Integer maxCharRow;

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Works only on Windows and returns false elsewhere. The port list starts as the configured
	 * port, if one exists. When the wmic query succeeds, its result replaces that list, so the
	 * configured port stays in the list only when detection fails. A configured port is started
	 * directly. Otherwise each detected port is tried in turn, and the first port that starts is
	 * marked as used. Then the first listed port that is not the printer's port goes to
	 * EthernetOverUsbService.
	 */
	@Override
	public boolean startIfConfigured(long detectTimeout) throws FiscalPrinterException {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return false;
		}

		CommandLine commandLine = VikiBundleManager.getBean(CommandLine.class);
		String configPort = StringUtils.trimToNull(StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, "atol"));
		List<String> ports = (configPort == null) ? Collections.emptyList() : Collections.singletonList(configPort);
		try {
			// A wmic output line such as "Name=USB Serial Device (COM5)" passes the "(COM" filter,
			// and substringBetween turns it into "COM5".
			ports = commandLine.execCommand("wmic Path CIM_LogicalDevice where \"DeviceID like '%VID_2912%' and Name like '%(COM%)%'\" get Name /value", detectTimeout).stream()
					.filter(s -> StringUtils.containsIgnoreCase(s, "(COM"))
					.map(s -> StringUtils.substringBetween(s, "(", ")"))
					.collect(Collectors.toList());
		} catch (CommandLineException e) {
			logger.warn("Can't detect ATOL ports", e);
		}

		// This is reached with an empty list when no port is configured and detection either found
		// nothing or failed.
		if (ports.isEmpty()) {
			throw new FiscalPrinterException("Нет связи с принтером");
		}

		setPort(configPort);
		boolean started = false;
		if (getPort() == null) {
			// The service is stopped before probing, and restarted on another port only after a
			// printer port is found.
			EthernetOverUsbService.INSTANCE.stop();
			for (String port : ports) {
				logger.info("Try to find printer on {}", port);
				setPort(port);
				try {
					// start throws FiscalPrinterException when the device does not answer, so the
					// loop goes on to the next port. Other exception types stop the loop.
					start();
					SerialPortBridge.markPortAsUsed(port, Constants.FISCAL_PRINTER, "atol");
					started = true;
					break;
				} catch (FiscalPrinterException e) {
					logger.warn("Printer not found on {}: {}", port, e.getMessage());
				}
			}
		} else {
			start();
			started = true;
		}

		if (!started) {
			throw new FiscalPrinterException("Нет связи с принтером");
		}
		// For example, with detected ports [COM3, COM4] and the printer on COM3, the service
		// starts on COM4. With a single port, the service is not restarted.
		ports.stream().filter(p -> !StringUtils.equals(p, getPort())).findFirst().ifPresent(port -> EthernetOverUsbService.INSTANCE.setPort(port).start());

		return true;
	}

	@Override
	public void start() throws FiscalPrinterException {
		// Must run before any other driver method, since fptr and info are created here. The EDO
		// settings are read on every start, and putGoods uses them later.
		logger.debug("start()");
		edoSettings = SettingsManager.getSettings(EdoSettings.class);

		if (StringUtils.isBlank(port)) {
			throw new FiscalPrinterConfigException(ResBundleFiscalPrinterAtol.getString("ERROR_CONFIG"));
		}

		// Library and log config live under lib/atol relative to the working directory.
		Path libPath = Paths.get("").resolve("lib").resolve("atol");
		final Path logConfPath = libPath.resolve("fptr10_log.properties");
		final SafeConfiguration logConf = SafeConfiguration.loadProperties(logConfPath);
		final String logPath = Paths.get("logs").resolve("fiscalPrinter_atol_driver.log").toAbsolutePath().toString();
		// All four log4cpp appenders are pointed at one absolute log file, and the file is written
		// back before the driver is created.
		logConf.setString("log4cpp.appender.file.fileName", logPath);
		logConf.setString("log4cpp.appender.ofd.fileName", logPath);
		logConf.setString("log4cpp.appender.device_debug.fileName", logPath);
		logConf.setString("log4cpp.appender.file1C.fileName", logPath);
		SafeConfiguration.writeProperties(logConfPath, logConf);
		if (SystemUtils.IS_OS_WINDOWS) {
			// The library folder is narrowed to win/x64 or win/x86, chosen by whether OS_ARCH
			// contains "64".
			libPath = libPath.resolve("win").resolve(SystemUtils.OS_ARCH.contains("64") ? "x64" : "x86");
			String commandString = String.format(SET_ENVIRONMENT_VARIABLE_COMMAND, logConfPath.toAbsolutePath().toString());
			try {
				// If setx fails, the failure is only logged and startup goes on with whatever
				// variable is already set.
				VikiBundleManager.getBean(CommandLine.class).execCommand(commandString);
			} catch (CommandLineException e) {
				logger.warn("Can't set environment variable. Error on execute {}", commandString, e);
			}
		}
		// A new driver handle is created on each start, so an earlier handle is simply replaced.
		fptr = new Fptr(libPath.toAbsolutePath().toString());

		fptr.setSingleSetting("Model", String.valueOf(500));

		// подключение через COM-порт
		fptr.setSingleSetting("Port", String.valueOf(0));
		fptr.setSingleSetting("ComFile", getPort());
		fptr.setSingleSetting("BaudRate", String.valueOf(115200));

		// A non-zero result means the driver rejected these settings, and its error description
		// becomes a configuration exception before any connection is opened.
		if (fptr.applySingleSettings() != 0) {
			throw new FiscalPrinterConfigException(fptr.errorDescription());
		}
		fptr.open();
		info = new AtolPrinterInfo(fptr);

		// Cancels any receipt left open on the device, after first letting an unfinished printout
		// complete.
		annulCheck();
		if (!DebugUtils.isDevelopMode()) {
			// Outside develop mode, ComProxyService is disabled as soon as its bean becomes
			// available.
			VikiBundleManager.getBeanWhenAvailable(ComProxyService.class, ComProxyService::disable);
		}
		logger.debug("start Ok.");
	}

	@Override
	public long getLastRegistrationFD() {
		// Returns 1 when the driver query throws, because result is still at its initial value
		// when the catch returns it.
		StopTimer timer = new StopTimer();
		long result = 1;
		try {
			fptr.setParam(65622, 3);
			fptr.fnQueryData();
			result = fptr.getParamInt(65598);
		} catch (Exception e) {
			return result;
		} finally {
			lowLevelLogger.debug("getLastRegistrationFD() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
		return result;
	}

	@Override
	public Path exportCRPT(long start, long finish, Consumer<String> listener, Consumer<Double> progress) {
		try {
			// The export covers finish - start + 1 range documents plus the registration document
			// fetched first. For start=10 and finish=12, total is 4, so progress reports 25, 50,
			// 75 and 100.
			final long total = finish - start + 2;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			final long last = getLastRegistrationFD();
			// The name uses max(last + 1, start) as its lower bound. For last=5 and start=3, the
			// name holds 6.
			final Path fileName = Paths.get(String.format("Arc_%s_%d_%d.crpt", getInfo().getFnNumber(), Math.max(last + 1, start), finish));
			AtomicInteger pos = new AtomicInteger(0);
			// The registration document comes first and the requested range follows. A document
			// whose type is not exported returns null and is dropped, and a FiscalPrinterException
			// from any document ends the export.
			List<byte[]> docData = Stream.concat(Stream.of(getCRPTData(last, listener, () -> progress.accept(pos.incrementAndGet() * 100.0 / total))),
					LongStream.range(start, finish + 1).mapToObj(number -> getCRPTData(number, listener, () -> progress.accept(pos.incrementAndGet() * 100.0 / total))))
					.filter(Objects::nonNull).collect(Collectors.toList());
			// Layout is a little-endian document count, then one little-endian offset per
			// document, then the document bytes, then the CRC.
			outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(docData.size()).array());
			// Offsets are cumulative lengths measured from the start of the data area. Lengths 100
			// and 80 give offsets 0 and 100.
			int offset = 0;
			for (byte[] docBytes : docData) {
				outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).array());
				offset += docBytes.length;
			}
			for (byte[] docDatum : docData) {
				outputStream.write(docDatum);
			}
			listener.accept("Запись файла " + fileName);
			// The CRC32 covers every byte written so far, and its low 32 bits are appended
			// little-endian as the last 4 bytes.
			CRC32 crc = new CRC32();
			crc.update(outputStream.toByteArray());
			int crc32 = Long.valueOf(crc.getValue()).intValue();
			outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc32).array());
			Path result = StartConstants.EXCHANGE_CATALOG.resolve(fileName);
			FileUtils.writeByteArrayToFile(result.toFile(), outputStream.toByteArray());
			return result;
		} catch (IOException e) {
			logger.error("Error export data to CRPT", e);
			// An I/O failure is logged here and rethrown without a message.
			throw new FiscalPrinterException();
		}
	}

	/**
	 * Output starts with 2-byte little-endian record type and size, followed by the document's TLV
	 * records. The progress callback runs once per document, whether the document is exported,
	 * skipped or missing.
	 */
	private byte[] getCRPTData(long fd, Consumer<String> listener, Runnable progress) throws FiscalPrinterException {
		listener.accept("Получение\u00a0ФД\u00a0№\u00a0" + fd);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		short recType;
		short recSize;
		String recordsID;
		try {
			fptr.setParam(65668, 1);
			fptr.setParam(65598, fd);
			// Parameter 65598 selects the document to read. A non-zero result is thrown inside
			// this try, so the catch below can turn error 0x00da into a readable message.
			if (fptr.beginReadRecords() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
			// Type and size are narrowed to short before being written as 2-byte fields.
			recType = (short) fptr.getParamInt(65697);
			recSize = (short) fptr.getParamInt(65614);
			recordsID = fptr.getParamString(65764);
			outputStream.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(recType).array());
			outputStream.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(recSize).array());
			// Only these six record types are written to the export. For any other type, null is
			// returned, and exportCRPT filters it out.
			switch (recType) {
				case 1:
				case 11:
				case 3:
				case 31:
				case 4:
				case 41:
					break;
				default:
					// документы остальных типов не выгружаются
					progress.run();
					return null;
			}
		} catch (FiscalPrinterException e) {
			// For error 0x00da, the exception is replaced by one naming the missing document
			// number. Every other driver error is rethrown as it is.
			if (e.getErrorCode() == 0x00da) {
				progress.run();
				throw new FiscalPrinterException("В ФН отсутствуют данные по ФД №" + fd);
			} else {
				throw e;
			}
		} catch (IOException e) {
			throw new FiscalPrinterException(e);
		}
		// The TLV body is read only after the type check has passed.
		writeTlvValue(outputStream, recordsID);
		// The session id is set again so that endReadRecords ends the session opened above.
		fptr.setParam(65764, recordsID);
		fptr.endReadRecords();
		progress.run();
		return outputStream.toByteArray();
	}

	/**
	 * Appends records until readNextRecord returns a non-zero value. Each record becomes a 2-byte
	 * little-endian tag, a 2-byte little-endian length and the raw value. A tag of 1008 with a
	 * 5-byte value starts with bytes F0 03 05 00. Both the tag and the length are narrowed to 16
	 * bits.
	 */
	private void writeTlvValue(ByteArrayOutputStream outputStream, String recordsID) {
		while (readNextRecord(recordsID) == 0) {
			try {
				byte[] value = fptr.getParamByteArray(65624);
				long tagNumber = fptr.getParamInt(65623);
				outputStream.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short)tagNumber).array());
				outputStream.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(Integer.valueOf(value.length).shortValue()).array());
				outputStream.write(value);
			} catch (IOException e) {
				throw new FiscalPrinterException(e);
			}
		}
	}

	@Override
	public FnDocument getFnDocumentByFd(Long fdNumber) {
		FnDocument result = new FnDocument();
		String recordsID;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			fptr.setParam(65668, 1);
			fptr.setParam(65598, fdNumber.longValue());
			if (fptr.beginReadRecords() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
			long type = fptr.getParamInt(65697);
			result.setType((int)type);
			recordsID = fptr.getParamString(65764);
		} catch (FiscalPrinterException e) {
			if (e.getErrorCode() == 0x00da) {
				throw new FiscalPrinterException("В ФН отсутствуют данные по ФД №" + fdNumber);
			} else {
				throw e;
			}
		}
		writeTlvValue(outputStream, recordsID);
		final byte[] bytes = outputStream.toByteArray();
		// In develop mode, the raw TLV bytes are also dumped to a file named after the document
		// number, and a write failure only prints a stack trace.
		if (DebugUtils.isDevelopMode()) {
			try {
				FileUtils.writeByteArrayToFile(Paths.get("D:", "0", "atol_" + fdNumber + ".bin").toFile(), bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fptr.setParam(65764, recordsID);
		fptr.endReadRecords();
		result.setData(new TLVParser().parse(bytes));
		return result;
	}

	/**
	 * Sets the session id before every read, so any parameter set between reads cannot change
	 * which session is read.
	 */
	private int readNextRecord(String recordsID) {
		fptr.setParam(65764, recordsID);
		return fptr.readNextRecord();
	}

	@Override
	public void stop() throws FiscalPrinterException {
		// Requires start to have created fptr, and closes the connection only when it is open.
		if (fptr.isOpened()) {
			fptr.close();
		}
	}

	@Override
	public void keyActivation(String key) throws FiscalPrinterException {
		// A null info means start has not finished, so no connection exists yet.
		if (info == null) {
			throw new FiscalPrinterException("Нет связи с принтером");
		}
		info.keyActivation(key);
	}

	// Получить информацию по активации лицензии с номером licenseCode
	@Override
	public LicenseState getLicenseState(int licenseCode) {
		// Without a connection, a fresh LicenseState for the code is returned instead of a device
		// answer.
		return (info != null) ? info.getLicenseState(licenseCode) : new LicenseState(licenseCode);
	}

	@Override
	public void setShopOrganization(String shopOrganization) throws FiscalPrinterException {
		// ничего не делаем
	}

	// Адрес места установки ККТ.
	@Override
	public void setShopAddress(String shopAddress) throws FiscalPrinterException {
		// ничего не делаем
	}

	// Установить заводской номер кассы
	@Override
	public void setCashNumber(long cashNumber) throws FiscalPrinterException {
		// Writes the number to device setting 0, then reads it back with query type 0. The cached
		// value in info is therefore what the device reports, not the argument passed in.
		StopTimer timer = new StopTimer();
		try {
			writeTable(0, cashNumber);
			fptr.setParam(65587, 0);
			fptr.queryData();
			info.setCashNumber(fptr.getParamInt(65589));
		} finally {
			lowLevelLogger.debug("setCashNumber({}). Executed in {}", cashNumber, timer.getElapsedTimeAsString());
		}
	}

	// получить заводской номер кассы, как он установлен
	@Override
	public long getCashNumber() throws FiscalPrinterException {
		return info.getCashNumber();
	}

	// Количество внесений
	@Override
	public long getCountCashIn() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			// The counters use one pattern: a query type on 65587, then queryData, then the count
			// from 65625. getCountCashOut and getCountAnnul differ only in the query type, 11 and
			// 27.
			fptr.setParam(65587, 9);
			fptr.queryData();
			// Assigning inside the return lets the finally block log the value actually returned,
			// or 0 if the driver call threw.
			return result = fptr.getParamInt(65625);
		} finally {
			lowLevelLogger.debug("getCountCashIn() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public long getCountCashOut() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65587, 11);
			fptr.queryData();
			return result = fptr.getParamInt(65625);
		} finally {
			lowLevelLogger.debug("getCountCashOut() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public long getCountAnnul() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65587, 27);
			fptr.queryData();
			return result = fptr.getParamInt(65625);
		} finally {
			lowLevelLogger.debug("getCountAnnul() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	// Номер последнего закрытого чека
	@Override
	public long getSPND() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65587, 0);
			fptr.queryData();
			// Uses the same query type 0 as the read-back in setCashNumber, but reads parameter
			// 65598.
			return result = fptr.getParamInt(65598);
		} finally {
			lowLevelLogger.debug("getSPND() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	// Наличные деньги в ящике
	@Override
	public long getCashAmount() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65587, 1);
			fptr.queryData();
			// The driver amount is a double and is converted to a long in minor units, so 1234.5
			// becomes 123450.
			return result = BigDecimalConverter.convertDoubleToLong(fptr.getParamDouble(65613), 2);
		} finally {
			lowLevelLogger.debug("getCashAmount() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public void postProcessNegativeScript() throws FiscalPrinterException {
		// ничего не делаем
	}

	// Установить дату и время в фискальнике
	@Override
	public void setDate(LocalDateTime date) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			// Parameter 65590 is also where getDate and the FN queries read date-times.
			fptr.setParam(65590, DateConverters.toDate(date));
			fptr.writeDateTime();
		} finally {
			lowLevelLogger.debug("setDate({}). Executed in {}", date, timer.getElapsedTimeAsString());
		}
	}

	// Прочитать текущее время на фискальнике
	@Override
	public LocalDateTime getDate() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		LocalDateTime result = null;
		try {
			fptr.setParam(65587, 13);
			fptr.queryData();
			return result = DateConverters.toLocalDateTime(fptr.getParamDateTime(65590));
		} finally {
			lowLevelLogger.debug("getDate() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	// Проверка, открыта ли смена
	@Override
	public boolean isShiftOpen() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		boolean result = false;
		try {
			fptr.setParam(65587, 14);
			fptr.queryData();
			// Any non-zero shift state counts as open. That includes state 2, which
			// isShiftMoreThan24h treats as expired.
			return result = fptr.getParamInt(65592) != 0;
		} finally {
			lowLevelLogger.debug("isShiftOpen() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	// Номер открытой смены
	@Override
	public long getShiftNumber() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65587, 14);
			fptr.queryData();
			return result = fptr.getParamInt(65599);
		} finally {
			lowLevelLogger.debug("getShiftNumber() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public long getLastDocNum() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			// This FN query, with 65622=5, is shared with getLastFiscalDocumentNumber,
			// getLastDocumentData and fillRegistrationData. Here an exception is logged and turned
			// into 0.
			fptr.setParam(65622, 5);
			fptr.fnQueryData();
			return result = fptr.getParamInt(65598);
		} catch (Exception e) {
			logger.warn("getLastDocNum parsing error", e);
			return 0;
		} finally {
			lowLevelLogger.debug("getLastDocNum() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public long getLastDocNumAfterCheckFiscalization() throws FiscalPrinterException {
		return getLastDocNum();
	}

	@Override
	public long getLastFiscalDocumentNumber() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65622, 5);
			fptr.fnQueryData();
			return result = fptr.getParamInt(65598);
		} catch (Exception e) {
			// Unlike getLastDocNum, this method returns 0 on any exception without logging a
			// warning.
			return 0;
		} finally {
			lowLevelLogger.debug("getLastFiscalDocumentNumber() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public LastDocumentData getLastDocumentData() {
		StopTimer timer = new StopTimer();
		LastDocumentData result = null;
		try {
			// This method has no catch, so a driver failure reaches the caller instead of becoming
			// 0.
			fptr.setParam(65622, 5);
			fptr.fnQueryData();
			return result = new LastDocumentData()
					.setFiscalDocumentNumber(fptr.getParamInt(65598))
					.setFiscalDocumentSign(fptr.getParamString(65626));
		} finally {
			lowLevelLogger.debug("getLastDocumentData() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	// Сумма за смену по типу оплаты paymentType и типу чека checkType
	private long getShiftSum(int paymentType, int checkType) {
		// Query 7 takes both a payment type and a check type and returns a sum in minor units.
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65587, 7);
			fptr.setParam(65564, paymentType);
			fptr.setParam(65545, checkType);
			fptr.queryData();
			return result = BigDecimalConverter.convertDoubleToLong(fptr.getParamDouble(65613), 2);
		} finally {
			lowLevelLogger.debug("getShiftSum({}, {}) = {}. Executed in {}", paymentType, checkType, result, timer.getElapsedTimeAsString());
		}
	}

	private long getShiftCount(int checkType) {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65587, 26);
			fptr.setParam(65545, checkType);
			fptr.queryData();
			// The count comes back as a double and goes through the same two-decimal converter as
			// the money sums.
			return result =  BigDecimalConverter.convertDoubleToLong(fptr.getParamDouble(65625), 2);
		} finally {
			lowLevelLogger.debug("getShiftCount({}) = {}. Executed in {}", checkType, result, timer.getElapsedTimeAsString());
		}
	}

	// operationType - тип запрашиваемых данных (сумма внесений, выплат и т.п.)
	private long getShiftMoneySum(int operationType) {
		// The caller picks the query type. getShiftCounters passes 8 and 10 for sums, and 9 and 11
		// for counts, the same types used by getCountCashIn and getCountCashOut.
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65587, operationType);
			fptr.queryData();
			return result = BigDecimalConverter.convertDoubleToLong(fptr.getParamDouble(65613), 2);
		} finally {
			lowLevelLogger.debug("getShiftMoneySum({}) = {}. Executed in {}", operationType, result, timer.getElapsedTimeAsString());
		}
	}

	private long getShiftMoneyCount(int operationType) {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			fptr.setParam(65587, operationType);
			fptr.queryData();
			return result = fptr.getParamInt(65625);
		} finally {
			lowLevelLogger.debug("getShiftMoneyCount({}) = {}. Executed in {}", operationType, result, timer.getElapsedTimeAsString());
		}
	}

	// Счетчики текущей смены
	@Override
	public ShiftCounters getShiftCounters() throws FiscalPrinterException {
		// Each payment's ATOL index 1-5 maps to driver payment type 0-4. For each type, the sale
		// total is the check type 1 sum minus the check type 4 sum, and the refund total is the
		// type 2 sum minus the type 5 sum. With type 1 at 1000.00 and type 4 at 200.00 in cash,
		// saleCash is 80000. Two available payments with the same index query and add that type
		// twice.
		ShiftCounters counters = new ShiftCounters();

		counters.setShiftNum(getShiftNumber());
		counters.setSumCashEnd(getCashAmount()); // Сумма наличных = сумме в ящике

		long saleCash = 0;
		long saleCashless = 0;
		long salePrePayment = 0;
		long salePostPayment = 0;
		long saleBarter = 0;

		long refundCash = 0;
		long refundCashless = 0;
		long refundPrePayment = 0;
		long refundPostPayment = 0;
		long refundBarter = 0;

		for (Payment payment : Payment.getAvailablePayments()) {
			switch (payment.getAtolIndexPayment()) {
				case 1:
					saleCash += getShiftSum(0, 1);
					saleCash -= getShiftSum(0, 4);
					refundCash += getShiftSum(0, 2);
					refundCash -= getShiftSum(0, 5);
					break;
				case 2:
					saleCashless += getShiftSum(1, 1);
					saleCashless -= getShiftSum(1, 4);
					refundCashless += getShiftSum(1, 2);
					refundCashless -= getShiftSum(1, 5);
					break;
				case 3:
					salePrePayment += getShiftSum(2, 1);
					salePrePayment -= getShiftSum(2, 4);
					refundPrePayment += getShiftSum(2, 2);
					refundPrePayment -= getShiftSum(2, 5);
					break;
				case 4:
					salePostPayment += getShiftSum(3, 1);
					salePostPayment -= getShiftSum(3, 4);
					refundPostPayment += getShiftSum(3, 2);
					refundPostPayment -= getShiftSum(3, 5);
					break;
				case 5:
					saleBarter += getShiftSum(4, 1);
					saleBarter -= getShiftSum(4, 4);
					refundBarter += getShiftSum(4, 2);
					refundBarter -= getShiftSum(4, 5);
					break;
				default:
					// Остальные способы оплаты нет возможности учесть
			}
		}
		// Counts add check types 1 and 4 (and 2 and 5), while the sums above subtract the second
		// type.
		counters.setCountSale(getShiftCount(1) + getShiftCount(4));
		counters.setCountReturn(getShiftCount(2) + getShiftCount(5));
		counters.setSumSale(saleCash + saleCashless + salePrePayment + salePostPayment + saleBarter);
		counters.setSumReturn(refundCash + refundCashless + refundPrePayment + refundPostPayment + refundBarter);
		counters.setSumCashIn(getShiftMoneySum(8));
		counters.setSumCashOut(getShiftMoneySum(10));
		counters.setCountCashIn(getShiftMoneyCount(9));
		counters.setCountCashOut(getShiftMoneyCount(11));
		// Per-payment counts cannot be split by type, so they are reported as zero. Only the sums
		// are split per payment type.
		counters.setCountCashPurchase(0L);
		counters.setCountCashlessPurchase(0L);
		counters.setCountCashReturn(0L);
		counters.setCountCashlessReturn(0L);
		counters.setSumCashPurchase(saleCash);
		counters.setSumCashlessPurchase(saleCashless);
		counters.setSumPrePaymentPurchase(salePrePayment);
		counters.setSumPostPaymentPurchase(salePostPayment);
		counters.setSumBarterPurchase(saleBarter);
		counters.setSumCashReturn(refundCash);
		counters.setSumCashlessReturn(refundCashless);
		counters.setSumPrePaymentReturn(refundPrePayment);
		counters.setSumPostPaymentReturn(refundPostPayment);
		counters.setSumBarterReturn(refundBarter);

		return counters;
	}

	@Override
	public ShiftCounters getShiftCounters(long shiftNumber) throws FiscalPrinterException {
		// The shift number is ignored, and the counters of the current shift are always returned.
		return getShiftCounters();
	}

	@Override
	public LocalDateTime getLastFiscalOperationDate() {
		// Returns the device's current clock, not a stored time of the last operation.
		return getDate();
	}

	@Override
	public StatusFP getStatus() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		StatusFP result = null;
		try {
			result = new StatusFP();
			// Query type 41 is also used by isMoneyDrawerOpen.
			fptr.setParam(65587, 41);
			fptr.queryData();

			// крышка открыта
			if (fptr.getParamBool(65595)) {
				result.setStatus(StatusFP.Status.OPEN_COVER);
				result.getDescriptions().add(ResBundleFiscalPrinterAtol.getString("OPEN_PRINTER_COVER"));
			}

			// бумага отсутствует
			if (!fptr.getParamBool(65594)) {
				// When the cover is open and the paper is out, both descriptions are added, but
				// the status ends as END_PAPER because it is set last.
				result.setStatus(StatusFP.Status.END_PAPER);
				result.getDescriptions().add(ResBundleFiscalPrinterAtol.getString("WARN_END_OF_PAPER"));
			}
			return result;
		} finally {
			lowLevelLogger.debug("getStatus() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public void openShift(Cashier cashier, boolean printDocument) throws FiscalPrinterException {
		// The cashier is logged in before the shift command. printDocument is only logged.
		fillCashierData(cashier);
		StopTimer timer = new StopTimer();
		if (fptr.openShift() != 0) {
			throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
		}
		// Confirms that the shift document closed and finishes any interrupted printout.
		checkAndContinue();
		lowLevelLogger.debug("openShift({}, {}). Executed in {}", AtolUtils.cashiers2String(cashier), printDocument, timer.getElapsedTimeAsString());
	}

	@Override
	public void printCheck(Check check) throws FiscalPrinterException {
		// Эта команда не служит для печати, данные передаются в printDocument
	}

	/**
	 * Passing no check skips the FN read-back, which is correct for nonfiscal and copy documents.
	 */
	private void closeDocument() throws FiscalPrinterException {
		closeDocument(null);
	}

	/**
	 * A fiscal receipt is closed with closeReceipt. Otherwise the open document is treated as
	 * nonfiscal and ended. For an FN device and a non-copy check, the date, number and sign of the
	 * new document are read with FN query 4 and written into the check, which later sections can
	 * print.
	 */
	private void closeDocument(Check check) throws FiscalPrinterException {
		logger.debug("closeDocument()");
		if (isDocOpen()) {
			if (fptr.closeReceipt() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
			checkAndContinue();
			if (info.useFN() && (check != null) && !check.isCopy()) {
				fptr.setParam(65622, 4);
				fptr.fnQueryData();
				check.setDateForPrint(DateConverters.toLocalDateTime(fptr.getParamDateTime(65590)));
				check.setFiscalDocumentNumber(fptr.getParamInt(65598));
				check.setFiscalDocumentSign(fptr.getParamString(65626));
			}
		} else {
			// Parameter 65721 is set to true before the nonfiscal document is ended.
			fptr.setParam(65721, true);
			if (fptr.endNonfiscalDocument() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
			checkAndContinue();
		}
	}

	/**
	 * Runs after a closing command. A negative result from checkDocumentClosed throws. When flag
	 * 65644 shows the document did not close, the receipt is cancelled and the driver error is
	 * thrown. Only after both checks does the printout get a chance to resume.
	 */
	private void checkAndContinue() {
		if (fptr.checkDocumentClosed() < 0) {
			throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
		}
		// документ не закрылся - отменяем его
		if (!fptr.getParamBool(65644)) {
			fptr.cancelReceipt();
			throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
		}
		continuePrint();
	}

	/**
	 * Called from start, openFiscalDocument, printCorrection and the annul template. An open
	 * document first gets its pending printout finished, and is cancelled only if it is still open
	 * after that.
	 */
	private void annulCheck() throws FiscalPrinterException {
		if (isDocOpen()) {
			continuePrint();
		}
		if (isDocOpen()) {
			if (fptr.cancelReceipt() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
		}
	}

	/**
	 * Makes no query of its own. It reads flag 65709 from whatever queryData or
	 * checkDocumentClosed call ran just before it.
	 */
	private void continuePrint() {
		if (!fptr.getParamBool(65709)){
			// Если документ не допечатался, вызываем метод допечатывания
			logger.debug("Вызываем continuePrint так как документ не допечатался");
			if (fptr.continuePrint() < 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
		}
	}

	private void putImage(Image image) {
		// The image goes through a fixed BMP file in the temp folder, because the driver prints a
		// picture from a file path.
		Path file = Paths.get(System.getProperty("java.io.tmpdir"), "Datamatrix.bmp");
		StopTimer timer = new StopTimer();
		try {
			BufferedImage bmp = image.getImage();
			ImageIO.write(bmp, "BMP", file.toFile());
			fptr.setParam(65585, file.toAbsolutePath().toString());// Путь к рисунку
			fptr.setParam(65538, 1);// Выравнивание
			if (fptr.printPicture() != 0){
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
		} catch (IOException e) {
			// An I/O failure writing the BMP is reported with error code -255.
			throw new FiscalPrinterException(e.getMessage(), CashErrorType.FISCAL_ERROR, -255);
		} finally {
			// The temp file is deleted in every case, including after a print error.
			FileUtils.deleteQuietly(file.toFile());
			logger.debug("putImage({}). Executed in {}", image.getImage(), timer.getElapsedTimeAsString());
		}
	}

	/**
	 * Sets the data, alignment 1 and the type code, then prints. For types outside this switch, no
	 * type parameter is set by this call. QR codes also get scale 5.
	 */
	private void putBarCode(BarCode barcode) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			fptr.setParam(65576, barcode.getValue());			// Данные штрихкода
			fptr.setParam(65538, 1); // Выравнивание
			switch (barcode.getType()) {		// Устанавливаем тип штрихкода
				case UPCA:
					fptr.setParam(65577, 2);		// параметр тип UPCA
					break;
				case UPCE:
					fptr.setParam(65577, 3);		// параметр тип UPCE
					break;
				case EAN13:
					fptr.setParam(65577, 1);		// параметр тип EAN13
					break;
				case EAN8:
					fptr.setParam(65577, 0);		// параметр тип EAN8
					break;
				case Code39:
					fptr.setParam(65577, 4);		// параметр тип Code39
					break;
				case QR:
					fptr.setParam(65577, 11);	// параметр тип QR
					fptr.setParam(65574, 5);			// масштаб QR-кода
					break;
				default:
					// Тип добавить по запросу
					break;
			}
			if (fptr.printBarcode() != 0){
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
		} finally {
			lowLevelLogger.debug("putBarCode({}). Executed in {}", barcode.getBarcodeLabelOrText(), timer.getElapsedTimeAsString());
		}
	}

	private void putText(Text text) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			fptr.setParam(65536, text.getValue());
			fptr.setParam(65538, 0); // Выравнивание
			// SMALL sets neither the width flag nor the height flag, so it prints like NORMAL.
			// Alignment 0 is used for every text line.
			fptr.setParam(65540, text.getSize() == TextSize.DOUBLE_WIDTH);
			fptr.setParam(65541, text.getSize() == TextSize.DOUBLE_HEIGHT);
			if (fptr.printText() != 0){
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
		} finally {
			lowLevelLogger.debug("putText({}). Executed in {}", text.toString(), timer.getElapsedTimeAsString());
		}
	}

	/**
	 * Sends one driver payment per entry, in list order. Indexes 1-5 map to driver types 0-4. For
	 * any other index no type is set, but the sum is still sent. Sums are in minor units and
	 * converted with 2 decimals, so 15050 becomes 150.5. The first rejected payment throws, and
	 * earlier payments stay registered.
	 */
	private void putPayments(List<Payment> payments) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			for (Payment pay : payments) {
				switch (pay.getAtolIndexPayment()) {
					case 1:
						fptr.setParam(65564, 0);	// касса
						break;
					case 2:
						fptr.setParam(65564, 1); // Эл.деньги
						break;
					case 3:
						fptr.setParam(65564, 2); // предоплата
						break;
					case 4:
						fptr.setParam(65564, 3); // постоплата
						break;
					case 5:
						fptr.setParam(65564, 4); // встречное предоставление
						break;
					default:
						// Прочие типы оплаты не поддерживаются
				}
				fptr.setParam(65565, BigDecimalConverter.convertLongToDouble(pay.getSum(), 2)); // Сумма
				if (fptr.payment() != 0){
					throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
				}
			}
		} finally {
			lowLevelLogger.debug("putPayments([{}]). Executed in {}", payments.stream().map(Payment::toString).collect(Collectors.joining("; ")), timer.getElapsedTimeAsString());
		}
	}

	/**
	 * Sets agent parameters just before a position is registered. Returns without setting anything
	 * when the position has no agent. The agent info and supplier info are each packed as one
	 * composite TLV value, and the supplier INN is passed separately.
	 */
	private void putPaymentAgent(Goods position) {
		StopTimer timer = new StopTimer();
		try {
			Agent agent = position.getPaymentAgent();
			if (agent == null) {
				return;
			}
			byte[] agentInfo = getCompositeRequisite(TAGS_AGENT_INFO, null, agent.getRequisitesTagValue());
			// The supplier block also takes the agent name under tag 1225, supplied lazily through
			// agent::getName.
			byte[] supplierInfo = getCompositeRequisite(TAGS_SUPPLIER_INFO, agent::getName, agent.getRequisitesTagValue());
			fptr.setParam(1222, agent.getType().getId());
			fptr.setParam(1223, agentInfo);
			fptr.setParam(1226, agent.getRequisites().get(OfdRequisite.SUPPLIER_INN));
			fptr.setParam(1224, supplierInfo);
		} finally {
			lowLevelLogger.debug("putPaymentAgent({}). Executed in {}", position.toString(), timer.getElapsedTimeAsString());
		}
	}

	/**
	 * Sets only the requisites whose tags are in requiredTags. If a name supplier is given, it
	 * then writes tag 1225, replacing any value taken from the map. utilFormTlv packs the
	 * parameters into one TLV, and the result is read from 65624, the same output parameter
	 * writeTlvValue reads record values from.
	 */
	private byte[] getCompositeRequisite(int[] requiredTags, Supplier<String> agentName, Map<Integer, String> requisites) {
		StopTimer timer = new StopTimer();
		try {
			for (Map.Entry<Integer, String> requisite : requisites.entrySet()) {
				final int tag = requisite.getKey();
				if (ArrayUtils.contains(requiredTags, tag)) {
					fptr.setParam(tag, requisite.getValue());
				}
			}
			if (agentName != null) {
				fptr.setParam(1225, agentName.get());
			}

			// формируем составной TLV из выставленных тегов
			fptr.utilFormTlv();
			return fptr.getParamByteArray(65624);
		} finally {
			String tagNumbers = requisites.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
			lowLevelLogger.debug("putTags({}). Executed in {}", tagNumbers, timer.getElapsedTimeAsString());
		}
	}

	/**
	 * Writes agent requisites directly as receipt-level tags, before openReceipt. Only tags from
	 * the agent or supplier sets are sent.
	 */
	private void putPaymentAgent(Check check) {
		StopTimer timer = new StopTimer();
		try {
			Agent agent = check.getPaymentAgent();
			if (agent == null) {
				return;
			}
			fptr.setParam(1057, agent.getType().getId());
			for (Map.Entry<OfdRequisite, String> requisite : agent.getRequisites().entrySet()) {
				final int tag = requisite.getKey().getTag();
				if (ArrayUtils.contains(TAGS_AGENT_INFO, tag) || ArrayUtils.contains(TAGS_SUPPLIER_INFO, tag)) {
					// A requisite with maximum length 0, or with no value, is sent as the integer
					// 1 instead of text.
					if (requisite.getKey().getMaxLength() == 0 || requisite.getValue() == null) {
						fptr.setParam(tag, 1);
					} else {
						String value = requisite.getValue();
						if (requisite.getKey() == OfdRequisite.SUPPLIER_INN || requisite.getKey() == OfdRequisite.OPERATOR_INN) {
							// INN values are right-padded with spaces to the requisite's maximum
							// length. With a maximum of 12, a 10-digit INN gets two trailing
							// spaces.
							value = StringUtils.rightPad(requisite.getValue(), requisite.getKey().getMaxLength());
						}

						fptr.setParam(tag, value);
					}
				}
			}
		} finally {
			lowLevelLogger.debug("putPaymentAgent(check). Executed in {}", timer.getElapsedTimeAsString());
		}
	}

	private void openFiscalDocument(FiscalDocument document) throws FiscalPrinterException {
		// Any open document is cleared first. Only a Check then opens a receipt, so for any other
		// document type this method does nothing beyond the annul.
		annulCheck(); // аннулируем незакрытый документ

		if (document instanceof Check) {
			StopTimer timer = new StopTimer();
			try {
				Check check = ((Check) document);
				fillCashierData(document.getCashier());

				byte[] addReq = null;
				// The additional requisite is built only when both its name and its value are
				// present. It is sent only on FN devices.
				if (ObjectUtils.allNotNull(check.getAdditionalRequisiteName(), check.getAdditionalRequisiteValue())) {
					Map<Integer, String> tagToValue = new HashMap<>();
					tagToValue.put(1085, check.getAdditionalRequisiteName());
					tagToValue.put(1086, check.getAdditionalRequisiteValue());
					addReq = getCompositeRequisite(ADDITIONAL_REQUISITE_INFO, null, tagToValue);
				}

				// Parameter 65545 holds the receipt type, the same parameter isDocOpen reads back.
				fptr.setParam(65545, check.getType().getAtolIndex());
				fptr.setParam(65572, check.isExternal());
				if (info.useFN()) {
					if (addReq != null) {
						fptr.setParam(1084, addReq);
					}
					fptr.setParam(1055, check.getTaxMode().getBit());
					fptr.setParam(1227, check.getLegalEntityName());
					fptr.setParam(1228, check.getLegalEntityInn());
					fptr.setParam(1008, check.getCustomerAddress());
					if (!check.isCopy()) {
						// реквизиты агента не передаются при печати копий чеков
						putPaymentAgent(check);
					}
				}
				if (fptr.openReceipt() != 0) {
					throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
				}
			} finally {
				lowLevelLogger.debug("openFiscalDocument(document). Executed in {}", timer.getElapsedTimeAsString());
			}
		}
	}

	@Override
	public void printMoneyDocument(Money money, Long lastKpk) throws FiscalPrinterException {
		// Banknote lines are printed into whatever document is already open, and
		// fiscalMoneyDocument then runs the cash operation itself.
		logger.debug("printMoneyDocument(" + AtolUtils.fiscalDocument2String(money) + ", " + lastKpk + ")");

		if (money.getOperationType() == InventoryOperationType.CASH_IN) {
			for (BankNote bankNote : money.getBankNotes()) {
				StringBuilder row = new StringBuilder();
				// Minor units are formatted as units.cents, so 50000 becomes "500.00". The line is
				// right-aligned in 15 characters and cut to 15.
				String str = bankNote.getValue()/100 + "." + String.format("%02d", bankNote.getValue() % 100);
				row.append(String.format("%15.15s", str));
				putText(new Text(row.toString()));
			}
		} else {
			for (BankNote bankNote : money.getBankNotes()) {
				long value = bankNote.getValue() * bankNote.getCount();
				StringBuilder row = new StringBuilder();
				// A cash-out line has a 25-character "500.00x3" column and a 15-character "
				// =1500.00" column, 40 characters in all.
				String str = bankNote.getValue()/100 + "." + String.format("%02d", bankNote.getValue() % 100) + "x" + bankNote.getCount();
				row.append(String.format("%25.25s", str));
				str = " ="+value/100 + "." + String.format("%02d", value % 100);
				row.append(String.format("%15.15s", str));
				putText(new Text(row.toString()));
			}
			// The coins line uses the same two-column layout with a localized label.
			if (money.getSumCoins() != null) { // Напечатать сумму монет
				final StringBuilder row = new StringBuilder(String.format("%25.25s", ResBundleFiscalPrinterAtol.getString("PD_CASH_OUT_COINS")));
				final String str = " =" + (money.getSumCoins() / 100) + "." + String.format("%02d", money.getSumCoins() % 100);
				row.append(String.format("%15.15s", str));
				putText(new Text(row.toString()));
			}
		}
		fiscalMoneyDocument(money);
	}

	@Override
	public void printServiceDocument(SimpleServiceDocument serviceDocument) throws FiscalPrinterException {
		// An open document is annulled before the nonfiscal one starts. Row types other than Text,
		// BarCode and Image are skipped.
		openServiceDocument();
		for (Row row : serviceDocument.getRows()) {
			if (row instanceof Text) {
				putText((Text) row);
			} else if (row instanceof BarCode) {
				putBarCode((BarCode) row);
				// Each barcode is followed by an empty text line.
				putText(new Text(""));
			} else if (row instanceof Image)
				putImage((Image) row);
		}
		logger.debug("printServiceDocument(" + AtolUtils.serviceDocument2String(serviceDocument) + ")");
		// With no fiscal receipt open, closeDocument ends the nonfiscal document.
		closeDocument();
	}

	/**
	 * Открыт ли чек?
	 * @return - false - нет документа, true - документ открыт.
	 * @throws ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException
	 */
	private boolean isDocOpen() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		boolean result = false;
		try {
			fptr.setParam(65587, 15);
			fptr.queryData();
			// Reads back the receipt-type parameter. Any non-zero value means a document is open.
			return result = (fptr.getParamInt(65545) != 0);
		} finally {
			lowLevelLogger.debug("isDocOpen() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	/**
	 * Печать X-отчета
	 * @param report - отчет, содержащий кассира, напечатавшего документ.
	 * @throws ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException
	 */
	@Override
	public void printXReport(Report report) throws FiscalPrinterException {
		fillCashierData(report.getCashier());
		StopTimer timer = new StopTimer();
		try {
			// Report type 1 prints an X report, and the result is checked inside the timed block.
			fptr.setParam(65546, 1);
			if (fptr.report() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
			checkAndContinue();
		} finally {
			lowLevelLogger.debug("printXReport(report). Executed in {}", timer.getElapsedTimeAsString());
		}
	}

	@Override
	public void printZReport(Report report, boolean printDocument) throws FiscalPrinterException {
		fillCashierData(report.getCashier());
		StopTimer timer = new StopTimer();
		try {
			// Report type 0 is a Z report. printDocument is only logged, and checkAndContinue runs
			// after the finally block, so the logged time does not include it.
			fptr.setParam(65546, 0);
			if (fptr.report() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
		} finally {
			lowLevelLogger.debug("printZReport(report, {}). Executed in {}", printDocument, timer.getElapsedTimeAsString());
		}
		checkAndContinue();
	}

	private void fillCashierData(Cashier cashier) {
		StopTimer timer = new StopTimer();
		try {
			// Every report, shift, receipt and correction runs this login first, so the cashier's
			// name goes on the next document. The INN is sent only when present.
			fptr.setParam(1021, cashier.getNullSafeName());
			if (cashier.getInn() != null) {
				fptr.setParam(1203, cashier.getInn());
			}
			fptr.operatorLogin();
		} finally {
			lowLevelLogger.debug("fillCashierData({}). Executed in {}", cashier.toString(), timer.getElapsedTimeAsString());
		}
	}

	@Override
	public void openMoneyDrawer() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			if (fptr.openDrawer() != 0) // открыть денежный ящик
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
		} finally {
			lowLevelLogger.debug("openMoneyDrawer(). Executed in {}", timer.getElapsedTimeAsString());
		}
	}

	@Override
	public boolean isMoneyDrawerOpen() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		boolean result = false;
		try {
			// The drawer state comes from the same query 41 result that getStatus uses.
			fptr.setParam(65587, 41);
			fptr.queryData();
			return result = fptr.getParamBool(65593);
		} finally {
			lowLevelLogger.debug("isMoneyDrawerOpen() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException {
		return getShiftNumber();
	}

	/**
	 * Prints each line as a separate text command. DOUBLEHEIGHT, DOUBLEWIDTH and SMALL map to the
	 * matching TextSize, and any other font prints as NORMAL.
	 */
	private void printLinesListInDoc(List<FontLine> content) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		logger.debug("start printLinesListInDoc");
		for (FontLine str : content) {
			TextSize size;
			switch (str.getFont()) {
				case SMALL:size = TextSize.SMALL; break;
				case DOUBLEHEIGHT:size = TextSize.DOUBLE_HEIGHT; break;
				case DOUBLEWIDTH:size = TextSize.DOUBLE_WIDTH; break;
				default: size = TextSize.NORMAL;
			}
			putText(new Text(str.getContent(), size));
		}
		logger.debug("finish printLinesListInDoc. Executed in {}", timer.getElapsedTimeAsString());
	}

	private void openServiceDocument() throws FiscalPrinterException {
		// Open documents are annulled first, because a nonfiscal document cannot begin over an
		// open receipt.
		if (isDocOpen()) {
			annulCheck(); // аннулируем незакрытый документ
		}
		if (fptr.beginNonfiscalDocument() != 0){
			throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
		}
	}

	/**
	 * Registers each position in the open receipt in list order. For each one, agent tags come
	 * first, then marking data when the firmware supports it, then name, price, quantity, tax and
	 * tags. A rejected position throws, and the positions before it stay registered.
	 */
	private void putGoods(List<Goods> positions, Check check) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			for (Goods position : positions) {
				putPaymentAgent(position);

				FiscalPrinterFirmware firmware = getInfo().getFirmware();
				if (firmware.isMarkedSupported()) {
					String barcode = position.getExcise();
					String partialMarkCodeData = position.getPartialMarkCodeData();

					// Marking is skipped for ALCO goods and for positions with a blank excise
					// code. Tobacco, shoes and untyped goods are registered when their EDO setting
					// is on or the check is external.
					if (position.getGoodsType() != GoodsType.ALCO && StringUtils.isNoneBlank(barcode)) {
						if (((position.getGoodsType() == GoodsType.TOBACCO) && (edoSettings.isUseTobaccoRegistration() || check.isExternal())) ||
								((position.getGoodsType() == GoodsType.SHOES) && (edoSettings.isUseShoesRegistration() || check.isExternal())) ||
								((position.getGoodsType() == null) && (edoSettings.isUseOtherRegistration() || check.isExternal()))) {

							fptr.setParam(65826, 0);
							fptr.setParam(65760, barcode.getBytes());
							// A parsed code is copied back as tag 1162. When parsing fails, this
							// is only logged, and the position is still registered without marking
							// data.
							if (fptr.parseMarkingCode() == 0){
								byte[] tag1162 = fptr.getParamByteArray(1162);
								fptr.setParam(1162, tag1162);
								if (partialMarkCodeData != null) {
									fptr.setParam(1191, partialMarkCodeData); // дополнительный реквизит предмета расчета
								}
							} else {
								logger.warn("Can't detect bytes for tag 1162. Catch an exception on call fptr.parseMarkingCode(): {}", fptr.errorDescription());
							}
						} else if (position.getGoodsAttribute() == GoodsAttribute.EXCISE_PRODUCT && position.getGoodsType() != GoodsType.ALCO) {
							// Если функционал регистрации маркировочного товара отключен, признак предмета расчета понижаем до штучного
							position.setGoodsAttribute(GoodsAttribute.PIECE_PRODUCT);
						}
					}
				}

				fptr.setParam(65631, position.getName());
				// Prices use 2 decimals and quantities use 3, so a quantity of 1500 becomes 1.5.
				double price = BigDecimalConverter.convertLongToDouble(position.getEndPricePerUnit(), 2);
				double quantity = BigDecimalConverter.convertLongToDouble(position.getQuant(), 3);
				fptr.setParam(65632, price); // Цена
				fptr.setParam(65633, quantity); // Количество продаваемого товара
				fptr.setParam(65569, position.getTax().getAtolIndex()); // Ставка НДС.

				// Country, customs and excise tags are sent only on FFD 1.05 and later with
				// license 3 active. The country code is cut to its first 3 characters.
				if (getInfo().getFfdVersion().isSupported(FFDVersion.FFD_v1_05) && getLicenseState(3).isActive()) {
					if (position.getOriginCountryCode() != null) {
						fptr.setParam(1230, StringUtils.left(position.getOriginCountryCode(), 3)); // Код страны происхождения товара. Тэг 1230
					}
					if (position.getCustomEntryNum() != null) {
						fptr.setParam(1231, position.getCustomEntryNum()); // Номер таможенной декларации. Тэг 1231
					}
					if (position.getExciseDuty() != null) {
						fptr.setParam(1229, CurrencyUtil.convertMoneyToText(position.getExciseDuty())); // Сумма акциза. Тэг 1229
					}
				}

				fptr.setParam(1212, position.getGoodsAttribute().getTagValue());

				fptr.setParam(1214, check.getSettlementType().getValue());
				if (fptr.registration() != 0){
					throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
				}
			}
		} finally {
			lowLevelLogger.debug("putGoods(positions, check). Executed in {}", timer.getElapsedTimeAsString());
		}
	}

	/**
	 * Used instead of putGoods when the FN is not used. The whole check becomes one "ИТОГО" line
	 * with quantity 1 at the final amount.
	 */
	private void fiscalizeSum(Long amount) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			fptr.setParam(65631, "ИТОГО");  // Используем наименование ИТОГО для суммовой регистрации
			fptr.setParam(65632, BigDecimalConverter.convertLongToDouble(amount,2)); // Цена
			fptr.setParam(65633, 1.0); // Количество продаваемого товара
			if (fptr.registration() != 0){
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
		} finally {
			lowLevelLogger.debug("fiscalizeSum({}). Executed in {}", amount, timer.getElapsedTimeAsString());
		}
	}

	/**
	 * Печать денежных документов.
	 * @throws ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException
	 */
	private void fiscalMoneyDocument(Money money) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			// When the shift has expired, the cash operation is skipped quietly and the caller is
			// not told.
			if (isShiftMoreThan24h()) { // если более 24 часов открыта смена, то внесение или выплата не выполняются
				logger.warn("do not perform cash in/out because shift more 24h");
				return;
			}

			logger.debug("fiscalMoneyDocument({})", AtolUtils.fiscalDocument2String(money));
			// Only CASH_IN and CASH_OUT send a command, and other operation types do nothing. The
			// amount is converted from minor units with 2 decimals.
			switch (money.getOperationType()) {
				case CASH_IN:
					fptr.setParam(65613, BigDecimalConverter.convertLongToDouble(money.getValue(), 2));
					if (fptr.cashIncome() != 0){
						throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
					}
					break;
				case CASH_OUT:
					fptr.setParam(65613, BigDecimalConverter.convertLongToDouble(money.getValue(), 2));
					if (fptr.cashOutcome() != 0){
						throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
					}
					break;
			}
		} finally {
			lowLevelLogger.debug("fiscalMoneyDocument({}). Executed in {}", money.toString(), timer.getElapsedTimeAsString());
		}
	}

	// Количество символов в ряд
	@Override
	public int getMaxCharRow() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			// Query type 18 runs once, and later calls return the cached width.
			if (maxCharRow == null) {
				fptr.setParam(65587, 18);
				fptr.queryData();
				maxCharRow = (int) fptr.getParamInt(65601);
			}
			return maxCharRow;
		} finally {
			lowLevelLogger.debug("getMaxCharRow() = {}. Executed in {}", maxCharRow, timer.getElapsedTimeAsString());
		}
	}

	// Количество символов в ряд для шрифта
	@Override
	public int getMaxCharRow(Font font) {
		// The font is ignored, and every font reports the same width.
		return getMaxCharRow();
	}

	@Override
	public void print(List<FontLine> stringList, FiscalDocument document) throws FiscalPrinterException {
		logger.debug("print(" + AtolUtils.list2String(stringList) + ", " + AtolUtils.fiscalDocument2String(document) + ")");
		// Lines go into whatever document is already open. No document is opened or closed here.
		printLinesListInDoc(stringList);
	}

	@Override
	public void printDocument(List<DocumentSection> sectionList, FiscalDocument document) throws FiscalPrinterException {
		logger.debug("call printDocument(" + AtolUtils.list2String(sectionList) + ", " + AtolUtils.fiscalDocument2String(document) + ")");
		printDocumentByTemplate(sectionList, document);
	}

	@Override
	public boolean isTax20Activate() {
		return true;
	}

	private void printLastDocument() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			// Report type 2 reprints the last document on the device.
			fptr.setParam(65546, 2);
			if (fptr.report() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
		} finally {
			lowLevelLogger.debug("printLastDocument(). Executed in {}", timer.getElapsedTimeAsString());
		}
	}

	public void printFNDocument(long docNumber) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		try {
			// Report type 7 prints the FN document whose number is set in 65598.
			fptr.setParam(65546, 7);
			fptr.setParam(65598, docNumber);
			if (fptr.report() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
		} finally {
			lowLevelLogger.debug("printFNDocument({}). Executed in {}", docNumber, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public void printCorrection(Correction correction) throws FiscalPrinterException {
		// Builds and closes a correction receipt in one call. The reason name, date and number are
		// packed with utilFormTlv into one TLV, which is then sent as tag 1174.
		annulCheck();
		fillCashierData(correction.getCashier());
		StopTimer timer = new StopTimer();
		try {
			fptr.setParam(1177, correction.getReasonName());
			fptr.setParam(1178, DateConverters.toDate(correction.getReasonDate()));
			fptr.setParam(1179, correction.getReasonNumber());
			fptr.utilFormTlv();

			byte[] correctionInfo = fptr.getParamByteArray(65624);

			long type;
			// тип чека коррекции зависит от типа операции
			if (correction.getPurchaseType() == PurchaseType.OUTFLOW) {
				type = 9;
			} else {
				type = 7;
			}

			fptr.setParam(65545, type);
			fptr.setParam(65572, false);
			if (info.useFN()) {
				fptr.setParam(1055, correction.getTaxMode().getBit());
			}
			fptr.setParam(1173, correction.getCorrectionType().getMercuryId()); // Тип коррекции, тэг 1173
			fptr.setParam(1174, correctionInfo); // Тэг 1174

			if (fptr.openReceipt() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}

			// The whole correction total is registered as one line with quantity 1 and the
			// correction's tax.
			fptr.setParam(65631, "Коррекция");
			fptr.setParam(65632, BigDecimalConverter.convertLongToDouble(correction.getTotal(),2)); // Цена
			fptr.setParam(65633, 1.0); // Количество продаваемого товара
			fptr.setParam(65569, correction.getTax().getAtolIndex()); // Ставка НДС.
			fptr.setParam(65563, true);
			if (fptr.registration() != 0){
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
			// Only the first non-zero payment kind is chosen, and the full total is paid with it.
			// Cash 300 and cashless 700 give one cash payment of 1000. When every kind is zero, no
			// type is set.
			if (correction.getCashSum() != 0) {
				fptr.setParam(65564, 0);	// касса
			} else if (correction.getCashlessSum() != 0) {
				fptr.setParam(65564, 1); // Эл.деньги
			} else if (correction.getPrepaidSum() != 0) {
				fptr.setParam(65564, 2); // предоплата
			} else if (correction.getPostpaidSum() != 0) {
				fptr.setParam(65564, 3); // постоплата
			} else if (correction.getBarterSum() != 0) {
				fptr.setParam(65564, 4); // встречное предоставление
			}
			fptr.setParam(65565, BigDecimalConverter.convertLongToDouble(correction.getTotal(), 2)); // Сумма
			if (fptr.payment() != 0){
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
			if (fptr.closeReceipt() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
			checkAndContinue();
			// After closing, FN query 4 reads the new document's number and sign into the
			// correction, as closeDocument does for checks.
			fptr.setParam(65622, 4);
			fptr.fnQueryData();
			correction.setFiscalDocumentNumber(fptr.getParamInt(65598));
			correction.setFiscalDocumentSign(fptr.getParamString(65626));
		}finally {
			lowLevelLogger.debug("printCorrection({}). Executed in {}", correction.toString(), timer.getElapsedTimeAsString());
		}
	}

    /*********************************************** Печать шаблоном **************************************************************/

	private void printDocumentByTemplate(List<DocumentSection> sectionList, FiscalDocument document) throws FiscalPrinterException {
		// Annulled checks are handled first. Tare-open, second-copy and deferred checks and
		// FullCheckCopy print as nonfiscal copies, and all other checks print as fiscal receipts.
		// Document types not listed here print nothing.
		if (document instanceof Check) {
			Check check = (Check)document;
			if (check.isAnnul())
				printAnnulCheckByTemplate(sectionList, check);
			else if (check.isTareOpen() || check.isSecondCopy() || check.isDefer() || (document instanceof FullCheckCopy))
				printCopyCheckByTemplate(sectionList, check);
			else
				printCheckByTemplate(sectionList, check);
		} else if (document instanceof Report) {
			printReportByTemplate(sectionList, (Report)document);
		} else if (document instanceof Money) {
			printMoneyByTemplate(sectionList, (Money)document);
		} else if (document instanceof BankReportDocument) {
			printBankReportByTemplate(sectionList);
		} else if (document instanceof DepartReport) {
			printDepartReportByTemplate(sectionList);
		} else if (document instanceof DiscountsReport) {
			printServiceByTemplate(sectionList);
		}
	}

	/**
	 * Only sections named "slip" are printed, between opening and closing one nonfiscal document.
	 * Exceptions other than FiscalPrinterException are wrapped in one.
	 */
	private void printBankReportByTemplate(List<DocumentSection> sectionList) {
		try {
			openServiceDocument();
			for (DocumentSection section : sectionList)
				if (section.getName().equals("slip"))
					printLinesListInDoc(section.getContent());
			closeDocument();
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * A "header" opens the nonfiscal document and a "cut" closes it, so content sections before
	 * the first header print into whatever is open.
	 */
	private void printDepartReportByTemplate(List<DocumentSection> sectionList) {
		try {
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				switch (sectionName) {
					case "header":
						openServiceDocument();
						printLinesListInDoc(section.getContent());
						break;
					case "cut":
						closeDocument();
						break;
					case "logo":
						break;
					default:
						printLinesListInDoc(section.getContent());
						break;
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * Same section flow as the department report, except that footer sections go to the empty
	 * processFooterSection. Other exceptions here are wrapped in RuntimeException.
	 */
	private void printServiceByTemplate(List<DocumentSection> sectionList) throws FiscalPrinterException {
		try {
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("header")) {
					openServiceDocument();
					printLinesListInDoc(section.getContent());
				} else if (sectionName.equals("cut")) {
					closeDocument();
				} else if (sectionName.equals("footer")) {
					processFooterSection();
				} else if (!sectionName.equals("logo")) {
					printLinesListInDoc(section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void printMoneyByTemplate(List<DocumentSection> sectionList, Money money) throws FiscalPrinterException {
		try {
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("header")) {
					// openFiscalDocument opens a receipt only for Check instances. For Money it
					// clears any open document.
					openFiscalDocument(money);
					printLinesListInDoc(section.getContent());
				} else if (sectionName.equals("fiscal")) {
					// The cash operation runs at the position of the "fiscal" section, so header
					// lines print before it.
					fiscalMoneyDocument(money);
				} else if (sectionName.equals("footer")) {
					processFooterSection();
				} else if (!sectionName.equals("cut") && !sectionName.equals("logo")) {
					printLinesListInDoc(section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void printReportByTemplate(List<DocumentSection> sectionList, Report report) throws FiscalPrinterException {
		try {
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("header")) {
					openServiceDocument();
					printLinesListInDoc(section.getContent());
				} else if (sectionName.equals("fiscal") && !report.isCopy()) {
					if (report.isZReport()) {
						printZReport(report,false);
					} else if (report.isXReport()) {
						printXReport(report);
					}
				} else if (sectionName.equals("cut")) {
					// Z-, X-отчеты и копии закрываются самим принтером
					if (!report.isZReport() && !report.isXReport() && !report.isCopy()) {
						closeDocument();
					}
				} else if (sectionName.equals("footer")) {
					processFooterSection();
				} else if (!sectionName.equals("logo")) {
					printLinesListInDoc(section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void printCheckByTemplate(List<DocumentSection> sectionList, Check check) throws FiscalPrinterException {
		try {
			// Copies are not rebuilt. They are reprinted from the FN, as the last document when
			// the number matches, otherwise by number. A copy therefore needs a non-null fiscal
			// document number.
			if (check.isCopy()) {
				if (getLastDocNum()==check.getFiscalDocumentNumber().longValue()) {
					printLastDocument();
				} else {
					printFNDocument(check.getFiscalDocumentNumber());
				}
				return;
			}

			// Registration availability is checked before anything is sent to the device.
			check.checkRegistrationAvailable(getInfo());
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("header")) {
					openFiscalDocument(check);
					printLinesListInDoc(section.getContent());
				} else if (sectionName.equals("position") || sectionName.equals("positionSectionWithGoodSets")) {
					// With an FN, positions are registered as goods. Without one, they are printed
					// as plain lines and the sum is registered in the payment section.
					if (info.useFN())
						putGoods(check.getGoods(), check);
					else 
						printLinesListInDoc(section.getContent());
				} else if (sectionName.equals("payment")) {
					if (info.useFN())
						printLinesListInDoc(section.getContent());
					else
						fiscalizeSum(check.getCheckSumEnd());
					// Payments are sent in both modes, after the totals have been printed or
					// registered.
					putPayments(check.getPayments());
				} else if (sectionName.equals("fiscal")) {
					// Closing here fills the check's date, number and sign from the FN.
					closeDocument(check);
				} else if (sectionName.equals("discount")) {
					// Lines that are exactly 32 dashes are removed from the discount section.
					List<FontLine> lines = section.getContent().stream()
							.filter(s -> !StringUtils.equals(s.getContent(), "--------------------------------")).collect(Collectors.toList());
					printLinesListInDoc(lines);
				} else if (sectionName.equals("slip")) {
					// A slip section starts with a 40-dash separator line.
					putText(new Text("----------------------------------------", TextSize.NORMAL));
					printLinesListInDoc(section.getContent());
				} else if (sectionName.equals("total") || sectionName.equals("footer") || sectionName.equals("cut")) {
					// эти секции не печатаются
				} else {
					printLinesListInDoc(section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void printCopyCheckByTemplate(List<DocumentSection> sectionList, Check check) throws FiscalPrinterException {
		try {
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("header")) {
					openServiceDocument();
					printLinesListInDoc(section.getContent());
				} else if (sectionName.equals("qrcode")) {
					// The QR section is replaced by a code built from the check and the FN number,
					// not by the section's lines.
					final BarCode docBarcode = PluginUtils.getDocumentQrCode(check, info.getFnNumber());
					putBarCode(docBarcode);
				} else if (sectionName.equals("fiscal")) {
					closeDocument();
				} else if (sectionName.equals("footer")) {
					processFooterSection();
				} else if (!sectionName.equals("cut") && !sectionName.equals("logo")) {
					printLinesListInDoc(section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same flow as printCheckByTemplate, except that the fiscal section cancels the receipt
	 * through annulCheck, so the receipt is never closed. Slip sections get no separator.
	 */
	private void printAnnulCheckByTemplate(List<DocumentSection> sectionList, Check check) throws FiscalPrinterException {
		try {
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("header")) {
					openFiscalDocument(check);
					printLinesListInDoc(section.getContent());
				} else if (sectionName.equals("position") || sectionName.equals("positionSectionWithGoodSets")) {
					if (info.useFN())
						putGoods(check.getGoods(), check);
					else 
						printLinesListInDoc(section.getContent());
				} else if (sectionName.equals("payment")) {
					if (info.useFN())
						printLinesListInDoc(section.getContent());
					else
						fiscalizeSum(check.getCheckSumEnd());
					putPayments(check.getPayments());
				} else if (sectionName.equals("fiscal")) {
					annulCheck();
				} else if (sectionName.equals("discount")) {
					List<FontLine> lines = section.getContent().stream()
							.filter(s -> !StringUtils.equals(s.getContent(), "--------------------------------")).collect(Collectors.toList());
					printLinesListInDoc(lines);
				} else if (sectionName.equals("total") || sectionName.equals("footer") || sectionName.equals("cut")) {
					// эти секции не печатаются
				} else {
					printLinesListInDoc(section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void processFooterSection() {
	}

	@Override
	public FiscalRegistrationData closeFN(Cashier cashier, boolean silentMode, Consumer<String> showStatus) throws FiscalPrinterException {
		logger.debug("closeFN({})", cashier);
		showStatus.accept("Закрытие архива ФН");
		fillCashierData(cashier);
		// Operation 3 of fnOperation closes the FN archive, and the registration data is read
		// right after it.
		fptr.setParam(65647, 3);
		if (fptr.fnOperation() != 0) {
			throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
		}
		FiscalRegistrationData result = fillRegistrationData();
		if (!silentMode) {
			showStatus.accept("Ожидание отправки\nотчета о закрытии ФН в ОФД");
			// Unless silent, the method polls the unsent OFD count every second. If documents
			// remain after 5 minutes, it throws a non-critical error, and the remaining time is
			// shown as HH:mm:ss.
			final Timer timer = Timer.of(Duration.ofMinutes(5));
			ThreadUtils.doWhile(() -> getUnsentOfdDocumentsCount() > 0, Duration.ofSeconds(1), () -> {
				logger.info("Ждем пока отправится отчет о закрытии ФН в ОФД");
				if (timer.isExpired()) {
					throw new FiscalPrinterException("Документ\u00a0о\u00a0закрытии\u00a0ФН\nне\u00a0отправился\u00a0в\u00a0ОФД\u00a0за\u00a05\u00a0минут", CashErrorType.NOT_CRITICAL_ERROR);
				}
				showStatus.accept("Ожидание отправки\nотчета о закрытии ФН в ОФД\n" + DurationFormatUtils.formatDuration(timer.getRemain().toMillis(), "HH:mm:ss"));
			});
		}
		showStatus.accept("Закрытие архива ФН выполнено");
		// Cached device info is refreshed after the closure.
		info.updateInfo();
		return result;
	}

	@Override
	public FiscalRegistrationData fnRegistration(RegistrationData data) throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		FiscalRegistrationData result = null;
		try {
			logger.debug("fnRegistration({})", data);

			fillCashierData(data.getCashier());
			// An open shift is closed with a Z report before registration starts.
			if (isShiftOpen()) {
				printZReport(new Report().setZReport(true).setCashier(data.getCashier()),false);
			}
			OfdProvider provider = data.getProvider();
			// Autonomous mode applies when it is requested or when there is no OFD provider. The
			// OFD settings are then cleared and the placeholder INN, name and site are used.
			boolean autonomic = (data.isAutonomic() || provider == null);
			// параметры связи с ОФД
			writeTable(273, !autonomic ? provider.getHost() : "");
			writeTable(274, !autonomic ? provider.getPort() : 0);
			writeTable(276, !autonomic ? 5 : 0);
			fptr.setParam(1002, autonomic); // 1002	Признак автономного режима
			fptr.setParam(1056, data.getWorkModes().contains(WorkMode.CIPHER)); // 1056	Признак шифрования
			fptr.setParam(1221, false);
			// Only agent-capable work modes go into the mask, which is shifted right 8 bits. A
			// mask of 0x0300 becomes 3.
			fptr.setParam(1057, (int) (WorkMode.toMask(data.getWorkModes().stream().filter(WorkMode::availableAgent).collect(Collectors.toSet())) >> 8)); // 1057	Признаки агента
			fptr.setParam(1009, data.getAddress()); // 1009	Адрес расчетов
			fptr.setParam(1001, data.getWorkModes().contains(WorkMode.AUTOMATIC)); // 1001	Автоматический режим
			fptr.setParam(1108, data.getWorkModes().contains(WorkMode.INTERNET)); // 1108	Признак расчетов в Интернет
			fptr.setParam(1109, data.getWorkModes().contains(WorkMode.SERVICES)); // 1109	Признак расчетов за услуги
			fptr.setParam(1110, data.getWorkModes().contains(WorkMode.BSO)); // 1110	Признак АС БСО
			fptr.setParam(1207, data.getWorkModes().contains(WorkMode.EXCISE)); // 1207	Признак торговли подакцизными товарами
			fptr.setParam(1193, data.getWorkModes().contains(WorkMode.GAMBLING)); // 1193	Признак проведения азартных игр
			fptr.setParam(1126, data.getWorkModes().contains(WorkMode.LOTTERY)); // 1126	Признак проведения лотереи
			fptr.setParam(1062, (int) TaxMode.toMask(data.getTaxModes())); // 1062	Системы налогообложения
			fptr.setParam(1017, !autonomic ? provider.getInn() : "000000000000"); // 1017	ИНН ОФД
			fptr.setParam(1046, !autonomic ? provider.getName() : ""); // 1046	Наименование ОФД
			fptr.setParam(1048, data.getName()); // 1048	Наименование пользователя
			fptr.setParam(1187, data.getPaymentPlace()); // 1187	Место расчетов
			fptr.setParam(1060, !autonomic ? provider.getUrl() : "www.nalog.ru"); // 1060	Адрес сайта ФНС
			fptr.setParam(1117, data.getOfdSenderEmail()); // 1117	Email отправителя чеков
			fptr.setParam(1036, data.getAutomatNumber()); // 1036	Номер автомата
			// The registration number and user INN are sent only for a first registration.
			// Re-registration uses operation 2 with reason code 3.
			if (data.getType() == RegistrationType.REGISTRATION) {
				fptr.setParam(1037, data.getRegNumber()); // 1037	Регистрационный номер ККТ
				fptr.setParam(1018, data.getInn()); // 1018	ИНН пользователя
			}
			if (data.getType() == RegistrationType.REGISTRATION) {
				fptr.setParam(65647, 0);
			} else {
				fptr.setParam(65647, 2);
				fptr.setParam(1101, 3); // 1101	Код причины перерегистрации
			}
			if (fptr.fnOperation() != 0){
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}
			// After the operation, info is refreshed and the new document's data is read with FN
			// query 5.
			checkAndContinue();

			info.updateInfo();
			return result = fillRegistrationData();
		} finally {
			lowLevelLogger.debug("fnRegistration({}) = {}. Executed in {}", "RegistrationData data", result, timer.getElapsedTimeAsString());
		}
	}

	/**
	 * Each call writes one device setting and commits it at once. The int and long overloads below
	 * differ only in the value type.
	 */
	private void writeTable(int id, String value) {
		StopTimer timer = new StopTimer();
		try {
			fptr.setParam(65650, id);
			fptr.setParam(65651, value);
			fptr.writeDeviceSetting();
			fptr.commitSettings();
		} finally {
			lowLevelLogger.debug("writeTable({}, {}). Executed in {}", id, value, timer.getElapsedTimeAsString());
		}
	}

	private void writeTable(int id, int value) {
		StopTimer timer = new StopTimer();
		try {
			fptr.setParam(65650, id);
			fptr.setParam(65651, value);
			fptr.writeDeviceSetting();
			fptr.commitSettings();
		} finally {
			lowLevelLogger.debug("writeTable({}, {}). Executed in {}", id, value, timer.getElapsedTimeAsString());
		}
	}

	private void writeTable(int id, long value) {
		StopTimer timer = new StopTimer();
		try {
			fptr.setParam(65650, id);
			fptr.setParam(65651, value);
			fptr.writeDeviceSetting();
			fptr.commitSettings();
		} finally {
			lowLevelLogger.debug("writeTable({}, {}). Executed in {}", id, value, timer.getElapsedTimeAsString());
		}
	}

	@NotNull
	private FiscalRegistrationData fillRegistrationData() {
		StopTimer timer = new StopTimer();
		FiscalRegistrationData result = null;
		try {
			// FN query 5 gives the date, number and sign of the last document, which here is the
			// registration or closure just made.
			fptr.setParam(65622, 5);
			fptr.fnQueryData();
			return result = new FiscalRegistrationData()
					.setRegistrationDateTime(DateConverters.toLocalDateTime(fptr.getParamDateTime(65590)))
					.setFiscalDocumentNumber(fptr.getParamInt(65598))
					.setFiscalDocumentSign(fptr.getParamString(65626));
		} finally {
			lowLevelLogger.debug("fillRegistrationData() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	private boolean isShiftMoreThan24h() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		boolean result = false;
		try {
			fptr.setParam(65587, 14);
			fptr.queryData();
			// состояние смены 2 - смена истекла
			return result = fptr.getParamInt(65592) == 2;
		} finally {
			lowLevelLogger.debug("isShiftMoreThan24h() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public FiscalPrinterInfo getInfo() {
		return info;
	}

	@Override
	public long getUnsentOfdDocumentsCount() throws FiscalPrinterException {
		StopTimer timer = new StopTimer();
		long result = 0;
		try {
			// FN query 1 reads the count that closeFN polls until it reaches 0.
			fptr.setParam(65622, 1);
			fptr.fnQueryData();
			return result = fptr.getParamInt(65625);
		} finally {
			lowLevelLogger.debug("getUnsentOfdDocumentsCount() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
		}
	}

	@Override
	public boolean isLicenseOptionActivated(LicenseOptionInfo optionInfo) {
		// Needs info, so start must have succeeded first.
		return info.isLicenseOptionActivated(optionInfo);
	}

	@Override
	public boolean allowPrintGraphics() {
		return true;
	}

	@Override
	public boolean allowRequestFnDocument() {
		return true;
	}

	@Override
	public BufferedImage putLogo(Path imagePath) {
		// The image must match the logo width and height exactly, for example 384x88, before it is
		// uploaded.
		if (Files.notExists(imagePath)) {
			throw new FiscalPrinterException(String.format("Файл %s не найден", imagePath.toString()));
		}

		try {
			// ImageIO.read returns null for a format it cannot read, and the size check then fails
			// inside this try.
			final BufferedImage image = ImageIO.read(imagePath.toFile());

			final long imageWidth = getLogoWidth();
			final long imageHeight = getLogoHeigth();

			if (image.getWidth() != imageWidth || image.getHeight() != imageHeight) {
				throw new FiscalPrinterException(V.L("Settings.SaleRules.PutLogo.Error", imageWidth, imageHeight, image.getWidth(), image.getHeight()));
			}

			fptr.setParam(65585, imagePath.toAbsolutePath().normalize().toString());
			// Parameter 65685 is set to 99.9 before the upload.
			fptr.setParam(65685, 99.9);
			if (fptr.uploadPictureCliche() != 0) {
				throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
			}

			return image;
		} catch (Exception e) {
			throw new FiscalPrinterException(e.getMessage());
		}
	}

	@Override
	public void removeLogo() {
		if (fptr.clearPictures() != 0) {
			throw new FiscalPrinterException(fptr.errorDescription(), CashErrorType.FISCAL_ERROR, fptr.errorCode());
		}
	}

	@Override
	public boolean allowLogo() {
		return true;
	}

	@Override
	public int getLogoWidth() {
		try {
			// Ширина печатаемого логотипа, измеряется в точках
			fptr.setParam(65587, 18);
			return (int) (fptr.queryData() != 0 ? fptr.getParamInt(65602) : 384);
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	public int getLogoHeigth() {
		// A fixed height, which putLogo requires the image to match.
		return 88;
	}

}
