/*
 * Connects a point-of-sale cash system to a remote payment service by sending JAXB-marshalled XML
 * requests over HTTP POST. The constructor loads a properties file and builds four editable
 * settings. Each setting's change handler updates the matching field and rewrites the file. A sale
 * starts either through initSale (token payment or session) or through getSaleQRCode (QR invoice),
 * and both can store the service's order id on the sale data. waitOrderStatus then polls by that
 * order id until the invoice is paid, fails or polling is stopped. interrupt and waitOrderStatus
 * coordinate through a shared flag, and refund sends a refund for an earlier order.
 */
package ru.cynelin.internet;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.settings.Settings;
import ru.cynelin.internet.objects.base.BaseRequest;
import ru.cynelin.internet.objects.base.BaseResponse;
import ru.cynelin.internet.objects.check.GetOutInvoicesRequest;
import ru.cynelin.internet.objects.check.GetOutInvoicesResponse;
import ru.cynelin.internet.objects.check.OutInvoice;
import ru.cynelin.internet.objects.init.CreateSession;
import ru.cynelin.internet.objects.init.GenerateInvoiceRequest;
import ru.cynelin.internet.objects.init.GenerateInvoiceResponse;
import ru.cynelin.internet.objects.init.InitRequest;
import ru.cynelin.internet.objects.init.InitResponse;
import ru.cynelin.internet.objects.init.QRCodeRequest;
import ru.cynelin.internet.objects.init.TokenPayment;
import ru.cynelin.internet.objects.init.TokenRequest;
import ru.cynelin.internet.objects.init.TokenResponse;
import ru.cynelin.internet.objects.refund.RefundOrder;
import ru.cynelin.internet.objects.refund.RefundRequest;
import ru.cynelin.internet.objects.refund.RefundResponse;
import ru.cynelin.internet.objects.reject.RejectOrder;
import ru.cynelin.internet.objects.reject.RejectOrderRequest;
import ru.cynelin.internet.objects.reject.RejectOrderResponse;
import ru.cynelin.internet.utils.JAXBUtils;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.utils.HTTPManager;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class WebMoney implements InternetBankPlugin {
	/**
	 * Every call through request uses these limits: 30000 ms (30 s) for getting a pooled
	 * connection, connecting and waiting on the socket.
	 */
	private final RequestConfig httpConfig = RequestConfig.custom()
			.setConnectionRequestTimeout(30000)
			.setSocketTimeout(30000)
			.setConnectTimeout(30000)
			.build();
	private Path settingsPath = Settings.CONFIG_PATH.resolve("webmoney.properties");
	private SafeConfiguration settings;
	/**
	 * Keyed by setting name. getProperties hands out this same map, so callers read and edit the
	 * live entries whose handlers write the file.
	 */
	private Map<String, InternetBankProperty> properties = new HashMap<>();
	private String url;
	private String terminalId;
	private String wmid;
	/**
	 * Read and written by both waitOrderStatus and interrupt, so it is atomic. interrupt sets it,
	 * and the poll loop clears it when it exits, which is the signal interrupt waits for.
	 */
	private AtomicBoolean interrupted = new AtomicBoolean(false);
	@Nullable
	private BufferedImage logo;

	public WebMoney() {
		settings = SafeConfiguration.loadProperties(settingsPath);
		if (settings == null) {
			// The plugin cannot work without its settings, so construction fails outright when the
			// file cannot be loaded.
			throw new RuntimeException();
		}
		initLogo();
		initProperties();
	}

	private void initLogo() {
		try {
			// Resolved relative to this class's package. A missing or unreadable image leaves logo
			// null, and getImage then returns null.
			InputStream resource = getClass().getResourceAsStream("webmoney.png");
			logo = resource != null ? ImageIO.read(resource) : null;
		} catch (IOException e) {
			logo = null;
		}
	}

	private void initProperties() {
		terminalId = settings.getString("posid", "N1_WM");
		// Defaulting to an empty string keeps toString calls on this value from failing, and
		// validateProperties then reports it as blank.
		wmid = ObjectUtils.defaultIfNull(settings.getString("wmid"), "");
		url = settings.getString("url", "https://dev.runpay.com/PosIntegration2/ApiService.svc");
		properties.put("wmid", new InternetBankProperty<String>(InternetBankProperty.Type.INTEGER)
				.setName("wmid")
				.setRequired(true)
				.setTitle("Идентификатор участника")
				.setValue(wmid)
				.setValidator(s -> StringUtils.length(s) == 12)
				.setOnChange(s -> {
					settings.setString("wmid", s);
					wmid = s;
					SafeConfiguration.writeProperties(settingsPath, settings);
				}));
		properties.put("posid", new InternetBankProperty<String>(InternetBankProperty.Type.STRING)
				.setName("posid")
				.setRequired(true)
				.setTitle("Идентификатор кассы")
				.setValue(terminalId)
				.setValidator(s -> StringUtils.length(s) > 0 && StringUtils.length(s) < 11)
				.setOnChange(s -> {
					settings.setString("posid", s);
					SafeConfiguration.writeProperties(settingsPath, settings);
					terminalId = s;
				}));
		properties.put("url", new InternetBankProperty<String>(InternetBankProperty.Type.STRING)
				.setName("url")
				.setRequired(true)
				.setTitle("Адрес сервера")
				.setValue(url)
				.setValidator(s -> StringUtils.length(s) > 0)
				.setOnChange(s -> {
					settings.setString("url", s);
					SafeConfiguration.writeProperties(settingsPath, settings);
					url = s;
				}));

		properties.put("paymentMethod", new InternetBankProperty<Method>(InternetBankProperty.Type.ENUM)
				.setName("paymentMethod")
				.setRequired(true)
				.setTitle("Способ приема платежа")
				.setValue(Method.valueOf(settings.getString("paymentMethod", Method.CHEQUE_QR.name())))
				.setOnChange(s -> {
					settings.setString("paymentMethod", s.name());
					SafeConfiguration.writeProperties(settingsPath, settings);
				}));

		// Writes every current value back so that defaults applied above become explicit in the
		// file. Enums are stored by name and other values by toString.
		properties.forEach((key, property) -> settings.setString(key, property.getValue() instanceof Enum ? ((Enum) property.getValue()).name() : property.getValue().toString()));
		SafeConfiguration.writeProperties(settingsPath, settings);
	}


	@Override
	public String getReadableName() {
		return "WebMoney";
	}

	@Override
	public String getProvider() {
		return "webmoney";
	}

	@Override
	public String getIcon() {
		return "viki-webmoney";
	}

	@Override
	public BufferedImage getImage() {
		return logo;
	}

	@Override
	public Map<String, InternetBankProperty> getProperties() {
		return properties;
	}

	@Override
	public void start() throws CashException {
	}

	@Override
	public void stop() throws CashException {
	}

	@NotNull
	private <R extends BaseResponse, P extends BaseRequest> R request(P request, Class<R> responseType) throws Exception {
		R response = JAXBUtils.unmarshal(
				responseType,
				HTTPManager.requestPost(
						request.getUrl(url),
						JAXBUtils.marshal(request),
						httpConfig
				)
		);
		if (response.getResult() != 0) {
			throw new BankException(response.getResultDescription());
		}
		return response;
	}

	@Override
	public void initSale(InternetSaleData saleData) {
		try {
			validateProperties();
			// With a client token, the payment is made directly and the order id comes back from
			// the service. Without one, a session is created for the order id already on the sale
			// data, and the response is used only for its result check.
			if (saleData.getClientToken() != null) {
				TokenRequest request = new TokenRequest();
				request.setReqNumber(saleData.getCashTransId());
				TokenPayment token = new TokenPayment();
				token.setPosId(terminalId);
				token.setToken(saleData.getClientToken());
				// The order id is left null because the service assigns it and returns it in the
				// response.
				token.setOrderId(null);
				token.setAmount(CurrencyUtil.convertMoney(saleData.getAmount()));
				request.setTokenPayment(token);
				TokenResponse response = request(request, TokenResponse.class);
				saleData.setOrderId(response.getTokenPayment().getOrderId());
			} else {
				InitRequest request = new InitRequest();
				request.setReqNumber(saleData.getCashTransId());
				request.setWmId(wmid);
				CreateSession session = new CreateSession();
				session.setPosId(terminalId);
				session.setOrderId(saleData.getOrderId());
				session.setAmount(CurrencyUtil.convertMoney(saleData.getAmount()));
				request.setCreateSession(session);
				request(request, InitResponse.class);
			}
		} catch (BankException e) {
			throw e;
		} catch (Exception e) {
			throw new BankException(e);
		}
	}

	@Override
	public String getSaleQRCode(InternetSaleData saleData) throws BankException {
		validateProperties();
		GenerateInvoiceRequest request = new GenerateInvoiceRequest();
		request.setReqNumber(saleData.getCashTransId());
		request.setWmId(wmid);
		QRCodeRequest qr = new QRCodeRequest();
		qr.setPosId(terminalId);
		qr.setAmount(CurrencyUtil.convertMoney(saleData.getAmount()));
		request.setQrCode(qr);
		try {
			GenerateInvoiceResponse initResponse = request(request, GenerateInvoiceResponse.class);
			saleData.setOrderId(initResponse.getQrCode().getOrderId());
			return initResponse.getQrCode().getQrCode();
		} catch (BankException e) {
			throw e;
		} catch (Exception e) {
			throw new BankException(e);
		}
	}

	@Override
	public AuthorizationData waitOrderStatus(InternetSaleData saleData) {
		validateProperties();
		GetOutInvoicesRequest outInvoicesRequest = new GetOutInvoicesRequest();
		outInvoicesRequest.setPosId(terminalId);
		outInvoicesRequest.setWmId(wmid);
		outInvoicesRequest.setReqNumber(saleData.getCashTransId());
		outInvoicesRequest.setOrderId(saleData.getOrderId());
		try {
			// Cleared on entry so that polling starts from a known state. The finally block clears
			// it again on every exit.
			interrupted.set(false);
			while (!interrupted.get()) {
				GetOutInvoicesResponse outInvoicesResponse = request(outInvoicesRequest, GetOutInvoicesResponse.class);
				// Finds the first invoice whose order id equals the sale's. If none matches yet,
				// the loop sleeps and asks again.
				OutInvoice outInvoice = outInvoicesResponse.getInvoices().stream().filter(i -> Objects.equals(i.getOrderId(), saleData.getOrderId())).findFirst().orElse(null);
				if (outInvoice != null) {
					switch (outInvoice.getState()) {
						case PAID:
							AuthorizationData authData = new AuthorizationData();
							authData.setBankid(getProvider());
							authData.setTerminalId(terminalId);
							authData.setOperationType(BankOperationType.SALE);
							authData.setOperationCode(1L);
							authData.setAmount(CurrencyUtil.convertValue(outInvoice.getAmount()));
							authData.setStatus(true);
							authData.setDate(DateConverters.toDate(Now.localDateTime()));
							authData.setResultCode(outInvoicesResponse.getResult());
							authData.setMessage(outInvoicesResponse.getResultDescription());
							authData.setBankid(getProvider());
							authData.setCashTransId(saleData.getCashTransId());
							// The order id is stored as the reference number, and refund later
							// sends refundData's reference number as the order id.
							authData.setRefNumber(String.valueOf(saleData.getOrderId()));
							return authData;
						// These states mean the outcome is still open, so polling continues.
						case UNPAID:
						case CHECK_ABSENT:
						case ORDER_NOT_FOUND:
							break;
						// A rejection seen while the flag is set returns null. Otherwise control
						// falls through to default and the state's description is thrown.
						case REJECTED:
							if (interrupted.get())
								return null;
						default:
							throw new BankException(outInvoice.getState().getDescription());
					}
				}
				// The flag is checked only at the top of the loop, so stopping takes effect within
				// about one poll of up to 30 s plus this one-second pause.
				ThreadUtils.sleep(1000);
			}
			return null;
		} catch (BankException e) {
			throw e;
		} catch (Exception e) {
			throw new BankException(e);
		} finally {
			interrupted.set(false);
		}
	}

	@Override
	public void interrupt(InternetSaleData saleData) {
		validateProperties();
		try {
			interrupted.set(true);
			// waitOrderStatus clears the flag once it has stopped polling
			while (interrupted.get()) {
				ThreadUtils.sleep(Duration.ofSeconds(1));
			}
			RejectOrderRequest request = new RejectOrderRequest();
			request.setReqNumber(saleData.getCashTransId());
			request.setWmId(wmid);
			RejectOrder rejectOrder = new RejectOrder();
			rejectOrder.setPosId(terminalId);
			rejectOrder.setOrderId(saleData.getOrderId());
			request.setRejectOrder(rejectOrder);
			request(request, RejectOrderResponse.class);
		} catch (Exception e) {
			throw new BankException(e);
		}
	}

	@Override
	public AuthorizationData refund(RefundData refundData) {
		validateProperties();
		RefundRequest refundRequest = new RefundRequest();
		refundRequest.setReqNumber(refundData.getCashTransId());
		refundRequest.setWmId(wmid);
		RefundOrder order = new RefundOrder();
		order.setAmount(CurrencyUtil.convertMoney(refundData.getOriginalSaleTransactionAmount()));
		order.setPosId(terminalId);
		order.setOrderId(refundData.getRefNumber());
		refundRequest.setOrder(order);
		try {
			RefundResponse refundResponse = request(refundRequest, RefundResponse.class);
			AuthorizationData authData = new AuthorizationData();
			authData.setTerminalId(terminalId);
			authData.setBankid(getProvider());
			authData.setOperationType(BankOperationType.REFUND);
			authData.setOperationCode(3L);
			authData.setDate(DateConverters.toDate(Now.localDateTime()));
			authData.setAmount(refundData.getAmount());
			authData.setRefNumber(String.valueOf(refundData.getCashTransId()));
			authData.setCashTransId(refundData.getCashTransId());
			authData.setStatus(true);
			authData.setResultCode(refundResponse.getResult());
			authData.setMessage(refundResponse.getResultDescription());
			return authData;
		} catch (Exception e) {
			throw new BankException(e);
		}
	}

	/**
	 * Collects the titles of required properties whose value is blank when turned into a string.
	 * Each title goes on its own line after a non-breaking-space dash; for example, blank url and
	 * posid give a message listing both titles. Any such gap aborts the operation before a request
	 * is built.
	 */
	public void validateProperties() {
		String message = properties
				.values()
				.stream()
				.filter(p -> p.isRequired() && StringUtils.isBlank(p.getValue().toString()))
				.map(InternetBankProperty::getTitle)
				.collect(Collectors.joining("\n\u00a0-\u00a0"));
		if (StringUtils.isNotBlank(message)) {
			throw new BankException("Не заполнены обязательные параметры:\n\u00a0-\u00a0" + message);
		}
	}
}
