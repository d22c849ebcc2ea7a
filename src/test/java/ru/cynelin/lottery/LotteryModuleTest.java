/*
 * Drives one instant ticket through LotteryModule against LotteryStandIn, with the server address
 * read from config/lottery.properties, which start() writes under the working directory before any
 * module is built. The steps depend on each other. validateTicket supplies the price that
 * registrationTicket then sends, the win is put on the server before verifyTicket asks for it, and
 * cancelTicket is sent with the purchase's operation id.
 */
package ru.cynelin.lottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.lottery.domain.CancelRequest;
import ru.cynelin.lottery.domain.RegistrationResponse;
import ru.cynelin.lottery.domain.ValidateResponse;
import ru.cynelin.lottery.domain.VerifyTicketWinResponse;
import ru.cynelin.lottery.domain.objects.LotteryProduct;
import ru.cynelin.lottery.domain.objects.LotteryPurchaseData;
import ru.cynelin.lottery.domain.objects.LotteryTicketStatus;
import ru.cynelin.lottery.domain.objects.LotteryValidateParams;
import ru.cynelin.standin.LotteryStandIn;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;

/**
 * An instant lottery ticket sold (validated, then registered) and checked for a win through the
 * lottery module against the stand-in on 127.0.0.1; selling it again is refused with the server's
 * message, and a cancelled sale can no longer be checked.
 */
class LotteryModuleTest {
	private static LotteryStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new LotteryStandIn(0);
		Path config = Paths.get("config");
		Files.createDirectories(config);
		// Colons in the URL are written as \:, which the properties format reads back as plain
		// colons.
		Files.writeString(config.resolve("lottery.properties"), "base_url=" + standIn.getBaseUrl().replace(":", "\\:")
				+ "\nsalePlaceInfo=7700000000-770001001\nactive=true\n");
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	@Test
	void ticketIsSoldCheckedAndCancelled() {
		LotteryModule module = new LotteryModule();
		String barcode = LotteryStandIn.INSTANT_CODE + "00042";
		module.setActive(true);
		// The product code is taken from the barcode's prefix, so INSTANT_CODE followed by 00042
		// and -1234 still maps back to INSTANT_CODE.
		assertEquals(LotteryStandIn.INSTANT_CODE, module.getProductCodeByBarcode(barcode + "-1234"));
		LotteryProduct product = module.getProduct(LotteryStandIn.INSTANT_CODE).setBarcode(barcode);
		LotteryPurchaseData purchase = new LotteryPurchaseData().setLotteryProduct(product);

		ValidateResponse validated = module.validateTicket(new LotteryValidateParams(purchase));
		assertEquals(barcode, validated.getTicketNumber());
		// The price confirmed by validation is put on the purchase before registering, and the
		// server then reports 100 as the sold price.
		RegistrationResponse sold = module.registrationTicket(purchase.setTicketPrice(validated.getTicketPrice()));
		assertEquals(barcode, sold.getTicketNumber());
		assertEquals("100", sold.getTicketPrice());
		assertNull(sold.getSlip(product, 42, 56));

		standIn.win(barcode, new BigDecimal("500.00"));
		VerifyTicketWinResponse checked = module.verifyTicket(product, "1234");
		assertEquals(LotteryTicketStatus.WIN, checked.getTicketStatus());
		// The 500.00 win comes back as a long of 50000, that is 500.00 × 100.
		assertEquals(50000L, checked.getTicketPrizeLong());

		ServerUnsuccessfulResponseException again = assertThrows(ServerUnsuccessfulResponseException.class,
				() -> module.validateTicket(new LotteryValidateParams(purchase)));
		// A second validation of the sold barcode fails, and the exception carries the server's
		// text with the barcode in it.
		assertEquals("Билет " + barcode + " уже продан", again.getMessage());

		module.cancelTicket(new CancelRequest(product.getProductCode(), barcode, purchase.getOperationId()));
		// After cancelling, the same check that reported a win is refused.
		assertThrows(ServerUnsuccessfulResponseException.class, () -> module.verifyTicket(product, "1234"));
	}
}
