/*
 * Drives a Pirit/Viki Print fiscal register as a FiscalPrinterPlugin. Every device call goes
 * through an IPiritConnector as numbered commands with OutDataPacket and InDataPacket fields. A
 * device is first found by probing ports with getDeviceForPort, then startDevice opens the
 * connector and restartPirit rebuilds the shared state in a fixed order: piritInfo, the PiritAgent
 * pa, piritConfig, and the model object pirit. Most later calls need that state and fail through
 * getPiritConnectorSafe until a connection exists. Printing follows open document, add lines,
 * goods and payments, then close or cancel, either directly or section by section from templates.
 * Other members export FN archives and marking notifications, validate mark codes, register or
 * close the FN, and read counters and status.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.FnDocument;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.NotificationsStatus;
import ru.vallera.pos.fiscalprinter.StartPrinterDevice;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.PiritFactory;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.models.AbstractStartPirit;
import ru.vallera.pos.fiscalprinter.tlv.TLVParser;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.ExternalPurchasesSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.semver.Version;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;
import java.util.Arrays;
import java.util.Optional;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.fiscalprinter.CheckDesign;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.pirit.connector.PiritDiscoverer;
import ru.vallera.pos.fiscalprinter.pirit.models.EnvdDeviceWithFP;
import ru.vallera.pos.fiscalprinter.pirit.models.EnvdDeviceWithoutFP;
import ru.vallera.pos.fiscalprinter.pirit.models.FiscalDeviceWithFN;
import ru.vallera.pos.fiscalprinter.pirit.models.NonActivatedEnvdDeviceWithFP;
import ru.vallera.pos.fiscalprinter.pirit.models.StartNonFiscalizedPiritK;
import ru.vallera.pos.fiscalprinter.pirit.models.StartPiritK;
import ru.vallera.pos.fiscalprinter.pirit.models.VikiPrintTrainingMode;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.configuration.Constants;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.fiscalprinter.DocumentSection;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LastDocumentData;
import ru.vallera.pos.fiscalprinter.PluginUtils;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BaseFiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscountsReport;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextPosition;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterConfigException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterOpenPortException;
import ru.vallera.pos.start.NeedSetTimeException;
import ru.cynelin.utils.time.Now;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.lang3.time.DurationFormatUtils;
import ru.vallera.pos.fiscalprinter.FiscalRegistrationData;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LiteShiftCounters;
import ru.vallera.pos.fiscalprinter.pirit.connector.PiritConnectorCom;
import org.apache.commons.lang3.RandomUtils;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Disc;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Goods;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextSize;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextStyle;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.utils.CSStringUtils;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.GoodsType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Image;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.cynelin.utils.barcodes.BarcodeUtils;
import java.util.Collections;
import ru.vallera.pos.fiscalprinter.OISMStatus;
import ru.vallera.pos.fiscalprinter.ValidateInOISMMode;
import ru.cynelin.utils.time.DateConverters;
import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import javax.imageio.ImageIO;
import org.apache.commons.lang3.tuple.Pair;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FirmwareUpdateType;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.OISMMemoryStatus;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WiFiStatus;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CorrectionType;
import ru.vallera.pos.fiscalprinter.exception.ComProxyException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterCommunicationException;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.utils.time.StopTimer;
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import ru.vallera.pos.CashException;
import ru.vallera.pos.fiscalprinter.exception.MarkCodeValidationException;
import ru.vallera.pos.fiscalprinter.marked.CheckReason;
import ru.vallera.pos.fiscalprinter.marked.CheckResult;

/**
 * Apart from the two getDate overloads, no method is synchronized, so callers must not drive one
 * instance from several threads at once. The fields below are replaced together by restartPirit
 * and read by almost every public method.
 */
public class StartPirit implements FiscalPrinterPlugin {
   
   private static final Logger log = LoggerFactory.getLogger(StartPirit.class);
   /**
    * Limit of 128 characters, the same length putGoods cuts item names to before sending ADD_ITEM.
    */
   private static final int GOOD_NAME_MAX_LENGTH = 128;
   /**
    * Limit of 38 characters, the same length putDiscs cuts discount names to.
    */
   private static final int DISC_NAME_MAX_LENGTH = 38;
   /**
    * Value 16 is bit 4, the flag that getFiscalCheckType, openServiceDocument and
    * openMoneyDocument add to a document mode when packet mode is on; 512 is bit 9, which
    * getFiscalCheckType adds for the first copy of a deferred check.
    */
   private static final int PIRIT_PACKET_MODE = 16;
   private static final int PRINT_ORDER_MODE = 512;
   /**
    * Mode values for opening documents: 1 is the base of openServiceDocument, and 4 and 5 are the
    * cash-in and cash-out modes chosen in openMoneyDocument.
    */
   private static final int PIRIT_SERVICE_DOCUMENT = 1;
   private static final int PIRIT_MONEY_IN = 4;
   private static final int PIRIT_MONEY_OUT = 5;
   /**
    * Pattern with four groups: groups 1 and 3 each accept one of two label spellings, group 2
    * captures the digits used as the fiscal document number, and group 4 captures the word
    * characters used as the fiscal sign. fillFDAndFP needs a whole-string match, so any extra text
    * around these parts makes the parse fail.
    */
   private static final String FPD_REGEXP = "(\u0424\u0414\\s|\u0424\u0414\\s\u2116\\s)(\\d*)\\s*(\u0424\u041f\\s|\u0424\u041f\u0414\\s)(\\w*)";
   private static final Pattern FPD_PATTERN = Pattern.compile(FPD_REGEXP);
   private static final int DEPART_NUMBER = 1;
   private static final String CURRENCY = "RUB";
   /**
    * Maps each CheckType to the device document type code sent when a check is opened;
    * getFiscalCheckType falls back to the INFLOW code for a type not listed here and stores that
    * fallback in this shared static map.
    */
   private static final Map<CheckType, Integer> docTypes = new EnumMap<>(CheckType.class);
   /**
    * A single factory for all instances, used both by the static port probe and by connectToPirit
    * when the working connection is made.
    */
   private static final PiritFactory piritFactory = new PiritFactory();
   /**
    * Money moves between minor units held as long and the decimal values the device reads and
    * writes; for example, 12345 becomes 123.45 when divided, and 123.45 multiplied and rounded
    * becomes 12345.
    */
   private static final Double PRICE_FACTOR = 100.0;
   /**
    * When the device clock reads this date, startWorkIfRequired refuses to start a shift and
    * throws NeedSetTimeException so the time gets set first.
    */
   public static final LocalDate NO_BATTERY_DATE = LocalDate.of(2000, Month.JANUARY, 1);
   /**
    * Largest chunk requested per MARKED_CODE subcommand 13 call in exportCRPT2; longer
    * notifications are read in several chunks.
    */
   public static final int MAX_NOTIFICATION_BLOCK_SIZE = 700;
   /**
    * The four settings objects are looked up once, when the instance is built; checkShopSettings
    * writes shop INN, organization, address and payment place back into cashSettings.
    */
   private final CashSettings cashSettings = (CashSettings) (Object) SettingsManager.getSettings(CashSettings.class);
   private final ExternalPurchasesSettings extPurchaseSettings = (ExternalPurchasesSettings) (Object) SettingsManager.getSettings(ExternalPurchasesSettings.class);
   private final BankSettings bankSettings = (BankSettings) (Object) SettingsManager.getSettings(BankSettings.class);
   private final OfdSettings ofdSettings = (OfdSettings) (Object) SettingsManager.getSettings(OfdSettings.class);
   /**
    * Cache of characters per line for each font, filled by setKktParameters and by getMaxCharRow
    * on demand, and cleared by setUseNarrowPaper so widths are worked out again for the new paper.
    */
   private final Map<Font, Integer> fontMetrics = new HashMap<>();
   /**
    * Model-specific behaviour picked by getPiritInstance from piritInfo; null until the first
    * restartPirit, so calls that use it before then fail.
    */
   private AbstractStartPirit pirit;
   /**
    * Device description read by getPiritInfo; refreshed after FN close and on restart. getInfo
    * returns FiscalPrinterInfo.NOT_CONNECTED while this is null.
    */
   private PiritInfo piritInfo;
   /**
    * Port name used by startIfConfigured, connectToPirit and the Wi-Fi and TCP checks; setPort
    * stores null for a blank value, which makes connectToPirit throw a configuration error.
    */
   private String port = "COM1";
   @Nullable
   private IPiritConnector pcUnsafe;
   /**
    * Agent for shift, cashier-name and FN archive commands; built in restartPirit from the same
    * connector and piritInfo, and handed to the model object.
    */
   private PiritAgent pa;
   /**
    * Wrapper over the device configuration tables; many setters here check it for null because it
    * exists only after restartPirit.
    */
   private PiritConfig piritConfig;
   /**
    * ComProxy service state, read once when the instance is built and read again by checkComProxy
    * only while it is not RUNNING.
    */
   private ServiceState state = getServiceState();

   static {
       // Only these four check types have their own codes; every other type takes the INFLOW code
       // through getFiscalCheckType.
       docTypes.put(CheckType.INFLOW, 2);
       docTypes.put(CheckType.INFLOW_REFUND, 3);
       docTypes.put(CheckType.OUTFLOW, 6);
       docTypes.put(CheckType.OUTFLOW_REFUND, 7);
   }

   
    /**
     * Reads FN info subrequest 5 and returns its field 1; exportCRPT uses this as the FD number of
     * the last registration document.
     */
    public long getLastRegistrationFD() {
		InDataPacket response = getPiritConnectorSafe().sendRequest(Command.GET_FN_INFO, 5);
		return response.getIntValue(1);
    }

    /**
     * Reads every pending marking notification out of the FN, keyed by notification number.
     * Subcommand 11 gives the total for progress, subcommand 12 with 0 gives the length and number
     * of the first notification, subcommand 13 reads its bytes by offset, and subcommand 12 with 1
     * moves on to the next. Returns null when getNotificationsStatus reports none, so callers must
     * check before passing the result to confirmNotificationsRead.
     */
    public Map<Long, byte[]> exportCRPT2(Consumer<String> listener, Consumer<Double> progress) {
		NotificationsStatus status = getNotificationsStatus();
		// An FFD version below 1.2 yields an empty NotificationsStatus, so this also returns null
		// on such devices.
		if (status.getTotalNotificationsCount() == 0) {
			return null;
		}

		IPiritConnector pc = getPiritConnectorSafe();

		FiscalPrinterInfo info = getInfo();
		if (info == null) {
			throw new FiscalPrinterException("Нет связи с принтером");
		}

		// The total from subcommand 11 only scales progress; the loop ends on the device error and
		// not on this count.
		InDataPacket response = pc.sendRequest(Command.MARKED_CODE, new OutDataPacket(11).putIntValue(1));
		int totalNotifications = response.getIntValue(1);

		boolean complete = false;
		// Subcommand 12 with argument 0 starts the walk at the first notification; later calls
		// pass 1 to step forward.
		response = pc.sendRequest(Command.MARKED_CODE, new OutDataPacket(12).putIntValue(0));
		int length = response.getIntValue(1);
		long last = response.getIntValue(2);
		int countItem = 0;
		Map<Long, byte[]> docData = new HashMap<>();
		// Progress runs from 0 up, one step per notification; with 4 notifications it reports 0,
		// 25, 50 and 75 before the walk ends.
		do {
			listener.accept(String.format("Получение уведомления № %d", last));
			progress.accept(countItem++ * 100.0 / totalNotifications);

			int offset = 0;
			// Reads in blocks of at most 700 bytes; for a 1500-byte notification the requests are
			// offset 0 length 700, offset 700 length 700, then offset 1400 length 100, after which
			// partLen becomes 0.
			int partLen = Math.min(length, MAX_NOTIFICATION_BLOCK_SIZE);
			ByteBuffer bytes = ByteBuffer.allocate(length);
			while (partLen > 0) {
				response = pc.sendRequest(Command.MARKED_CODE, new OutDataPacket(13).putIntValue(offset).putIntValue(partLen));
				final String data = response.getStringValue(1);
				bytes.put(BytesUtils.hexStringToByteArray(data));
				offset += partLen;
				partLen = Math.min(length - offset, MAX_NOTIFICATION_BLOCK_SIZE);
			}
			docData.put(last, bytes.array());
			// Error 0x48 from the step request is taken as the end of the list and ends the loop
			// normally; any other error is thrown and the notifications read so far are lost.
			try {
				response = pc.sendRequest(Command.MARKED_CODE, new OutDataPacket(12).putIntValue(1));
				length = response.getIntValue(1);
				last = response.getIntValue(2);
			} catch (FiscalPrinterException e) {
				if (e.getErrorCode() != 0x48) {
					throw e;
				}
				complete = true;
			}
		} while (!complete);
		return docData;
	}

