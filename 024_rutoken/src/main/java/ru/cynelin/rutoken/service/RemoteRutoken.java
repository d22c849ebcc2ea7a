/*
 * Server side of the remote Rutoken service: it runs an embedded HTTP or HTTPS server on the
 * master POS port with three basic-auth-protected paths. GET /rutoken/info reports the product
 * version, device serial and certificates. POST /rutoken/sign and /rutoken/decrypt first check the
 * fiscal printer licence, then call the native Rutoken with the serial number and PIN taken from
 * request headers. Every response is a JSON RutokenResponse or RutokenInfoResponse, and the
 * exchange is closed in all cases. recreateServer can be called again to rebuild the server after
 * the settings change.
 */
package ru.cynelin.rutoken.service;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.RutokenSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.rutoken.domain.RutokenDecryptRequest;
import ru.cynelin.start.server.rutoken.domain.RutokenInfoResponse;
import ru.cynelin.start.server.rutoken.domain.RutokenResponse;
import ru.cynelin.start.server.rutoken.domain.RutokenSignRequest;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.StopTimer;

public class RemoteRutoken {
	private final Logger log = LoggerFactory.getLogger(getClass());

	private static final RutokenSettings settings = SettingsManager.getSettings(RutokenSettings.class);

	private static final String CERT_PASSWORD = "<keystore-password>";

	/**
	 * One authenticator with realm "start" is shared by all three paths. It reads the master POS
	 * credentials from settings on each check, so changed credentials apply without a restart.
	 * StringUtils.equals compares null-safely.
	 */
	public static final Authenticator AUTHENTICATOR = new BasicAuthenticator("start") {
		@Override
		public boolean checkCredentials(String userName, String password) {
			return StringUtils.equals(settings.getMasterPosUserName(), userName) && StringUtils.equals(settings.getMasterPosPassword(), password);
		}
	};

	private final DefaultServerMapper mapper = new DefaultServerMapper();

	private final FiscalPrinter fiscalPrinter;

	public RemoteRutoken(FiscalPrinter fiscalPrinter) {
		this.fiscalPrinter = fiscalPrinter;
		recreateServer();
	}

	private HttpServer server;

	/**
	 * The old server is stopped with a zero delay, so exchanges in progress are not waited for. It
	 * is then replaced on the current settings port. Any failure here, such as a busy port or an
	 * unreadable keystore, is only logged, which leaves server null and no endpoint listening.
	 * setExecutor(null) makes the server run handlers on its own default dispatching.
	 */
	public void recreateServer() {
		int serverPort = settings.getMasterPosPort();
		try {
			if (server != null) {
				server.stop(0);
				server = null;
			}
			server = initServer(serverPort);
			server.createContext("/rutoken/info", this::getInfo).setAuthenticator(AUTHENTICATOR);
			server.createContext("/rutoken/sign", exchange -> processRequest(exchange, RutokenSignRequest.class)).setAuthenticator(AUTHENTICATOR);
			server.createContext("/rutoken/decrypt", exchange -> processRequest(exchange, RutokenDecryptRequest.class)).setAuthenticator(AUTHENTICATOR);
			server.setExecutor(null);
			startServer();
		} catch (Exception e) {
			log.error("Can't create HTTPS Server on port {}. {}.message is '{}'", serverPort, e.getClass().getSimpleName(), e.getMessage());
		}
	}

	/**
	 * Starts the server on a CoreExecutor task, so the caller doesn't block. The null check covers
	 * a server that was cleared before the task ran.
	 */
	private void startServer() {
		CoreExecutor.runAsync(() -> {
			if (server != null) {
				server.start();
				int port = server.getAddress().getPort();
				String protocol = port == 80 ? "http" : "https";
				log.debug("Remote Rutoken Server {}://{}:{} has started", protocol, StartSystemInfo.getIpAddress(), port);
			}
		}, getClass());
	}

