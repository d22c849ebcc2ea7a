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
import ru.cynelin.start.configuration.DebugUtils;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

   public class StartPirit implements FiscalPrinterPlugin {
   
   private static final Logger log = LoggerFactory.getLogger(StartPirit.class);
   private static final int GOOD_NAME_MAX_LENGTH = 128;
   private static final int DISC_NAME_MAX_LENGTH = 38;
   private static final int PIRIT_PACKET_MODE = 16;
   private static final int PRINT_ORDER_MODE = 512;
   private static final int PIRIT_SERVICE_DOCUMENT = 1;
   private static final int PIRIT_MONEY_IN = 4;
   private static final int PIRIT_MONEY_OUT = 5;
   private static final String FPD_REGEXP = "(\u0424\u0414\\s|\u0424\u0414\\s\u2116\\s)(\\d*)\\s*(\u0424\u041f\\s|\u0424\u041f\u0414\\s)(\\w*)";
   private static final Pattern FPD_PATTERN = Pattern.compile(FPD_REGEXP);
   private static final int DEPART_NUMBER = 1;
   private static final String CURRENCY = "RUB";
   private static final Map<CheckType, Integer> docTypes = new EnumMap<>(CheckType.class);
   private static final PiritFactory piritFactory = new PiritFactory();
   private static final Double PRICE_FACTOR = 100.0;
   public static final LocalDate NO_BATTERY_DATE = LocalDate.of(2000, Month.JANUARY, 1);
   public static final int MAX_NOTIFICATION_BLOCK_SIZE = 700;
   private final CashSettings cashSettings = (CashSettings) (Object) SettingsManager.getSettings(CashSettings.class);
   private final ExternalPurchasesSettings extPurchaseSettings = (ExternalPurchasesSettings) (Object) SettingsManager.getSettings(ExternalPurchasesSettings.class);
   private final BankSettings bankSettings = (BankSettings) (Object) SettingsManager.getSettings(BankSettings.class);
   private final OfdSettings ofdSettings = (OfdSettings) (Object) SettingsManager.getSettings(OfdSettings.class);
   private final Map<Font, Integer> fontMetrics = new HashMap<>();
   private AbstractStartPirit pirit;
   private PiritInfo piritInfo;
   private String port = "COM1";
   @Nullable
   private IPiritConnector pcUnsafe;
   private PiritAgent pa;
   private PiritConfig piritConfig;
   private ServiceState state = getServiceState();

   static {
       docTypes.put(CheckType.INFLOW, 2);
       docTypes.put(CheckType.INFLOW_REFUND, 3);
       docTypes.put(CheckType.OUTFLOW, 6);
       docTypes.put(CheckType.OUTFLOW_REFUND, 7);
   }

   
    public long getLastRegistrationFD() {
		// Request 5 of the FN info command. The FD number of the last registration is the value at
		// index 1.
		InDataPacket response = getPiritConnectorSafe().sendRequest(Command.GET_FN_INFO, 5);
		return response.getIntValue(1);
    }

    /**
     * Returns null when there are no notifications. Otherwise it maps each notification number to
     * its bytes. The first notification comes from request 12 with 0, and each following one from
     * request 12 with 1.
     */
    public Map<Long, byte[]> exportCRPT2(Consumer<String> listener, Consumer<Double> progress) {
		NotificationsStatus status = getNotificationsStatus();
		if (status.getTotalNotificationsCount() == 0) {
			return null;
		}

		IPiritConnector pc = getPiritConnectorSafe();

		FiscalPrinterInfo info = getInfo();
		if (info == null) {
			throw new FiscalPrinterException("Нет связи с принтером");
		}

		InDataPacket response = pc.sendRequest(Command.MARKED_CODE, new OutDataPacket(11).putIntValue(1));
		int totalNotifications = response.getIntValue(1);

		boolean complete = false;
		response = pc.sendRequest(Command.MARKED_CODE, new OutDataPacket(12).putIntValue(0));
		int length = response.getIntValue(1);
		long last = response.getIntValue(2);
		int countItem = 0;
		Map<Long, byte[]> docData = new HashMap<>();
		do {
			listener.accept(String.format("Получение уведомления № %d", last));
			progress.accept(countItem++ * 100.0 / totalNotifications);

			int offset = 0;
			// Each notification is read in blocks of at most 700 bytes. For example, a length of
			// 1500 is read as 700, 700 and 100.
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
			try {
				response = pc.sendRequest(Command.MARKED_CODE, new OutDataPacket(12).putIntValue(1));
				length = response.getIntValue(1);
				last = response.getIntValue(2);
			} catch (FiscalPrinterException e) {
				// Error 0x48 when moving to the next notification means all have been read. Any
				// other error aborts the whole export.
				if (e.getErrorCode() != 0x48) {
					throw e;
				}
				complete = true;
			}
		} while (!complete);
		return docData;
	}

	/**
	 * Every entry is attempted even after a failure. The failed numbers are then reported together
	 * in one exception.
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
				// The confirmation checksum is read from bytes 2–3 of the stored notification as
				// an unsigned little-endian value. Each entry therefore needs at least 4 bytes.
				int crc16 = Short.toUnsignedInt(ByteBuffer.wrap(bytes, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
				pc.sendRequest(Command.MARKED_CODE, new OutDataPacket(14).putIntValue(1).putLongValue(number).putIntValue(crc16));
			} catch (Exception e) {
				log.warn("Can't complete notification {}. Exception is «{}»", number, e.getMessage());
				wrongNumbers.add(number);
			}
		}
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

	
    public Path exportCRPT(long start, long finish, Consumer<String> listener, Consumer<Double> progress) {
		try {
			// The progress total counts every FD from start to finish inclusive plus the
			// registration document. For example, start 10 and finish 12 give 3 + 1 = 4 steps.
			long total = finish - start + 2;
			IPiritConnector pc = getPiritConnectorSafe();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			long lastRegistrationFD = getLastRegistrationFD();
			// The file name uses the real last registration FD, read before it may be reset to 0
			// below. The first FD in the name is never below it.
			Path fileName = Paths.get(String.format(
					"Arc_%s_%d_%d.crpt",
					getInfo().getFnNumber(),
					Math.max(lastRegistrationFD + 1, start),
					finish
			));
			// File layout: a fixed 4-byte signature, then the document count, then one offset per
			// document, then the document bodies, then a CRC32. All integers are little-endian.
			outputStream.write(BytesUtils.hexStringToByteArray("43525054"));

			AtomicInteger pos = new AtomicInteger(0);

			int requestNumber = 15;
			// Firmware from 665.2.27 reads the registration document through request 20 with FD 0,
			// so the listener reports "registration document" for it.
			if (getInfo().getFirmware().getVersion().ge(Version.of(665, 2, 27))) {
				requestNumber = 20;
				lastRegistrationFD = 0;
			}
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
			outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(docData.size()).array());
			// Offsets are relative to the start of the body section, so the first is always 0. For
			// example, bodies of 30 and 50 bytes give offsets 0 and 30.
			int offset = 0;
			for (byte[] docBytes : docData) {
				outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).array());
				offset += docBytes.length;
			}
			for (byte[] docDatum : docData) {
				outputStream.write(docDatum);
			}
			listener.accept("Запись файла " + fileName);
			// The CRC32 covers every byte written before it, signature included.
			outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Long.valueOf(BytesUtils.calculateCRC32(outputStream.toByteArray())).intValue()).array());
			Path result = StartConstants.EXCHANGE_CATALOG.resolve(fileName);
			FileUtils.writeByteArrayToFile(result.toFile(), outputStream.toByteArray());
			return result;
		} catch (IOException e) {
			log.error("Error export data to CRPT", e);
			throw new FiscalPrinterException();
		}
	}

	/**
	 * Builds one record: a 2-byte type, a 2-byte data length and the raw TLV bytes. Returns null
	 * for unaccepted types, and for missing data when ignoreNoData is set. Progress advances once
	 * on each of these exits.
	 */
	private byte[] getCRPTData(IPiritConnector pc, int requestNumber, long fd, Consumer<String> listener, Runnable progress, boolean ignoreNoData) throws FiscalPrinterException {
		listener.accept(
				fd == 0
						? "Получение документа регистрации"
						: "Получение документа ФД № " + fd
		);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		OutDataPacket dataPacket = new OutDataPacket().putIntValue(requestNumber).putIntValue((int) fd);
		try {
			InDataPacket response = pc.sendRequest(Command.GET_FN_INFO, dataPacket);
			final short type = (short) response.getIntValue(1);
			outputStream.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(type).array());
			// The type is already written, but the record is discarded for any type outside this
			// set.
			if (type != 1 && type != 11 && type != 3 && type != 31 && type != 4 && type != 41) {
				progress.run();
				return null;
			}
		} catch (FiscalPrinterException e) {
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
			// This loop ends only through an exception. Error 0x48 means no further blocks remain.
			// Request requestNumber + 1 fetches the next block.
			while (true) {
				InDataPacket response = pc.sendRequest(Command.GET_FN_INFO, requestNumber + 1);
				final String data = response.getData();
				dataStream.write(BytesUtils.hexStringToByteArray(data));
			}
	    } catch (FiscalPrinterException e) {
		    if (e.getErrorCode() == 0x48) {
				try {
					if (DebugUtils.isDevelopMode()) {
						FileUtils.writeByteArrayToFile(Paths.get("D:", "0", "pirit_" + fd + ".bin").toFile(), dataStream.toByteArray());
					}
				    // Only the lower 16 bits of the collected size are stored.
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

		FnDocument result = new FnDocument();
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		IPiritConnector pc = getPiritConnectorSafe();

		try {
			OutDataPacket dataPacket = new OutDataPacket().putIntValue(15).putLongValue(fdNumber);
			InDataPacket response = pc.sendRequest(Command.GET_FN_INFO, dataPacket);
			result.setType(response.getIntValue(1));
		} catch (FiscalPrinterException e) {
			// Error 0x48 on the header request means the FN holds no document with this number.
			if (e.getErrorCode() == 0x48) {
				throw new FiscalPrinterException("В ФН отсутствуют данные по ФД №" + fdNumber);
			} else {
				throw e;
			}
		}

		try {
			// Blocks are read until error 0x48 reports that no data remains. The collected bytes
			// are then parsed as TLV.
			while (true) {
				InDataPacket response = pc.sendRequest(Command.GET_FN_INFO, 16);
				final String data = response.getData();
				dataStream.write(BytesUtils.hexStringToByteArray(data));
			}

		} catch (FiscalPrinterException e) {
			if (e.getErrorCode() == 0x48) {
				return result.setData(new TLVParser().parse(dataStream.toByteArray()));
			} else {
				throw e;
			}
		} catch (IOException e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * Returns null when the device is offline, when any step fails, or when a required restart
	 * does not bring it back. The connector is closed on every path.
	 */
	private static StartPrinterDevice getDeviceForPort(String portName, boolean disablePing, int baudRate) {
		log.info("Search device on port {}", portName);
		try (IPiritConnector pc = piritFactory.getConnector(portName, disablePing, baudRate)) {
			log.debug("Create device: {}", pc.getClass().getCanonicalName());
			pc.open();
			if (pc.isPiritOnline()) {
				log.info("Device on port {} is online, will try to get Pirit status", portName);
				LitePiritInfo litePiritInfo = new LitePiritInfo(pc);
				// Only internal devices whose printer reports not ready are restarted. Their info
				// is then read again, because the state before the restart is no longer valid.
				if (litePiritInfo.getModel().getCapabilities().isInternalDevice() && !isPrinterReady(pc)) {
					log.warn("Printer is not ready. Will be restarted");
					if (!restartKKM(pc)) {
						return null;
					}
					litePiritInfo = new LitePiritInfo(pc);
				}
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
	 * Bit 0 or bit 7 of the status marks the printer as not ready. So does any error while asking
	 * for the status.
	 */
	private static boolean isPrinterReady(IPiritConnector pc) {
		boolean isPrinterReady = true;
		try {
			InDataPacket dp = pc.sendRequest(Command.GET_PRINTER_STATUS);
			int status = dp.getIntValue(0);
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

	private static boolean restartKKM(IPiritConnector pc) {
		try {
			// Sent asynchronously, since the device restarts instead of answering.
			pc.sendRequestAsync(Command.RESTART);
		} catch (FiscalPrinterException e) {
			log.error("Unable to restart KKM", e);
			return false;
		}
		log.info("Waiting for restart");
		// After a fixed 3-second pause, the device is polled without delay for up to 10 seconds.
		// False is returned if it never comes online.
		ThreadUtils.sleep(Duration.ofSeconds(3));
		Timer timer = Timer.of(Duration.ofSeconds(10));
		while (timer.isNotExpired()) {
			if (pc.isPiritOnline()) {
				log.info("Restarted");
				return true;
			}
		}
		return false;
	}

}
