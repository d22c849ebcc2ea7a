package ru.cynelin.lottery;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;

import ru.vallera.pos.HardwareModule;
import ru.cynelin.lottery.domain.CancelRequest;
import ru.cynelin.lottery.domain.HoldWinRequest;
import ru.cynelin.lottery.domain.RegistrationResponse;
import ru.cynelin.lottery.domain.ValidateResponse;
import ru.cynelin.lottery.domain.VerifyTicketWinResponse;
import ru.cynelin.lottery.domain.objects.LotteryPaymentStatus;
import ru.cynelin.lottery.domain.objects.LotteryProduct;
import ru.cynelin.lottery.domain.objects.LotteryPurchaseData;
import ru.cynelin.lottery.domain.objects.LotteryValidateParams;

/**
 * Lottery operations offered to the cash register as a hardware module. Barcodes may carry a
 * verification code after a single '-'.
 */
public interface LotteryService extends HardwareModule {

	/**
	 * Доступен ли модуль
	 *
	 * @return доступен ли модуль
	 */
	boolean isActive();

	/**
	 * Задаёт доступен ли модуль
	 *
	 * @param active доступен ли модуль
	 */
	void setActive(boolean active);

	/**
	 * Заполучить является ли штрих код лотереей
	 *
	 * @return является ли штрих код лотереей
	 */
	boolean validateBarcode(String barcode);

	/**
	 * Product code for a lottery barcode, or null when the barcode is not one.
	 */
	String getProductCodeByBarcode(String barcode);

	/**
	 * Заполучить указанный товар
	 *
	 * @return указанный товар
	 */
	LotteryProduct getProduct(String productCode);

	/**
	 * Заполучить проверочные параметры билета лотереи
	 *
	 * @return проверочные параметры билета лотереи
	 */
	ValidateResponse validateTicket(LotteryValidateParams lotteryLicence);

	/**
	 * Заполучить регистрационные параметры билета лотереи
	 *
	 * @return регистрационные параметры билета лотереи
	 */
	RegistrationResponse registrationTicket(LotteryPurchaseData lotteryPurchaseData);

	boolean isUseProduction();

	void setUseProduction(boolean value);

	boolean isPrintTicket();

	void setPrintTicket(boolean value);

	boolean isPrintSlip();

	void setPrintSlip(boolean value);

	void cancelTicket(CancelRequest invoiceNumber);

	VerifyTicketWinResponse verifyTicket(LotteryProduct lotteryProduct, String verificationCode);

	void resendSms(String ticketNumber);

	/**
	 * Returns the payment id from the hold response.
	 */
	String holdTicketWin(HoldWinRequest holdWin);

	void sendStatusWin(String operationId, String paymentId, LotteryPaymentStatus paymentStatus);

	void checkSalePlaceInfo();

	/**
	 * Icon as a PNG data URI, read from icon.png in the implementing class's package. Returns null
	 * when there is no such resource, and the "mdi-qrcode" icon name when reading fails.
	 */
	default String getIcon() {
		return Optional.ofNullable(getClass().getResourceAsStream("icon.png"))
				.map(stream -> {
			try {
				return "data:image/png;base64," + Base64.encodeBase64String(ByteStreams.toByteArray(stream));
			} catch (IOException e) {
				return "mdi-qrcode";
			}
		}).orElse(null);
	}

	/**
	 * Splits "code-verification" into two elements. When there is not exactly one such pair, it
	 * returns the whole input and null.
	 */
	String[] detectVerificationCode(String barcode);
}
