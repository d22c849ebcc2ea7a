/*
 * Implements the lottery service by sending each operation as a request object through
 * LotteryServerHelper and reading its flags and sale-place identity from LotterySettings and the
 * shop's cash settings. On construction it asynchronously checks certificate expiry and loads the
 * product codes, which barcode recognition later matches by prefix. Every server operation except
 * the product list first calls validate(), which requires either a configured sale place or both
 * INN and KPP. The sale-place string sent to the server is the configured value or, failing that,
 * INN and KPP joined by a hyphen.
 */
package ru.cynelin.lottery;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.lang.V;
import ru.cynelin.lottery.domain.CancelRequest;
import ru.cynelin.lottery.domain.GetProductListRequest;
import ru.cynelin.lottery.domain.GetProductListResponse;
import ru.cynelin.lottery.domain.GetProductRequest;
import ru.cynelin.lottery.domain.HoldWinRequest;
import ru.cynelin.lottery.domain.HoldWinResponse;
import ru.cynelin.lottery.domain.RegistrationRequest;
import ru.cynelin.lottery.domain.RegistrationResponse;
import ru.cynelin.lottery.domain.ResendSmsRequest;
import ru.cynelin.lottery.domain.SalePlaceCheckRequest;
import ru.cynelin.lottery.domain.SendStatusWinRequest;
import ru.cynelin.lottery.domain.ValidateRequest;
import ru.cynelin.lottery.domain.ValidateResponse;
import ru.cynelin.lottery.domain.VerifyTicketWinRequest;
import ru.cynelin.lottery.domain.VerifyTicketWinResponse;
import ru.cynelin.lottery.domain.objects.LotteryPaymentStatus;
import ru.cynelin.lottery.domain.objects.LotteryProduct;
import ru.cynelin.lottery.domain.objects.LotteryPurchaseData;
import ru.cynelin.lottery.domain.objects.LotteryValidateParams;
import ru.cynelin.lottery.exception.NeedRegisterException;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class LotteryModule implements LotteryService {
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final LotteryServerHelper helper;
	private final CashSettings cashSettings;
	private final LotterySettings settings;
	/**
	 * Product-code prefixes used by getProductCodeByBarcode; filled by the background task and
	 * again by setActive(true), which append rather than replace, so this list stays empty until
	 * one of those loads succeeds.
	 */
	private final List<String> productCodes = new ArrayList<>();

	public LotteryModule() {
		this(new LotteryServerHelper(),
				SettingsManager.getSettings(CashSettings.class),
				SettingsManager.getSettings(LotterySettings.class));
	}

	/**
	 * The background task swallows every exception with a warning, so construction never fails on
	 * network errors; barcodes just go unrecognised until product codes arrive.
	 */
	public LotteryModule(LotteryServerHelper helper, CashSettings cashSettings, LotterySettings settings) {
		this.helper = helper;
		this.cashSettings = cashSettings;
		this.settings = settings;
		CoreExecutor.runAsync(() -> {
			try {
				validateCertificates();
				productCodes.addAll(getProductList().stream()
						.map(LotteryProduct::getProductCode)
						.collect(Collectors.toList()));
			}catch (Exception e){
				log.warn("Can't detect product list. Exception is {}", e.getMessage());
			}
		}, getClass());
	}

	/**
	 * getLotteryCertificates returns an empty list for plain HTTP or an unreachable host, so in
	 * those cases nothing is logged.
	 */
	private void validateCertificates() {
		// warn about certificates that expire within 30 days or have already expired
		List<String> certificateWarnings = helper.getLotteryCertificates().stream()
				.filter(cert -> Now.localDateTime().plusDays(30).isAfter(DateConverters.toLocalDateTime(cert.getNotAfter())))
				.map(this::certToString)
				.collect(Collectors.toList());

		if (!certificateWarnings.isEmpty()) {
			log.warn("ВНИМАНИЕ:\n\t{}", String.join("\n\t", certificateWarnings));
		}
	}

	private String certToString(X509Certificate cert) {
		LocalDateTime expireDate = DateConverters.toLocalDateTime(cert.getNotAfter());
		// toDays truncates toward zero, so only an expiry at least one full day past gives a
		// negative count and the expired wording.
		long duration = Duration.between(Now.localDateTime(), expireDate).toDays();

		if (duration < 0) {
			return String.format("Сертификат выданный «%s» истёк %s",
					cert.getIssuerDN().getName(),
					expireDate.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()));
		} else {
			return String.format("Сертификат выданный «%s» %s (%s)",
					cert.getIssuerDN().getName(),
					CSStringUtils.declension("истекает через %s", duration, "день", "дня", "дней"),
					expireDate.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()));
		}
	}

	public void start() throws CashException {
		// Deactivates only when both the KPP and an explicit sale place are missing; a missing INN
		// alone does not trigger this.
		if (cashSettings.getShopKPP() == null && settings.getSalePlaceInfo() == null) {
			setActive(false);
		}
	}

	@Override
	public boolean validateBarcode(String barcode) {
		return getProductCodeByBarcode(barcode) != null;
	}

	@Override
	public String getProductCodeByBarcode(String barcode) {
		// Only the part before the verification code is length-checked; for example,
		// "123456789012-4321" checks "123456789012", length 12, which passes.
		String checkBarcode = detectVerificationCode(barcode)[0];
		int length = StringUtils.length(checkBarcode);
		if (length != 12 && length != 14 && length != 20 && length != 27) {
			return null;
		}

		// Returns the first product code that prefixes the barcode, so list order decides between
		// overlapping codes; null when none match or the list is still empty.
		return productCodes.stream()
				.filter(p -> StringUtils.startsWith(checkBarcode, p))
				.findFirst()
				.orElse(null);
	}

	@Override
	public String[] detectVerificationCode(String barcode) {
		// Commons Lang split drops empty tokens, so "a--b" also yields two parts; any count other
		// than two returns the whole barcode with a null code.
		String[] result = StringUtils.split(barcode, '-');
		return (result.length == 2) ? result : new String[]{barcode, null};
	}

	public String getSalePlaceInfo() {
		// The INN-KPP fallback is built eagerly even when a configured value wins; with INN
		// 7701234567 and KPP 770101001 the fallback is "7701234567-770101001".
		return ObjectUtils.defaultIfNull(settings.getSalePlaceInfo(), getSalePlaceInfoFromInnKpp());
	}

	@NotNull
	private String getSalePlaceInfoFromInnKpp() {
		String inn = cashSettings.getShopINN();
		String kpp = cashSettings.getShopKPP();
		return inn + "-" + kpp;
	}

	/**
	 * When neither a sale place nor the INN is set, the INN message is thrown first; the KPP
	 * message appears only when the INN is present.
	 */
	private void validate() {
		if (settings.getSalePlaceInfo() != null) return;
		if (cashSettings.getShopINN() != null && cashSettings.getShopKPP() != null) return;

		if (cashSettings.getShopINN() == null) throw new CashException(V.L("Settings.Lottery.InnNotSet"));
		if (cashSettings.getShopKPP() == null) throw new CashException(V.L("Settings.Lottery.KppNotSet"));
	}

	private GetProductListResponse getProductList() {
		return helper.postRequestForObject(new GetProductListRequest(null));
	}

	@Override
	public LotteryProduct getProduct(String productCode) {
		validate();
		return helper.postRequestForObject(new GetProductRequest(productCode));
	}

	@Override
	public ValidateResponse validateTicket(LotteryValidateParams lotteryValidateParams) {
		validate();
		return helper.postRequestForObject(new ValidateRequest(lotteryValidateParams));
	}

	@Override
	public RegistrationResponse registrationTicket(LotteryPurchaseData lotteryPurchaseData) {
		validate();
		return helper.postRequestForObject(new RegistrationRequest(lotteryPurchaseData, getSalePlaceInfo()));
	}

	@Override
	public void cancelTicket(CancelRequest cancelRequest) {
		validate();
		helper.postRequestForObject(cancelRequest.setSalePlaceInfo(getSalePlaceInfo()));
	}

	@Override
	public VerifyTicketWinResponse verifyTicket(LotteryProduct lotteryProduct, String verificationCode) {
		validate();
		// The setter returns the response itself, so the product description given by the caller
		// is copied onto the server's answer and returned in one expression.
		return helper.postRequestForObject(new VerifyTicketWinRequest(lotteryProduct, verificationCode))
				.setProductDescription(lotteryProduct.getProductDescription());
	}

	@Override
	public void resendSms(String ticketNumber) {
		validate();
		helper.postRequestForObject(new ResendSmsRequest(ticketNumber));
	}

	@Override
	public String holdTicketWin(HoldWinRequest request) {
		validate();
		// The pay-place info is set on the caller's request object before sending, and only the
		// payment id from the reply is returned.
		return helper.postRequestForObject(request.setPayPlaceInfo(getSalePlaceInfo())).getPaymentId();
	}

	@Override
	public void sendStatusWin(String operationId, String paymentId, LotteryPaymentStatus paymentStatus) {
		validate();
		helper.postRequestForObject(new SendStatusWinRequest(getSalePlaceInfo(), operationId, paymentId, paymentStatus));
	}

	@Override
	public void checkSalePlaceInfo() {
		try {
			//detect salePlace with api method
			if (settings.getSalePlaceInfo() == null) {
				// The server check runs only when no sale place is configured, using the INN-KPP
				// form.
				helper.getRequestForObject(new SalePlaceCheckRequest(getSalePlaceInfoFromInnKpp()));
			}
		} catch (BaseServerException bse) {
			// A 404 means the sale place is unknown to the server, so the caller gets the
			// registration address for the current environment; any other server error is rethrown
			// unchanged.
			if (bse.getHttpStatus() == 404) {
				throw new NeedRegisterException(isUseProduction() ? LotteryConst.REGISTER_URL_PRODUCTION : LotteryConst.REGISTER_URL_BETA);
			} else {
				throw bse;
			}
		}
	}

	@Override
	public boolean isUseProduction() {
		return settings.isUseProduction();
	}

	@Override
	public void setUseProduction(boolean value) {
		settings.setUseProduction(value);
	}

	@Override
	public boolean isPrintTicket() {
		return settings.isPrintTicket();
	}

	@Override
	public void setPrintTicket(boolean value) {
		settings.setPrintTicket(value);
	}

	@Override
	public boolean isPrintSlip() {
		return settings.isPrintSlip();
	}

	@Override
	public void setPrintSlip(boolean value) {
		settings.setPrintSlip(value);
	}

	@Override
	public boolean isActive() {
		return settings.isActive();
	}

	@Override
	public void setActive(boolean active) {
		settings.setActive(active);
		if (active) {
			try {
				// The product list is reloaded on each activation; failures are logged and leave
				// the existing codes in place.
				productCodes.addAll(getProductList().stream()
						.map(LotteryProduct::getProductCode)
						.collect(Collectors.toList()));
			} catch (Exception e) {
				log.warn("Can't detect product list. Exception is {}", e.getMessage());
			}
		}
	}

	List<String> getProductCodes() {
		return productCodes;
	}
}