	/**
	 * Port 80 gives a plain HTTP server, and any other port gives HTTPS. The HTTPS server loads
	 * the JKS keystore from the classpath resource /cynelin.jks and uses that same keystore for
	 * both the key and trust managers.
	 */
	private HttpServer initServer(int serverPort) throws Exception {
		if (serverPort == 80) {
			return HttpServer.create(new InetSocketAddress(serverPort), 0);
		} else {
			HttpsServer result = HttpsServer.create(new InetSocketAddress(serverPort), 0);

			// get the TLS context for the server
			SSLContext sslContext = SSLContext.getInstance("TLS");

			// use jks for the keystore
			char[] password = CERT_PASSWORD.toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream keyStoreStream = getClass().getResourceAsStream("/cynelin.jks")) {
				ks.load(keyStoreStream, password);
			}
			// create a key manager factory and a trust manager factory
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(ks);

			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

			HttpsConfigurator httpsConfigurator = new HttpsConfigurator(sslContext) {
				// Client certificates are not required, and the engine's default cipher suites and
				// protocols are enabled. An exception here is only logged, so the handshake goes
				// ahead with whatever parameters were already set.
				public void configure(HttpsParameters params) {
					try {
						SSLContext context = getSSLContext();
						SSLEngine engine = context.createSSLEngine();
						params.setNeedClientAuth(false);
						params.setCipherSuites(engine.getEnabledCipherSuites());
						params.setProtocols(engine.getEnabledProtocols());

						// Set the SSL parameters
						SSLParameters sslParameters = context.getSupportedSSLParameters();
						params.setSSLParameters(sslParameters);
					} catch (Exception e) {
						log.error("Can't configure HTTPS Server. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
					}
				}
			};
			result.setHttpsConfigurator(httpsConfigurator);
			return result;
		}
	}

	/**
	 * The licence check runs before the request is validated or the token is touched, so an
	 * inactive licence answers 405 without any native call. Both the handler class and the parsed
	 * instance must match a request type; otherwise the request fails with "Unknown Request" and
	 * an HTTP 500.
	 */
	private <T extends BaseRequest<RutokenResponse>> void processRequest(HttpExchange exchange, Class<T> clazz) throws RuntimeException {
		callRutoken(exchange, clazz, request -> {
			//Проверим лицензию ККТ
			checkLicense();

			if (clazz.isAssignableFrom(RutokenSignRequest.class) && request instanceof RutokenSignRequest) {
				RutokenSignRequest signRequest = (RutokenSignRequest) request;
				signRequest.validate();
				// serialNumber and pin come from the first value of each request header, or null
				// when that header has an empty value list.
				String serialNumber = exchange.getRequestHeaders().get("serialNumber").stream().findFirst().orElse(null);
				String pin = exchange.getRequestHeaders().get("pin").stream().findFirst().orElse(null);
				return Rutoken.INSTANCE.nativeSign(
						serialNumber,
						pin,
						signRequest.getSignData(),
						signRequest.isDetached(),
						signRequest.isIncludeCert(),
						signRequest.isDerEncoding()
				);
			} else if (clazz.isAssignableFrom(RutokenDecryptRequest.class) && request instanceof RutokenDecryptRequest) {
				RutokenDecryptRequest decryptRequest = (RutokenDecryptRequest) request;
				decryptRequest.validate();
				String serialNumber = exchange.getRequestHeaders().get("serialNumber").stream().findFirst().orElse(null);
				String pin = exchange.getRequestHeaders().get("pin").stream().findFirst().orElse(null);
				return Rutoken.INSTANCE.nativeDecrypt(serialNumber, pin, decryptRequest.getDecryptData());
			} else {
				throw new RuntimeException("Unknown Request");
			}
		});
	}

	/**
	 * Waits for the printer through ThreadUtils.waitWhileAndThrow, checking every 100 ms for up to
	 * one minute, then asks for its licence state. Any failure, including a null printer or a
	 * timeout, becomes the same CashException with a fixed message.
	 */
	private LicenseState getLicenseState() {
		try {
			ThreadUtils.waitWhileAndThrow(() -> fiscalPrinter != null && fiscalPrinter.isAvailable(), Duration.ofMillis(100), Duration.ofMinutes(1));
			//принтер готов, проверяем лицензию
			return fiscalPrinter.getLicenseState(12);
		} catch (Exception e) {
			throw new CashException("Невозможно проверить лицензию. ККТ недоступна");
		}
	}

	private void checkLicense() {
		LicenseState licenseState = getLicenseState();
		if (!licenseState.isActive()) {
			throw new CashException(licenseState.getForbiddenText());
		}
	}

