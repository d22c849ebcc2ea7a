/*
 * Sends printer commands to a local driver service over a TCP socket and turns its numeric result
 * codes into return values or exceptions. Public operations build a Request and pass it to
 * exchange. For requests that need a session, exchange attaches the session key, opening a session
 * first when none is stored. exchangeCached then serves cacheable requests from a ten-second
 * cache, and innerExchange does the socket write, the length-prefixed read and the result-code
 * dispatch. The socket, the session key and the cache are shared by all calls on one instance, and
 * no method is synchronized. open should run first, because it fills driverInfo and cancels a
 * check left open on the device.
 */
package ru.vallera.pos.fiscalprinter.mercury.connector;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Goods;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.mercury.MercuryInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.CheckInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.AddGoodsRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.BringMoneyRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.CancelCheckRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.CloseCheckRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.CloseCheckResponse;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.CloseFNRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.CloseShiftRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.GetCommonInfoRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.GetCommonInfoResponse;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.GetRegistrationInfoRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.GetRegistrationInfoResponse;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.GetStatusRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.GetStatusResponse;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.OpenBoxRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.OpenCheckRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.OpenCheckResponse;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.OpenSessionRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.OpenShiftRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.PrintBarCodeRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.PrintEgaisSlipRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.PrintReportRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.PrintTextRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.RegistrationRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.RegistrationResponse;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.WithdrawMoneyRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.unsessions.ClosePortsRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.unsessions.GetDriverInfoRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.unsessions.GetDriverInfoResponse;
import ru.vallera.pos.fiscalprinter.mercury.exceptions.MercuryPrinterException;
import ru.vallera.pos.fiscalprinter.mercury.exceptions.NeedOpenSessionException;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

public class MercuryConnector {

	private static final Logger LOG = LoggerFactory.getLogger(MercuryConnector.class);

	/**
	 * Read timeout in milliseconds, set on the socket before every send; the wait for a reply is
	 * bounded separately by the request's own wait timeout.
	 */
	private static final int SOCKET_TIMEOUT = 3_000;
	/**
	 * Connect timeout in milliseconds, used only when the socket is not yet connected.
	 */
	private static final int CONNECTION_TIMEOUT = 10_000;
	/**
	 * Upper bound on attempts counted by innerExchange: a call entering with tryCount 0 gets up to
	 * three attempts, and one entering with TRY_COUNT - 1 gets exactly one.
	 */
	private static final int TRY_COUNT = 3;

	/**
	 * The driver service is reached on this fixed local endpoint; the port field below is the
	 * device port handed to the service when a session opens, not this socket port.
	 */
	private static final int PORT = 50009;
	private static final String HOST = "localhost";

	/**
	 * Holds responses of requests whose isCached is true, keyed by the request object and dropped
	 * ten seconds after being stored, so repeated queries within that window are not sent to the
	 * device.
	 */
	private final Cache<Request<? extends Response>, Response> exchangeCache;
	/**
	 * Replaced by a fresh unconnected Socket whenever a SocketException occurs, so it cannot be
	 * final.
	 */
	private Socket socket;

	private final String port;
	private final boolean debug;
	@Nullable private String sessionKey;
	/**
	 * Rows handed to printStrings since the last cancelPrint; cancelPrint sends its request only
	 * when this list is non-empty.
	 */
	private final List<Row> printedStrings = new ArrayList<>();
	/**
	 * Set by open and returned by getDriverInfo; null until open has run.
	 */
	private GetDriverInfoResponse driverInfo;

