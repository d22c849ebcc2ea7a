/*
 * Drives a fiscal printer over byte streams that subclasses supply. Each command is framed as a
 * SentPacket, written on a CoreExecutor thread with a timeout, and then the input stream is polled
 * for the reply. Synchronous requests run from the synchronized sendRequest through
 * sendRequestInner, sendPacket and readDataPacket. Replies are queued in the shared packetStack,
 * where readPacket matches them to the awaited packet and validatePacket turns nonzero device
 * codes into exceptions. ENQ probes check whether the device still answers, both during long waits
 * and in isPiritOnline, and failure paths call the subclass's tryReconnect before any resend.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.ResBundleFiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterCommunicationException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterExceptionType;
import ru.vallera.pos.fiscalprinter.pirit.Command;
import ru.vallera.pos.fiscalprinter.pirit.PiritErrorMsg;
import ru.vallera.pos.fiscalprinter.pirit.ResBundleFiscalPrinterPirit;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.PacketStack;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.PartialReadPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.ReadPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.SentPacket;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public abstract class PiritConnector implements IPiritConnector {
	public static final Duration READ_TIME_OUT = Duration.ofSeconds(5);
	public static final Duration PING_TIME_OUT = Duration.ofSeconds(3);
	private static final Path MACROS_PATH = Paths.get("bin", "armhf", "FM16", "start.mac");
	/**
	 * Limits the read attempts for one packet in readDataPacket: a resend happens only while the
	 * incremented count is below this, so a request goes out at most three times.
	 */
	private static final int MAX_RESEND_COUNT = 3;
	/**
	 * Set once in the constructor from the plugin setting WRITE_MACROS; while true, writeScript
	 * appends every sent packet to the macros file in cp866.
	 */
	private boolean WRITE_MACROS = false;
	/**
	 * Without the UNICODE_CHARACTER_CLASS flag, \p{Print} matches only printable US-ASCII, so
	 * convertDebugLog escapes control bytes and characters 0x80 to 0xFF.
	 */
	private static final Pattern LOG_PATTERN = Pattern.compile("[\\p{Print}]");

	/**
	 * Limits the gap between bytes of an incoming packet and the ENQ write, and is how long
	 * checkPiritStillOnline waits for an answer to each ENQ.
	 */
	private static final Duration TIME_OUT_BETWEEN_BYTES = Duration.ofMillis(200);

	/**
	 * Shared between both directions: readDataPacket registers the awaited packet, readNextPacket
	 * queues each decoded reply, and readPacket and checkPiritStillOnline consume them.
	 */
	final PacketStack packetStack = new PacketStack();
	private final PacketIdGenerator packetId = new PacketIdGenerator();
	/**
	 * Checked with each packet's length before the write and reset after each read attempt; its
	 * callback sends STATUS_MONEY_DRAWER_FOR_NORMALIZE.
	 */
	private final BufferOverflowFuse bufferOverflowFuse = new BufferOverflowFuse(() -> sendRequest(Command.STATUS_MONEY_DRAWER_FOR_NORMALIZE));

	/**
	 * Checked before every send and read and again after any failure, so once set, calls return
	 * InDataPacket.EMPTY or skip the write instead of throwing.
	 */
	protected volatile boolean forceStopped;

	public PiritConnector() {
		try {
			// Removed on every construction, so the file only holds packets sent by this instance.
			Files.deleteIfExists(MACROS_PATH);
			// The setting is upper-cased and must then be exactly TRUE or FALSE; any other value
			// makes toBoolean throw, the catch logs a warning and macros stay off.
			WRITE_MACROS = BooleanUtils.toBoolean(StringUtils.upperCase(StartModuleConfig
					.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "WRITE_MACROS", "FALSE")), "TRUE", "FALSE");
			if (WRITE_MACROS) {
				Files.createFile(MACROS_PATH);
				FileUtils.writeStringToFile(MACROS_PATH.toFile(), "[FITO Macro]Step\r\n", "cp866", true);
			}
		} catch (Exception e) {
			getLog().warn("Can't create macros file {}. {}.message is {}", MACROS_PATH.toAbsolutePath().normalize(),
					e.getClass().getSimpleName(), e.getMessage());
		}
	}

	@NotNull
	protected abstract Logger getLog();

	@NotNull
	abstract InputStream in();

	@NotNull
	abstract OutputStream out();

	/**
	 * Subclass hook: when true, isPiritOnline follows the ENQ probe with status requests, and
	 * checkPiritStillOnline also sends an asynchronous status request.
	 */
	boolean isDisablePing() {
		return false;
	}

	@Override
	public void sendRequestAsync(Command command) throws FiscalPrinterException {
		// The packet is written without waiting and is never registered in packetStack, so a late
		// reply is dropped by readPacket, or, if it carries an error, handed to the next
		// synchronous request through isAsyncPacketWithError.
		sendRequest(command, null, true);
	}

	@Override
	public InDataPacket sendRequest(Command command) throws FiscalPrinterException {
		return sendRequest(command, null, false);
	}

	@Override
	public InDataPacket sendRequest(Command command, int subCommand) throws FiscalPrinterException {
		return sendRequest(command, new OutDataPacket(subCommand));
	}

	@Override
	public InDataPacket sendRequest(Command command, OutDataPacket dp) throws FiscalPrinterException {
		return sendRequest(command, dp, false);
	}

	// Синхронизируем для предотвращения нарушения последовательности запросов при отправке не в основном потоке
	@Override
	public synchronized InDataPacket sendRequest(Command command, OutDataPacket dp, boolean isAsyncMode)
			throws FiscalPrinterException {
		// For error code 1 the device date is read, START_WORK is sent with it and the request is
		// repeated once; these calls go through sendRequestInner, so their own failures cannot
		// start another such round.
		try {
			return sendRequestInner(command, dp, isAsyncMode);
		} catch (FiscalPrinterException fpe) {
			if (fpe.getErrorCode() != 1) {
				throw fpe; // выбрасываем все ошибки, кроме "Необходимо выполнить StartWork"
			}
			try {
				LocalDateTime date = getDateInner();
				sendRequestInner(Command.START_WORK, new OutDataPacket(date), false);
				return sendRequestInner(command, dp, isAsyncMode);
			} catch (FiscalPrinterException fpe2) {
				throw fpe2; // выбрасываем ошибку которую получим при повторном запросе
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private InDataPacket sendRequestInner(Command command, OutDataPacket dp, boolean isAsyncMode)
			throws FiscalPrinterException {
		if (forceStopped) {
			getLog().warn("sendRequestInner is forbidden because forceStopped");
			return InDataPacket.EMPTY;
		}
		SentPacket sentPacket = new SentPacket(command, packetId.getNext(), dp);
		sendPacket(sentPacket);
		if (!isAsyncMode) {
			return readDataPacket(sentPacket, 0);
		} else {
			return InDataPacket.EMPTY;
		}
	}

	private LocalDateTime getDateInner() throws FiscalPrinterException {
		try {
			// Uses sendRequestInner so a failure here skips the StartWork recovery; values 0 and 1
			// of the reply form the date and time.
			return sendRequestInner(Command.GET_DATE, null, false).getDateAndTimeValues(0, 1);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The write runs on an executor thread and is awaited for at most 200 ms; a SocketException
	 * inside the task triggers tryReconnect and one more write. Any failure, the timeout included,
	 * becomes a FiscalPrinterCommunicationException.
	 */
	protected void sendENQ() throws FiscalPrinterException {
		try {
			Future<Void> task = CoreExecutor.getExecutor().submit(() -> {
				try {
					writeENQ();
				} catch (SocketException e) {
					tryReconnect(e);
					writeENQ();
				}
				return null;
			});
			task.get(TIME_OUT_BETWEEN_BYTES.toMillis(), TimeUnit.MILLISECONDS);
			logWrite(PacketHelper.formatToHex(5));
		} catch (Exception e) {
			getLog().error("{} on send data {}", e.getClass().getSimpleName(), 5, e);
			throw new FiscalPrinterCommunicationException(ResBundleFiscalPrinter.getString("ERROR_SEND_DATA"), CashErrorType.FISCAL_ERROR);
		}
	}

	private void writeENQ() throws IOException {
		out().write(5);
		if (isNeedToFlush()) {
			out().flush();
		}
	}

	protected void sendPacket(SentPacket toSent) throws FiscalPrinterException {
		sendPacket(toSent, true);
	}

	/**
	 * The write is bounded by the command's read timeout. Future.get wraps task errors in
	 * ExecutionException, hence the SocketException is looked for in getCause; it leads to
	 * tryReconnect and one resend with repeat false, so a second socket failure is thrown.
	 */
	private void sendPacket(SentPacket toSent, boolean repeat) throws FiscalPrinterException {
		try {
			if (forceStopped) {
				getLog().warn("sendPacket is forbidden because forceStopped");
				return;
			}
			// Recorded before the device write, so the macros file keeps the packet even when the
			// write fails.
			writeScript(toSent);
			byte[] sentData = toSent.toBytes();
			bufferOverflowFuse.check(sentData.length);
			Future<Void> task = CoreExecutor.getExecutor().submit(() -> {
				out().write(sentData);
				if (isNeedToFlush()) {
					out().flush();
				}
				return null;
			});
			task.get(toSent.getCommand().getReadTimeOut().toMillis(), TimeUnit.MILLISECONDS);
			logWrite(toSent.toString());
		} catch (FiscalPrinterException fpe) {
			// A failure seen after forceStopped was set is logged as a warning and dropped, here
			// and in the catch below.
			if (forceStopped) {
				getLog().warn("sendPacket is forbidden because forceStopped");
				return;
			}
			getLog().error(ResBundleFiscalPrinterPirit.getString("ERROR_SEND_DATA"), fpe);
			throw fpe;
		} catch (Exception e) {
			if (forceStopped) {
				getLog().warn("sendPacket is forbidden because forceStopped");
				return;
			}
			Throwable cause = e.getCause();
			if (cause instanceof SocketException && repeat) {
				getLog().warn("{} on send packet {}. Try to reopen socket and repeat send",
						cause.getClass().getSimpleName(), toSent);
				tryReconnect(cause);
				getLog().warn("Reopen complete");
				sendPacket(toSent, false);
			} else {
				getLog().error("{} on send packet {}", e.getClass().getSimpleName(), toSent, e);
				throw new FiscalPrinterCommunicationException(ResBundleFiscalPrinterPirit.getString("ERROR_SEND_DATA"), CashErrorType.FISCAL_ERROR);
			}
		}
	}

	/**
	 * Macros file errors are only logged, so recording never interrupts communication.
	 */
	private void writeScript(SentPacket toSent) {
		try {
			if (WRITE_MACROS) {
				FileUtils.writeStringToFile(MACROS_PATH.toFile(), toSent.toBytesToMacros(), "cp866", true);
			}
		} catch (Exception e) {
			getLog().warn("Can't write line to macros file {}. {}.message is {}",
					MACROS_PATH.toAbsolutePath().normalize(),
					e.getClass().getSimpleName(), e.getMessage());
		}
	}

	/**
	 * Subclass hook; every write path flushes after writing unless it returns false.
	 */
	boolean isNeedToFlush() {
		return true;
	}

	/**
	 * Used only for the raw payload of sendBinaryRequest; the write is bounded by a timeout like
	 * sendPacket, but with no reconnect or retry.
	 */
	private void sendData(byte[] data, Duration readTimeOut) throws FiscalPrinterException {
		getLog().debug(" sendData ");
		try {
			Future<Void> task = CoreExecutor.getExecutor().submit(() -> {
				out().write(data);
				if (isNeedToFlush()) {
					out().flush();
				}
				return null;
			});
			task.get(readTimeOut.toMillis(), TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new FiscalPrinterCommunicationException(ResBundleFiscalPrinter.getString("ERROR_SEND_DATA"), CashErrorType.FISCAL_ERROR);
		}
		getLog().debug("--> {}", BytesUtils.toString(data));
	}

	/**
	 * Trace: the first call passes 0, counted as 1; after a communication failure tryReconnect
	 * runs and, as 1 < 3, the packet is resent and read with 1, then 2; the attempt counted 3
	 * fails the check and the exception propagates. Device errors that are not communication
	 * errors are rethrown without a resend.
	 */
	private InDataPacket readDataPacket(SentPacket sentPacket, int resendPacketCount) throws FiscalPrinterException {
		if (forceStopped) {
			getLog().warn("readDataPacket is forbidden because forceStopped");
			return InDataPacket.EMPTY;
		}
		// Registration lets isAsyncPacketWithError tell replies to this packet from replies nobody
		// awaits.
		packetStack.addSent(sentPacket);
		try {
			resendPacketCount++;
			ReadPacket readPacket = readPacket(sentPacket);
			// Cleared before validation, so a reply with a bad CRC or an error code still empties
			// the stack.
			packetStack.clear(); // Очищать только в случае успешного или частично успешного чтения
			validatePacket(sentPacket, readPacket);
			return readPacket.getDataPacket();
		} catch (FiscalPrinterException fpe) {
			if (forceStopped) {
				getLog().warn("readDataPacket is forbidden because forceStopped");
				return InDataPacket.EMPTY;
			}
			// Code 72 gets only a debug log and is never resent.
			if (fpe.getErrorCode() == 72) {
				getLog().debug("Данных больше нет ({})", sentPacket);
			} else {
				getLog().error(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA") + " ({}). resendPacketCount = {}. Message: '{}'", sentPacket, resendPacketCount, fpe.getMessage());
				if (fpe instanceof FiscalPrinterCommunicationException) {
					tryReconnect(fpe);
					if (resendPacketCount < MAX_RESEND_COUNT) { // перепосылаем неудавшийся запрос
						packetStack.clear();
						sendPacket(sentPacket);
						return readDataPacket(sentPacket, resendPacketCount);
					}
				}
			}
			throw fpe;
		} catch (Exception e) {
			if (forceStopped) {
				getLog().warn("readDataPacket is forbidden because forceStopped");
				return InDataPacket.EMPTY;
			}
			// Other exceptions, such as the IOException when a packet arrives only in part, cause
			// tryReconnect and are wrapped without a resend.
			getLog().error("{} ({}). Message: '{}'", e.getClass().getSimpleName(), sentPacket, e.getMessage());
			tryReconnect(e);
			throw new FiscalPrinterCommunicationException(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA"), CashErrorType.FISCAL_ERROR, e);
		} finally {
			// Runs on every exit, including each recursive resend.
			bufferOverflowFuse.reset();
		}
	}

	/**
	 * The loop runs past the read timeout while the previous pass decoded a packet, so steady
	 * traffic keeps it waiting. A polled reply that neither matches sentPacket nor is an
	 * unsolicited error is dropped. When nothing arrived and the command's ping timeout has run
	 * out, checkPiritStillOnline probes the device and the ping timer restarts.
	 */
	private ReadPacket readPacket(SentPacket sentPacket) throws IOException, FiscalPrinterException {
		Timer readPacketTimer = Timer.of(sentPacket.getCommand().getReadTimeOut());
		Timer enqTimer = Timer.of(sentPacket.getCommand().getPingTimeOut());
		boolean packetRead = false;
		while (readPacketTimer.isNotExpired() || packetRead) {
			ReadPacket readPacket = packetStack.pollRead();
			if (readPacket != null && (readPacket.isApplicableFor(sentPacket) || isAsyncPacketWithError(readPacket))) {
				return readPacket;
			}
			// Restarting the ping timer on every pass means no ENQ is sent while a firmware update
			// is pending.
			if (sentPacket.getCommand() == Command.WIFI_UPDATE_FIRMWARE) {
				enqTimer.restart();
			}
			if (!(packetRead = readNextPacket()) && enqTimer.isExpired()) {
				checkPiritStillOnline();
				enqTimer.restart();
			}
		}
		throw new FiscalPrinterCommunicationException("Нет ответа от ККТ");
	}

	/**
	 * Reads one byte per call: byte 2 is followed by reading the rest of the packet, and bytes 6
	 * and 21 are both queued as ReadPacket.ACK. Other bytes are logged and dropped. Returns true
	 * only when something was queued.
	 */
	private boolean readNextPacket() throws IOException, FiscalPrinterException {
		if (in().available() > 0) {
			int read = in().read();
			if (read == 2) {
				packetStack.addRead(readOutFullSTXPacket());
				return true;
			} else if (read == 6 || read == 21) {
				logDebugResponse(read);
				packetStack.addRead(ReadPacket.ACK);
				return true;
			}
			getLog().debug("unexpected response (ignored)");
			logDebugResponse(read);

		} else {
			Thread.yield();
		}
		return false;
	}

	/**
	 * The leading byte was consumed by readNextPacket, so it is appended first. The timer restarts
	 * after each byte, so a long packet may take well over 200 ms as long as no gap between bytes
	 * reaches 200 ms; such a gap ends the read with an IOException.
	 */
	private ReadPacket readOutFullSTXPacket() throws IOException, FiscalPrinterException {
		Timer nextByteTimer = Timer.of(TIME_OUT_BETWEEN_BYTES);
		PartialReadPacket partialPacket = new PartialReadPacket();
		partialPacket.append(2);
		while (nextByteTimer.isNotExpired()) {
			if (in().available() > 0) {
				partialPacket.append(in().read());
				if (partialPacket.isPacketComplete()) {
					ReadPacket readPacket = partialPacket.toCompletePacket();
					logRead(readPacket.toString());
					return readPacket;
				} else {
					nextByteTimer.restart();
				}

			} else {
				Thread.yield();
			}
		}
		if (!partialPacket.isEmpty()) {
			getLog().warn("Incomplete packet");
			logDebugResponse(partialPacket.toString());
		}
		throw new IOException("TimeOut read of data");
	}

	/**
	 * True for an error reply that does not belong to any packet awaited in packetStack, such as
	 * the answer to an asynchronous request.
	 */
	private boolean isAsyncPacketWithError(ReadPacket response) {
		return packetStack.notInSent(response) && response.hasError();
	}

	@Override
	public InDataPacket sendBinaryRequest(Command command, OutDataPacket metaData, byte[] data) throws IOException {
		int expectedPacketId = packetId.getNext();
		SentPacket sentPacket = new SentPacket(command, expectedPacketId, metaData);
		sendPacket(sentPacket);
		readNextPacket();
		//промежуток между отправками
		ThreadUtils.sleep(100);
		sendData(data, command.getReadTimeOut());
		return readDataPacket(sentPacket, 3);
	}

	@Override
	public boolean isPiritOnline() {
		// ENQ probing alone is used unless the subclass disables ping.
		return isDisablePing() ? isPiritOnlineStatus() : isPiritOnlinePing();
	}


	/**
	 * Waits 400 ms, needs an answer to ENQ, then makes up to three status requests 100 ms apart.
	 * Bit 0 of value 1 of the status reply means StartWork is needed; the date is read and
	 * START_WORK sent, and even a failed START_WORK counts as online.
	 */
	private boolean isPiritOnlineStatus() {
		try {
			getLog().debug("Start execute isPiritOnlineStatus()");
			ThreadUtils.sleep(400);
			if (!waitACKorNAK()) return false;
			int tryCount = 1;
			while (tryCount <= 3) {
				try {
					if (tryCount == 1) {
						getLog().debug("Trying to connect to printer #{}", tryCount);
					} else {
						getLog().warn("Trying to connect to printer #{}", tryCount);
					}
					boolean needStartWork = BytesUtils.hasBit(sendRequest(Command.GET_STATUS_AS_PING).getIntValue(1), 0);
					if (needStartWork) {
						LocalDateTime dateTime = sendRequest(Command.GET_DATE).getDateAndTimeValues(0, 1);
						try {
							sendRequest(Command.START_WORK, new OutDataPacket(dateTime));
							return true;
						} catch (Exception e) {
							getLog().warn("Can't call StartWork. Exception is {}", e.getMessage());
							return true; // ошибку StartWork игнорируем, продолжаем работу
						}
					} else {
						return true;
					}
				} catch (FiscalPrinterException e) {
					getLog().debug("Unable to get status {}", e.getMessage());
					ThreadUtils.sleep(100);
				}
				tryCount = tryCount + 1;
			}
			return false;
		} catch (Exception e) {
			getLog().error("Error on checking Pirit is online ({})", e.getMessage());
			return false;
		}
	}

	private boolean waitACKorNAK() {
		try {
			// Each probe sends ENQ and returns true for byte 6 or 21, false for any other byte,
			// and null when nothing arrived or an error occurred; a final null means offline.
			Boolean online = ThreadUtils.waitObject(() -> {
				try {
					sendENQ();
					if (in().available() > 0) {
						int read = in().read();
						logDebugResponse(read);
						return read == 6 || read == 21;
					} else {
						Thread.yield();
					}
				} catch (Exception e) {
					getLog().warn("Error on checking Pirit is online ({})", e.getMessage());
				}
				return null;
			}, Duration.ofSeconds(3), Duration.ofMinutes(1));
			return ObjectUtils.defaultIfNull(online, false);
		} catch (Exception e) {
			getLog().warn("Timeout on checking Pirit is online ({})", e.getMessage());
			return false;
		}
	}

	/**
	 * Up to three ENQ probes; the first answered one reports online.
	 */
	private boolean isPiritOnlinePing() {
		try {
			int tryCount = 1;
			Timer enqTimer = Timer.of(TIME_OUT_BETWEEN_BYTES);
			while (tryCount <= 3) {
				enqTimer.restart();
				if (waitACKorNAK()) {
					return true;
				}
				tryCount = tryCount + 1;
			}
		} catch (Exception e) {
			getLog().error("Error on checking Pirit is online ({})", e.getMessage());
		}
		return false;
	}

	/**
	 * Up to three ENQ probes, each given 200 ms for a reply. An ACK is consumed and ends the
	 * check; any packet other than SYN is left in packetStack for readPacket; a SYN is consumed
	 * and the probe repeats without using up an attempt. Exceptions are logged, not thrown.
	 */
	private void checkPiritStillOnline() {
		try {
			Timer enqTimer = Timer.of(TIME_OUT_BETWEEN_BYTES);
			int countOfAttempts = 3;
			while (countOfAttempts > 0) {
				enqTimer.restart();
				sendENQ();
				boolean needReduce = true;
				while (enqTimer.isNotExpired()) {
					if (!readNextPacket()) continue;
					ReadPacket packet = packetStack.peekRead();
					if (packet == ReadPacket.ACK) {
						packetStack.pollRead();
						return;
					} else if (packet != ReadPacket.SYN) {
						return;
					} else {
						packetStack.pollRead();
						needReduce = false;
						break;
					}
				}
				if (needReduce) {
					countOfAttempts--;
				}
			}
		} catch (Exception e) {
			getLog().error("Error on checking Pirit is online ({})", e.getMessage());
		}
		// The status reply is not awaited here; it arrives later through packetStack.
		if (isDisablePing()) {
			try {
				sendRequestAsync(Command.GET_STATUS_AS_PING);
			} catch (Exception e) {
				getLog().warn("Error on checking Pirit is online (status) ({})", e.getMessage());
			}
		}
	}

	/**
	 * A bad CRC is a communication error, so readDataPacket resends. Ignored and special codes
	 * return normally, and other nonzero codes throw with the device code. For codes 1 and 3 the
	 * detailed error is fetched up to twice, never while answering a detailed-error request
	 * itself, which stops the recursion.
	 */
	private void validatePacket(SentPacket sentPacket, ReadPacket readPacket) throws FiscalPrinterException {
		if (!readPacket.isCRCValid()) {
			getLog().error("Invalid CRC calculated ({}) on received packet {}", readPacket.getCalculatedCRC(), readPacket);
			throw new FiscalPrinterCommunicationException(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA"), CashErrorType.FISCAL_ERROR);
		}

		int errorCode = readPacket.getErrorCode();

		if (errorCode != 0) {
			if (errorCode == 9
					&& sentPacket.getCommand() == Command.GET_SERVICE_INFO
					&& sentPacket.getDataPacket().getIntValue(1) == 17) {
				return; // ошибку 9 на запрос сервисной информации с параметром 17 игнорируем
			}
			// Counts only when the reply's command code equals the sent command's code.
			if (isSpecialResponse(errorCode, readPacket.getCommand().getCode(), sentPacket.getCommand().getCode())) {
				return; // это спецкоды, с которыми можно продолжить работу
			}
			if (errorCode != 72) {
				getLog().error("Error {} on received packet {}", errorCode, readPacket);
			}

			DetailedError detailedError = null;
			if ((errorCode == 1 || errorCode == 3)
					&& sentPacket.getCommand() != Command.GET_DETAILED_ERROR_INFO) {
				detailedError = getDetailedErrorMessage();
				if (detailedError == null) { // повторяем ещё раз
					detailedError = getDetailedErrorMessage();
				}
				if (detailedError != null && detailedError.isNotCritical()) {
					throw new FiscalPrinterException(detailedError.getErrorMessage(),
							CashErrorType.NOT_CRITICAL_WARN_WITHOUT_REPEAT, FiscalPrinterExceptionType.BEFORE_FISCALIZE);
				}
			}
			// A non-critical detailed error was thrown above as a warning; otherwise any fetched
			// detailed text replaces the generic message while the original code is kept.
			if (detailedError == null) {
				detailedError = new DetailedError(errorCode, PiritErrorMsg.getErrorMessage(errorCode));
			}
			throw new FiscalPrinterException(detailedError.getErrorMessage(), CashErrorType.FISCAL_ERROR, errorCode);
		}
	}

	/**
	 * Goes through the public sendRequest with subcommand 1; value 1 of the reply is the detailed
	 * code and value 2 its text, with PiritErrorMsg used when the text is absent. Any failure
	 * returns null, which makes validatePacket ask once more.
	 */
	private DetailedError getDetailedErrorMessage() {
		try {
			InDataPacket inDataPacket = sendRequest(Command.GET_DETAILED_ERROR_INFO, 1);
			int detailedCode = inDataPacket.getIntValue(1);
			String detailedMessage = inDataPacket.getStringValueNull(2);
			if (detailedMessage != null) {
				return new DetailedError(detailedCode, detailedMessage);
			} else {
				return new DetailedError(detailedCode, PiritErrorMsg.getDetailedErrorMessage(detailedCode));
			}
		} catch (Exception e) {
			getLog().error("Exception on getting detailed error", e);
			return null;
		}
	}

	/**
	 * Спецобработка некоторых ответов, которые не нужно выкидывать как ошибку
	 *
	 * @param errorCode       - код ошибки
	 * @param receivedCommand - код полученной команды
	 * @param expectedCommand - ожидаемая команда
	 * @return <code>true</code>, если ответ является спецансвером
	 */
	private boolean isSpecialResponse(int errorCode, int receivedCommand, int expectedCommand) {
		return receivedCommand == expectedCommand && (isRestartResponse(errorCode, receivedCommand) || isOFDTransportResponse(errorCode, receivedCommand));
	}

	/**
	 * Code 96 on the OFD answer or OFD document command is accepted as a normal reply.
	 */
	private boolean isOFDTransportResponse(int errorCode, int commandCode) {
		return errorCode == 96 &&
				(commandCode == Command.WRITE_OFD_ANSWER.getCode() || commandCode == Command.SEND_OFD_DOCUMENT.getCode());
	}

	/**
	 * A RESTART reply whose error code equals the RESTART command code counts as success.
	 */
	private boolean isRestartResponse(int errorCode, int commandCode) {
		return commandCode == Command.RESTART.getCode() && errorCode == Command.RESTART.getCode();
	}


	private void logDebugResponse(String text) {
		logRead(convertDebugLog(text));
	}

	private void logDebugResponse(int response) {
		logRead(PacketHelper.formatToHex(response));
	}

	private void logRead(String msg) {
		getLog().debug("<-- {}", msg);
	}

	private void logWrite(String msg) {
		getLog().debug("--> {}", msg);
	}

	/**
	 * Keeps printable ASCII and every character above 0xFF, and replaces the rest with braces
	 * around PacketHelper.formatToHex: 'A' and a Cyrillic letter stay, while 0x02 or 0xE9 become a
	 * braced hex form.
	 */
	public static String convertDebugLog(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c > 0xFF || LOG_PATTERN.matcher(String.valueOf(c)).matches()) {
				sb.append(c);
			} else {
				sb.append('{').append(PacketHelper.formatToHex(c)).append('}');
			}
		}
		return sb.toString();
	}

	/**
	 * Called by send, read and ping paths with the failure that occurred, before any resend.
	 */
	public abstract void tryReconnect(Throwable e);
}