	/**
	 * Shared POST handling: it parses the body into clazz, runs caller and always answers with a
	 * JSON RutokenResponse. Success gives HTTP 200 with code 0. A CashException (licence) gives
	 * 405, and a RutokenException or any other exception gives 500, with the response code equal
	 * to the HTTP status. A non-POST method or a failure while writing skips the response body.
	 * That case goes to the outer catch, which logs it and rethrows a RuntimeException after the
	 * exchange is closed.
	 */
	private <T extends BaseRequest<RutokenResponse>> void callRutoken(HttpExchange exchange, Class<T> clazz, Function<T, byte[]> caller) throws RuntimeException {
		StopTimer timer = new StopTimer();
		RutokenResponse response = new RutokenResponse();
		//Content-Type
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream output = exchange.getResponseBody()) {
			if (!exchange.getRequestMethod().equalsIgnoreCase("POST")) {
				throw new UnsupportedOperationException();
			}
			// Starts at 500 so that every catch branch that does not reassign it reports an HTTP
			// 500.
			int status = 500;
			try {
				String requestBody = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
				T request;
				try {
					request = mapper.getMapper().readValue(requestBody, clazz);
					log.debug("Try to process POST request from {}:\n{}", exchange.getRemoteAddress(), getLogString(request));
				} catch (Exception parseError) {//log request if cant parse
					log.debug("Try to process POST request from {}:\n{}", exchange.getRemoteAddress(), requestBody);
					throw parseError;
				}
				response.setData(caller.apply(request));

				response.setCode(0);//good status
				response.setErrorMessage(HttpStatus.getMessage(200));
				status = 200;//good http status
			} catch (RutokenException rutokenException) {
				response.setCode(status);
				response.setErrorMessage(rutokenException.getMessage());//user friendly exception
			} catch (CashException cashException) {
				status = 405;
				response.setCode(status);
				response.setErrorMessage(cashException.getMessage());//user friendly exception
			} catch (Exception exception) {
				response.setCode(status);
				response.setErrorMessage(exception.getMessage());//Exception Message
			}
			//Сериализуем ответ в массив байтов
			byte[] responseBytes = mapper.getMapper().writeValueAsBytes(response);
			exchange.sendResponseHeaders(status, responseBytes.length);
			output.write(responseBytes);
			if (status == 200) {
				log.debug("Successfully processed POST request from {} in {}. Response:\n{}", exchange.getRemoteAddress(), timer.getElapsedTimeAsString(), getLogString(response));
			} else {
				log.error("Unsuccessfully processed POST request from {} in {}. Response:\n{}", exchange.getRemoteAddress(), timer.getElapsedTimeAsString(), getLogString(response));
			}
		} catch (Exception e) {
			log.error("Unsuccessfully processed POST request from {} in {}.\n\t{}.Message is '{}'", exchange.getRemoteAddress(), timer.getElapsedTimeAsString(), e.getClass().getSimpleName(), e.getMessage());
			throw new RuntimeException(e.getMessage());
		} finally {
			exchange.close();
		}
	}

	/**
	 * Pretty-printed JSON for the log. A serialization failure returns the exception message
	 * instead, so logging never interrupts a request.
	 */
	private String getLogString(Object object) {
		try {
			return mapper.getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} catch (Exception e) {
			return e.getMessage();
		}

	}

	/**
	 * Answers GET only. A present token gives code 0 and HTTP 200; a missing token gives code 500
	 * from the RutokenException, and any other error gives code 255. Every non-zero code is sent
	 * as HTTP 500, and the version field is filled in before the token is checked. The outer
	 * catch, which covers a wrong method or a write failure, only updates the response object,
	 * which is not sent, and nothing is rethrown.
	 */
	private void getInfo(HttpExchange exchange) {
		RutokenInfoResponse response = new RutokenInfoResponse();
		//Content-Type
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream output = exchange.getResponseBody()) {
			if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
				throw new UnsupportedOperationException();
			}
			try {
				Rutoken info = Rutoken.INSTANCE;
				response.setVersion(StartProductInfo.getInstance().getFullVersionWithProductName());
				if (info.exists()) {
					response.setRutokenSerial(StringUtils.trimToNull(info.getDevice())).assignCertificates(info.getCertificates()).setErrorMessage(HttpStatus.getMessage(200));
					response.setCode(0);
				} else {
					throw new RutokenException("Ключ криптозащиты Рутокен не найден", 500);
				}
			} catch (RutokenException rutokenException) {
				response.setCode(rutokenException.getErrorCode());
				response.setErrorMessage(rutokenException.getMessage());
			} catch (Exception exception) {
				response.setCode(255);
				response.setErrorMessage(exception.getMessage());//Exception Message
			}
			//Сериализуем ответ в массив байтов
			byte[] resp = mapper.getMapper().writeValueAsBytes(response);
			exchange.sendResponseHeaders(response.getCode() == 0 ? 200 : 500, resp.length);
			output.write(resp);
		} catch (Exception e) {
			response.setCode(255);
			response.setErrorMessage(e.getMessage());
		} finally {
			exchange.close();
		}
	}
}