	public MercuryConnector(String port) {
		this.port = port;
		// The session key is read from plugin configuration, so a session opened before a restart
		// is reused; if the service rejects it, exchange opens a new one.
		this.sessionKey = StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, "mercury", "sessionKey");
		// "true" gives true and "false" (the default) gives false; any other configured value
		// makes BooleanUtils throw, so construction fails.
		this.debug = BooleanUtils.toBoolean(StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, "mercury", "debug", "false"), "true", "false");
		this.socket = new Socket();
		this.exchangeCache = CacheBuilder.newBuilder()
				.expireAfterWrite(10, TimeUnit.SECONDS)
				.build();
	}

	/**
	 * Keeps the field and the stored configuration value in step; null clears the in-memory key,
	 * so the next sessional request opens a new session.
	 */
	private void setSessionKey(@Nullable String sessionKey) {
		this.sessionKey = sessionKey;
		StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, "mercury", "sessionKey", sessionKey);
	}
	
	/**
	 * Driver information is fetched through the normal exchange path. A check that the device
	 * still reports as open is then cancelled, so later openCheck calls start from a closed
	 * document.
	 */
	public void open() {
		driverInfo = (GetDriverInfoResponse) exchange(new GetDriverInfoRequest());
		LOG.debug(
				"Создан коннектор для работы с ККТ Меркурий:\n" +
				"\tВерсия драйвера: {}\n" +
				"\tВерсия протокола взаимодействия с драйвером, которую использует драйвер: {}\n" +
				"\tМаксимальная версия базы товаров ККТ, с которой может работать драйвер: {}",
				driverInfo.getDriverBaseVer(), driverInfo.getDriverVer(), driverInfo.getProtocolVer());

		CheckInfo checkInfo = getStatus().getCheckInfo();
		if (checkInfo != null && checkInfo.isOpen()) {
			cancelCheck();
		}
	}

	/**
	 * Adds the session key to sessional requests and recovers once from a
	 * NeedOpenSessionException. On that exception it optionally restarts the driver service,
	 * closes ports, opens a new session, stores its key and resends the request. The recovery
	 * calls go straight to innerExchange with tryCount TRY_COUNT - 1, so each gets a single
	 * attempt and skips the cache; a second failure reaches the caller.
	 */
	private <T extends Request<R>, R extends Response> R exchange(T request) {
		try {
			if (request.isSessional()) {
				if (sessionKey == null) {
					// The new key is persisted before the request is stamped with it, so a later
					// instance reuses it.
					setSessionKey(exchangeCached(new OpenSessionRequest(port, debug)).getSessionKey());
				}
				request.setSessionKey(sessionKey);
			}

			return exchangeCached(request);
		} catch (NeedOpenSessionException e) {
			// Only result code 616 sets this flag (see innerExchange); the restart pauses one
			// second between stopping and starting the service.
			if (e.isNeedServiceRestart()) {
				StopTimer t = new StopTimer();
				LOG.warn("Restart service «{}»", MercuryDetector.SERVICE_NAME);

				MercuryDetector.restartService(Duration.ofSeconds(1));

				LOG.warn("Service «{}» has restarted in {}", MercuryDetector.SERVICE_NAME, t.getElapsedTimeAsString());
			}
			innerExchange(new ClosePortsRequest(), TRY_COUNT - 1);
			setSessionKey(innerExchange(new OpenSessionRequest(port, debug), TRY_COUNT - 1).getSessionKey());
			return innerExchange(request.setSessionKey(sessionKey), TRY_COUNT - 1);
		}
	}

	/**
	 * Wraps innerExchange with the cache for cacheable requests and normalizes failures. A
	 * MercuryPrinterException is logged and rethrown as is. A Guava UncheckedExecutionException is
	 * unwrapped to its cause. Any other exception becomes a MercuryPrinterException carrying its
	 * message.
	 */
	private <T extends Request<R>, R extends Response> R exchangeCached(T request) {
		try {
			R response;
			if (request.isCached()) {
				response = (R) exchangeCache.getIfPresent(request);
				if (response == null) {
					response = innerExchange(request, 0);
					// Only successful responses get here, since innerExchange throws for every
					// nonzero code except 72, which it resolves by replaying the request.
					exchangeCache.put(request, response);
				} else {
					LOG.debug("> cached > {}", request);
					LOG.debug("< cached < {}", response);
				}
			} else {
				// Non-cacheable requests always go to the device.
				response = innerExchange(request, 0);
			}
			return response;
		} catch (MercuryPrinterException e) {
			LOG.error("{} on exchangeCached.\n\tException message is {}", e.getClass().getSimpleName(), e.getMessage());
			throw e;
		} catch (UncheckedExecutionException e) {
			LOG.error("{} on exchangeCached.\n\tException message is {}", e.getClass().getSimpleName(), e.getMessage());
			Throwable cause = e.getCause();

			if (cause == null) {
				throw new MercuryPrinterException(e.getMessage());
			}
			if (cause instanceof NeedOpenSessionException) {
				throw (NeedOpenSessionException) e.getCause();
			}
			if (cause instanceof MercuryPrinterException) {
				throw (MercuryPrinterException) e.getCause();
			}

			throw new MercuryPrinterException(cause.getMessage());
		} catch (Exception e) {
			LOG.error("{} on exchangeCached.\n\tException message is {}", e.getClass().getSimpleName(), e.getMessage());
			throw new MercuryPrinterException(e.getMessage());
		}
	}

	private <T extends Request<R>, R extends Response> R innerExchange(T request, int tryCount) {
		try {
			// The pre-increment counts this attempt. Starting from 0, the first try runs as 1.
			// Each SocketException retry passes the incremented count on, so the fourth call sees
			// 4 > 3 and throws.
			if (++tryCount > TRY_COUNT) {
				throw new MercuryPrinterException("Превышено число попыток (" + TRY_COUNT + ")");
			}
			R response = null;

			socket.setSoTimeout(SOCKET_TIMEOUT);
			// The socket is connected lazily on first use and after each replacement in the
			// SocketException handler.
			if (!socket.isConnected()) {
				LOG.debug("Try to connect on {}:{}", HOST, PORT);
				socket.connect(new InetSocketAddress(HOST, PORT), CONNECTION_TIMEOUT);
			}
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			os.write(request.getBytes());

			LOG.debug("> direct > {}", request);
			// Polls available() in a tight loop until the request's wait timeout passes; the first
			// time any bytes are available, a single read of up to 1024 bytes is taken as the
			// whole reply.
			Timer timer = Timer.of(request.getWaitTimeout());
			byte[] inBytes = new byte[1_024];
			while (timer.isNotExpired()) {
				if (is.available() > 0) {
					int size = is.read(inBytes);
					// A reply is a 4-byte big-endian length followed by that many payload bytes;
					// e.g. 00 00 00 05 followed by five bytes gives a dest of length 5. The UTF-8
					// string is built only for the log line.
					ByteBuffer buffer = ByteBuffer.wrap(inBytes, 0, size);
					byte[] dest = new byte[buffer.getInt()];
					buffer.get(dest);
					String realResponse = request.getResponseType().getSimpleName() + new String(dest, StandardCharsets.UTF_8);
					response = Response.fromBytes(dest, request.getResponseType());
					if (response.getResult() == 0) {
						LOG.debug("< direct < {}.\n\tExecuted in {}", realResponse, timer.getElapsedTimeAsString());
					} else {
						LOG.warn("< direct < {}.\n\tExecuted in {}", realResponse, timer.getElapsedTimeAsString());
					}

					break;
				}
			}

			// No reply within the wait timeout is raised as a SocketException, so the handler
			// below reconnects and retries as for a broken connection.
			if (response == null) {
				throw new SocketException(String.format("Не получен ответ на команду '%s' за %s", request.getCommand(), timer.getElapsedTimeAsString()));
			}

			switch (response.getResult()) {
				case 0:
					return response;
				case 66: // Смена не открыта/просрочена
					// ошибка не критическая, но повторить нельзя, будет ошибка о том, что смена уже была открыта/закрыта
					throw new MercuryPrinterException(response.getDescription(), CashErrorType.NOT_CRITICAL_ERROR_WITHOUT_REPEAT, response.getResult(), StatusFP.Status.SHIFT_IS_OVER);
				case 616: // Ошибка на порту
				case 618: // Ошибка связи с ПК
				case 1003: // К ПК подключились с помощью другого приложения или открыто несколько сессий
					// The key is cleared, in the stored configuration too, and exchange performs
					// the reopen, restarting the service only for 616.
					setSessionKey(null);
					throw new NeedOpenSessionException(response.getDescription(), response.getResult() == 616);
				// Also triggers a new session in exchange, but does not clear the key here and
				// never restarts the service.
				case 3001:
					throw new NeedOpenSessionException(response.getDescription(), false);
				case 72: // У вас уже открыт документ
					LOG.warn("Catch the error \"{}\".\n\tWill send {} command and repeat {} command", response.getDescription(), "ResetCheck", request.getCommand());
					// The open document is cancelled and the request replayed through exchange, so
					// session handling and caching apply again; tryCount is not carried over to
					// the replay.
					cancelCheck();
					return exchange(request);
				default:
					throw new MercuryPrinterException(response.getDescription(), response.getResult());
			}
		} catch (NeedOpenSessionException e) {
			LOG.warn("Catch the {} on innerExchange({}).\n\tWill reopen session.", e.getClass().getSimpleName(), request.getClass().getSimpleName());
			throw e;
		} catch (MercuryPrinterException e) {
			LOG.error("Catch the {} on innerExchange({}).\n\tException message is \"{}\".", e.getClass().getSimpleName(), request.getClass().getSimpleName(), e.getMessage());
			throw e;
		} catch (SocketException e) {
			LOG.warn("Catch the {} on innerExchange({}).\n\tException message is \"{}\".\n\tWill try to recreate connection to socket and repeat", e.getClass().getSimpleName(), request.getClass().getSimpleName(), e.getMessage());
			try {
				// A failure to close is only logged, because the socket is replaced either way.
				if (socket != null && socket.isConnected()) {
					socket.close();
				}
			} catch (Exception ignored) {
				LOG.warn("Can't close socket on SocketException in exchange method");
			}
			socket = new Socket();

			// Retries with the already incremented count, so reconnect attempts stop at TRY_COUNT.
			return innerExchange(request, tryCount);
		} catch (Exception e) {
			LOG.error("Catch the {} on innerExchange({}).\n\tException message is \"{}\".", e.getClass().getSimpleName(), request.getClass().getSimpleName(), e.getMessage());
			throw new MercuryPrinterException(e.getMessage());
		}
	}

	public GetStatusResponse getStatus() {
		return getStatus(false);
	}

	/**
	 * With direct true, any cached status entry is evicted before the query; the no-argument
	 * overload may return a status up to ten seconds old.
	 */
	public GetStatusResponse getStatus(boolean direct) {
		if (direct) {
			resetCache(GetStatusRequest.class);
		}
		return exchange(new GetStatusRequest());
	}

	public void openShift(Cashier cashier, boolean printDocument) {
		exchange(new OpenShiftRequest(cashier, printDocument));
	}

	public void closeShift(Cashier cashier, boolean printDocument) {
		exchange(new CloseShiftRequest(cashier, printDocument));
	}

	public void openMoneyDrawer() {
		exchange(new OpenBoxRequest());
	}

	public void cashIn(Money money) {
		exchange(new BringMoneyRequest(money));
	}

	public void cashOut(Money money) {
		exchange(new WithdrawMoneyRequest(money));
	}

	/**
	 * Печатает штрихкод; ошибки печати только логируются.
	 * @param barCode штрихкод
	 */
	public void printBarcode(BarCode barCode) {
		try {
			exchange(new PrintBarCodeRequest(barCode));
			// A blank text line with the flag set follows each barcode; the failure log omits the
			// exception itself.
			exchange(new PrintTextRequest(" ", true));
		} catch (Exception e) {
			LOG.warn("Can't print Barcode {} (type: {})", barCode.getValue(), barCode.getType());
		}
	}

	private void printString(String value) {
		exchange(new PrintTextRequest(value, false));
	}

	/**
	 * Records every row, then prints each Text row cut or padded to the width getMaxRowChars gives
	 * for its font, and routes BarCode rows to printBarcode. Other row types are recorded but not
	 * printed.
	 */
	public void printStrings(List<Row> rows, Function<Font, Integer> getMaxRowChars) {
		printedStrings.addAll(rows);
		for (Row row : rows) {
			if (row instanceof Text) {
				Text text = (Text) row;
				int maxCharRow = getMaxRowChars.apply(text.getFontLine().getFont());
				// With a width of 5, "Hello world" prints as "Hello" and "Hi" prints as "Hi" plus
				// three spaces.
				printString(StringUtils.rightPad(StringUtils.substring(text.getValue(), 0, maxCharRow), maxCharRow, ' '));
			} else if (row instanceof BarCode) {
				printBarcode((BarCode) row);
			}
		}
	}

	/**
	 * Очищает печатающий буфер
	 */
	public void cancelPrint() {
		if (!printedStrings.isEmpty()) {//проверяем, был ли транзакционный режим
			// Sends the same flagged blank text request that printBarcode sends after a barcode,
			// then forgets the recorded rows.
			exchange(new PrintTextRequest(" ", true));
			printedStrings.clear();
		}
	}

	/**
	 * A check still open on the device is cancelled first; the check number from the reply is
	 * written back into the caller's Check.
	 */
	public void openCheck(Check check) {
		CheckInfo checkInfo = getStatus().getCheckInfo();
		if (checkInfo != null && checkInfo.isOpen()) {
			cancelCheck();
		}

		OpenCheckResponse result = exchange(new OpenCheckRequest(check));
		check.setCheckNumber(result.getCheckNum());
	}

	private void cancelCheck() {
		exchange(new CancelCheckRequest());
	}

	/**
	 * Opens, fills and closes a correction document in three successive requests, then stores the
	 * fiscal number and sign from the close reply in the Correction.
	 */
	public void printCorrectionReceipt(Correction correction) {
		exchange(new OpenCheckRequest(correction));
		exchange(new AddGoodsRequest(correction));
		CloseCheckResponse result = exchange(new CloseCheckRequest(correction));

		correction.setFiscalDocumentNumber(result.getFiscalDocNum());
		correction.setFiscalDocumentSign(result.getFiscalSign());
	}

	/**
	 * Sends one AddGoodsRequest per goods item, in list order; a failure stops the loop with
	 * earlier items already added.
	 */
	public void addPositions(Check check, MercuryInfo info) {
		for (Goods goods : check.getGoods()) {
			exchange(new AddGoodsRequest(check, goods, info));
		}
	}

	public void fiscalizeSum(Long checkSumEnd) {
		exchange(new AddGoodsRequest(checkSumEnd));
	}

	/**
	 * Copies the fiscal document number, the fiscal sign and the print date from the close reply
	 * into the check.
	 */
	public void closeDocument(Check check) {
		CloseCheckResponse result = exchange(new CloseCheckRequest(check));
		check.setFiscalDocumentNumber(result.getFiscalDocNum());
		check.setFiscalDocumentSign(result.getFiscalSign());
		check.setDateForPrint(result.getDateForPrint());
	}

	public GetDriverInfoResponse getDriverInfo() {
		return driverInfo;
	}

	public GetCommonInfoResponse getCommonInfo() {
		return exchange(new GetCommonInfoRequest());
	}

	public GetRegistrationInfoResponse getRegistrationInfo() {
		return exchange(new GetRegistrationInfoRequest());
	}

	/**
	 * Evicts the entry keyed by a fresh instance of the class, which matches only when that
	 * class's equality makes a new instance equal to the cached key; instantiation failures are
	 * logged, not thrown.
	 */
	private void resetCache(Class<GetStatusRequest> requestClass) {
		try {
			exchangeCache.invalidate(requestClass.newInstance());
		} catch (Exception e) {
			LOG.warn("Can't delete {} from cache", requestClass.getSimpleName(), e);
		}
	}

	public void printEgaisSlip(EgaisDocument egaisDocument) {
		exchange(new PrintEgaisSlipRequest(egaisDocument));
	}

	public void printXReport() {
		exchange(new PrintReportRequest());
	}

	public RegistrationResponse fnRegistration(RegistrationData data) {
		return exchange(new RegistrationRequest(data));
	}

	public RegistrationResponse closeFN(Cashier cashier) {
		return exchange(new CloseFNRequest(cashier));
	}
}