	/**
	 * Confirms each exported notification to the FN with subcommand 14, giving its number and a
	 * checksum taken from the notification bytes. A failure on one entry is logged and collected,
	 * and the loop goes on with the rest; the collected numbers are reported together at the end.
	 */
	public void confirmNotificationsRead(Map<Long, byte[]> exportCrpt2Data, Consumer<String> listener) {
		Long number = null;
		List<Long> wrongNumbers = new ArrayList<>();

		IPiritConnector pc = getPiritConnectorSafe();
		for (Map.Entry<Long, byte[]> docDatum : exportCrpt2Data.entrySet()) {
			try {
				number = docDatum.getKey();
				byte[] bytes = docDatum.getValue();
				listener.accept(String.format("Подтверждение выгрузки\nуведомления № %d", number));
				// The checksum is the unsigned little-endian 16-bit value at bytes 2 and 3 of the
				// stored notification, so each array must hold at least 4 bytes.
				int crc16 = Short.toUnsignedInt(ByteBuffer.wrap(bytes, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
				pc.sendRequest(Command.MARKED_CODE, new OutDataPacket(14).putIntValue(1).putLongValue(number).putIntValue(crc16));
			} catch (Exception e) {
				log.warn("Can't complete notification {}. Exception is «{}»", number, e.getMessage());
				wrongNumbers.add(number);
			}
		}
		// One failed number gives a singular message; several give a list joined with non-breaking
		// spaces, for example "№ 5, № 9".
		if (!wrongNumbers.isEmpty()) {
			throw new FiscalPrinterException(
					wrongNumbers.size() == 1
							? "Ошибка подтверждения выгрузки уведомления №\u00a0" + wrongNumbers.iterator().next()
							: "Ошибка подтверждения выгрузки уведомлений: " + wrongNumbers.stream()
							.map(n -> "№\u00a0" + n)
							.collect(Collectors.joining(",\u00a0"))
			);
		}
	}

	
    /**
     * Builds an archive file from the FN for documents start through finish, prefixed with the
     * last registration document, and writes it into the exchange catalog. Layout: a fixed 4-byte
     * header, a 4-byte little-endian count, one 4-byte offset per document, the document blobs,
     * then a CRC32 over everything before it. Any IOException is logged and becomes a
     * FiscalPrinterException without a message.
     */
    public Path exportCRPT(long start, long finish, Consumer<String> listener, Consumer<Double> progress) {
		try {
			// Progress counts the finish - start + 1 numbered documents plus the registration
			// document; for start 5 and finish 9 the total is 6.
			long total = finish - start + 2;
			IPiritConnector pc = getPiritConnectorSafe();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The name uses the registration FD plus one when that is larger than start; with
			// registration FD 10, start 5 and finish 40 the file is Arc_<FN>_11_40.crpt, while the
			// documents read still run from 5.
			long lastRegistrationFD = getLastRegistrationFD();
			Path fileName = Paths.get(String.format(
					"Arc_%s_%d_%d.crpt",
					getInfo().getFnNumber(),
					Math.max(lastRegistrationFD + 1, start),
					finish
			));
			// Fixed four-byte header that opens every archive file.
			outputStream.write(BytesUtils.hexStringToByteArray("43525054"));

			AtomicInteger pos = new AtomicInteger(0);

			// Firmware 665.2.27 and later read the registration document with request 20 and FD 0
			// instead of request 15 with the registration FD; the file name above was already
			// built from the earlier value.
			int requestNumber = 15;
			if (getInfo().getFirmware().getVersion().ge(Version.of(665, 2, 27))) {
				requestNumber = 20;
				lastRegistrationFD = 0;
			}
			// The registration document comes first and must exist, so getCRPTData throws if it is
			// missing; numbered documents with no data or an unsupported type are dropped by the
			// null filter.
			List<byte[]> docData =
					Stream
							.concat(
									Stream.of(getCRPTData(pc, requestNumber, lastRegistrationFD, listener,
											() -> progress.accept(pos.incrementAndGet() * 100.0 / total), false)),
									LongStream
											.range(start, finish + 1)
											.mapToObj(number -> getCRPTData(pc, 15, number, listener, () -> progress.accept(pos.incrementAndGet() * 100.0 / total), true))
											.filter(Objects::nonNull)
							)
							.collect(Collectors.toList());
			// After the count, each offset is the sum of the lengths of the blobs before it; for
			// blobs of 10, 20 and 5 bytes the offsets written are 0, 10 and 30.
			outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(docData.size()).array());
			int offset = 0;
			for (byte[] docBytes : docData) {
				outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).array());
				offset += docBytes.length;
			}
			for (byte[] docDatum : docData) {
				outputStream.write(docDatum);
			}
			listener.accept("Запись файла " + fileName);
			// The checksum covers the header, count, offsets and blobs written so far and is
			// appended as a 4-byte little-endian value.
			outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Long.valueOf(BytesUtils.calculateCRC32(outputStream.toByteArray())).intValue()).array());
			// The file goes into StartConstants.EXCHANGE_CATALOG, replacing any file of the same
			// name.
			Path result = StartConstants.EXCHANGE_CATALOG.resolve(fileName);
			FileUtils.writeByteArrayToFile(result.toFile(), outputStream.toByteArray());
			return result;
		} catch (IOException e) {
			log.error("Error export data to CRPT", e);
			throw new FiscalPrinterException();
		}
	}

	/**
	 * Reads one FN document as a blob: a 2-byte little-endian document type, a 2-byte
	 * little-endian data length, then the raw TLV bytes. Request requestNumber selects the
	 * document and requestNumber + 1 reads its data piece by piece. Returns null for a type
	 * outside the accepted set, or for a missing document when ignoreNoData is true; the progress
	 * callback runs once in each outcome.
	 */
	private byte[] getCRPTData(IPiritConnector pc, int requestNumber, long fd, Consumer<String> listener, Runnable progress, boolean ignoreNoData) throws FiscalPrinterException {
		listener.accept(
				fd == 0
						? "Получение документа регистрации"
						: "Получение документа ФД № " + fd
		);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The FD number is narrowed to int for the packet, so numbers above Integer.MAX_VALUE do
		// not fit.
		OutDataPacket dataPacket = new OutDataPacket().putIntValue(requestNumber).putIntValue((int) fd);
		try {
			InDataPacket response = pc.sendRequest(Command.GET_FN_INFO, dataPacket);
			final short type = (short) response.getIntValue(1);
			// The type is written before the check below, but the stream is discarded when the
			// type is rejected.
			outputStream.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(type).array());
			// Only types 1, 11, 3, 31, 4 and 41 go into the archive; any other type counts as
			// progress and yields null.
			if (type != 1 && type != 11 && type != 3 && type != 31 && type != 4 && type != 41) {
				progress.run();
				return null;
			}
		} catch (FiscalPrinterException e) {
			// Error 0x48 on selection means the FN has no such document: the numbered range skips
			// it, but a missing registration document stops the export with a message.
			if (e.getErrorCode() == 0x48) {
				progress.run();
				if (ignoreNoData) {
					return null;
				}
				throw new FiscalPrinterException("В ФН отсутствуют данные по " + (fd == 0 ? " последней регистрации" : "ФД №" + fd));
			} else {
				throw e;
			}
		} catch (IOException e) {
			throw new FiscalPrinterException(e);
		}
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		try {
			// The device returns the data in pieces; the loop has no normal exit and ends only
			// when a request fails.
			while (true) {
				InDataPacket response = pc.sendRequest(Command.GET_FN_INFO, requestNumber + 1);
				final String data = response.getData();
				dataStream.write(BytesUtils.hexStringToByteArray(data));
			}
	    } catch (FiscalPrinterException e) {
		    // Error 0x48 marks the end of the data, so the gathered bytes are complete; any other
		    // error is thrown and the partial data is dropped.
		    if (e.getErrorCode() == 0x48) {
				try {
					// In develop mode a raw copy of each document is also written to a fixed local
					// debug path.
					if (DebugUtils.isDevelopMode()) {
						FileUtils.writeByteArrayToFile(Paths.get("D:", "0", "pirit_" + fd + ".bin").toFile(), dataStream.toByteArray());
					}
				    // The length is stored as a 16-bit value, so data of 32768 bytes or more is
				    // written with a wrong length.
				    outputStream.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) dataStream.size()).array());
				    outputStream.write(dataStream.toByteArray());
				} catch (IOException e1) {
					throw new FiscalPrinterException(e1);
				}
			    progress.run();
				return outputStream.toByteArray();
		    } else {
			    throw e;
		    }
		} catch (IOException e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * Получает документ ФН по номеру ФД
	 *
	 * @param fdNumber номер ФД
	 * @return тип и ТЛВ документа
	 */
	public FnDocument getFnDocumentByFd(final Long fdNumber) {

		// Uses the same select-then-read protocol as getCRPTData with the fixed request pair 15
		// and 16, but returns the parsed TLV instead of raw bytes and always throws when the FN
		// has no such document.
		FnDocument result = new FnDocument();
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		IPiritConnector pc = getPiritConnectorSafe();

		try {
			// The FD goes in as a long here, unlike the int used by getCRPTData.
			OutDataPacket dataPacket = new OutDataPacket().putIntValue(15).putLongValue(fdNumber);
			InDataPacket response = pc.sendRequest(Command.GET_FN_INFO, dataPacket);
			result.setType(response.getIntValue(1));
		} catch (FiscalPrinterException e) {
			if (e.getErrorCode() == 0x48) {
				throw new FiscalPrinterException("В ФН отсутствуют данные по ФД №" + fdNumber);
			} else {
				throw e;
			}
		}

		try {
			// Pieces are appended until the device answers with error 0x48, which the catch below
			// treats as the end of the document.
			while (true) {
				InDataPacket response = pc.sendRequest(Command.GET_FN_INFO, 16);
				final String data = response.getData();
				dataStream.write(BytesUtils.hexStringToByteArray(data));
			}

		} catch (FiscalPrinterException e) {
			if (e.getErrorCode() == 0x48) {
				// Parsing happens only after all pieces are in, so TLV records split across pieces
				// are joined again.
				return result.setData(new TLVParser().parse(dataStream.toByteArray()));
			} else {
				throw e;
			}
		} catch (IOException e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * Probes one port with a short-lived connector, closed by try-with-resources whatever the
	 * outcome, and describes the device found there. Returns null when the device is offline,
	 * cannot be restarted, or any step throws; a failure is logged and not passed on, so
	 * getAvailableDevice can try the next port.
	 */
	private static StartPrinterDevice getDeviceForPort(String portName, boolean disablePing, int baudRate) {
		log.info("Search device on port {}", portName);
		try (IPiritConnector pc = piritFactory.getConnector(portName, disablePing, baudRate)) {
			log.debug("Create device: {}", pc.getClass().getCanonicalName());
			pc.open();
			if (pc.isPiritOnline()) {
				log.info("Device on port {} is online, will try to get Pirit status", portName);
				LitePiritInfo litePiritInfo = new LitePiritInfo(pc);
				// Only models marked as internal devices get the readiness check; when the printer
				// part is not ready the whole register is restarted and its info read again.
				if (litePiritInfo.getModel().getCapabilities().isInternalDevice() && !isPrinterReady(pc)) {
					log.warn("Printer is not ready. Will be restarted");
					if (!restartKKM(pc)) {
						return null;
					}
					litePiritInfo = new LitePiritInfo(pc);
				}
				// The description carries the port, whether the device is fiscal, the ping and
				// baud settings, and the firmware support and upgrade flags, which startDevice and
				// restartPirit check later.
				return new StartPrinterDevice(
						portName,
						litePiritInfo.isFiscalDevice(),
						disablePing,
						litePiritInfo.getFirmware().isNotSupported(),
						litePiritInfo.getFirmware().isNeedUpgrade()
						, baudRate
				);
			}
			log.info("Device on port {} is offline", portName);
		} catch (Exception e) {
			log.warn("Unable to get status for port {}", portName, e);
		}
		return null;
	}

	/**
	 * Reads the printer status byte; bit 0 and bit 7 each make the answer false, and so does any
	 * exception, so an unreadable printer counts as not ready.
	 */
	private static boolean isPrinterReady(IPiritConnector pc) {
		boolean isPrinterReady = true;
		try {
			InDataPacket dp = pc.sendRequest(Command.GET_PRINTER_STATUS);
			int status = dp.getIntValue(0);
			// Both bits are tested on their own, so each condition adds its own log line.
			if (BytesUtils.hasBit(status, 0)) {
				log.error(ResBundleFiscalPrinterPirit.getString("WARN_PRINTER_NOT_READY"));
				isPrinterReady = false;
			}
			if (BytesUtils.hasBit(status, 7)) {
				log.error(ResBundleFiscalPrinterPirit.getString("NO_COMMUNICATION_WITH_PRINTER"));
				isPrinterReady = false;
			}
		} catch (Exception e) {
			log.error("Printer not ready", e);
			isPrinterReady = false;
		}
		return isPrinterReady;
	}

	/**
	 * Sends the restart command without waiting for a reply, pauses 3 seconds, then keeps polling
	 * isPiritOnline for up to 10 more seconds. Returns false if the command cannot be sent or the
	 * device stays offline; callers such as authorize and technologicalReset go on regardless of
	 * the result.
	 */
	private static boolean restartKKM(IPiritConnector pc) {
		try {
			pc.sendRequestAsync(Command.RESTART);
		} catch (FiscalPrinterException e) {
			log.error("Unable to restart KKM", e);
			return false;
		}
		log.info("Waiting for restart");
		// The pause stops the polling from catching the device before it has gone down.
		ThreadUtils.sleep(Duration.ofSeconds(3));
		Timer timer = Timer.of(Duration.ofSeconds(10));
		// The loop has no sleep between checks, so each pass is one online query.
		while (timer.isNotExpired()) {
			if (pc.isPiritOnline()) {
				log.info("Restarted");
				return true;
			}
		}
		return false;
	}






    /**
     * Hands the current port to PiritDiscoverer; the detectTimeout value passed in plays no part
     * in the result.
     */
    @Nullable

    public boolean startIfConfigured(long detectTimeout) throws FiscalPrinterException {
        return new PiritDiscoverer(this).startPirit(getPort());
    }

    @Override
    public void startDevice(StartPrinterDevice startPrinterDevice) throws FiscalPrinterException {
        // Without the reset option an error while closing or cancelling a leftover document is
        // thrown instead of leading to a technological reset.
        startDevice(startPrinterDevice, false);
    }

    /**
     * Соединяется с кассой и инициализирует ее
     *
     * @param resetIfError - если true- пробуем перезагрузить кассу при возникновении ошибки
     */
    public void startDevice(StartPrinterDevice startPrinterDevice, boolean resetIfError) throws FiscalPrinterException {
        // Order matters: the port is stored first because connectToPirit and later Wi-Fi and TCP
        // checks read it, and restartPirit needs the connector opened by connectToPirit.
        try {
            // Unsupported firmware is refused before any connection is made, so no port is opened
            // for it.
            if (startPrinterDevice.isNotSupportedFirmware()) {
                throw new FiscalPrinterException("Неподдерживаемая модель ККТ");
            }
            setPort(startPrinterDevice.getPort());
            connectToPirit(getPort(), startPrinterDevice.isDisablePing(), startPrinterDevice.getBaudRate());
            restartPirit(getPiritConnectorSafe(), startPrinterDevice.isOnFactoryStart(), resetIfError);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    @Override
    public StartPrinterDevice getAvailableDevice(List<String> availablePorts, boolean disablePing, int baudRate) {
        log.info("Search device on available ports {}", availablePorts);
        for (String port : availablePorts) {
            if (port == null) {
                continue;
            }
            StartPrinterDevice device = getDeviceForPort(port, disablePing, baudRate);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    /**
     * Повторно считывает информацию о кассе и закрывает незавершенные документы
     */
    private void restart(IPiritConnector pc) throws FiscalPrinterException {
        // Lighter than restartPirit: it reads piritInfo again, starts the shift if needed and
        // closes or cancels a leftover document, but keeps the existing pa, piritConfig and model
        // object.
        piritInfo = getPiritInfo(pc);
        startWorkIfRequired(pc);
        closeOrAnnulDocumentIfRequired(pc, false);
    }

    /**
     * Процедуры инициализации кассы
     */
    private void restartPirit(IPiritConnector pc) throws FiscalPrinterException {
        // Normal start: the firmware upgrade check and shop settings apply, and document errors
        // are thrown instead of leading to a reset.
        restartPirit(pc, false, false);
    }

    /**
     * Rebuilds all device state in a fixed order: info, agent, shift start, config, model object,
     * leftover document handling, device parameters, counters, shop settings and the
     * marking-command timeout.
     */
    private void restartPirit(IPiritConnector pc, boolean onFactoryStart, boolean resetIfError) throws FiscalPrinterException {
        piritInfo = getPiritInfo(pc);
        pa = new PiritAgent(pc, piritInfo);

        // Must come after pa is built, because starting the shift goes through the agent.
        startWorkIfRequired(pc);

        // Config is built after the shift start and before getPiritInstance, and setKktParameters
        // below writes through it.
        piritConfig = new PiritConfig(pc, piritInfo);

        // The model object takes pa and the model from piritInfo, so both must already be current.
        pirit = getPiritInstance();

        log.debug("Pirit model on restart: {}", pirit.getClass().getCanonicalName());

        // At factory start an outdated firmware is allowed so the device can still be prepared;
        // otherwise the start stops here before any document is touched.
        if (!onFactoryStart
                && piritInfo.getFirmware().isNeedUpgrade()) {
            throw new FiscalPrinterException(V.L("Status.NeedUpdateKKT"));
        }

        // With resetIfError true, a failed close or cancel leads to a technological reset instead
        // of an exception.
        closeOrAnnulDocumentIfRequired(pc, resetIfError);

        setKktParameters();

        // Counters start only after parameters are set and any leftover document is dealt with.
        pirit.initFpCounters();

        //При выполнении команды на заводе, настроечные параметры не устанавливаются
        if (!onFactoryStart) {
            checkShopSettings();
        }

        // таймаут на выполнение Команды 0x79
        if (piritInfo.useFN() && piritInfo.useFfd12()) {
            Duration timeout = Duration.ofSeconds(5);
            try {
                // The timeout is read from the device table and 2 seconds are added, so a table
                // value of 5 gives a 7-second read timeout; if reading fails, the timeout stays as
                // it was and only a warning is logged.
                timeout = Duration.ofSeconds(piritConfig.getIntValueTableSettings(PiritConfigParameter.OISM_TIMEOUT));
                // повышаем на 2 секунды
                Command.MARKED_CODE.setReadTimeOut(timeout.plusSeconds(2));
            } catch (Exception e) {
                log.warn("Can't set ReadTimeOut {} for Command.MARKED_CODE(0x79). Exception is «{}»", timeout, e.getMessage());
            }
        }
    }

    //Реквизиты магазина берутся из настроек ККТ
    private void checkShopSettings() {
        // The INN is filled from the device only when cash settings have none, while organization
        // and address are always overwritten with the device values; payment place is filled only
        // in FN or training mode and only when empty.
        if (cashSettings.getShopINN() == null) {
            cashSettings.setShopINN(piritInfo.getINN());
        }
        cashSettings.setShopOrganization(piritConfig.getShopOrganization());
        cashSettings.setShopAddress(piritConfig.getShopAddress());
        if ((piritInfo.useFN() || piritInfo.isTrainingMode()) && cashSettings.getPaymentPlace() == null)
            cashSettings.setPaymentPlace(piritConfig.getPaymentPlace());
    }

    private int computeFontWidth(@NotNull Font font) {
        // Firmware with the new registration asks the device for the width of each font; if the
        // request fails, the fixed table below is used instead.
        if (piritInfo.getFirmware().isNewRegistration()) {
            try {
                return getPiritConnectorSafe().sendRequest(Command.GET_INFO, new OutDataPacket(18).putIntValue(font.getAttribute())).getIntValue(1);
            } catch (Exception e) {
                log.warn("Can't detect width for Font {}. Exception is {}", font, e.getMessage());
            }
        }
        // DEFAULT is mapped to the model's slip font before the table lookup, so its width follows
        // that font.
        Font fnt = font == Font.DEFAULT ? pirit.getPiritModel().getCapabilities().getSlipFont() : font;

        final int MAX_CHAR_ROW = 42;
        final int MAX_CHAR_ROW_DOUBLE_WIDTH = 20;
        final int MAX_CHAR_ROW_NARROW = 30;
        final int MAX_CHAR_ROW_DOUBLE_WIDTH_NARROW = 15;
        final int MAX_CHAR_ROW_SMALL = 55;
        final int MAX_CHAR_ROW_SMALL_NARROW = 40;

        // Widths depend on the font and on wide paper; for example SMALL gives 55 characters on
        // wide paper and 40 on narrow, and NORMAL gives 42 and 30.
        switch (fnt) {
            case SMALL:
                return piritInfo.isWidePaper() ? MAX_CHAR_ROW_SMALL : MAX_CHAR_ROW_SMALL_NARROW;
            case DOUBLEWIDTH:
            case DOUBLE:
                return piritInfo.isWidePaper() ? MAX_CHAR_ROW_DOUBLE_WIDTH : MAX_CHAR_ROW_DOUBLE_WIDTH_NARROW;
            default:
                return piritInfo.isWidePaper() ? MAX_CHAR_ROW : MAX_CHAR_ROW_NARROW;
        }
    }

    private void setKktParameters() throws FiscalPrinterException {
        // Writes the fixed device parameters the rest of the class relies on, such as cash-drawer
        // control off and check-ribbon printing on, then fixes fonts and fills the font width
        // cache. In FN or training mode it also sets Wi-Fi sending, the QR code, OFD and OKP
        // addresses, timers, packet mode, check design and printing of mark code results.
        piritConfig.setCheckNumerationByCash(true); // сплошная нумерация
        piritConfig.setRoundTaxesAfterAllPositionsAndDiscounts(true);

        piritConfig.setAutoWithdrawal(false);

        piritConfig.setUseCashDrawerMoneyControl(false);
        piritConfig.setOpenCashDrawerByCash();
        piritConfig.setAutoPrintControlTape(false);
        piritConfig.setTakeIntoAccountDocumentsCancelledOnRestart(false);
        piritConfig.setUseSmallerLineHeightPrintMode(true);
        piritConfig.setPrintIncrementalResults(true);
        // Deferred totals print only on firmware that supports deferred documents.
        piritConfig.setPrintDeferResults(getInfo().getFirmware().isDeferSupported());
        piritConfig.setPrintPurchaseOnZReport(piritInfo.useFN() || piritInfo.isTrainingMode());
        piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
        piritConfig.setFontSubstitution(0);
        piritConfig.setTimeZone(cashSettings.getFFDTimeZone());

        // fixFonts may change the design number, and widths are cached only after that, because
        // design and fonts affect them.
        fixFonts();
        // putIfAbsent keeps widths already cached, so calling this again without clearing
        // fontMetrics does not ask the device again.
        Arrays.stream(Font.values())
                .forEach(font -> fontMetrics.putIfAbsent(font, computeFontWidth(font)));


        if (piritInfo.useFN() || piritInfo.isTrainingMode()) {//режим ОФД
            // Wi-Fi sending is turned on only when the port name starts with WIFI, and is turned
            // off on any other port of a Wi-Fi-capable device.
            if (piritInfo.getFirmware().isWiFiSupported() && piritInfo.hasWiFiHardware()) {
                piritConfig.setSendDocumentsWiFi(StringUtils.startsWithIgnoreCase(getPort(), "WIFI"));//если касса подключена через Wi-Fi
            }
            piritConfig.setOfdPrintQRCode(true); // печатаем QR код ОФД
            // на зарегистрированном устройстве с пустым адресом ОФД берем адрес и порт из настроек
            if (piritInfo.getFirmware().isNewDocumentsFormat() && piritInfo.isFNRegistered()) {
                try {
                    if (StringUtils.isBlank(piritConfig.getOfdHost())) {
                        String providerHost = ofdSettings.getProviderHost();
                        int providerPort = ofdSettings.getProviderPort();
                        log.warn("Ofd host is empty on registered device, will set {}:{}", providerHost, providerPort);
                        if (providerHost != null) piritConfig.setOfdHost(providerHost);
                        if (providerPort > 0) piritConfig.setOfdPort(providerPort);
                    }
                } catch (Exception e) {
                    log.warn("Unable to set ofd host and port", e);
                }
            }
            // A test FN and a production FN get different fixed OKP host and port pairs;
            // setOkpHost resolves the name first, so a failed lookup is caught here and only
            // logged.
            try {
                if (!piritInfo.isTestFN()) {
                    setOkpHost("prod01.okp-fn.ru");
                    setOkpPort(26101);
                } else {
                    setOkpHost("test.okp.atlas-kard.ru");
                    setOkpPort(31101);
                }
            } catch (Exception e) {
                log.warn("Can't set OKP address on start. Exception is {}", e.getMessage());
            }
            // A non-numeric TIMER_FN value throws NumberFormatException out of the whole start.
            int TIMER_FN = Integer.parseInt(StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "TIMER_FN", "3"));
            // TIMER_FN is clamped to 3 to 60, so 100 becomes 60 and 1 becomes 3; TIMER_C below is
            // clamped to 12 to 3600.
            TIMER_FN = Math.min(Math.max(TIMER_FN, 3), 60);
            int TIMER_C = Integer.parseInt(StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "TIMER_C", "12"));
            TIMER_C = Math.min(Math.max(TIMER_C, 12), 3600);

            piritConfig.setTimers(TIMER_FN, TIMER_C);
            // The config value is read as a yes/no word; the default "True" turns packet mode on.
            piritConfig.setUsePacketMode(
                    BooleanUtils.toBooleanObject(
                            StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "PACKET_MODE", "True")
                    )
            );

            // The clamped values are written back, so an out-of-range setting is corrected in the
            // module config for later starts.
            StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "TIMER_FN", String.valueOf(TIMER_FN));
            StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "TIMER_C", String.valueOf(TIMER_C));

            // Design fallback runs only on FN or training devices, after fixFonts may already have
            // forced STANDARD.
            setCheckDesign();
            if (!isPrintKMResult()) {
                setPrintKMResult(true);
            }
        }
    }

    private void fixFonts() {
        // Asks service info 17 whether the extra fonts are available: field 7 is expected as text
        // with "= " before Yes or No. A missing field, any other answer or a failed request counts
        // as unsupported, and then a non-standard design is switched back to STANDARD.
        boolean isSupported = false;
        try {
            InDataPacket response = getPiritConnectorSafe().sendRequest(Command.GET_SERVICE_INFO, 17);
            isSupported = Optional.ofNullable(response.getStringValueNull(7))
                    .map(s -> StringUtils.substringAfter(s, "= "))
                    .map(s -> StringUtils.equalsIgnoreCase(s, "Yes"))
                    .orElse(false);
        } catch (Exception e) {
            log.warn("Can't detect support of  8x19 & 9x19 font. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }

        if (!isSupported && piritConfig.getDesignNumber() != CheckDesign.STANDARD.getNumber()) {
            piritConfig.setDesignNumber(CheckDesign.STANDARD.getNumber());
        }
    }

    private void setCheckDesign() {
        // Only EXTRA_COMPACT is checked: an 80 mm model keeps it unless narrow paper is in use
        // without device support, a 57 mm model keeps it only with device support, and every other
        // model falls back to STANDARD.
        if (getCheckDesign() == CheckDesign.EXTRA_COMPACT) {
            final VikiFiscalModel model = getInfo().getFiscalModel();
            if (model.isVikiPrint80()) {// модель для ленты 80 мм., но используется узкая лента
                if (isUseNarrowPaper() && !isExtraCompactDesignWithNarrowPaperSupported()) {
                    setCheckDesign(CheckDesign.STANDARD);
                }
            } else if (model.isVikiPrint57()) {
                if (!isExtraCompactDesignWithNarrowPaperSupported()) {
                    setCheckDesign(CheckDesign.STANDARD);
                }
            } else {//остальные не умеют ужатый, только стандартный
                setCheckDesign(CheckDesign.STANDARD);
            }
        }
    }

    public CheckDesign getCheckDesign() throws FiscalPrinterException {
        // Before restartPirit has built the config, STANDARD is reported without asking the
        // device.
        return piritConfig != null
                ? CheckDesign.ofNumber(piritConfig.getDesignNumber())
                : CheckDesign.STANDARD;
    }

    public void setCheckDesign(@NotNull CheckDesign fontDesign) throws FiscalPrinterException {
        // Without a config the call does nothing and returns normally.
        if (piritConfig != null) {
            piritConfig.setDesignNumber(fontDesign.getNumber());
        }
    }

    private IPiritConnector getPiritConnectorSafe() throws FiscalPrinterException {
        // Every device call goes through here, so before connectToPirit or after stop each of them
        // throws the not-connected error instead of a NullPointerException.
        if (pcUnsafe != null) {
            return this.pcUnsafe;
        }
        throw new FiscalPrinterException(ResBundleFiscalPrinterPirit.getString("FR_NOT_CONNECTED"));
    }

    private void closeOrAnnulDocument(IPiritConnector pc) throws FiscalPrinterException {
        // Clears whatever a previous document left on the device before a new one is opened:
        // starts the shift if status field 1 has bit 0, then closes a document whose state field
        // has bit 7, or cancels one when any of the low five state bits is set.
        InDataPacket dp = pc.sendStatusRequest();

        // The shift start uses the device's own clock, read with getDate.
        if (BytesUtils.hasBit(dp.getIntValue(1), 0)) {
            pa.startWork(getDate(pc));
        }

        // флаги состояния текущего документа
        long stateDocument = dp.getLongValue(2);
        // Closing is chosen over cancelling when bit 7 is set, even if low bits are set too.
        if ((stateDocument & 0x80L) != 0) {
            closeDocument(pc, true);
        } else if ((stateDocument & 0x1fL) != 0) {
            annulCheck(pc);
        }
    }

    @Override
    public void stop() {
        // Closes the connector and drops it, so later calls fail in getPiritConnectorSafe; close
        // errors are only logged.
        try {
            if (pcUnsafe != null) {
                pcUnsafe.close();
                pcUnsafe = null;
            }
        } catch (Exception e) {
            log.error("Unable to stop Pirit", e);
        }
    }

    /**
     * Принудительно завершает обмен с кассой и освобождает коммуникационный канал
     */
    public void forceStop() {
        // Like stop but uses the connector's forceStop, so an exchange in progress is broken off;
        // errors are only logged.
        try {
            if (pcUnsafe != null) {
                pcUnsafe.forceStop();
                pcUnsafe = null;
            }
        } catch (Exception e) {
            log.error("Unable to stop Pirit", e);
        }
    }

    @SuppressWarnings("unused")
    public void postProcessNegativeScript() throws FiscalPrinterException {
        // Re-reads device info and clears any leftover document through restart, keeping config
        // and model objects.
        restart(getPiritConnectorSafe());
    }

    public void printMoneyDocument(Money money, Long lastDBKpk) throws FiscalPrinterException {
        // Prints a cash-in or cash-out document from start to close. Cash-in prints one requisite
        // line per banknote and sends the total, while cash-out sends the single amount through
        // fiscalMoneyDocument. Check-ribbon printing is turned off when the document must not
        // print and turned back on in finally, even after a failure.
        IPiritConnector pc = getPiritConnectorSafe();

        try {
            // The suppression flag is set on the device before the document opens, because it
            // applies to the whole document.
            if (money.notPrintDocument()) {
                piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
            }

            openMoneyDocument(pc, money);

            // Cash-out is checked against the cash in the drawer inside openMoneyDocument, before
            // this branch.
            if (money.getOperationType() == InventoryOperationType.CASH_IN) {
                long totalSum = 0;
                StringBuilder row = new StringBuilder();
                Text text = new Text();
                for (BankNote bankNote : money.getBankNotes()) {
                    row.setLength(0);
                    // Each line is the currency right-aligned in 10 characters and the amount
                    // right-aligned in 15; a banknote of 12345 minor units shows as 123.45.
                    row.append(String.format("%10.10s", "RUB"))
                            .append(String.format("%15.15s", bankNote.getValue() / PRICE_FACTOR.longValue() + "." + String.format("%02d", bankNote.getValue() % PRICE_FACTOR.longValue())));
                    text.setValue(row.toString());
                    putRequisite(pc, text);
                    totalSum += bankNote.getValue();
                }
                // The total is summed in minor units and converted once, so 5000 and 10000 are
                // sent as 150.0.
                OutDataPacket dp = new OutDataPacket(ResBundleFiscalPrinterPirit.getString("PD_SUM_CASH_IN_OUT") + "RUB").putDoubleValue(totalSum / PRICE_FACTOR);
                pc.sendRequest(Command.ADD_MONEY_IN_OUT, dp, isUsePacketMode());
            } else {
                fiscalMoneyDocument(pc, money);
            }

            // The document is cut after closing.
            closeDocument(pc, true);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        } finally {
            // Turns check-ribbon printing back on only if this method turned it off.
            if (money.notPrintDocument()) {
                piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
            }
        }
    }

    public void printZReport(Report report, boolean printDocument) throws FiscalPrinterException {
        printZReport(getPiritConnectorSafe(), report, printDocument);
    }

    private void printZReport(IPiritConnector pc, Report report, boolean printDocument) throws FiscalPrinterException {
        // Runs the Z report and the model's post-report step. On a device error the shift is
        // force-closed if it is still open, the post-report step still runs, and the method
        // returns normally, so the caller does not see that error; other exceptions are wrapped
        // and thrown.
        try {
            if (!printDocument) {
                piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
            }

            // The report is signed with the name of the cashier who opened the shift.
            pc.sendRequest(Command.PRINT_Z_REPORT, new OutDataPacket(pa.getCashierName(report.getShiftOpener())));

            pirit.afterZReport();
        } catch (FiscalPrinterException fpe) {
            // isShiftOpen may itself throw here, which then leaves the handler early.
            if (isShiftOpen()) {
                pc.sendRequest(Command.FORCE_CLOSE_SHIFT);
            }
            // The post-report step runs in both paths, so the model's counters follow the end of
            // the shift even when printing failed.
            pirit.afterZReport();
            return;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        } finally {
            if (!printDocument) {
                piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
            }
        }
    }

    private String tailorBarcodeValueToMaxLength(BarCode barCode) {
        // Only QR codes are cut to the model's maximum length; putBarCode compares the lengths and
        // prints a cut QR as a generated image instead.
        return (barCode.getType() == BarCodeType.QR)
                ? StringUtils.left(barCode.getValue(), pirit.getPiritModel().getCapabilities().getMaxQRCodeLength())
                : barCode.getValue();
    }

    /**
     * Width from the model capabilities, not from the font cache; putBarCode centers labels with
     * it.
     */
    public int getMaxCharRow() {
        return pirit.getPiritModel().getCapabilities().getMaxWidth();
    }

    public int getMaxCharRow(Font font) {
        // Widths are worked out once per font and cached; clearing the cache through
        // setUseNarrowPaper makes the next call ask again.
        return fontMetrics.computeIfAbsent(font, this::computeFontWidth);
    }

    public Font getSlipFont() {
        return pirit.getPiritModel().getCapabilities().getSlipFont();
    }

    /**
     * Информация о Pirit
     */
    private PiritInfo getPiritInfo(IPiritConnector pc) throws FiscalPrinterException {
        // Building PiritInfo queries the device, so each call costs a round trip; the result is
        // logged in full.
        PiritInfo piritInfo = new PiritInfo(pc);
        log.info("{}", piritInfo);
        return piritInfo;
    }

    private AbstractStartPirit getPiritInstance() throws FiscalPrinterException {
        // Picks the model object from piritInfo: for a fiscal device by FN use, then fiscal mode,
        // then training mode, and non-fiscalized otherwise; for any other device by whether the
        // model has FP and then whether fiscal mode is on. Agent and model are set on the new
        // object, so pa must already be built.
        AbstractStartPirit result;
        if (getCurrentPiritInfo().isFiscalDevice()) {
            if (getCurrentPiritInfo().useFN()) {
                result = new FiscalDeviceWithFN();
            } else if (getCurrentPiritInfo().isFiscalMode()) {
                result = new StartPiritK();
            } else if (getCurrentPiritInfo().isTrainingMode()) {
                result = new VikiPrintTrainingMode();
            } else {
                result = new StartNonFiscalizedPiritK();
            }
        } else {
            if (getCurrentPiritInfo().getModel().getCapabilities().isEnvdDeviceWithFP()) {
                if (getCurrentPiritInfo().isFiscalMode()) {
                    result = new EnvdDeviceWithFP();
                } else {
                    result = new NonActivatedEnvdDeviceWithFP();
                }
            } else {
                result = new EnvdDeviceWithoutFP();
            }
        }

        result.setPiritAgent(pa);
        result.setModel(getCurrentPiritInfo().getModel());
        return result;
    }



	/**
	 * Opens a new connector for the given port and keeps it in pcUnsafe; a null port is a fatal
	 * configuration error, and any open failure becomes a fatal open-port error carrying the cause
	 * message.
	 */
	@Nullable

	private void connectToPirit(String portName, boolean disablePing, int baudRate) throws FiscalPrinterException {
		if (portName == null) {
			log.warn("Port not defined");
			throw new FiscalPrinterConfigException(ResBundleFiscalPrinterPirit.getString("ERROR_CONFIG"), CashErrorType.FATAL_ERROR);
		}
		// Any earlier connector is closed first so the port is not held twice, but the field still
		// points to it until the new one replaces it.
		if (pcUnsafe != null) {
			pcUnsafe.close();
		}
		try {
			// If getConnector or open fails, pcUnsafe can keep the closed old connector or the
			// unopened new one.
			this.pcUnsafe = piritFactory.getConnector(portName, disablePing, baudRate);
			log.debug("Create device: {}", this.pcUnsafe.getClass().getCanonicalName());
			pcUnsafe.open();
		} catch (Exception e) {
			log.warn("Error on connect to fiscal printer {}", e.getMessage());
			throw new FiscalPrinterOpenPortException(ResBundleFiscalPrinterPirit.getString("ERROR_OPEN_PORT", e.getMessage()), CashErrorType.FATAL_ERROR);
		}
	}

	private void closeOrAnnulDocumentIfRequired(IPiritConnector pc, boolean resetIfError) throws FiscalPrinterException {
		try {
			// The close error flag is tested before the open document flag, so a document that
			// failed to close is closed again rather than cancelled.
			if (getCurrentPiritInfo().isErrorCloseDoc()) {
				try {
					closeDocument(pc, true);
				} catch (Exception e) {
					if (!resetIfError) {
						throw e;
					}
					// With resetIfError the failure is replaced by a technological reset stamped
					// with the current computer time; without it the original exception is thrown.
					pa.technologicalReset(Now.localDateTime());
				}
			} else if (getCurrentPiritInfo().isOpenDoc()) {
				try {
					annulCheck(pc);
				} catch (Exception e) {
					if (!resetIfError) {
						throw e;
					}
					pa.technologicalReset(Now.localDateTime());
				}
			}
		} catch (FiscalPrinterException e) {
			throw e;
		} catch (Exception e) {
			throw new FiscalPrinterException(e.getMessage(), e);
		}
	}

	private void startWorkIfRequired(IPiritConnector pc) throws FiscalPrinterException {
		// The shift is started only when piritInfo says so, using the device clock; a clock on
		// NO_BATTERY_DATE stops this with NeedSetTimeException before anything is sent.
		if (getCurrentPiritInfo().isNeedStartWork()) {
			LocalDateTime date = getDate(pc);
			// Only the date part is compared, so any time on that day counts.
			if (NO_BATTERY_DATE.equals(date.toLocalDate())) {
				throw new NeedSetTimeException();
			}
			pa.startWork(date);
		}
	}

	/**
	 * Установка времени ФР при открытой смене
	 *
	 * @param dateToBeSet -- время, которое нужно установить в ФР
	 * @throws FiscalPrinterException
	 */
	public void setDateOnOpenShift(LocalDateTime dateToBeSet) throws FiscalPrinterException {

		IPiritConnector pc = getPiritConnectorSafe();
		log.info("Setting date {} on open shift", dateToBeSet);
		LocalDateTime fpDate = getDate(pc);
		long fpDateTimeDiff = ChronoUnit.MINUTES.between(dateToBeSet, fpDate);
		// The minute difference is device time minus target time, so only a device clock ahead of
		// the target adds the 7-minute steps; with the device 20 minutes ahead the steps are
		// device time minus 7 and minus 14, then the target itself.
		List<LocalDateTime> datesToSet = new ArrayList<>();

		// Время ФР сдвигается пошагово по 7 минут, пока не дойдёт до времени кассы
		for (long i = 1; i <= fpDateTimeDiff / 7; i++) {
			LocalDateTime dateTo = fpDate.minusMinutes(7 * i);
			if (dateTo.isAfter(dateToBeSet)) {
				datesToSet.add(dateTo);
			}
		}
		// The target is always set last, even when the device is behind or the loop added nothing.
		datesToSet.add(dateToBeSet);
		for (LocalDateTime datedTime : datesToSet) {
			pa.startWork(datedTime);
			fpDate = getDate(pc);
			// Each step is read back, and a step that did not land to the minute stops the
			// sequence with an exception, leaving the device at the last good step.
			if (ChronoUnit.MINUTES.between(datedTime, fpDate) != 0) {
				throw new FiscalPrinterException("Unable to set time on open shift");
			}
		}
	}

	public ShiftCounters getShiftCounters(long shiftNumber) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		// Models without EKLZ, and EKLZ devices without an FN number, take the regular counters
		// path, which ignores shiftNumber.
		if (pirit.hasEklz()) {
			try {
				// isFNEnabled looks at the FN number in piritInfo, so a device without one uses
				// current-shift counters instead of archive data.
				if (!isFNEnabled()) {
					return getShiftCounters(pc);
				}
				ShiftCounters result = new ShiftCounters();
				// Subrequest 11 selects the shift in the FN archive; its reply is not used, and
				// the following requests read that shift's report lines.
				OutDataPacket dp = new OutDataPacket(11).putLongValue(shiftNumber);
				pc.sendRequest(Command.GET_FN_INFO, dp);
				while (true) {
					// Each subrequest 20 returns the next report line; the packet is cleared and
					// reused for every call.
					dp.clear().putIntValue(20);
					InDataPacket indp = pc.sendRequest(Command.GET_FN_INFO, dp);
					String str = null;
					try {
						str = indp.getStringValue(1);
					} catch (Exception e) {  // нет данных -- конец списка
					}
					// An empty line or a failed read of field 1 ends the list, so a device error
					// during the walk also ends it without an exception.
					if (str == null || str.length() == 0) {
						break;
					}

					// The amount is the text after the last '*', read as a decimal and turned into
					// minor units; "...*1234.50" gives 123450.
					long sumSale = (long) Math.round(Double.parseDouble(str.substring(str.lastIndexOf('*') + 1)) * PRICE_FACTOR.doubleValue());

					// Only sale and sale-refund lines are kept; a later matching line overwrites
					// an earlier one rather than adding to it.
					if (str.contains("ПРОДАЖА")) {
						result.setSumSale(sumSale);
					} else if (str.contains("ВОЗВР. ПРОДАЖИ")) {
						result.setSumReturn(sumSale);
					}
				}
				return result;
			} catch (FiscalPrinterException fpe) {
				throw fpe;
			} catch (Exception e) {
				throw new FiscalPrinterException(e);
			}
		} else {
			return getShiftCounters(pc);
		}
	}

	private void printDocumentNumberBarcode(IPiritConnector pc, Check check) throws FiscalPrinterException {
		// Voided checks get no number barcode at all.
		if (check.isVoid()) {
			return;
		}
		// The barcode value and its readable label come from PluginUtils; the bars are printed
		// without text, at height 40, and the label follows as its own line.
		DocumentNumber number = PluginUtils.getDocumentNumberBarcode(check);
		BarCode documentBarcode = new BarCode(number.getBarcode());
		documentBarcode.setTextPosition(TextPosition.NONE_TEXT);
		documentBarcode.setHeight(40l);
		documentBarcode.setBarcodeLabel(number.getReadableBarcodeLabel());
		putBarCode(pc, documentBarcode);
		// The label is centered to the width of the SMALL font, so its position follows the cached
		// font width.
		FontLine barcodeLabel = new FontLine(StringUtils.center(documentBarcode.getBarcodeLabel(), getMaxCharRow(Font.SMALL)), Font.SMALL);
		// The flag decides whether the label line goes in as a fiscal requisite or as plain text:
		// on FN devices only for the first original copy with deferred support, elsewhere for
		// anything that is not a copy, a second copy or deferred.
		if (piritInfo.useFN()) {
			// подпись с номером документа
			printLine(pc, barcodeLabel, !check.isCopy() && check.isFirstCopy() && getInfo().getFirmware().isDeferSupported());
		} else {
			printLine(pc, barcodeLabel, !check.isSecondCopy() && !check.isDefer() && !check.isCopy());
		}
	}

	public void openShift(Cashier cashier, boolean printDocument) throws FiscalPrinterException {
		// Check-ribbon printing is suppressed only for the opening when requested and restored in
		// finally, even if opening fails.
		try {
			if(!printDocument) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
			}
			pirit.openShiftInFN(cashier);
		}
		finally {
			if(!printDocument) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}
		}
	}

	public void printDocument(List<DocumentSection> sectionList, FiscalDocument document) throws FiscalPrinterException {
		printDocumentByTemplate(getPiritConnectorSafe(), sectionList, document);
	}

	/**
	 * Печать различных типов отчетов, согласно шаблонам.
	 *
	 * @param pc     команды протокола общения с ККМ
	 * @param report изменяемая модель-отчета.
	 * @throws FiscalPrinterException
	 */
	private void printReportByTemplate(IPiritConnector pc, Report report) throws FiscalPrinterException {
		try {
			// A Z report here is run without printing, and X reports always print; a report of
			// neither kind does nothing.
			if (report.isZReport()) {
				printZReport(pc, report, false);
			} else if (report.isXReport()) {
				printXReport(pc, report);
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private int getFontAttribute(Font font) {
		// A null font counts as DEFAULT.
		return ObjectUtils.defaultIfNull(font, Font.DEFAULT).getAttribute();
	}

	private String getTotalString() {
		return "ИТОГО";
	}

	private void fiscalizeSum(IPiritConnector pc, double sum) throws FiscalPrinterException {
		// Sends one item named by getTotalString with quantity 1 and the given decimal sum, then
		// two subtotals, so the document is fiscalized as one line of that sum.
		OutDataPacket dp = new OutDataPacket(getTotalString()).putNull().putDoubleValue(1).putDoubleValue(sum);
		pc.sendRequest(Command.ADD_ITEM, dp, isUsePacketMode());
		pc.sendRequest(Command.SUBTOTAL, new OutDataPacket(), isUsePacketMode());
		pc.sendRequest(Command.SUBTOTAL, new OutDataPacket(), isUsePacketMode());
	}

	private void closeDocument(IPiritConnector pc, boolean cutFlag) throws FiscalPrinterException {
		closeDocument(pc, cutFlag, null);
	}

	private void closeDocument(IPiritConnector pc, boolean cutFlag, @Nullable Check check) throws FiscalPrinterException {
		// A check marked annulled is cancelled instead of closed, and no fiscal data is read.
		if (check != null && check.isAnnul()) {
			annulCheck(pc);
			return;
		}
		// The first copy of a deferred check on supporting firmware is stored as a deferred
		// document rather than closed, and returns without fiscal data.
		if (getInfo().getFirmware().isDeferSupported() && check != null && check.isDefer() && check.isFirstCopy()) {
			OutDataPacket dp = new OutDataPacket();
			if (check.isVoid()) {
				// A voided deferred order sends a 40-character centered notice and flag 1, while
				// an open order sends the document number barcode.
				dp.putStringValue(StringUtils.center("ЗАКАЗ ОТМЕНЁН", 40)).putNull().putIntValue(1);
			} else {
				dp.putNull().putStringValue(PluginUtils.getDocumentNumberBarcode(check).getBarcode());
			}
			pc.sendRequest(Command.DEFER_DOCUMENT, dp);
			return;
		}
		// The first field is inverted: cutFlag true sends 0 and false sends 1.
		OutDataPacket dp = new OutDataPacket(cutFlag ? 0 : 1);
		// FN and training checks carry buyer data: customer address, 0, three empty fields, the
		// additional requisite name and value, legal entity name cut to 128 characters, and INN.
		if ((piritInfo.useFN() || piritInfo.isTrainingMode()) && check != null) {
			dp.putStringValue(check.getCustomerAddress());
			dp.putIntValue(0);
			dp.putStringValue(null).putStringValue(null).putStringValue(null)
					.putStringValue(check.getAdditionalRequisiteName())
					.putStringValue(check.getAdditionalRequisiteValue())
					.putStringValue(StringUtils.substring(check.getLegalEntityName(), 0, 128))
					.putStringValue(check.getLegalEntityInn());
			// FFD 1.2 adds birth date, citizenship, document type, document data and address after
			// the INN, in this order.
			if (getInfo().useFfd12()) {
				dp.putStringValue(check.getLegalEntityBirthDateAsString())
						.putIntValue(check.getLegalEntityCitizenship())
						.putIntValue(check.getLegalEntityDocumentType())
						.putStringValue(check.getLegalEntityDocumentData())
						.putStringValue(check.getLegalEntityAddress());
			}
		}
		InDataPacket indp = pc.sendRequest(Command.CLOSE_DOCUMENT, dp);
		// Copies keep their fiscal data; for originals field 2 of the close reply is kept as a
		// fallback source for FD and sign.
		if (check != null && !check.isCopy()) {
			fillFDAndFP(check, StringUtils.trimToEmpty(indp.getStringValueNull(2)));
		}
	}

	private void fillFDAndFP(BaseFiscalDocument check, String signOnClose) {
		try {
			// Reads FD and sign through getLastDocumentData first; on an FN device a missing value
			// is parsed from the close reply text with FPD_PATTERN.
			LastDocumentData lastDocumentData = getLastDocumentData();
			String fiscalDocumentSign = lastDocumentData.getFiscalDocumentSign();
			Long fiscalDocumentNumber = lastDocumentData.getFiscalDocumentNumber();
			// Both values are taken from the reply when either is missing, so a partial answer
			// from the receipt data is replaced as a whole.
			if (getInfo().useFN() && (fiscalDocumentSign == null || fiscalDocumentNumber == null)) {
				log.warn("Command GET_RECEIPT_DATA hasn't got fiscalDocumentNumber or fiscalDocumentSign. Try to get it from CLOSE_DOCUMENT packet '{}'", signOnClose);
				Matcher matcher = FPD_PATTERN.matcher(signOnClose);
				if (!matcher.matches()) {
					throw new FiscalPrinterException(String.format("Error parse of %s: ", signOnClose));
				}
				fiscalDocumentNumber = Long.parseLong(matcher.group(2));
				fiscalDocumentSign = matcher.group(4);
			}
			// In training mode the sign is a random 10-digit number, whatever was read.
			if (getInfo().isTrainingMode()) {
				fiscalDocumentSign = RandomStringUtils.randomNumeric(10);
			}
			check.setFiscalDocumentNumber(fiscalDocumentNumber);
			// The sign is left-padded with zeros to 10 characters and cut to 16, so "12345"
			// becomes "0000012345".
			check.setFiscalDocumentSign(StringUtils.left(StringUtils.leftPad(fiscalDocumentSign, 10, '0'), 16));
		} catch (Exception e) {
			log.warn("Error on get fiscal data: {}", e.getMessage());
		}
	}

	private void checkStatusOfEklzAndFiscalMemory(StatusFP status, InDataPacket statusDataPacket) {
		// Applies only when a model object exists and has EKLZ; at most one description is added,
		// taken in bit order 4 or 5, then 6, then 7.
		if (pirit != null && pirit.hasEklz()) {
			int val = statusDataPacket.getIntValue(1);
			// Bits 4 and 5 come before the others, so when they are set, bits 6 and 7 are not
			// reported.
			if (BytesUtils.hasBit(val, 4) || BytesUtils.hasBit(val, 5)) {
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_STATE_EKLZ"));
			} else if (BytesUtils.hasBit(val, 6)) {
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_FREE_FISCAL_MEMORY"));
			} else if (BytesUtils.hasBit(val, 7)) {
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_PASSWORD_FOR_ACCESS_TO_FISCAL_MEMORY"));
			}
		}
	}

	public long getLastFiscalDocumentNumber() throws FiscalPrinterException {
		return pirit.getLastFiscalDocumentNumber();
	}

	public LastDocumentData getLastDocumentData() {
		// Receipt data subrequest 2 gives both values: fields 8 and 9 on FN devices, field 4 as
		// number without FN, where the sign is random in training mode and null otherwise.
		InDataPacket indp = getPiritConnectorSafe().sendRequest(Command.GET_RECEIPT_DATA, 2);
		FiscalPrinterInfo info = getInfo();
		boolean useFN = info.useFN();
		return new LastDocumentData()
				.setFiscalDocumentSign(useFN ? indp.getStringValueNull(8) : info.isTrainingMode() ? RandomStringUtils.randomNumeric(10) : null)
				.setFiscalDocumentNumber(useFN ? indp.getLongValueNull(9) : indp.getLongValueNull(4));
	}
	
	public long getLastDocNum() throws FiscalPrinterException {
		return getLastDocNum(getPiritConnectorSafe());
	}


	private long getLastDocNum(IPiritConnector pc) throws FiscalPrinterException {
		// If reading fails but the sales counter is zero, 0 is returned instead of the error,
		// since a device with no sales may have no last document.
		try {
			return validateLastDocAnswer(pc);
		} catch (Exception e) {
			// hasNoSales sends its own request, so a lost connection yields false and the first
			// error is thrown.
			if (hasNoSales(pc)){
				return 0;
			}
			if (e instanceof FiscalPrinterException){
				throw e;
			}
			throw new FiscalPrinterException(e);
		}
	}

	private long validateLastDocAnswer(IPiritConnector pc) throws FiscalPrinterException {
		long lastDocNum = getLastDocNumInner(pc);
		// A number above 16384000 on a device with no sales is treated as not valid and 0 is
		// returned; the same number with sales is returned as read.
		if(lastDocNum > 16384000l && hasNoSales(pc)){
			log.debug("Invalid last doc {}",lastDocNum);
			return 0;
		}
		return lastDocNum;
	}

	private boolean hasNoSales(IPiritConnector pc) {
		log.debug("hasNoSales?");
		try {
			// Counter group 4 field 1 must be exactly zero; any read error counts as having sales,
			// so callers keep the original outcome.
			if (pc.sendRequest(Command.GET_COUNTERS, 4).getLongValue(1) != 0) {
				return false;
			}
			return true;
		} catch (Exception e){
			return false;
		}
	}

	public void printTestRequisites() throws FiscalPrinterException {
		// Before restartPirit has built the model object, nothing is printed and no error is
		// raised.
		if (pirit == null) {
			return;
		}
		SimpleServiceDocument doc = makeTestDocument("Реквизиты пользователя изменены");
		IPiritConnector pc = getPiritConnectorSafe();
		// When the logo is not printed, a second short document is printed first, so the change is
		// shown on two slips.
		if(!piritConfig.getPrintLogo()) {
			printServiceDocument(pc, makeTestDocument("Изменение реквизитов"));
		}
		printServiceDocument(pc, doc);
	}

	private SimpleServiceDocument makeTestDocument(String testText) {
		SimpleServiceDocument doc = new SimpleServiceDocument();
		doc.setCashier(new Cashier());
		doc.addText("");
		doc.addText(testText);
		doc.addText("");
		return doc;
	}

	public void printTestReceipt(SimpleServiceDocument doc) throws FiscalPrinterException {
		if (pirit == null) {
			return;
		}
		printServiceDocument(doc);
	}

	private void printDocumentByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, FiscalDocument document) throws FiscalPrinterException {
		// Checks, reports, money documents and bank and department reports each have a printer;
		// anything else, DiscountsReport included, is printed as a service document by section.
		if (document instanceof Check) {
			printSomeCheckByTemplate(pc, sectionList, (Check) document);
		} else if (document instanceof Report) {
			Report report = (Report) document;
			if (report.isCopy()) {
				printReportCopyByTemplate(pc, sectionList, report);
			} else {
				printReportByTemplate(pc, report);
			}
		} else if (document instanceof Money) {
			printMoneyByTemplate(pc, sectionList, (Money) document);
		} else if (document instanceof DiscountsReport) {
			printServiceByTemplate(pc, sectionList, document);
		} else if (document instanceof BankReportDocument) {
			printBankReportByTemplate(pc, sectionList, document);
		} else if (document instanceof DepartReport) {
			printDepartReportByTemplate(pc, sectionList, document);
		} else {
			printServiceByTemplate(pc, sectionList, document);
		}
	}

	/**
	 * Печать отчета по отделам, согласно шаблонам.
	 *
	 * @param pc          команды протокола общения с ККМ
	 * @param sectionList секции шаблона.
	 * @param document    модель документа.
	 * @throws FiscalPrinterException
	 */
	private void printDepartReportByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, FiscalDocument document)
			throws FiscalPrinterException {
		try {
			for (DocumentSection section : sectionList) {
				// Sections are handled in list order, so the header must come before other content
				// or there is no open document to print into.
				switch (section.getName()) {
					case "logo":
						break; // логотип здесь не печатается
					case "header":
						openServiceDocument(pc, document);
						printLinesList(pc, section.getContent());
						break;
					case "cut":
						closeDocument(pc, true);
						break;
					default:
						printLinesList(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}
	/**
	 * Авторизация ФР с новым заводским номером
	 *
	 * @param dateTime      дата и время авторизации
	 * @param factoryNumber заводской номер
	 * @param model         модель ФР
	 */
	public void authorize(LocalDateTime dateTime, String factoryNumber, VikiFiscalModel model) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		// The model suffix is appended to the factory number before sending, so the caller passes
		// the bare number.
		authorize(pc, dateTime, factoryNumber + PiritModel.getModelByFiscalModel(model).getModelSuffix());
		// The device is restarted and all state rebuilt in factory mode, which skips the firmware
		// upgrade refusal and shop settings.
		restartKKM(pc);
		restartPirit(pc, true, false);
	}


	/**
	 * The packet is built from the date and time first, then the factory number is added
	 * unchanged; anything but a device error is wrapped.
	 */
	@Nullable

	/**
	 * Выполнить вход/авторизацию
	 * @param factoryNumber  заводской номер
	 */
	@SuppressWarnings("SameParameterValue")
	private void authorize(IPiritConnector pc, LocalDateTime dateTime, String factoryNumber) throws FiscalPrinterException {
		try {
			OutDataPacket dp = new OutDataPacket(dateTime);
			dp.putStringValueAsIs(factoryNumber);
			pc.sendRequest(Command.AUTHORIZATION, dp);
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch(Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * @return информация о подключенной ПиРИТ
	 */
	private PiritInfo getCurrentPiritInfo() throws FiscalPrinterException {
		// Reads device info on first use, so getPiritInstance and the document helpers work even
		// if piritInfo has not been loaded yet.
		if (piritInfo == null) {
			refreshPiritInfo();
		}
		return piritInfo;
	}

	/**
	 * @return количество неотправленных в ОФД документов
	 * @throws FiscalPrinterException
	 */
	public long getUnsentOfdDocumentsCount() throws FiscalPrinterException {
		return pirit.getUnsentOfdDocumentsCount();
	}

	@Override
	public FiscalRegistrationData closeFN(Cashier cashier, boolean silentMode, Consumer<String> showStatus) throws FiscalPrinterException {
		// The close-FN reply is turned into registration data before any wait, so the caller gets
		// FD and sign even if the wait fails.
		FiscalRegistrationData data = fillRegistrationData(pa.closeFN(cashier));
		try {
			// Autonomous devices send nothing to the OFD, so only other devices wait for the close
			// report to leave.
			if (!getInfo().isAutonomic()) {
				showStatus.accept("Ожидание отправки\nотчета о закрытии ФН в ОФД");
				AtomicInteger tryCounter = new AtomicInteger(0);
				// The unsent count is asked for at most every 5 seconds on a COM connector and
				// every 10 on others; the timer starts expired, so the first pass asks at once.
				Timer unsentTimer = Timer.expired(Duration.ofSeconds(pcUnsafe instanceof PiritConnectorCom ? 5L : 10L));
				Timer waitTimer = Timer.of(Duration.ofMinutes(5L));
				AtomicLong unsentCount = new AtomicLong(0);
				// The condition returns true while the report still has to leave; between asks it
				// reuses the last count.
				ThreadUtils.doWhile(() -> {
					try {
						if (unsentTimer.isExpired()) {
							unsentCount.set(getUnsentOfdDocumentsCount());
							unsentTimer.restart();
						}
					} catch (FiscalPrinterException e) {
						log.warn("Error on waiting for send close fn document. Try unsentCount {}", tryCounter.incrementAndGet(), e);
						try {
							return !lastDocumentHasOfdConfirmation();
						} catch (FiscalPrinterException ex) {
							log.warn("Error on getting confirmation for close fn document", ex);
							return true;
						}
					}

					// Waiting ends once the last read count is zero.
					return unsentCount.get() > 0;
				}, Duration.ofSeconds(1), () -> {
					log.info("Ждем пока отправится отчет о закрытии ФН в ОФД");

					// Limits apply only outside silent mode: after 5 minutes, or after more than 4
					// failed reads, a non-critical error ends the wait; in silent mode the action
					// only logs.
					if (!silentMode) {
						if (waitTimer.isExpired()) {
							throw new FiscalPrinterException("Документ\u00a0о\u00a0закрытии\u00a0ФН\nне\u00a0отправился\u00a0в\u00a0ОФД\u00a0за\u00a05\u00a0минут", CashErrorType.NOT_CRITICAL_ERROR);
						}

						if (tryCounter.get() > 4) {
							throw new FiscalPrinterException("Документ\u00a0о\u00a0закрытии\u00a0ФН\nне\u00a0отправился\u00a0в\u00a0ОФД", CashErrorType.NOT_CRITICAL_ERROR);
						}
						showStatus.accept("Ожидание отправки\nотчета о закрытии ФН в ОФД\n" + DurationFormatUtils.formatDuration(waitTimer.getRemain().toMillis(), "HH:mm:ss"));
					}
				});
			}
		} finally {
			// Device info is read again even when the wait throws, so piritInfo reflects the
			// closed FN.
			refreshPiritInfo();
		}
		showStatus.accept("Закрытие архива ФН выполнено");
		return data;
	}

	private void refreshPiritInfo() {
		piritInfo = getPiritInfo(getPiritConnectorSafe());
	}

	@Override
	public FiscalRegistrationData fnRegistration(RegistrationData data) throws FiscalPrinterException {
		// OFD host and port are written only for non-autonomous registration.
		if (!data.isAutonomic()) {
			piritConfig.setOfdHost(data.getProvider().getHost());
			piritConfig.setOfdPort(data.getProvider().getPort());
		}

		piritConfig.setShopOrganization(data.getName());
		piritConfig.setShopAddress(data.getAddress());

		// Firmware with the new registration takes the requisites inside the registration command;
		// older firmware needs them written into the config tables first.
		boolean newRegistration = piritInfo.getFirmware().isNewRegistration();

		// Autonomous registration writes a zero INN for the OFD, and resetOFDDestination clears
		// the sending target.
		if (!newRegistration) {
			piritConfig.setOfdInn(data.isAutonomic() ? "0000000000" : data.getProvider().getInn());
			piritConfig.setOfdName(data.getProvider().getName());
			piritConfig.setPaymentPlace(data.getPaymentPlace());
			piritConfig.setOfdSenderEmail(data.getOfdSenderEmail());
			piritConfig.setOfdFnsURL(data.getFnsURL());
			piritConfig.setOfdAutomatNumber(data.getAutomatNumber());
			piritConfig.setOfdQRCodeTemplate(data.getQRCodeURL());
			piritConfig.resetOFDDestination();
		}

		// The firmware flag is passed as the flag for the longer command with dates, names and
		// work modes.
		FiscalRegistrationData result = fnRegistrationInner(data, newRegistration);
		// An empty reply is patched with the current computer time and the last document's FD and
		// sign; if that also fails, only the error is logged and the partly empty result returned.
		if (result.isEmpty()) {
			log.warn("registration data is empty, will try to get last document data");
			try {
				result.setRegistrationDateTime(Now.localDateTime());
				LastDocumentData lastDocumentData = getLastDocumentData();
				result.setFiscalDocumentNumber(lastDocumentData.getFiscalDocumentNumber());
				result.setFiscalDocumentSign(lastDocumentData.getFiscalDocumentSign());
			} catch (Exception e) {
				log.error("Error on getting last document date", e);
			}
		}

		// The whole device state is rebuilt so piritInfo, config and the model object match the
		// new registration.
		restartPirit(getPiritConnectorSafe());
		return result;
	}

	@Override
	public String getArchiveDocument(long documentNumber) throws FiscalPrinterException {
		return pa.getArchiveDocument(documentNumber);
	}

	private boolean isFNEnabled() {
		// An FN counts as present when piritInfo carries an FN number.
		return piritInfo.getFnNumber() != null;
	}

	/**
	 * @return Возвращает текущие дату/время фискального накопителя
	 */
	public synchronized LocalDateTime getDate() throws FiscalPrinterException {
		return getDate(getPiritConnectorSafe());
    }

	/**
	 * Both overloads lock on this instance, so clock reads do not overlap with each other.
	 */
	private synchronized LocalDateTime getDate(IPiritConnector pc) throws FiscalPrinterException {
		try {
			return pc.sendRequest(Command.GET_DATE).getDateAndTimeValues(0, 1);
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * Установить дату и время
	 * @param date  текущая дата и время
	 * @throws FiscalPrinterException 
	 */
	public void setDate(LocalDateTime date) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		// A failed attempt is logged and repeated once with the same date; the second failure is
		// thrown.
		try {
			setDateInner(pc, date);
		} catch (FiscalPrinterException fpe) {
			log.error("Try to set date second time", fpe);
			setDateInner(pc, date);
        } catch(Exception e) {
            throw new FiscalPrinterException(e);
        }
	}

	private void setDateInner(IPiritConnector pc, LocalDateTime date) throws FiscalPrinterException {
		try {
			// The time zone is written again after the date, from cash settings.
			pc.sendRequest(Command.SET_DATE, new OutDataPacket(date));
			// An error while writing the time zone falls into the handler below and, unless it has
			// code 15, is thrown.
			piritConfig.setTimeZone(cashSettings.getFFDTimeZone());
		} catch(FiscalPrinterException fpe) {
			// Ошибка 15 при попытке установки даты-времени, если открыта смена
			if(fpe.getErrorCode() == 15) {
				resolveShiftAndSetDate(pc, date);
			} else {
				throw fpe;
			}
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void resolveShiftAndSetDate(IPiritConnector pc, LocalDateTime date) {
		// The open shift is force-closed, the date set, and a new shift opened in the name
		// "Администратор"; errors from these three requests are thrown as they are.
		pc.sendRequest(Command.FORCE_CLOSE_SHIFT);
		pc.sendRequest(Command.SET_DATE, new OutDataPacket(date));
		pc.sendRequest(Command.OPEN_SHIFT_IN_FN, new OutDataPacket("Администратор"));
	}

	@Override
	public long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException {
		return pirit.getShiftNumber(isShiftOpened);
	}

	@Override
	public long getShiftNumber() throws FiscalPrinterException {
		return pirit.getShiftNumber();
	}

	@Override
	public boolean isShiftOpen() throws FiscalPrinterException {
		// Without an agent, that is before restartPirit, this throws instead of asking the device.
		if(pa == null) {
			throw new FiscalPrinterException("Нет ответа от ККТ");
		}

		return pa.isShiftOpen();
	}

	/**
	 * Проверяет, не окончен ли срок действия смены
	 */
	public boolean isShiftOver() throws FiscalPrinterException {
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			InDataPacket dp = pc.sendStatusRequest();
			// Bit 3 of status field 1 is the shift-over flag, the same bit getStatus reports as
			// the over-24-hours warning.
			return BytesUtils.hasBit(dp.getIntValue(1), 3);
		}  catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * Получить последнего сформированный документ
	 * @return  номер последнего документа
	 */
	private long getLastDocNumInner(IPiritConnector pc) throws FiscalPrinterException {
		try {
			// Receipt data subrequest 2 field 4 is the number read by getLastDocNum before its
			// sanity checks.
			InDataPacket dp = pc.sendRequest(Command.GET_RECEIPT_DATA, 2);
			return dp.getLongValue(4);
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public long getLastDocNumAfterCheckFiscalization() throws FiscalPrinterException {
		return getLastDocNum();
	}

	/**
	 * Открыть денежный ящик
	 */
	@Override
    public void openMoneyDrawer() throws FiscalPrinterException {
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			pc.sendRequest(Command.OPEN_MONEY_DRAWER);
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
    }

	/**
	 * Проверяет, открыт ли денежный ящик
	 * @return true - открыт, false - закрыт
	 */
	@Override
	public boolean isMoneyDrawerOpen() throws FiscalPrinterException {
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			InDataPacket dp = pc.sendRequest(Command.STATUS_MONEY_DRAWER);
			// Any non-zero value in field 0 counts as open.
			return (dp.getLongValue(0) == 0) ? false : true;
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
    }

	/**
	 * Получить краткиие counter-ы смены
	 * @return  данные по counter-ам
	 */
	@Override
	public LiteShiftCounters getLiteShiftCounters() throws FiscalPrinterException {
		// Builds short shift totals from lite counters and cash info: cash and cashless purchase
		// and refund sums, cash at end, the unsent OFD count when available, and the shift flag.
		try {
			IPiritConnector pc = getPiritConnectorSafe();
		    LiteShiftCounters sc = new LiteShiftCounters();

		    OutDataPacket dp = new OutDataPacket(3);
			InDataPacket indp = pc.sendRequest(Command.GET_LITE_COUNTERS, dp);
			// Field 1 is the cash amount and fields 2 to 16 are the other payment types, summed as
			// cashless.
			sc.setSumCashPurchase(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));

			long value = 0;
			// Each field is rounded to minor units before adding, so 1.005 rounds to 101 and then
			// adds as a whole number.
			for(byte i = 0; i < 15; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setSumCashlessPurchase(value);

			dp.clear().putIntValue(5);
			indp = pc.sendRequest(Command.GET_LITE_COUNTERS, dp);
			sc.setSumCashReturn(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));

			value = 0;
			for(byte i = 0; i < 15; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setSumCashlessReturn(value);

			// Cash at end comes from lite info subrequest 7 field 1, in the same way getCashAmount
			// reads it.
			dp.clear().putIntValue(7);
			indp = pc.sendRequest(Command.GET_INFO_LITE, dp);
			sc.setSumCashEnd(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
			
			// A failed unsent-count read leaves the count at its default and does not stop the
			// result.
			try {
				sc.setUnsentOfdDocumentsCount(getUnsentOfdDocumentsCount());
			} catch (Exception e) {
				// количество неотправленных документов не обязательно для кратких счетчиков
			}
			
			// isShiftOpen throws when pa is null, so this needs a started device.
			sc.setShiftOpen(isShiftOpen());
			
			return sc;
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
    }

	/**
	 * Получить статистику за текущую смену
	 * @return данные за смену
	 */
	@Override
	public ShiftCounters getShiftCounters() throws FiscalPrinterException {
		return getShiftCounters(getPiritConnectorSafe());
    }

	private ShiftCounters getShiftCounters(IPiritConnector pc) throws FiscalPrinterException {
		try {
			// Reads the full shift totals from several counter groups: 3 and 5 for purchase and
			// refund sums, 4 and 6 for their counts, 16 and 17 for outflow sums, 15 for outflow
			// counts, 7 and 8 for document counts and cash-in/out sums, plus cash on hand from
			// info 7.
			ShiftCounters sc = new ShiftCounters();
			sc.setShiftNum(getShiftNumber());

			OutDataPacket dp = new OutDataPacket(3);
			InDataPacket indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			// In groups 3 and 5, field 1 is cash, fields 2 to 13 are summed as cashless, and
			// fields 14, 15 and 16 are kept apart as prepayment, postpayment and barter.
			sc.setSumCashPurchase(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
			sc.setSumPrePaymentPurchase(Math.round(indp.getDoubleValue(14) * PRICE_FACTOR));
			sc.setSumPostPaymentPurchase(Math.round(indp.getDoubleValue(15) * PRICE_FACTOR));
			sc.setSumBarterPurchase(Math.round(indp.getDoubleValue(16) * PRICE_FACTOR));

			long value = 0;
			// Only 12 fields are summed here, because fields 14 to 16 are stored separately above;
			// the count groups below sum 15 fields.
			for(byte i = 0; i < 12; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setSumCashlessPurchase(value);

			// Sale and return totals are cash plus cashless and leave out prepayment, postpayment
			// and barter.
			sc.setSumSale(sc.getSumCashPurchase() + sc.getSumCashlessPurchase());

			dp.clear().putIntValue(5);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			sc.setSumCashReturn(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
			sc.setSumPrePaymentReturn(Math.round(indp.getDoubleValue(14) * PRICE_FACTOR));
			sc.setSumPostPaymentReturn(Math.round(indp.getDoubleValue(15) * PRICE_FACTOR));
			sc.setSumBarterReturn(Math.round(indp.getDoubleValue(16) * PRICE_FACTOR));

			value = 0;
			for(byte i = 0; i < 12; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setSumCashlessReturn(value);

			sc.setSumReturn(sc.getSumCashReturn() + sc.getSumCashlessReturn());

			// Groups 4 and 6 hold counts, read as longs and not scaled.
			dp.clear().putIntValue(4);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			sc.setCountCashPurchase(indp.getLongValue(1));

			value = 0;
			// Fields 2 to 16 are summed as cashless counts.
			for(byte i = 0; i < 15; i++) {
				value += indp.getLongValue(2 + i);
			}
			sc.setCountCashlessPurchase(value);

			dp.clear().putIntValue(6);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			sc.setCountCashReturn(indp.getLongValue(1));

			value = 0;
			for(byte i = 0; i < 15; i++) {
				value += indp.getLongValue(2 + i);
			}
			sc.setCountCashlessReturn(value);

			// Outflow groups 16 and 17 add field 1 cash to fields 2 to 16 for one total each.
			dp.clear().putIntValue(16);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			long outflowCash = Math.round(indp.getDoubleValue(1) * PRICE_FACTOR);

			value = 0;
			for(byte i = 0; i < 15; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setOutflowSum(value + outflowCash);

			dp.clear().putIntValue(17);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			long outflowReturnCash = Math.round(indp.getDoubleValue(1) * PRICE_FACTOR);

			value = 0;
			for(byte i = 0; i < 15; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setOutflowSumReturn(outflowReturnCash + value);

			// Group 15 gives outflow and outflow refund counts in fields 1 and 2.
			dp.clear().putIntValue(15);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			sc.setCountOutflow(indp.getLongValue(1));
			sc.setCountOutflowReturn(indp.getLongValue(2));

			// Cash on hand comes from info subrequest 7, not from a counter group.
			dp.clear().putIntValue(7);
			indp = pc.sendRequest(Command.GET_INFO, dp);
			sc.setSumCashEnd(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
			
            // Counter group 7 is read as decimals and rounded to whole counts: field 1 sales, 2
            // returns, 4 deferred, 5 cash-in, 6 cash-out.
            dp.clear().putIntValue(7);
            indp = pc.sendRequest(Command.GET_COUNTERS, dp);
            sc.setCountSale(Math.round(indp.getDoubleValue(1)));
            sc.setCountReturn(Math.round(indp.getDoubleValue(2)));
            // Deferred count and amount are read only on firmware with deferred support; otherwise
            // they keep their defaults.
            if (getInfo().getFirmware().isDeferSupported()) {
				sc.setDeferCount(Math.round(indp.getDoubleValue(4)));
			}
			sc.setCountCashIn(Math.round(indp.getDoubleValue(5)));
			sc.setCountCashOut(Math.round(indp.getDoubleValue(6)));
			
			// Group 8 gives sums: field 2 deferred amount, fields 3 and 4 cash-in and cash-out.
			dp.clear().putIntValue(8);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
            if (getInfo().getFirmware().isDeferSupported()) {
				sc.setDeferAmount(Math.round(indp.getDoubleValue(2) * PRICE_FACTOR));
			}
			sc.setSumCashIn(Math.round(indp.getDoubleValue(3) * PRICE_FACTOR));
			sc.setSumCashOut(Math.round(indp.getDoubleValue(4) * PRICE_FACTOR));
			
			return sc;
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
    }

    @Override
    public LocalDateTime getLastFiscalOperationDate() {
        try {
        	IPiritConnector pc = getPiritConnectorSafe();
            InDataPacket indp = pc.sendRequest(Command.GET_INFO, 5);
            // Info subrequest 5 fields 1 and 2 hold the date and time of the last fiscal
            // operation.
            return indp.getDateAndTimeValues(1, 2);
        } catch(Exception e) {
            // Any failure, including no connection, returns the current computer time, so callers
            // cannot tell a real date from the fallback.
            log.error("Failed to get close shift date/time. Current value will be returned", e);
            return Now.localDateTime();
        }
    }




	@Override
	public void printCheck(Check check) throws FiscalPrinterException {
		// Prints a check without templates: open, goods, subtotal, discounts, payments, an
		// optional discount line, the number barcode, then close or cancel.
		try {
			IPiritConnector pc = getPiritConnectorSafe();

			// Opening first closes or cancels any leftover document and may validate mark codes
			// again.
			openCheckDocument(pc, check);
			putGoods(pc, check);
			// One subtotal follows all goods before payments are added.
			pc.sendRequest(Command.SUBTOTAL, new OutDataPacket(), isUsePacketMode());
			// Discounts are sent as commands only on devices without FN or training mode; FN
			// devices take discounted prices inside the goods.
			if (!piritInfo.useFN() && !piritInfo.isTrainingMode()) {
				putDiscs(pc, check.getDiscs());
			}
			putPayments(pc, check.getPayments());

			// A positive discount total is printed as a requisite line with the formatted sum;
			// null or zero prints nothing.
			if (check.getDiscountValueTotal() != null && check.getDiscountValueTotal() > 0) {
				putRequisite(pc, new Text(ResBundleFiscalPrinterPirit.getString("PD_DISCOUNT_SUM") + CurrencyUtil.formatSum(check.getDiscountValueTotal()), TextSize.NORMAL, TextStyle.NORMAL));
			}

			// The number barcode is printed for deferred checks, and on devices without FN or
			// training mode for checks that are not tare-open.
			if (check.isDefer() || (!piritInfo.useFN() && !piritInfo.isTrainingMode() && !check.isTareOpen())) {
				printDocumentNumberBarcode(pc, check);
			}
			// An annulled check is cancelled here, and closeDocument below cancels it again, since
			// it sees the same flag.
			if (check.isAnnul()) {
				annulCheck(pc);
			}
			closeDocument(pc, true, check);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private int getFiscalCheckType(Check check) {
		// The type code comes from docTypes, with INFLOW's code for unmapped types; the flags
		// below are added bitwise.
		int documentType = docTypes.computeIfAbsent(check.getType(), k -> docTypes.get(CheckType.INFLOW));
		if (getInfo().getFirmware().isDeferSupported()) {
			// With deferred support, packet mode is flagged only for originals that are not
			// deferred; for example INFLOW_REFUND, code 3, becomes 3 | 16 = 19.
			if (!check.isCopy() && !check.isDefer() && isUsePacketMode()) {
				documentType |= 1 << 4;
			}
			// The first copy of a deferred check gets bit 9, which adds 512 to the code.
			if (check.isDefer() && check.isFirstCopy()) {
				documentType |= 1 << 9;
			}
		} else {
			// Without deferred support, every non-copy in packet mode gets bit 4, deferred checks
			// included.
			if (!check.isCopy() && isUsePacketMode()) {
				documentType |= 1 << 4;
			}
		}
		return documentType;
	}

	private boolean isUsePacketMode() {
		// piritConfig must exist, so every send that asks for packet mode needs a started device.
		return piritConfig.isUsePacketMode();
	}

	private void putText(IPiritConnector pc, Text text) throws FiscalPrinterException {
		// Line width comes from the text's own font through the width cache.
		this.putText(pc, text, this.getMaxCharRow(text.getFontLine().getFont()));
	}

	private void putText(IPiritConnector pc, Text text, int maxCharRow) throws FiscalPrinterException {
		// Bit 7 marks line text; size bits are added by getTextSize.
		int textProperties = 0;

		if (text.getStyle() == TextStyle.LINE_TEXT) {
			textProperties = BytesUtils.setBit(textProperties, 7, true);
		}
		textProperties = this.getTextSize(text, textProperties);

		// Text that fits is sent once, as is, with guillemets replaced by plain double quotes.
		if (text.getValue().length() <= maxCharRow) {
			OutDataPacket dp = new OutDataPacket()
					.putStringValueAsIs(StringUtils.replaceChars(text.getValue(), "«»", "\"\""))
					.putIntValue(textProperties);
			pc.sendRequest(Command.PRINT_STRING, dp, isUsePacketMode());
			return;
		}

		// Longer text is cut at the last space inside each row; for width 10, "hello world foo"
		// gives "hello", then "world foo", and the space at the cut is dropped.
		String totalText = text.getValue();
		while (totalText.length() > 0) {
			if (totalText.length() > maxCharRow) {
				String row = totalText.substring(0, maxCharRow);
				int lastIndex = row.lastIndexOf(' ');

				// A row without a space after its first character is cut hard at the full width;
				// the loop changes the Text object's value as it goes.
				if (lastIndex > 0 && lastIndex != row.length()) {
					text.setValue(totalText.substring(0, lastIndex));
					// Skipping one more character removes the space that the cut stopped at.
					totalText = totalText.substring(text.getValue().length() + 1);
				} else {
					text.setValue(totalText.substring(0, maxCharRow));
					totalText = totalText.substring(maxCharRow);
				}
			} else {
				text.setValue(totalText);
				totalText = "";
			}

			OutDataPacket dp = new OutDataPacket(text.getValue())
					.putIntValue(textProperties);
			pc.sendRequest(Command.PRINT_STRING, dp, isUsePacketMode());
		}
	}

	private void putDiscs(IPiritConnector pc, List<Disc> discs) throws FiscalPrinterException {
		OutDataPacket dp = new OutDataPacket();
		for (Disc disc : discs) {
			// Percent discounts send type 0 and others type 1; names are cut to 38 characters and
			// the value is divided by PRICE_FACTOR.
			dp.clear()
					.putIntValue(disc.getType() == DiscType.PERCENT ? 0 : 1)
					.putStringValue(StringUtils.left(disc.getName(), 38))
					.putDoubleValue((double) disc.getValue() / PRICE_FACTOR);
			pc.sendRequest(Command.ADD_DISCOUNT, dp, isUsePacketMode());
		}
	}

	private void putGoods(IPiritConnector pc, Check check) throws FiscalPrinterException {
		// For each good this may first send marking and agent data as a separate SET_KTN_DATA
		// packet, then always sends the item line with ADD_ITEM.
		int posNum = 0;
		FiscalPrinterInfo info = getInfo();
		FiscalPrinterFirmware firmware = info.getFirmware();
		for (Goods good : check.getGoods()) {
			OutDataPacket ktnDataPacket = null;
			// Mark data goes only for firmware with marking support, on checks that are not
			// deferred, and on copies only when the device can print mark codes on copies.
			if (firmware.isMarkedSupported() && !check.isDefer() && (info.isPrintKMCopySupported() || !check.isCopy())) {
				String barcode = good.getExcise();
				// Firmware that takes plain mark codes uses the code as it is; older firmware gets
				// the code formatted from the parsed excise barcode.
				if (info.getFirmware().ifPlainMarkedCodeSupport()) {
					if (good.goodIsMarked()) {
						if (info.useFfd12()) {
							// On FFD 1.2, furs on firmware that places them in tag 1163 send the
							// code with a leading "@" in the KTN packet instead of a marking
							// request.
							if (good.getGoodsType() == GoodsType.FURS && firmware.isFursIn1163()){
								ktnDataPacket = new OutDataPacket().putStringValue("@" + barcode).putNull().putNull();
							} else {
								// The 2110 value starts at 1 for a sale and 3 otherwise; with
								// partial data it becomes 5 when the device supports partial
								// quantities and the product group does not send partial data, and
								// otherwise goes up by 1.
								int tag_2110 = check.getType().isSale() ? 1 : 3;
								// For example a refund with partial data in a group that sends
								// partial data gives 3 + 1 = 4.
								if (good.getPartialMarkCodeData() != null) {
									if (getInfo().isSupportTransferPartialQuantity()
											&& (good.getCrptProductGroup() != null && !good.getCrptProductGroup().isTransferPartialData())) {
										tag_2110 = 5;
									} else {
										tag_2110++;
									}
								}
								// The mark code is sent right away through MARKED_CODE 15, and no
								// KTN packet is made for it.
								OutDataPacket kmDataPacket = new OutDataPacket(15)
										.putStringValueAndMask(barcode)
										.putIntValue(tag_2110)
										.putIntValue(0)
										.putIntValue(good.getTag2106())
										.putIntValue(good.getTag2108());
								pc.sendRequest(Command.MARKED_CODE, kmDataPacket, isUsePacketMode());
							}

						} else {
							// Before FFD 1.2 the KTN packet holds the code, partial data, and a
							// 3-decimal quantity only when the quantity is not 1000 and the code
							// is not 14 characters long.
							ktnDataPacket = new OutDataPacket()
									.putStringValueAndMask(barcode)
									.putStringValue(good.getPartialMarkCodeDataMrk())
									.putStringValue((good.getQuant().longValue() != 1000L) && (StringUtils.length(good.getExcise()) != 14) ?
													BigDecimalConverter.toString(good.getQuant().longValue(), 3) : null);
						}
					}
				} else {
					if (good.goodIsMarked()) {
						// A code that cannot be parsed, or that formats to null, sends no KTN data
						// for this good.
						ParsedExciseBarcode exciseBarcode = ParsedExciseBarcode.of(barcode);
						if (exciseBarcode != null) {
							String excise = exciseBarcode.formatExciseForVikiPrint(good.getGoodsType(),
									isLicenseOptionActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D));
							if (excise != null) {
								ktnDataPacket = new OutDataPacket()
										.putStringValueAndMask(excise)
										.putStringValue(good.getPartialMarkCodeDataMrk())
										.putStringValue((good.getQuant().longValue() != 1000L) && (StringUtils.length(good.getExcise()) != 14) ?
												BigDecimalConverter.toString(good.getQuant().longValue(), 3) : null);
							}
						}
					}
				}
			}
			// Autonomous devices sell excise goods as piece goods; this changes the Goods object
			// itself.
			if (good.getGoodsAttribute() == GoodsAttribute.EXCISE_PRODUCT && piritInfo.isAutonomic()) {
				good.setGoodsAttribute(GoodsAttribute.PIECE_PRODUCT);
			}

			Agent agent = good.getPaymentAgent();
			if (agent != null) {
				// The agent block needs three leading fields, so empty ones are added when there
				// is no marking data yet.
				if (ktnDataPacket == null) {
					ktnDataPacket = new OutDataPacket()
							.putNull()
							.putNull()
							.putNull();
				}

				// 11 tags
				ktnDataPacket
						.putIntValue(agent.getType().getId())
						.putStringValue(agent.getRequisites().get(OfdRequisite.SUPPLIER_INN))
						.putStringValue(formatPhone(agent.getRequisites().get(OfdRequisite.SUPPLIER_PHONE)))
						.putStringValue(agent.getName())
						.putStringValue(agent.getRequisites().get(OfdRequisite.OPERATOR_ADDRESS))
						.putStringValue(agent.getRequisites().get(OfdRequisite.OPERATOR_INN))
						.putStringValue(agent.getRequisites().get(OfdRequisite.OPERATOR_NAME))
						.putStringValue(formatPhone(agent.getRequisites().get(OfdRequisite.OPERATOR_PHONE)))
						.putStringValue(agent.getRequisites().get(OfdRequisite.AGENT_OPERATION))
						.putStringValue(formatPhone(agent.getRequisites().get(OfdRequisite.AGENT_PHONE)))
						.putStringValue(formatPhone(agent.getRequisites().get(OfdRequisite.OPERATOR_PAY_PHONE)));
			} else if (good.getGoodsType() == GoodsType.FURS && firmware.getVersion().ge(Version.of(665, 4, 21))) {// Требование с 665.4.21
				// Furs on firmware 665.4.21 and later without an agent still need the eleven agent
				// fields, all empty.
				if (ktnDataPacket == null) {
					ktnDataPacket = new OutDataPacket()
							.putNull()
							.putNull()
							.putNull();
				}

				// 11 tags
				ktnDataPacket
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull();
			}

			// Industry requisites come last, after the three marking fields and eleven agent
			// fields, so their order in the packet is fixed.
			ktnDataPacket = fillIndustryRequisite(info, ktnDataPacket, check, good);

			// A KTN packet is sent only when it has content, and before the item it belongs to.
			if (ktnDataPacket != null && !ktnDataPacket.isEmpty()) {
				pc.sendRequest(Command.SET_KTN_DATA, ktnDataPacket, isUsePacketMode());
			}

			OutDataPacket dp = new OutDataPacket();
			// A missing name is sent as five dashes; otherwise non-printable characters are
			// removed and the name cut to 128 characters.
			if (good.getName() == null) {
				dp.putStringValue("-----");
			} else {
				dp.putStringValue(StringUtils.left(CSStringUtils.removeNonPrintableChars(good.getName()), 128));
			}
			dp.putNull();
			// On FFD 1.2 the quantity field holds the partial data text when present and the
			// product group sends partial data, a missing group counting as sending it; otherwise
			// it holds the scaled quantity.
			if (info.useFfd12()) {
				if (good.getPartialMarkCodeData() != null && Optional.ofNullable(good.getCrptProductGroup()).map(CRPTProductGroup::isTransferPartialData).orElse(true)) {
					dp.putStringValue(good.getPartialMarkCodeData());
				} else {
					dp.putDoubleValue((double) good.getQuant().longValue() / COUNT_FACTOR);
				}
				// New-format firmware gets the price after discounts and older firmware the
				// starting price, both per unit.
				dp.putDoubleValue((double) (this.piritInfo.getFirmware().isNewDocumentsFormat() ? good.getEndPricePerUnit() : good.getStartPricePerUnit()).longValue() / PRICE_FACTOR);
			} else if (good.getPartialMarkCodeData() != null || (StringUtils.length(good.getExcise()) > 14 && good.getQuant().longValue() != 1000L)) {
				// Before FFD 1.2, partial data or a long code with a quantity other than 1000
				// sends a fixed 1000 scaled by COUNT_FACTOR together with the whole position price
				// instead of the unit price.
				dp.putDoubleValue(1000d / COUNT_FACTOR);
				dp.putDoubleValue((double) (this.piritInfo.getFirmware().isNewDocumentsFormat() ? good.getEndPositionPrice() : good.getStartPositionPrice()).longValue() / PRICE_FACTOR);
			} else {
				dp.putDoubleValue((double) good.getQuant().longValue() / COUNT_FACTOR);
				dp.putDoubleValue((double) (this.piritInfo.getFirmware().isNewDocumentsFormat() ? good.getEndPricePerUnit() : good.getStartPricePerUnit()).longValue() / PRICE_FACTOR);
			}
			// The tax code depends on both the tax and the fiscal model.
			dp.putIntValue(PiritTax.getByTax(good.getTax()).getFiscalId(piritInfo.getFiscalModel()));
			// With position numbering each line gets a 3-wide number and a space, so the first
			// item is "  1 "; otherwise an empty string.
			dp.putStringValue(cashSettings.isPositionsNumbering() ? String.format("%3d ", ++posNum) : "");
			dp.putIntValue(1); // вывод не печатать
			// New-format firmware takes an empty VAT field, the unit of measure when supported,
			// and an empty special tax; older firmware gets a discount block instead.
			if(this.piritInfo.getFirmware().isNewDocumentsFormat()) {
				dp.putNull(); // НДС по бирке поля
				if (info.getFirmware().isTransferMeasure()) { // единица измерения
					if (info.useFfd12()) {
						dp.putIntValue(good.getTag2108());
					} else {
						dp.putStringValue(good.getMeasureCode());
					}
				} else {
					dp.putNull();
				}
				dp.putNull(); // Специальный налог
			} else {
				// The old block sends mode 2 with the absolute discount, or mode 0 with 0 when
				// there is no discount.
				if (good.getSumDiscount() != null && !good.getSumDiscount().equals(0L)) {
					dp.putIntValue(2)// задается абсолютное значение скидки. Default Value: 0.
							.putNull()
							.putDoubleValue((double) good.getSumDiscount().longValue() / PRICE_FACTOR);
				} else {
					dp.putIntValue(0)// 0 -- не вычислять стоимость со скидкой
							.putNull()
							.putDoubleValue(0D);
				}
			}
			// Settlement type and goods attribute follow for every item.
			dp.putIntValue(check.getSettlementType().getValue());
			dp.putIntValue(good.getGoodsAttribute().getTagValue());

			// country code, custom entry num and excise duty are filled only for checks with a legal entity INN,
			// otherwise 3 null fields are sent
			if (check.getLegalEntityInn() != null) {

				if (good.getOriginCountryCode() != null) {
					dp.putStringValue(StringUtils.left(good.getOriginCountryCode(), 3));
				} else {
					dp.putNull(); // country code
				}
				if (good.getCustomEntryNum() != null) {
					dp.putStringValue(good.getCustomEntryNum());
				} else {
					dp.putNull(); // custom entry num
				}
				if (good.getExciseDuty() != null) {
					dp.putDoubleValue((double) good.getExciseDuty().longValue() / PRICE_FACTOR);
				} else {
					dp.putNull(); // excise duty
				}
			} else {
				dp.putNull(); // country code
				dp.putNull(); // custom entry num
				dp.putNull(); // excise duty
			}
			// The position total is added at the end only when the firmware supports it, so this
			// field is always last.
			if (info.getFirmware().isTransferPositionTotal()){
				dp.putDoubleValue((double) good.getEndPositionPrice().longValue() / PRICE_FACTOR);
			}
			pc.sendRequest(Command.ADD_ITEM, dp, isUsePacketMode());
		}
	}

	private OutDataPacket fillIndustryRequisite(FiscalPrinterInfo info, OutDataPacket ktnDataPacket, Check check, Goods good) {
		// Applies only on FFD 1.2 to marked goods of checks that are neither deferred nor copies;
		// otherwise the packet is returned unchanged.
		if (!info.useFfd12() || check.isDefer() || check.isCopy() || !good.goodIsMarked()) {
			return ktnDataPacket;
		}

		// Fourteen empty fields, the three marking and eleven agent fields, make the requisite
		// fields land at the same place as after putGoods filled them.
		if (ktnDataPacket == null) {
			ktnDataPacket = new OutDataPacket()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull();
		}

		// Exactly one requisite is added, chosen in this order: simple mode sale of a 14-character
		// code, request id and time, beer attribute, then furs.
		if (good.isCanSimpleModeSale() && StringUtils.length(good.getExcise()) == 14) {
			ktnDataPacket
					.putStringValue("030")
					.putDate8Value(SIMPLE_REQUISITE_DATE)
					.putStringValue("477")
					.putStringValue(cashSettings.isNotWriteoffOnSale() ? "mode=horeca" : "crpt=mrk&q=1");
		} else if (ObjectUtils.allNotNull(good.getReqId(), good.getReqTimestamp())) {
			// The request data reads "UUID=<id>&Time=<ms>", with "&Inst=...&Ver=..." added when
			// both are present.
			String data = String.format("UUID=%s&Time=%d", good.getReqId(), good.getReqTimestamp());
			if (ObjectUtils.allNotNull(good.getReqInst(), good.getReqVersion())) {
				data += String.format("&Inst=%s&Ver=%s", good.getReqInst(), good.getReqVersion());
			}

			// Veterinary document data is put in front of the request data and ends with "&".
			if (ObjectUtils.allNotNull(good.getVeterinaryDocumentType(), good.getVeterinaryDocumentNumber(), good.getVeterinaryDocumentDate())) {
				data = String.format("tm=%s&dn=%s&dd=%s&", good.getVeterinaryDocumentType(),
						good.getVeterinaryDocumentNumber(), good.getVeterinaryDocumentDate()) + data;
			}

			ktnDataPacket
					.putStringValue("030")
					.putDate8Value(MARKED_REQUISITE_DATE)
					.putStringValue("1944")
					.putStringValue(data);
		} else if (good.needBeerAttribute()) {
			// Beer and fur requisites differ from each other only in their date constant and
			// document number.
			ktnDataPacket
					.putStringValue("030")
					.putDate8Value(BEER_REQUISITE_DATE)
					.putStringValue("174")
					.putStringValue("crpt=mrk");
		} else if (good.getGoodsType() == GoodsType.FURS) {
			ktnDataPacket
					.putStringValue("030")
					.putDate8Value(FURS_REQUISITE_DATE)
					.putStringValue("787")
					.putStringValue("crpt=mrk");
		}
		return ktnDataPacket;
	}

	private String formatPhone(String phone) {
		// Adds a leading "+" when missing, so "123" becomes "+123"; null and numbers that start
		// with "+" pass through unchanged.
		return (phone != null && !phone.startsWith("+")) ? '+' + phone : phone;
	}

	private void putPayments(IPiritConnector pc, List<Payment> payments) throws FiscalPrinterException {
		OutDataPacket dp = new OutDataPacket();
		// A check with no payments still gets one payment of type 0 and amount 0 so the document
		// can close.
		if (payments.isEmpty()) {
			dp.putIntValue(0)
					.putDoubleValue(0D)
					.putNull();
			pc.sendRequest(Command.ADD_PAYMENT, dp, isUsePacketMode());
			return;
		}

		// The packet is cleared and reused for each payment; the trailing empty field is the
		// TaxFree identifier.
		for (Payment payment : payments) {
			dp.clear()
				.putIntValue(payment.getIndexPayment())
				.putDoubleValue((double) payment.getSum() / PRICE_FACTOR);
			dp.putNull();// идентификатор TaxFree чека
			pc.sendRequest(Command.ADD_PAYMENT, dp, isUsePacketMode());
		}
	}

	@Override
	public void setShopOrganization(String shopOrganization) throws FiscalPrinterException {
		try {
			piritConfig.setShopOrganization(shopOrganization);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void setShopAddress(String shopAddress) throws FiscalPrinterException {
		try {
			piritConfig.setShopAddress(shopAddress);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public long getCashNumber() throws FiscalPrinterException {
		try {
			return piritConfig.getCashNumber();
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void setCashNumber(long cashNumber) throws FiscalPrinterException {
		try {
			piritConfig.setCashNumber(cashNumber);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void prepareForFirmwareUpdate() throws FiscalPrinterException {
		// Before restartPirit there is no config, so nothing is written and no error raised.
		if (piritConfig == null) {
			return;
		}
		try {
			// A random value in the user cell lets the state before and after the update be told
			// apart.
			piritConfig.setUserCell(RandomUtils.nextInt(0, 65535));
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}






	/**
	 * Prints text as a fiscal requisite line; long text is cut into rows of the font's width with
	 * no word wrapping, and the Text object's value changes to the last row sent.
	 */
	private void putRequisite(IPiritConnector pc, Text text) throws FiscalPrinterException {

		int textProperties = 0;

		if (text.getStyle() == TextStyle.LINE_TEXT) {
			textProperties = BytesUtils.setBit(textProperties, 7, true);
		}

		textProperties = this.getTextSize(text, textProperties);

		// The width comes from the text's font, so the same text may split differently per font.
		final int MAX_CHAR_ROW = this.getMaxCharRow(text.getFontLine().getFont());

		if (text.getValue().length() <= MAX_CHAR_ROW) {
			OutDataPacket dp = new OutDataPacket(0).putIntValue(textProperties).putStringValue(text.getValue());
			pc.sendRequest(Command.PRINT_REQUISITE, dp, isUsePacketMode());
		} else {
			// For width 5, "abcdefghijkl" goes out as "abcde", "fghij" and "kl".
			String totalText = text.getValue();
			while (totalText.length() > 0) {
				if (totalText.length() > MAX_CHAR_ROW) {
					text.setValue(totalText.substring(0, MAX_CHAR_ROW));
					totalText = totalText.substring(MAX_CHAR_ROW);
				} else {
					text.setValue(totalText);
					totalText = "";
				}
				OutDataPacket dp = new OutDataPacket(0).putIntValue(textProperties).putStringValue(text.getValue());
				pc.sendRequest(Command.PRINT_REQUISITE, dp, isUsePacketMode());
			}
		}
	}

	private int getTextSize(Text text, int textProperties) {
		// Sets size bits: bit 1 for extra small, bit 0 for small, bit 4 for double height, bit 5
		// for double width, and both 4 and 5 for double; other sizes add nothing.
		switch (text.getSize()) {
		case EXTRA_SMALL:
			textProperties = BytesUtils.setBit(textProperties, 1, true);
			break;
		case SMALL:
			textProperties = BytesUtils.setBit(textProperties, 0, true);
			break;
		case DOUBLE:
			textProperties = BytesUtils.setBit(textProperties, 4, true);
			textProperties = BytesUtils.setBit(textProperties, 5, true);
			break;
		case DOUBLE_HEIGHT:
			textProperties = BytesUtils.setBit(textProperties, 4, true);
			break;
		case DOUBLE_WIDTH:
			textProperties = BytesUtils.setBit(textProperties, 5, true);
			break;
		default:
			break;
		}
		return textProperties;
	}

	private void putBarCode(IPiritConnector pc, BarCode barcode) throws FiscalPrinterException {
		// The label is centered to the model's maximum width, not to the font width used by
		// putText.
		Text label = new Text(StringUtils.center(barcode.getBarcodeLabel(), getMaxCharRow()), TextSize.NORMAL,
				TextStyle.NORMAL);

		// QR codes print their label above when the position is top or both, and below when bottom
		// or both; other barcode types print no label here.
		if (barcode.getType() == BarCodeType.QR && (barcode.getTextPosition() == TextPosition.TOP_AND_BOTTOM_TEXT
				|| barcode.getTextPosition() == TextPosition.TOP_TEXT))
			putText(pc, label);

		// A QR code longer than the model limit is not sent cut short; it is drawn as a 250 by 250
		// image from the full value.
		String truncateBarcode = tailorBarcodeValueToMaxLength(barcode);
		if (truncateBarcode.length() < barcode.getValue().length())
			putImage(new Image(BarcodeUtils.generateQrCode(barcode.getValue(), 250, 250)));
		else {
			OutDataPacket dp = new OutDataPacket(barcode.getTextPosition().getPacketData())
					.putLongValue(barcode.getWidth()).putLongValue(barcode.getHeight())
					.putLongValue(barcode.getType().getPacketData()).putStringValue(truncateBarcode);
			pc.sendRequest(Command.PRINT_BARCODE, dp, isUsePacketMode());
		}

		if (barcode.getType() == BarCodeType.QR && (barcode.getTextPosition() == TextPosition.TOP_AND_BOTTOM_TEXT
				|| barcode.getTextPosition() == TextPosition.BOTTOM_TEXT))
			putText(pc, label);
	}

	private void validateCashOutMoney(Money money) throws FiscalPrinterException {
		// The check applies only when money control is on; setKktParameters turns it off and
		// setViewCash can turn it back on.
		if (money.getValue() > getCashAmount() && piritConfig.isCashDrawerMoneyControl()) {
			throw new FiscalPrinterException(ResBundleFiscalPrinterPirit.getString("ERROR_SUM_GREATER_CASH_AMOUNT"),
					CashErrorType.FISCAL_ERROR);
		}
	}

	@Override
	public void printServiceDocument(SimpleServiceDocument serviceDocument) throws FiscalPrinterException {
		printServiceDocument(getPiritConnectorSafe(), serviceDocument);
	}

	private void printServiceDocument(IPiritConnector pc, SimpleServiceDocument serviceDocument)
			throws FiscalPrinterException {
		try {
			// Leftover documents are cleared first, and the shift is started if needed.
			closeOrAnnulDocument(pc);
			// Mode 0x11 is the base mode 1 with the packet bit always set, unlike
			// openServiceDocument which adds it only in packet mode.
			OutDataPacket dp = new OutDataPacket(0x11).putIntValue(1)
					.putStringValue(pa.getCashierName(serviceDocument.getCashier()));
			pc.sendRequest(Command.OPEN_DOCUMENT, dp);
			for (Row row : serviceDocument.getRows()) {
				if (row instanceof Text) {
					Text text = (Text) row;
					this.putText(pc, text, this.getMaxCharRow(text.getFont()));
				} else if (row instanceof BarCode) {
					this.putBarCode(pc, (BarCode) row);
					// An empty line after each barcode keeps it apart from what follows.
					this.putText(pc, new Text(""));
				} else if (row instanceof Image) {
					this.putImage((Image) row);
				}
			}
			closeDocument(pc, true);
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void printXReport(Report report) throws FiscalPrinterException {
		printXReport(getPiritConnectorSafe(), report);
	}

	private void printXReport(IPiritConnector pc, Report report) throws FiscalPrinterException {
		try {
			// The X report is signed by the report's cashier.
			pc.sendRequest(Command.PRINT_X_REPORT, new OutDataPacket(pa.getCashierName(report.getCashier())));
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		// Blank or whitespace-only names are stored as null, and others are trimmed, so " COM3 "
		// becomes "COM3".
		this.port = StringUtils.trimToNull(port);
	}

	@Override
	public long getCountCashIn() throws FiscalPrinterException {
		return getCountCashIn(getPiritConnectorSafe());
	}

	private long getCountCashIn(IPiritConnector pc) throws FiscalPrinterException {
		try {
			// Counter group 7 field 5 holds the cash-in count; getCountCashOut and getCountAnnul
			// read fields 6 and 3 of the same group.
			long result = pc.sendRequest(Command.GET_COUNTERS, new OutDataPacket(0x07)).getLongValue(0x05);
			log.info("CashIn = {}", result);
			return result;
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public long getCountCashOut() throws FiscalPrinterException {
		return getCountCashOut(getPiritConnectorSafe());
	}

	private long getCountCashOut(IPiritConnector pc) throws FiscalPrinterException {
		try {
			long result = pc.sendRequest(Command.GET_COUNTERS, new OutDataPacket(0x07)).getLongValue(0x06);
			log.info("CashOut = {}", result);
			return result;
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	public long getCountAnnul() throws FiscalPrinterException {
		return getCountAnnul(getPiritConnectorSafe());
	}

	private long getCountAnnul(IPiritConnector pc) throws FiscalPrinterException {
		try {
			long result = pc.sendRequest(Command.GET_COUNTERS, new OutDataPacket(0x07)).getLongValue(0x03);
			log.info("CountAnnul = {}", result);
			return result;
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public long getSPND() throws FiscalPrinterException {
		return getLastDocNum();
	}

	@Override
	public long getCashAmount() throws FiscalPrinterException {
		return getCashAmount(getPiritConnectorSafe());
	}

	private long getCashAmount(IPiritConnector pc) throws FiscalPrinterException {
		try {
			// Info subrequest 7 field 1 is the decimal cash amount, rounded to minor units.
			return Math.round(pc.sendRequest(Command.GET_INFO, new OutDataPacket(0x07)).getDoubleValue(0x01)
					* PRICE_FACTOR);
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public StatusFP getStatus() throws FiscalPrinterException {
		return getStatus(getPiritConnectorSafe());
	}

	/**
	 * Checks status in three stages and stops at the first that reports anything: fatal FP errors,
	 * then shift problems, then printer flags. A failed shift close forces the shift closed and
	 * starts over; printer flags never stop the checks early.
	 */
	private StatusFP getStatus(IPiritConnector pc) throws FiscalPrinterException {
		log.info("getStatus");
		try {
			// Флаги статуса ФП
			InDataPacket indp = pc.sendStatusRequest();
			StatusFP status = new StatusFP();
			// Field 0 holds FP error bits and field 2 the document state.
			status.setIntStatus(indp.getIntValue(0));
			status.setDocumentStatus(indp.getIntValue(2));
			// Значимые ошибки ФП
			if (BytesUtils.hasBit(status.getIntStatus(), 0))
				// 0 - невалидная контрольная сумма NVR
				status.addDescription(ResBundleFiscalPrinterPirit.getString("INVALID_CHECKSUM_NVR"));
			if (BytesUtils.hasBit(status.getIntStatus(), 1))
				// 1 - неверная контрольная сумма конфигурации
				status.addDescription(ResBundleFiscalPrinterPirit.getString("INCORRECT_CHECKSUM_CONFIGURATION"));
			if (BytesUtils.hasBit(status.getIntStatus(), 2) && !piritInfo.useFN() && !piritInfo.isTrainingMode()) {
				// 2 - ошибка интерфейса ФП
				// проверка на ошибку интерфейса ФП имеет смысл только пока
				// работаем напрямую с ЭКЛЗ
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_INTERFACE_FP"));
			}
			if (BytesUtils.hasBit(status.getIntStatus(), 3))
				// 3 - неверная контрольная сумма фискальной памяти
				status.addDescription(ResBundleFiscalPrinterPirit.getString("INVALID_CHECKSUM_FISCAL_MEMORY"));
			if (BytesUtils.hasBit(status.getIntStatus(), 4))
				// 4 - ошибка записи во фискальную память
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_WRITING_TO_FISCAL_MEMORY"));
			if (BytesUtils.hasBit(status.getIntStatus(), 5))
				// 5 - фискальный модуль не авторизован
				status.addDescription(ResBundleFiscalPrinterPirit.getString("FISCAL_MODULE_NOT_AUTHORIZED"));
			if (BytesUtils.hasBit(status.getIntStatus(), 6))
				// 6 - неисправность ЭКЛЗ
				status.addDescription(ResBundleFiscalPrinterPirit.getString("FAILURE_EKLZ"));
			if (BytesUtils.hasBit(status.getIntStatus(), 7))
				// 7 - расхождение между фискальной памятью
				// и ЭКЛЗ
				status.addDescription(ResBundleFiscalPrinterPirit.getString("DISCREPANCY_BETWEEN_FP_AND_EKLZ"));
			checkStatusOfEklzAndFiscalMemory(status, indp);
			// Any FP error, including EKLZ ones, marks the status FATAL and ends the checks.
			if (!status.getDescriptions().isEmpty()) {
				status.setStatus(StatusFP.Status.FATAL);
				return status;
			}

			// Проверка смены и информации о документе
			int currentFlagStatus = indp.getIntValue(1);
			status.setIntStatus(currentFlagStatus);
			if (BytesUtils.hasBit(currentFlagStatus, 3)) {
				// Более 24х часов истекло с открытия смены
				status.addDescription(ResBundleFiscalPrinterPirit.getString("WARN_CURRENT_SHIFT_MORE_24_H"));
			}
			// Bit 8 forces the shift closed and restarts the checks from scratch, so the
			// shift-over description added above is dropped.
			if (BytesUtils.hasBit(currentFlagStatus, 8)) {
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_CLOSING_SHIFTS"));
				if (isShiftOpen()) {
					pc.sendRequest(Command.FORCE_CLOSE_SHIFT);
				}
				// If closing does not clear bit 8, the recursion has no limit.
				return getStatus(pc);
			} else if (!status.getDescriptions().isEmpty()) {
				status.setStatus(StatusFP.Status.SHIFT_IS_OVER);
				return status;
			}

			// Флаги принтера
			status.setIntStatus(pc.sendRequest(Command.GET_PRINTER_STATUS).getIntValue(0));
			if (BytesUtils.hasBit(status.getIntStatus(), 0)) {
				// 0 - не готов
				status.addDescription(ResBundleFiscalPrinterPirit.getString("WARN_PRINTER_NOT_READY"));
			}
			if (BytesUtils.hasBit(status.getIntStatus(), 2)) {
				// 2 - Открыта крышка
				status.addDescription(ResBundleFiscalPrinterPirit.getString("OPEN_PRINTER_COVER"));
				status.setStatus(StatusFP.Status.OPEN_COVER);
			}
			// Paper is checked after the cover, so when both are set the result is END_PAPER.
			if (BytesUtils.hasBit(status.getIntStatus(), 1)) {
				// 1 - отсутствует чековая лента
				status.addDescription(ResBundleFiscalPrinterPirit.getString("WARN_END_OF_PAPER"));
				status.setStatus(StatusFP.Status.END_PAPER);
			}
			if (BytesUtils.hasBit(status.getIntStatus(), 3)) {
				// 3 - неисправность отрезчика
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_CUTTER_PRINTER"));
			}
			if (BytesUtils.hasBit(status.getIntStatus(), 7)) {
				// 7 - нет связи с принтером
				status.addDescription(ResBundleFiscalPrinterPirit.getString("NO_COMMUNICATION_WITH_PRINTER"));
			}

			// Printer problems come back as descriptions without changing the status, except for
			// cover and paper.
			return status;
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void printSomeCheckByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Check check)
			throws FiscalPrinterException {
		// Tare-open checks, second copies, full copies and deferred checks are printed as copies;
		// a deferred check is printed as a fiscal check only when it is the first copy on a fiscal
		// device whose firmware supports deferred documents.
		if (check.isTareOpen() || check.isSecondCopy()
				|| check.isDefer() && !(check.isFirstCopy() && getInfo().isFiscalMode()
						&& getInfo().getFirmware().isDeferSupported())
				|| check instanceof FullCheckCopy) {
			printCopyCheckByTemplate(pc, sectionList, check);
		} else {
			printCheckByTemplate(pc, sectionList, check);
		}
	}

	private void printBankReportByTemplate(IPiritConnector pc, List<DocumentSection> sectionList,
			FiscalDocument document) throws FiscalPrinterException {
		try {
			// Only "slip" sections are printed, inside one service document, cut at the end.
			openServiceDocument(pc, document);
			for (DocumentSection section : sectionList) {
				if (section.getName().equals("slip")) {
					printLinesList(pc, section.getContent());
				}
			}
			closeDocument(pc, true);
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void printServiceByTemplate(IPiritConnector pc, List<DocumentSection> sectionList,
			FiscalDocument document) throws FiscalPrinterException {
		try {
			// A service document opens on "header", closes on "cut", and prints every other
			// section except "footer"; content before the header prints into whatever is open.
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("header")) {
					openServiceDocument(pc, document);
				} else if (sectionName.equals("cut")) {
					closeDocument(pc, true);
				} else if (!sectionName.equals("footer")) {
					printLinesList(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void printMoneyByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Money money)
			throws FiscalPrinterException {
		try {
			// Printing is suppressed for the whole template and restored in finally.
			if (money.notPrintDocument()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
			}
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("header")) {
					openMoneyDocument(pc, money);
				} else if (sectionName.equals("fiscal")) {
					// The fiscal section adds the amount and closes without cutting; later
					// sections print as requisites into a closed document.
					fiscalMoneyDocument(pc, money);
					closeDocument(pc, false);
				} else if (!sectionName.equals("footer") && !sectionName.equals("cut")) {
					printLinesListInDoc(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		} finally {
			if (money.notPrintDocument()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}
		}
	}

	private void printReportCopyByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Report report)
			throws FiscalPrinterException {
		try {
			// X-report copies are refused with UnsupportedOperationException, which the catch
			// below wraps.
			if (report.isXReport()) {
				throw new UnsupportedOperationException("X-report's copy doesn't support");
			}
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				switch (sectionName) {
				case "header":
					openServiceDocument(pc, report);
					printLinesList(pc, section.getContent());
					break;
				// The fiscal section closes and cuts; the header opens a service document and
				// prints its lines.
				case "fiscal":
					closeDocument(pc, true);
					break;
				case "footer":
				case "logo":
					break;
				default:
					printLinesList(pc, section.getContent());
					break;
				}
			}
		} catch (Exception e) {
			throw new FiscalPrinterException(e.getMessage(), e);
		}
	}




	private void printCheckByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Check check) throws FiscalPrinterException {
		try {
			// Originals are checked against the device before anything prints; deferred checks and
			// copies skip this.
			if (!check.isDefer() && !check.isCopy()) {
				check.checkRegistrationAvailable(getInfo());
			}
			// Suppression is restored in finally, where a separate slip may also print.
			if (check.notPrintCheck()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
			}
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				// QR lines print as they come, so their place follows the section order.
				if (sectionName.equals("qrcode")) {
					for (FontLine line : section.getContent()) {
						printQRCode(pc, line.getContent());
					}
				} else if (sectionName.equals("header")) {
					openCheckDocument(pc, check);
				} else if (sectionName.equals("position") || sectionName.equals("positionSectionWithGoodSets")) {
					// FN and training devices send real goods and a subtotal; older devices print
					// the positions as text lines.
					if (piritInfo.useFN() || piritInfo.isTrainingMode()) {
						putGoods(pc, check);
						pc.sendRequest(Command.SUBTOTAL, new OutDataPacket(), isUsePacketMode());
					} else {
						printLinesList(pc, section.getContent(), !check.isCopy());
					}
				} else if (sectionName.equals("payment")) {
					// On FN devices the payment section prints as lines; older devices fiscalize
					// the whole sum as one item before payments are added.
					if (piritInfo.useFN() || piritInfo.isTrainingMode()) {
						printLinesList(pc, section.getContent(), !check.isCopy());
					} else {
						fiscalizeSum(pc, check.getCheckSumEnd() / 100.0);
					}
					putPayments(pc, check.getPayments());
				} else if (sectionName.equals("fiscal")) {
					// Deferred checks, and non-FN checks that are not tare-open, get the number
					// barcode, and deferred checks also get the wrapped order comment in SMALL
					// font.
					if (check.isDefer() || !piritInfo.useFN() && !check.isTareOpen()) {
						printDocumentNumberBarcode(pc, check);
						if (check.isDefer()) {
							List<FontLine> comment = Stream.concat(
									Stream.of(new FontLine("Комментарий к заказу:", Font.NORMAL)),
									CSStringUtils.wordWrap(check.getComment(), getMaxCharRow(Font.SMALL), CSStringUtils.TextAlign.LEFT)
											.stream()
											.map(s -> new FontLine(s, Font.SMALL))
							)
									.collect(Collectors.toList());
							printLinesList(pc, comment, !check.isCopy());
						}
					}
					closeDocument(pc, true, check);
				} else if (sectionName.equals("slip")) {
					// Originals skip the slip when the slip count is zero or less; copies always
					// print it.
					if (!check.isCopy() && bankSettings.getSlipCount() <= 0) {
						continue;
					}
					printLinesList(pc, section.getContent(), !check.isCopy());
				} else if (sectionName.equals("discount")) {
					// Discount lines are built from the check for the NORMAL font width, not taken
					// from the template.
					printLinesList(pc, check.getDiscountContent(getMaxCharRow(Font.NORMAL)), !check.isCopy());
				} else if (!sectionName.equals("total") && !sectionName.equals("footer")
						&& !sectionName.equals("cut")) {
					printLinesList(pc, section.getContent(), !check.isCopy());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		} finally {
			if (check.notPrintCheck()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}
			// слип печатаем отдельным сервисным документом
			if (check.notPrintCheckIgnore() && bankSettings.getSlipCount() > 0) {
				// When printing was suppressed but the slip is not, the first non-empty slip
				// section prints as its own cut service document.
				List<FontLine> slip = sectionList.stream()
						.filter(s -> s.getName().equalsIgnoreCase("slip") && !s.getContent().isEmpty())
						.findFirst()
						.map(DocumentSection::getContent)
						.orElse(Collections.emptyList());
				if (!slip.isEmpty()) {
					openServiceDocument(pc, check);
					printLinesList(pc, slip);
					closeDocument(pc, true);
				}
			}
		}
	}

	private void printCopyCheckByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Check check) throws FiscalPrinterException {
		try {
			// With check printing suppressed, only a second copy with more than one slip prints
			// anything: the slip, as a service document.
			if (check.notPrintCheck()) {
				if (check.isSecondCopy() && bankSettings.getSlipCount() > 1) {
					List<FontLine> slip = sectionList.stream()
							.filter(s -> s.getName().equalsIgnoreCase("slip") && !s.getContent().isEmpty())
							.findFirst()
							.map(DocumentSection::getContent)
							.orElse(Collections.emptyList());
					if (!slip.isEmpty()) {
						openServiceDocument(pc, check);
						printLinesList(pc, slip);
						closeDocument(pc, true);
					}
				}
				return;
			}
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("qrcode")) {
					for (FontLine line : section.getContent()) {
						printQRCode(pc, line.getContent());
					}
				} else if (sectionName.equals("header")) {
					openServiceDocument(pc, check);
					printLinesList(pc, section.getContent());
				} else if (sectionName.equals("fiscal")) {
					// The number barcode is printed for deferred checks, and for checks on devices
					// without FN or training mode that are not tare-open.
					if (check.isDefer() || !(piritInfo.useFN() || piritInfo.isTrainingMode() || check.isTareOpen())) {
						printDocumentNumberBarcode(pc, check);
						if (check.isDefer()) {
							List<FontLine> comment = Stream.concat(
									Stream.of(new FontLine("Комментарий к заказу:", Font.NORMAL)),
									CSStringUtils.wordWrap(check.getComment(), getMaxCharRow(Font.SMALL), CSStringUtils.TextAlign.LEFT)
											.stream()
											.map(s -> new FontLine(s, Font.SMALL)))
									.collect(Collectors.toList());
							printLinesList(pc, comment, !check.isCopy() && !check.isDefer());
						}
					}
					// Copies close with a cut and without fiscal data.
					closeDocument(pc, true);
				} else if (!sectionName.equals("footer") && !sectionName.equals("cut")) {
					printLinesList(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void printAnnulCheckByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Check check) throws FiscalPrinterException {
		try {
			// External purchases print nothing unless external settings allow it; the flag is
			// restored in finally.
			if (check.isExternal() && !extPurchaseSettings.isPrintPurchases()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
			}

			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("qrcode")) {
					for (FontLine line : section.getContent()) {
						printQRCode(pc, line.getContent());
					}
				} else if (sectionName.equals("header")) {
					openCheckDocument(pc, check);
				} else if (sectionName.equals("position")) {
					printLinesListInDoc(pc, section.getContent());
				} else if (sectionName.equals("payment")) {
					// The payment section fiscalizes the whole sum as one item; the fiscal section
					// then cancels instead of closing.
					fiscalizeSum(pc, check.getCheckSumEnd() / 100.0);
					putPayments(pc, check.getPayments());
				} else if (sectionName.equals("fiscal")) {
					annulCheck(pc);
				} else if (!sectionName.equals("total") && !sectionName.equals("footer")
						&& !sectionName.equals("cut")) {
					printLinesListInDoc(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		} finally {
			if (check.isExternal() && !extPurchaseSettings.isPrintPurchases()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}

		}
	}

	private void printQRCode(IPiritConnector pc, String barcodeContent) throws FiscalPrinterException {
		BarCode barcode = new BarCode(barcodeContent);
		barcode.setType(BarCodeType.QR);
		// Content over 100 characters gets width 5 instead of 6 so the code fits; height is 255.
		barcode.setWidth(StringUtils.length(barcodeContent) > 100 ? 5L : 6L);
		barcode.setHeight(255L);
		putBarCode(pc, barcode);
	}

	private void annulCheck(IPiritConnector pc) throws FiscalPrinterException {
		// Cancels whatever document is open on the device.
		pc.sendRequest(Command.CANCEL_DOCUMENT);
	}

	private void fiscalMoneyDocument(IPiritConnector pc, Money money) throws FiscalPrinterException {
		// Sends the money amount divided by PRICE_FACTOR with the fixed currency label.
		OutDataPacket dp = new OutDataPacket("RUB").putDoubleValue(money.getValue() / PRICE_FACTOR);
		pc.sendRequest(Command.ADD_MONEY_IN_OUT, dp, isUsePacketMode());
	}

	@Override
	public void print(List<FontLine> stringList, FiscalDocument document) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		try {
			// Original checks and money documents print as requisites inside the open document;
			// copies and reports print as plain text; other document kinds print nothing.
			if (document instanceof Check) {
				if (document instanceof FullCheckCopy || ((Check) document).isCopy()) {
					printLinesList(pc, stringList);
				} else {
					printLinesListInDoc(pc, stringList);
				}
			} else if (document instanceof Money) {
				printLinesListInDoc(pc, stringList);
			} else if (document instanceof Report) {
				printLinesList(pc, stringList);
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void openServiceDocument(IPiritConnector pc, FiscalDocument document) throws FiscalPrinterException {
		try {
			// Leftover documents are closed or cancelled first.
			closeOrAnnulDocument(pc);
			// Mode 1, or 17 with packet mode.
			int mode = 1;
			if (isUsePacketMode()) {
				mode |= 0x10;
			}
			OutDataPacket dp = new OutDataPacket(mode)
					.putIntValue(1)
					.putStringValue(pa.getCashierName(document.getCashier()));
			pc.sendRequest(Command.OPEN_DOCUMENT, dp);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void openCheckDocument(IPiritConnector pc, Check check) throws FiscalPrinterException {
		// Clears leftover documents, then may validate mark codes again before anything about this
		// check is sent.
		closeOrAnnulDocument(pc);
		revalidateMarkCodes(check);

		// Correction checks open through PRINT_CORRECTION with zero sums, the correction type,
		// date and number, and an optional extra requisite line.
		if (check.isCorrection()) {
			pc.sendRequest(Command.PRINT_CORRECTION, new OutDataPacket()
					.putStringValue(pa.getCashierName(check.getCashier()))
					.putIntValue(0)
					.putIntValue(0)
					.putIntValue(0)
					.putIntValue(0)
					.putIntValue(0)
					.putIntValue(getCorrectionType(check))
					.putDateValue(check.getCorrectionDate())
					.putStringValue(check.getCorrectionNumber()));
			if (check.getCorrectionAddRequisite() != null) {
				pc.sendRequest(Command.PRINT_OFD_REQUISITE,
						new OutDataPacket(OfdRequisite.ADD_BSO_REQUISITE.getTag())
								.putIntValue(Font.DEFAULT.getAttribute())
								.putStringValue("ФД корр. документа: ")
								.putStringValue(check.getCorrectionAddRequisite())
						, true);
			}
		} else {
			// The header carries the type code with its flags, 1, the cashier name and the check
			// number.
			OutDataPacket dp = new OutDataPacket(getFiscalCheckType(check))
					.putIntValue(1)
					.putStringValue(pa.getCashierName(check.getCashier()))
					.putLongValue(check.getCheckNumber());

			// Copies add cash number, date and time, and on devices allowing full copies an FD
			// field that is empty when the FD is unknown.
			if (check.isCopy()) {
				// для копии передаём номер кассы
				dp.putLongValue(check.getCashNumber());
				// и дату и время чека
				dp.putDateAndTimeValues(DateConverters.toLocalDateTime(check.getDate()));

				if (getCurrentPiritInfo().isFullCopyAllowed()) {
					// номер ФД; если его нет, передаём пустое значение
					Long fd = check.getFiscalDocumentNumber();
					if (fd == null) {
						dp.putNull();
					} else {
						dp.putLongValue(fd);
					}
				}

			}
			// система налогообложения
			if ((piritInfo.useFN() || piritInfo.isTrainingMode())
					&& !check.isDefer()) {
				// The tax system is sent on FN and training devices, but not for deferred checks.
				dp.putIntValue(check.getTaxMode().getNumber());
			}

			// Copies use their own command.
			pc.sendRequest(check.isCopy() ? Command.OPEN_CHECK_COPY : Command.OPEN_DOCUMENT, dp);
		}
	}

	private void revalidateMarkCodes(Check check) {
		FiscalPrinterInfo info = getInfo();

		// Only on FFD 1.2: when the device has stored fewer results than the check has marked
		// goods, all stored results are cleared and every marked good is checked and accepted
		// again.
		if (check != null && info.useFfd12()) {
			OISMStatus status = getOISMStatus();
			List<Goods> markedGoods = check.getMarkedGoods(info.getFirmware().isFursIn1163());
			// A null status skips this step; getOISMStatus returns an empty status rather than
			// null when requests fail.
			if (status != null && status.getSavedResultsCount() < markedGoods.size()) {
				log.warn("Purchase have marked positions which must revalidate in FP");
				clearMarkCodes();
				for (Goods good : markedGoods) {
					// The 2003 value is 1 for a sale and 3 otherwise.
					int tag_2003 = check.getType().isSale()
							? 1
							: 3;
					int partialContent = good.getPartialContent();
					try {
						// 14-character codes are checked without OISM; a failed check is logged
						// and acceptance is still tried.
						String validateResult = validateMarkCode(good.getExcise(), tag_2003,
								good.getQuant(),
								partialContent,
								StringUtils.length(good.getExcise()) == 14
										? ValidateInOISMMode.NOT_CHECK
										: ValidateInOISMMode.STANDARD_CHECK,
								good.getTag2108()
						);
						log.debug("Result of validateMarkCode('{}', {}, {}, {}, false) is «{}»",
								good.getExcise(), tag_2003, good.getQuant(), partialContent, validateResult);
					} catch (Exception e) {
						log.warn("Result of validateMarkCode('{}', {}, {}, {}, false) is «{}»",
								good.getExcise(), tag_2003, good.getQuant(), partialContent, e.getMessage());
					}
					try {
						// Acceptance runs for every good, and its errors are also only logged, so
						// opening goes on.
						acceptMarkCode();
					} catch (Exception e) {
						log.warn("Error on call acceptMarkCode(): {}", e.getMessage());
					}
				}
			}
		}
	}

	private void openMoneyDocument(IPiritConnector pc, Money money) throws FiscalPrinterException {
		// Leftover documents are cleared first.
		closeOrAnnulDocument(pc);
		OutDataPacket dp = new OutDataPacket();
		int mode;
		// Cash-in uses mode 4 and cash-out mode 5; cash-out is checked against the drawer first.
		if (money.getOperationType() == InventoryOperationType.CASH_IN) {
			mode = 4;
		} else {
			validateCashOutMoney(money);
			mode = 5;
		}
		// Packet mode adds 16, so a cash-out becomes 21.
		if (isUsePacketMode()) {
			mode |= 0x10;
		}

		dp.putIntValue(mode);
		dp.putIntValue(1)
				.putStringValue(pa.getCashierName(money.getCashier()))
				.putLongValue(money.getCheckNumber());
		// FN and training devices add the default tax system from cash settings.
		if (piritInfo.useFN() || piritInfo.isTrainingMode()) {
			dp.putIntValue(cashSettings.getDefaultTaxMode().getNumber());
		}
		pc.sendRequest(Command.OPEN_DOCUMENT, dp);
	}

	private void printLinesList(IPiritConnector pc, List<FontLine> stringList) throws FiscalPrinterException {
		printLinesList(pc, stringList, false);
	}

	private void printLinesListInDoc(IPiritConnector pc, List<FontLine> stringList) throws FiscalPrinterException {
		printLinesList(pc, stringList, true);
	}

	private void printLinesList(IPiritConnector pc, List<FontLine> stringList, boolean isFiscal) throws FiscalPrinterException {
		// Null lines are skipped, and lines that parse as barcodes print as barcodes.
		for (FontLine str : stringList) {
			if (str != null) {
				// parseBarcode returns null for plain text.
				BarCode barcode = BarCode.parseBarcode(str.getContent());
				if (barcode != null) {
					putBarCode(pc, barcode);
				} else {
					printLine(pc, str, isFiscal);
				}
			}
		}
	}

	private void printLine(IPiritConnector pc, FontLine line, boolean isFiscal) throws FiscalPrinterException {
		// Lines longer than the model's command limit are cut, then trailing spaces removed.
		int maxPrintCommandLength = piritInfo.getModel().getCapabilities().getMaxPrintCommandLength();
		String content = line.getContent().length() > maxPrintCommandLength ? line.getContent().substring(0, maxPrintCommandLength) : line.getContent();
		// Only trailing spaces go; leading ones keep alignment.
		content = StringUtils.stripEnd(content, " ");

		OutDataPacket dp = new OutDataPacket();
		Command cmd;
		// Requisites send 0, font and text; plain lines send text, then font.
		if (isFiscal) {
			cmd = Command.PRINT_REQUISITE;
			dp.putIntValue(0);
			dp.putIntValue(getFontAttribute(line.getFont()));
			dp.putStringValue(content);
		} else {
			cmd = Command.PRINT_STRING;
			dp.putStringValue(content);
			dp.putIntValue(getFontAttribute(line.getFont()));
		}
		pc.sendRequest(cmd, dp, isUsePacketMode());
	}

	@Override
	public void printLastZReport() throws FiscalPrinterException {
		try {
			// Reprints the last Z report from the device memory.
			getPiritConnectorSafe().sendRequest(Command.PRINT_LAST_Z_REPORT);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void printCurrentFNReport(Cashier cashier) throws FiscalPrinterException {
		pirit.printCurrentFNReport(cashier);
	}

	@Override
	public void printFNDocument(long docNumber) throws FiscalPrinterException {
		pirit.printFNDocument(docNumber);
	}

	/**
	 * Sends a correction document with its sums, type, date and number, then reads FD and sign.
	 * Suppression is set before the try and restored in finally.
	 */
	@Nullable

	public void printCorrection(Correction correction) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		if (correction.notPrintCheck()) {
			piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
		}
		try {

			// Sums are sent as decimals without PRICE_FACTOR scaling, unlike other sums in this
			// class.
			pc.sendRequest(Command.PRINT_CORRECTION, new OutDataPacket()
				.putStringValue(pa.getCashierName(correction.getCashier()))
				.putDoubleValue(correction.getCashSum().doubleValue())
				.putDoubleValue(correction.getCashlessSum().doubleValue())
				.putDoubleValue(correction.getPrepaidSum().doubleValue())
				.putDoubleValue(correction.getPostpaidSum().doubleValue())
				.putDoubleValue(correction.getBarterSum().doubleValue())
				.putIntValue(getCorrectionType(correction))
				.putDateValue(correction.getReasonDate())
				.putStringValue(correction.getReasonNumber())
				.putNull()
				.putIntValue(PiritTax.getByTax(correction.getTax()).getFiscalId(piritInfo.getFiscalModel()))
				.putNull()
				.putNull()
				.putNull()
				.putNull()
				.putNull()
				.putStringValue(correction.getAddRequisite())
			);


			// The empty close text leaves no fallback, so a missing FD or sign cannot be recovered
			// from it.
			fillFDAndFP(correction, "");

		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		} finally {
			if (correction.notPrintCheck()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}
		}
	}

	private int getCorrectionType(Correction correction) {
		// Bit 0 marks an order correction, bit 1 outflow, and the tax number from bit 2; an order
		// with tax number 1 gives 1 | 4 = 5.
		int result = 0;
		result = BytesUtils.setBit(result, 0, correction.getCorrectionType() == CorrectionType.ORDER);
		result = BytesUtils.setBit(result, 1, correction.getPurchaseType() == PurchaseType.CORRECTION_OUTFLOW);
		// система налогообложения - начиная со 2-го бита
		result |= correction.getTaxMode().getNumber() << 2;
		return result;
	}

	private int getCorrectionType(Check check) {
		// Adds bit 7 when the FFD version is below 1.2 and bit 6 for refunds; the tax number
		// shifted by 2 can reach bits 6 and 7 if it is 16 or more.
		int result = 0;
		result = BytesUtils.setBit(result, 0, check.getCorrectionType() == CorrectionType.ORDER);
		result = BytesUtils.setBit(result, 7, !getInfo().getFfdVersion().isSupported(FFDVersion.FFD_v1_2));
		result = BytesUtils.setBit(result, 1, check.getType() == CheckType.OUTFLOW || check.getType() == CheckType.OUTFLOW_REFUND );
		result |= check.getTaxMode().getNumber() << 2;
		result = BytesUtils.setBit(result,6, check.isRefund());
		return result;
	}

	public void technologicalReset() throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		// The reset is stamped with the computer time, then the device restarts and state is
		// rebuilt.
		pa.technologicalReset(Now.localDateTime());
		//вызываем после обнуления
		restartKKM(pc);
		restartPirit(pc);
	}

	public void clearFNArchive() throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		// Clears the archive, restarts the device, then rebuilds all state.
		pa.clearFNArchive();
		//вызываем после обнуления
		restartKKM(pc);
		restartPirit(pc);
	}

	public List<String> getNetworkSettings() {
		return piritConfig.getNetworkSettings();
	}

	public void setNetworkSettings(List<String> networkSettings) throws FiscalPrinterException {
		// Needs exactly four values in order IP, mask, gateway and DNS; any other count logs an
		// error and does nothing.
		if (networkSettings.size() != 4) {
			log.error("Wrong network settings count on {}", networkSettings);
			return;
		}
		String ip = networkSettings.get(0);
		piritConfig.setKktIp(ip);
		String mask = networkSettings.get(1);
		piritConfig.setKktMask(mask);
		String gate = networkSettings.get(2);
		piritConfig.setKktGateway(gate);
		String dns = networkSettings.get(3);
		piritConfig.setKktDns(dns);
		IPiritConnector pc = getPiritConnectorSafe();
		restartKKM(pc);
	}

	public void resetOFDDestination() {
		piritConfig.resetOFDDestination();
	}

	public LocalDate getFirstUnsentDocumentDate() throws FiscalPrinterException {
		// Null unless an FN is in use on a non-autonomous device.
		boolean useFNAuto = piritInfo != null && piritInfo.useFN() && !piritInfo.isAutonomic();
		return useFNAuto ? pa.getFirstUnsentDocumentDate() : null;
	}

	public OISMStatus getOISMStatus() throws FiscalPrinterException {
		OISMStatus result = new OISMStatus();
		// Devices below FFD 1.2 get an empty status without any request.
		if (!piritInfo.useFfd12()) {
			return result;
		}
		IPiritConnector connector = getPiritConnectorSafe();

		try {
			// Subrequest 0 gives saved results, included codes and memory status in fields 4 to 6.
			InDataPacket inDataPacket = connector.sendRequest(Command.MARKED_CODE, 0);
			result.setSavedResultsCount(inDataPacket.getIntValue(4))
					.setIncludedMarkCodesCount(inDataPacket.getIntValue(5))
					.setMemoryStatus(OISMMemoryStatus.parse(inDataPacket.getIntValue(6)));
		} catch (Exception e) {
			log.warn("Can't detect OISM Memory Status. Exception is «{}»", e.getMessage());
		}

		try {
			// Subrequest 6 fills notifications and memory use; each request fails on its own and
			// leaves only its fields at defaults.
			InDataPacket inDataPacket = connector.sendRequest(Command.MARKED_CODE, 6);
			result.setNotificationsCount(inDataPacket.getIntValue(2))
					.setMemoryUsagePercent(inDataPacket.getIntValue(6));
		} catch (Exception e) {
			log.warn("Can't detect OISM Notifications Status. Exception is «{}»", e.getMessage());
		}

		return result;
	}

	@Override
	public FiscalPrinterInfo getInfo() {
		// Returns NOT_CONNECTED instead of null before device info is read.
		return piritInfo != null ? piritInfo : FiscalPrinterInfo.NOT_CONNECTED;
	}

	public boolean hasEthernet() {
		return pirit.getPiritModel().getCapabilities().hasEthernet();
	}

	public boolean isFnAlmostFull() {
		// False without FN; with FN the agent asks the device.
		return piritInfo.useFN() && pa.isFnAlmostFull();
	}

	public boolean lastDocumentHasOfdConfirmation() {
		return pa.lastDocumentHasOfdConfirmation();
	}

	public void keyActivation(String key) throws FiscalPrinterException {
		// Needs device info; PIRIT_2F activates through piritInfo, other models through pa when
		// present.
		if (piritInfo == null) {
			throw new FiscalPrinterException(V.L("Forbidden.PrinterIsNotAvailable"));
		}
		if (piritInfo.getFiscalModel() != VikiFiscalModel.PIRIT_2F) {
			if (pa != null) {
				pa.keyActivation(key);
			}
		} else {
			piritInfo.keyActivation(key);
		}
		// Licenses are read again after activation, through pcUnsafe directly.
		piritInfo.fillLicenses(pcUnsafe);
	}

	public ru.vallera.pos.fiscalprinter.LicenseState getLicenseState(int licenseCode) {
		// Without device info a fresh LicenseState for the code is returned.
		if (piritInfo == null) {
			return new LicenseState(licenseCode);
		} else {
			return piritInfo.getLicenseState(licenseCode);
		}
	}

	private FiscalRegistrationData fnRegistrationInner(RegistrationData data, boolean tcpProtocol) throws FiscalPrinterException {
		try {
			// An open shift is force-closed first, since registration needs it closed.
			if (isShiftOpen()) {
				getPiritConnectorSafe().sendRequest(Command.FORCE_CLOSE_SHIFT);
			}
			// The base part carries type command, registration number, INN, tax and work mode
			// masks, and the cashier.
			OutDataPacket dp = new OutDataPacket(data.getType().getCommand())
					.putStringValue(data.getRegNumber())
					.putStringValue(data.getInn())
					.putLongValue(TaxMode.toMask(data.getTaxModes()))
					.putLongValue(WorkMode.toMask(data.getWorkModes()))
					.putStringValue(pa.getCashierName(data.getCashier()));

			// The longer form, for new-registration firmware, adds date, name and address lines,
			// place, automat, OFD data, email, FNS URL, extra modes and FFD id.
			if (tcpProtocol) {
				Pair<String, String> name = piritConfig.splitRequisiteCentered(data.getName());
				Pair<String, String> address = piritConfig.splitRequisiteCentered(data.getAddress());
				int addWorkMode = 0;
				// Extra work mode bits are set only for FFD 1.2: bit 1 marked goods, 2 lombard, 3
				// insurance, and 5 and 6 on compatible devices.
				if (data.getFFDVersion() == FFDVersion.FFD_v1_2) {
					addWorkMode = BytesUtils.setBit(addWorkMode, 1, data.isUseMarkedGoods());
					addWorkMode = BytesUtils.setBit(addWorkMode, 2, data.isUseLombard());
					addWorkMode = BytesUtils.setBit(addWorkMode, 3, data.isUseInsurance());
					if (getInfo().isNewAddModeCompatible()) {
						addWorkMode = BytesUtils.setBit(addWorkMode, 5, data.isUseFoodService());
						addWorkMode = BytesUtils.setBit(addWorkMode, 6, data.isUseWholeSale());
					}
				}
				// A blank second line goes as "" on firmware 665.4.30 and later, and as one space
				// before that.
				Version firmware = getInfo().getFirmware().getVersion();
				dp.putDateAndTimeValues(data.getDateTime())
						.putStringValue(name.getLeft())
						.putStringValueAsIs(StringUtils.defaultIfBlank(name.getRight(), firmware.ge(Version.of(665, 4, 30)) ? "" : " "))
						.putStringValue(address.getLeft())
						.putStringValueAsIs(StringUtils.defaultIfBlank(address.getRight(), firmware.ge(Version.of(665, 4, 30)) ? "" : " "))
						.putStringValue(data.getPaymentPlace())
						.putStringValue(data.getAutomatNumber())
						.putStringValue(data.getProvider().getName())
						.putStringValue(data.isAutonomic() ? "0000000000" : data.getProvider().getInn())
						.putStringValue(data.getOfdSenderEmail())
						.putStringValue(data.getFnsURL())
						.putIntValue(addWorkMode)
						.putIntValue(data.getFFDVersion().getId());
			}
			return fillRegistrationData(getPiritConnectorSafe().sendRequest(Command.FN_REGISTRATION, dp));
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			// Non-device errors are wrapped in RuntimeException, not FiscalPrinterException.
			throw new RuntimeException(e);
		}

	}

	private FiscalRegistrationData fillRegistrationData(InDataPacket dp) {
		// Fields 0 to 3 hold FD, sign, date and time; training mode uses a random 10-digit sign.
		FiscalRegistrationData registrationData = new FiscalRegistrationData();
		registrationData.setFiscalDocumentNumber(dp.getLongValueNull(0));
		registrationData.setFiscalDocumentSign(getInfo().isTrainingMode() ? RandomStringUtils.randomNumeric(10) : dp.getStringValueNull(1));
		registrationData.setRegistrationDateTime(dp.getDateAndTimeValuesNull(2, 3));
		return registrationData;
	}

	public boolean isLicenseOptionActivated(LicenseOptionInfo optionInfo) {
		// The answer always comes from TRANSFER_MARKCODE_444D: device info for PIRIT_2F, otherwise
		// config when FN or training mode is in use.
		if (piritInfo == null) {
			return false;
		}
		if (piritInfo.getFiscalModel() == VikiFiscalModel.PIRIT_2F) {
			return piritInfo.isOptionInfoActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D);
		} else {
			return (piritInfo.useFN() || piritInfo.isTrainingMode()) && piritConfig.isOptionInfoActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D);
		}
	}

	public void setViewCash(boolean value) {
		// Viewing cash turns money control off, and the reverse.
		if (piritConfig != null) {
			piritConfig.setViewCash(value);
			piritConfig.setUseCashDrawerMoneyControl(!value);
		}
	}

	public boolean allowPrintGraphics() {
		// Direct connections allow graphics; with ComProxy the version must be at least
		// ALLOW_BINARY_VERSION, an unknown version counting as too old.
		if (piritInfo == null) {
			return false;
		}
		if (!piritInfo.isUseComProxy()) {
			return true;
		}
		//для comProxy
		return Optional.ofNullable(piritInfo.getComProxyVersion())
				.map(ver -> ver.compareTo(ComProxyService.ALLOW_BINARY_VERSION) >= 0)
				.orElse(false);
	}

	private void putImage(Image image) {
		IPiritConnector pc = getPiritConnectorSafe();
		OutDataPacket sentPacket = new OutDataPacket();
		try {
			// Images under 250 pixels wide are converted as they are; wider ones get a black
			// 4-pixel right margin first.
			BufferedImage bmp = (image.getImage().getWidth() < 250) ? bitmapImage(image.getImage()) : bitmapImage(image.addMargin(new Insets(0, 0, 0, 4), Color.BLACK));
			sentPacket.putIntValue(bmp.getWidth());
			sentPacket.putIntValue(bmp.getHeight());
			sentPacket.putLongValue(image.getAlign());
			if (DebugUtils.isDevelopMode()) { //оригинал для отладки
				ImageIO.write(bmp, "BMP", StartConstants.LOG.resolve("image_original.bmp").toAbsolutePath().toFile());
			}
			// Each byte of the 1-bit raster is inverted before sending.
			invertImage(bmp);
			if (DebugUtils.isDevelopMode()) { //инвертированный - что и будет отправлено
				ImageIO.write(bmp, "BMP", StartConstants.LOG.resolve("image_inverted.bmp").toAbsolutePath().toFile());
			}
			// The raw raster is sent after the width, height and alignment fields.
			pc.sendBinaryRequest(Command.PRINT_IMAGE, sentPacket, ((DataBufferByte) bmp.getRaster().getDataBuffer()).getData());
		} catch (FiscalPrinterException fpe) {
			log.error(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA") + " ({})", sentPacket, fpe);
			throw fpe;
		} catch (Exception e) {
			log.error(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA") + " ({})", sentPacket, e);
			throw new FiscalPrinterCommunicationException(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA"), CashErrorType.FISCAL_ERROR, e);
		}
	}

	/**
	 * инвертирует каждый байт растра изображения на месте
	 */
	private void invertImage(BufferedImage source) {
		// XOR with 0xFF flips all 8 pixels of each byte in place.
		for (int i = 0; i < ((DataBufferByte) source.getRaster().getDataBuffer()).getData().length; i++) {
			((DataBufferByte) source.getRaster().getDataBuffer()).getData()[i] = (byte) (((DataBufferByte) source.getRaster().getDataBuffer()).getData()[i] ^ 0xFF);
		}
	}

	public boolean allowRequestFnDocument() {
		return true;
	}

	public void checkComProxy() {
		// служба ComProxy нужна только при подключении не через WIFI/TCP и с ФН
		if (!StringUtils.equalsIgnoreCase(getPort(), "WIFI")
				&& !StringUtils.startsWithIgnoreCase(getPort(), "TCP")
				&& getInfo().useFN()
		) {
			// The state is asked for again only when not RUNNING, so a service that stops after it
			// was seen running is not noticed here.
			if (state != ServiceState.RUNNING) {
				state = getServiceState();
			}
			if (state == ServiceState.NOT_INSTALLED) {
				throw new ComProxyException("Не установлена служба маршрутизации ComProxy", CashErrorType.FATAL_ERROR);
			}
			if (state != ServiceState.RUNNING) {
				throw new ComProxyException("Не запущена служба маршрутизации ComProxy", CashErrorType.FATAL_ERROR);
			}
		}
	}

	@NotNull
	private static ServiceState getServiceState() {
		// Waits up to 10 seconds, checking every 100 ms; the state field calls this when the
		// instance is built, so construction can take that long.
		ComProxyService comproxy = (ComProxyService) ThreadUtils.waitObject(() -> VikiBundleManager.getBean(ComProxyService.class), Duration.ofMillis(100L), Duration.ofSeconds(10L));
		return Optional.ofNullable(comproxy).map(ComProxyService::getState).orElse(ServiceState.NOT_INSTALLED);
	}


	public boolean setWiFiSettings(String network, String password) {
		IPiritConnector pc = getPiritConnectorSafe();
		OutDataPacket sentPacket = new OutDataPacket();
		// If already connected to the same network with an IP, nothing is sent and true is
		// returned.
		WiFiStatus status = getWiFiStatus();
		if (status != null && status.getNetworkIp() != null && StringUtils.equals(network, status.getNetworkName())) {
			return true;
		}
		try {
			pc.sendRequest(Command.WIFI_SET_PARAMETERS, sentPacket.putIntValue(0).putStringValue(network).putStringValue(password));
			piritConfig.setSendDocumentsWiFi(true);
			return true;
		} catch (Exception e) {
			// пакет содержит пароль сети - в лог не пишем
			log.error(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA"), e);
			return false;
		}
	}

	public WiFiStatus getWiFiStatus() {
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			WiFiStatus result = new WiFiStatus();
			// Subrequests 0, 1 and 2 give network name and own IP, own name and network IP, and
			// MAC in upper case; any failure returns null.
			InDataPacket dp = pc.sendRequest(Command.WIFI_GET_PARAMETERS, new OutDataPacket().putIntValue(0));
			result.setNetworkName(dp.getStringValueNull(0));
			result.setOwnIp(dp.getStringValueNull(1));
			InDataPacket dp1 = pc.sendRequest(Command.WIFI_GET_PARAMETERS, new OutDataPacket().putIntValue(1));
			result.setOwnName(dp1.getStringValueNull(0));
			result.setNetworkIp(dp1.getStringValueNull(1));
			InDataPacket dp2 = pc.sendRequest(Command.WIFI_GET_PARAMETERS, new OutDataPacket().putIntValue(2));
			result.setMac(StringUtils.upperCase(dp2.getStringValueNull(0)));
			return result;
		} catch (Exception e) {
			log.error("Can't get WiFi parameters", e);
			return null;
		}
	}

	public void updateFirmware(FirmwareUpdateType firmwareType, String url, String md5) {
		// The elapsed time is logged in finally, so failures are timed too.
		StopTimer timer = new StopTimer();
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			pc.sendRequest(Command.WIFI_UPDATE_FIRMWARE, new OutDataPacket(firmwareType.getRequestNumber())
					.putStringValue(url)
					.putStringValue(md5));
		} finally {
			log.debug("Update firmware {} executed in {}", firmwareType.name(), timer.getElapsedTimeAsString());
		}
	}





    @Override
    public BufferedImage putLogo(byte[] image) {
        try {
            // The image must match the model width and a height of 88 exactly; otherwise a
            // localized error gives both sizes.
            BufferedImage bmp = ImageIO.read(new ByteArrayInputStream(image));
            int imageWidth = getLogoWidth();
            int imageHeight = getLogoHeight();
            if (bmp.getWidth() != imageWidth || bmp.getHeight() != imageHeight) {
                throw new FiscalPrinterException(V.L("Settings.SaleRules.PutLogo.Error",
                        imageWidth, imageHeight, bmp.getWidth(), bmp.getHeight()));
            }

            // Писать в файл нужно только из режима отладки
            if (DebugUtils.isDevelopMode()) {
                ImageIO.write(bmp, "BMP", StartConstants.LOG.resolve("image_original.bmp").toAbsolutePath().toFile());
            }

            // Converted to 1-bit before encoding as BMP.
            BufferedImage result = bitmapImage(bmp);

            // Писать в файл нужно только из режима отладки
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                ImageIO.write(result, "BMP", stream);
                byte[] imgData = stream.toByteArray();
                if (DebugUtils.isDevelopMode()) {
                    FileUtils.writeByteArrayToFile(StartConstants.LOG.resolve("image_result.bmp").toAbsolutePath().toFile(), imgData);
                }

                // Добавляем в начале 1 байт (27)
                byte[] data = ByteBuffer.allocate(imgData.length + 1).put((byte) 27).put(imgData).array();

                // The device needs byte 27 before the BMP data; the old logo is removed before the
                // new one is sent.
                IPiritConnector pc = getPiritConnectorSafe();
                pc.sendRequest(Command.REMOVE_LOGO);
                pc.sendBinaryRequest(Command.SET_LOGO, new OutDataPacket(data.length), data);
            }

            return result;
        } catch (CashException e) {
            throw e;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    private BufferedImage bitmapImage(BufferedImage image) {
        // Drawing onto a 1-bit image turns colours into black and white.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        return bufferedImage;
    }

    @Override
    public void removeLogo() {
        IPiritConnector pc = getPiritConnectorSafe();
        pc.sendRequest(Command.REMOVE_LOGO);
    }

    @Override
    public boolean allowLogo() {
        if (!getInfo().isUseComProxy()) {
            return true;
        }

        // ComProxy must be 2.4 or later and the port must not be TCP; direct connections always
        // allow a logo.
        final boolean comProxySupport = Optional.ofNullable(getInfo().getComProxyVersion())
                .map(v -> v.compareTo(Version.of(2, 4)) >= 0)
                .orElse(false);
        return !StringUtils.startsWithIgnoreCase(getPort(), "TCP") && comProxySupport;
    }

    @Override
    public int getLogoWidth() {
        try {
            // Width comes from the model; logo height is fixed at 88.
            return pirit.getPiritModel().getCapabilities().getImageWidth();
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    @Override
    public int getLogoHeight() {
        return 88;
    }

    @Override
    public String validateMarkCode(
            String markCode, int tag_2003, long quantity, int partialContent,
            ValidateInOISMMode validateInOISMMode, int measureTag
    ) {
        // Overloaded OISM memory stops checking with a non-repeatable error; an unknown status
        // counts as low.
        if (Optional.ofNullable(getOISMStatus()).map(OISMStatus::getMemoryStatus).orElse(OISMMemoryStatus.LESS_THEN_50) == OISMMemoryStatus.OVERLOAD) {
            throw new FiscalPrinterException(OISMMemoryStatus.OVERLOAD.getDialogMessage(), CashErrorType.NOT_CRITICAL_ERROR_WITHOUT_REPEAT);
        }

        FiscalPrinterInfo info = getInfo();
        // A running ComProxy below 2.4.15 is refused.
        if (state == ServiceState.RUNNING && Optional.ofNullable(info.getComProxyVersion()).map(v -> v.lt(Version.of(2, 4, 15))).orElse(false)) {
            throw new FiscalPrinterException(V.L("ComProxy.WrongVersion"), CashErrorType.NOT_CRITICAL_ERROR);
        }

        IPiritConnector pc = getPiritConnectorSafe();
        // The packet carries 1, the masked code, 0, and the 2003 value.
        OutDataPacket outDataPacket = new OutDataPacket(1)
                .putStringValueAndMask(markCode)
                .putIntValue(0)
                .putIntValue(tag_2003);
        // With no measure tag and parts, quantity goes as text, for example a scaled 1.0 with 10
        // parts gives "1.0/10".
        if (measureTag == 0 && partialContent > 0) {
            outDataPacket.putStringValue(quantity / COUNT_FACTOR.doubleValue() + "/" + partialContent);
        } else {
            outDataPacket.putDoubleValue(quantity / COUNT_FACTOR);
        }

        outDataPacket.putIntValue(measureTag).putIntValue(validateInOISMMode.getMode());

        StopTimer t = new StopTimer();
        // The call is timed for the log.
        InDataPacket inDataPacket = pc.sendRequest(Command.MARKED_CODE, outDataPacket);

        Integer result = inDataPacket.getIntValueNull(1);
        Integer reason = inDataPacket.getIntValueNull(2);

        // Missing result or reason fields stop here.
        if (result == null || reason == null) {
            log.error("Wrong response: result={}, reason={}", result, reason);
            throw new CashException("Некорректный ответ принтера");
        }

        // Bit 4 of the result marks a check done without OISM.
        boolean autonomic = BytesUtils.hasBit(result, 4);
        CheckReason checkReason = CheckReason.of(reason);
        log.info("Результат проверки КМ в ФН (тэг {}): {} за {} {}", "2106", result, t.getElapsedTimeAsString(), CheckResult.getCheckResultMessage(result, checkReason, false));
        log.info("Причина того, что КМ не проверен в ФН: {} «{}»", reason, checkReason.getMessage());

        // A reason above 1 means the code was not checked, which is not repeatable.
        if (reason > 1) {
            throw new MarkCodeValidationException(checkReason.getMessage(), false);
        }

        String validateResult = CheckResult.getCheckResultMessage(result, checkReason, true);
        // NOT_CHECK returns the FN result without looking at OISM fields.
        if (validateInOISMMode == ValidateInOISMMode.NOT_CHECK) {
            // Результаты проверки в ОИСМ не учитываются - возвращаем результат проверки в ФН
            return validateResult;
        }

        // OISM fields 3 to 5 are read only when the check was not autonomous.
        if (!autonomic) {
            Integer tag_2005 = inDataPacket.getIntValueNull(3);
            Integer tag_2105 = inDataPacket.getIntValueNull(4);
            Integer tag_2109 = inDataPacket.getIntValueNull(5);

            if (tag_2005 != null && tag_2105 != null && tag_2109 != null) {
                log.info("Результаты обработки запроса (тэг 2005): {} {}", tag_2005, CheckResult.getRequestResultMessage(tag_2005, tag_2109, true));
                log.info("Код обработки запроса (тэг 2105): {} «{}»", tag_2105, CheckResult.getRequestCodeMessage(tag_2105));
                log.info("Сведения о статусе товара (тэг 2109): {} «{}»", tag_2109, CheckResult.getStatusMessage(tag_2109));
                validateResult = CheckResult.getRequestResultMessage(tag_2005, tag_2109, false);
            }

            // Without bit 2 the check failed, and the error is repeatable.
            if (!BytesUtils.hasBit(result, 2)) {
                throw new MarkCodeValidationException(CheckResult.getCheckResultMessage(result, checkReason, true), true);
            }

            // Bit 2 without bit 3 gives a warning error.
            if (tag_2005 != null && tag_2109 != null && BytesUtils.hasBit(result, 2) && !BytesUtils.hasBit(result, 3)) {
                throw new MarkCodeValidationException(CheckResult.getRequestResultWarnMessage(tag_2005, tag_2109), false);
            }

            // A positive 2105 code stops with its message.
            if (tag_2105 != null && tag_2105 > 0) {
                throw new CashException(CheckResult.getRequestCodeMessage(tag_2105));
            }
        }

        return validateResult;
    }

    @Override
    public int acceptMarkCode() {
        // Subcommand 2 with 1 accepts the last checked code; field 1 of the reply is returned.
        OutDataPacket outDataPacket = new OutDataPacket(2)
                .putIntValue(1);
        InDataPacket inDataPacket = getPiritConnectorSafe().sendRequest(Command.MARKED_CODE, outDataPacket);
        return inDataPacket.getIntValue(1);
    }

    @Override
    public void clearMarkCodes() {
        try {
            // Subcommand 3 clears stored codes.
            getPiritConnectorSafe().sendRequest(Command.MARKED_CODE, 3);
        } catch (Exception e) {
            // Ошибка не критична, только логируем
            log.warn("Can't clear saved mark codes. Exception is «{}»", e.getMessage());
        }
    }

    @Override
    public void setOismHost(String hostAddress) {
        if (getInfo().useFfd12()) {
            try {
                // The name is resolved to an IP before storing, and an unknown host is an error;
                // on devices below FFD 1.2 nothing happens.
                piritConfig.setStrValueTableSettings(PiritConfigParameter.OISM_HOST, InetAddress.getByName(hostAddress).getHostAddress());
            } catch (UnknownHostException e) {
                throw new FiscalPrinterException(V.L("Settings.Printer.OISM.WrongAddress", hostAddress));
            }
        }
    }

    @Override
    public String getOismHost() {
        try {
            return StringUtils.trimToNull(getInfo().useFfd12() ? piritConfig.getStrValueTableSettings(PiritConfigParameter.OISM_HOST) : null);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void setOismPort(int port) {
        if (getInfo().useFfd12()) {
            piritConfig.setIntValueTableSettings(PiritConfigParameter.OISM_PORT, port);
        }
    }

    @Override
    public Integer getOismPort() {
        try {
            // Zero is returned as null, and a read error as 0.
            int value = getInfo().useFfd12() ? piritConfig.getIntValueTableSettings(PiritConfigParameter.OISM_PORT) : 0;
            return value != 0 ? value : null;
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public void setOkpHost(String hostAddress) {
        if (getInfo().useFfd12()) {
            try {
                // Same resolution as for OISM, with its own error text.
                piritConfig.setStrValueTableSettings(PiritConfigParameter.OKP_HOST, InetAddress.getByName(hostAddress).getHostAddress());
            } catch (UnknownHostException e) {
                throw new FiscalPrinterException(V.L("Settings.Printer.OKP.WrongAddress", hostAddress));
            }
        }
    }

    @Override
    public String getOkpHost() {
        try {
            return StringUtils.trimToNull(getInfo().useFfd12() ? piritConfig.getStrValueTableSettings(PiritConfigParameter.OKP_HOST) : null);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void setOkpPort(int port) {
        if (getInfo().useFfd12()) {
            piritConfig.setIntValueTableSettings(PiritConfigParameter.OKP_PORT, port);
        }
    }

    @Override
    public Integer getOkpPort() {
        try {
            int value = getInfo().useFfd12() ? piritConfig.getIntValueTableSettings(PiritConfigParameter.OKP_PORT) : 0;
            return value != 0 ? value : null;
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public Integer getBatteryVoltage() {
        try {
            // Service info 7 field 1; any error gives null.
            return getPiritConnectorSafe().sendRequest(Command.GET_SERVICE_INFO, 7).getIntValue(1);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public Integer getMinimumBatteryVoltage() {
        // Fixed threshold to compare against getBatteryVoltage.
        return 2600;
    }

    @Override
    public boolean isPrintKMResult() {
        if (getInfo().useFfd12() && getInfo().getFirmware().isDisablePrintKMResultSupported()) {
            // The device flag is inverted: set means not printing; other devices always print.
            return !piritConfig.getBitParameter(PiritConfigParameter.PRINT_KM_RESULT);
        }
        return true;
    }

    @Override
    public void setPrintKMResult(boolean value) {
        if (getInfo().useFfd12() && getInfo().getFirmware().isDisablePrintKMResultSupported()) {
            // Stored inverted to match the reader.
            piritConfig.setParameter(PiritConfigParameter.PRINT_KM_RESULT, !value);
        }
    }

    @Override
    public NotificationsStatus getNotificationsStatus() {
        if (!getInfo().useFfd12()) {
            return new NotificationsStatus();
        }
        try {
            // Subcommand 11 with 0 gives four counts; failure gives an empty status.
            InDataPacket response = getPiritConnectorSafe().sendRequest(Command.MARKED_CODE,
                    new OutDataPacket(11).putIntValue(Integer.valueOf(0)));
            return new NotificationsStatus(
                    response.getLongValue(1),
                    response.getLongValue(2),
                    response.getLongValue(3),
                    response.getLongValue(4));
        } catch (Exception e) {
            log.error("Can't get notifications status", e);
            return new NotificationsStatus();
        }
    }

    @Override
    public void setUseNarrowPaper(boolean useNarrowPaper) {
        piritConfig.setUseNarrowPaper(useNarrowPaper);
        // Cleared so widths are worked out again for the new paper.
        fontMetrics.clear();
    }

    @Override
    public boolean isUseNarrowPaper() {
        // Fills the width cache first, which needs a started device.
        getMaxCharRow(Font.NORMAL);
        if (piritConfig != null) {
            return piritConfig.isUseNarrowPaper();
        } else {
            return false;
        }
    }

    @Override
    public boolean isExtraCompactDesignWithNarrowPaperSupported() {
        // Needs both the firmware flag and service info 15 saying "_Supported".
        if (!getInfo().getFirmware().isExtraCompactDesignWithNarrowPaperSupported()) {
            return false;
        }

        try {
            String isSupported = getPiritConnectorSafe()
                    .sendRequest(Command.GET_SERVICE_INFO, 15)
                    .getStringValue(1);
            return "_Supported".equals(isSupported);
        } catch (FiscalPrinterException ignored) {
            log.warn("Error on getting info about if extra compact design with narrow paper is supported");
        }

        return false;
    }

    @Override
    public void switchToFirmwareState() {
        try {
            // Failures keep only the message.
            getPiritConnectorSafe().sendRequest(Command.SWITCH_TO_FLASH_PRINTER_FIRMWARE, null, true);
        } catch (Exception e) {
            throw new FiscalPrinterException(e.getMessage());
        }
    }

    @Override
    public boolean isESMCompatible() {
        // KASSA_F never; PIRIT_2F from 565.3.40; others from 665.4.42.
        switch (piritInfo.getModel()) {
            case KASSA_F:
                return false;
            case PIRIT_2F:
                return piritInfo.getFirmware().getVersion().ge(Version.of(565, 3, 40));
            default:
                return piritInfo.getFirmware().getVersion().ge(Version.of(665, 4, 42));
        }
    }
}
