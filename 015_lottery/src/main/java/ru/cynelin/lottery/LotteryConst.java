/*
 * Holds the lottery server's base addresses, the relative endpoint paths appended to them, and two
 * small helpers shared by the module. The endpoint paths are built from three private prefixes, so
 * each public path is relative and is resolved against whichever base address the settings select.
 * The static helpers keep no state.
 */
package ru.cynelin.lottery;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.check.PositionLotteryEntity;
import ru.vallera.pos.check.PurchaseEntity;

public class LotteryConst {
	/**
	 * One of two built-in base addresses; LotterySettings.getBaseURL picks this one or BETA_URL
	 * from the production flag unless an explicit base_url property overrides both.
	 */
	public static final String PRODUCTION_URL = "https://cynelin-partner-api.cloud.nationallottery.ru/partner-api/api/v1";
	public static final String BETA_URL = "https://partner-api-test.nl-dev.ru:8443/partner-api/api/v1";
	public static final BigDecimal MAX_PAYMENT_SUM = BigDecimal.valueOf(1000.00);
	public static final String SALE_PLACE_CHECK_URL = "salesPoints";
	public static final String REGISTER_URL_BETA = "https://ui-manager.cloud.nationallottery.ru";
	public static final String REGISTER_URL_PRODUCTION = "https://ui-manager.cloud.nationallottery.ru";

	private static final String LOTTERY_URL = "lottery";
	private static final String USER_URL = "user";
	private static final String PARTNERS_URL= "partners";

	/**
	 * Each endpoint is prefix plus '/' plus method name; for example, GET_PRODUCT_LIST_URL
	 * evaluates to "partners/getProductList", relative to the base address.
	 */
	public static final String GET_PRODUCT_LIST_URL = PARTNERS_URL + '/' + "getProductList";
	public static final String GET_PRODUCT_URL = PARTNERS_URL + '/' + "getProduct";

	public static final String VERIFY_TICKET_URL = LOTTERY_URL + '/' + "verifyTicketWin";
	public static final String VERIFY_INSTANT_URL = LOTTERY_URL + '/' + "verifyInstantTicketWin";
	public static final String VALIDATE_NUMERIC_COUPON_URL = LOTTERY_URL + '/' + "numericValidateCoupon";
	public static final String VALIDATE_INSTANT_TICKET_URL = LOTTERY_URL + '/' + "instantValidateTicket";
	public static final String VALIDATE_TICKET_URL = LOTTERY_URL + '/' + "validateTicket";
	public static final String VALIDATE_BINGO_COUPON_URL = LOTTERY_URL + '/' + "bingoValidateCoupon";
	public static final String HOLD_TICKET_URL = LOTTERY_URL + '/' + "holdWin";
	public static final String SEND_PAYMENT_STATUS_URL = LOTTERY_URL + '/' + "sendPaymentStatus";

	public static final String REGISTER_NUMERIC_TICKET_URL = USER_URL + '/' + "registerNumericTicketSlip";
	public static final String REGISTER_INSTANT_TICKET_URL = USER_URL + '/' + "registerInstantTicket";
	public static final String REGISTER_BINGO_TICKET_URL = USER_URL + '/' + "registerBingoTicketSlip";
	public static final String REGISTER_BINGO_COUPON_URL = USER_URL + '/' + "registerBingoCouponSlip";
	public static final String REGISTER_PAPER_TICKET_URL = USER_URL + '/' + "registerPaperTicket";
	public static final String RESEND_SMS_URL = USER_URL + '/' + "resendSms";
	public static final String CANCEL_TICKET_URL = USER_URL + '/' + "registerTicketCancel";

	@NotNull
	public static String generateOperationId() {
		// A fresh random UUID string on every call, so two calls never reuse an operation id
		// within normal UUID collision odds.
		return UUID.randomUUID().toString();
	}

	public static List<PositionLotteryEntity> getLotteryPositions(PurchaseEntity purchase, Predicate<PositionLotteryEntity> filter) {
		// Keeps only positions that are PositionLotteryEntity instances, casts them, then applies
		// the caller's predicate; the result is a new list, empty when nothing matches.
		return (List<PositionLotteryEntity>) purchase.getPositions().stream()
				.filter(pos -> pos instanceof PositionLotteryEntity)
				.map(pos -> (PositionLotteryEntity)pos)
				.filter(filter)
				.collect(Collectors.toList());
	}
}
