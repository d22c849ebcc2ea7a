/*
 * Runs one Welcome card through WelcomePlugin, whose address comes from config/welcome.properties
 * written by start(). StartLoyalService is a Mockito mock, so the test only verifies that the
 * plugin hands the discounted purchase to it. calculateDiscount leaves the server's purchase id in
 * the EXTERNAL_LOYALTY_PURCHASE_ID ext data. The server's state for that id is what the test
 * asserts after each confirmPurchase, which is why the refund copies the id over. sale() builds a
 * fresh two-position purchase for the card each time it is called.
 */
package ru.cynelin.loyalty.welcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.cynelin.loyalty.domain.DiscountType;
import ru.cynelin.standin.WelcomeStandIn;
import ru.cynelin.start.server.hub.domain.CustomerMeta;

/**
 * A Welcome card through the Welcome plugin against the stand-in on 127.0.0.1 (logging in with
 * the cabinet's credentials): client info with the accumulation discount, a calculated discount
 * (a position split so each unit has a whole-kopeck price) approved with the sale and taken back by
 * its refund, a second calculation discarded; an unknown card is refused.
 */
class WelcomePluginTest {
	private static final String CARD = "10000000001";
	private static WelcomeStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new WelcomeStandIn(0);
		// The card starts with 1500.00 accumulated, and both the approval and the refund are
		// measured against this amount.
		standIn.addClient(CARD, "+79001234567", new BigDecimal("1500.00"));
		Path config = Paths.get("config");
		Files.createDirectories(config);
		Files.writeString(config.resolve("welcome.properties"), "agent_host=" + standIn.getBaseUrl().replace(":", "\\:") + "/\n");
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	@Test
	void cardGivesDiscountThatIsApprovedRefundedOrDiscarded() {
		StartLoyalService loyal = mock(StartLoyalService.class);
		// The anonymous subclass pins the number that getFNNumber returns.
		WelcomePlugin plugin = new WelcomePlugin(loyal) {
			@Override
			public String getFNNumber() {
				return "9999078900012345";
			}
		};

		CustomerMeta client = plugin.getClientInfo(null, null, CARD, null);
		assertEquals(CARD, client.getCard(CARD));
		assertEquals(500L, client.getLoyalData().getDiscount());
		assertThrows(CashException.class, () -> plugin.getClientInfo(null, null, "10000000999", null));

		PurchaseEntity sale = sale();
		plugin.calculateDiscount(sale);
		verify(loyal).applyExternalDiscount(sale);
		// The 5050 kopecks come from two lines: the coffee drops from 100000 to 95000 (5000 off),
		// and three curds at 333 each (999) drop to 949 (50 off).
		assertEquals(5050L, sale.getDiscountValueTotal());
		assertEquals(3, sale.getPositions().size());
		assertEquals(Arrays.asList(2000L, 1000L, 1000L), Arrays.asList(sale.getPositions().get(0).getQnty(), sale.getPositions().get(1).getQnty(), sale.getPositions().get(2).getQnty()));
		// 949 does not divide by three, so the curd line is split into two units at 316 and one at
		// 317 (632 + 317 = 949), with the coffee left between them; quantities are in thousandths,
		// so 3000 becomes 2000 and 1000.
		assertEquals(Arrays.asList(316L, 95000L, 317L), Arrays.asList(sale.getPositions().get(0).getPriceEnd(), sale.getPositions().get(1).getPriceEnd(), sale.getPositions().get(2).getPriceEnd()));
		String remId = sale.getExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID);

		sale.setFiscalDocumentNumber(17L);
		plugin.confirmPurchase(sale, true, message -> { });
		assertEquals("APPROVED", standIn.getState(remId));
		// 2459.49 is 1500.00 plus the 959.49 paid for the discounted purchase (632 + 95000 + 317
		// kopecks).
		assertEquals(new BigDecimal("2459.49"), standIn.getAccumulated(CARD));

		PurchaseEntity refund = new PurchaseEntity().setRefund(true);
		refund.setPurchaseType(PurchaseType.OUTFLOW);
		refund.setSalePurchase(sale);
		refund.setCustomer(sale.getCustomer());
		refund.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID, remId);
		plugin.confirmPurchase(refund, true, message -> { });
		assertEquals("REFUNDED", standIn.getState(remId));
		// compareTo is used because BigDecimal.equals also compares scale, so 1500.00 and 1500.0
		// would count as different.
		assertEquals(0, new BigDecimal("1500.00").compareTo(standIn.getAccumulated(CARD)));

		PurchaseEntity cancelled = sale();
		plugin.calculateDiscount(cancelled);
		plugin.confirmPurchase(cancelled, false, message -> { });
		assertEquals("DISCARDED", standIn.getState(cancelled.getExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID)));
		// Once discarded, the purchase can no longer be confirmed as successful.
		assertThrows(CashException.class, () -> plugin.confirmPurchase(cancelled, true, message -> { }));
	}

	private static PurchaseEntity sale() {
		PurchaseEntity purchase = new PurchaseEntity();
		purchase.setPositions(new ArrayList<>(Arrays.asList(position(1L, "Сырок", 333L, 3000L), position(2L, "Кофе", 100000L, 1000L))));
		purchase.setCustomer(new PurchaseCustomerEntity().setCard(CARD));
		purchase.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE, DiscountType.DISCOUNT.name());
		return purchase;
	}

	private static PositionEntity position(long number, String name, long price, long quantity) {
		PositionEntity position = new PositionEntity().setItem(name).setName(name).setPriceStart(price).setQnty(quantity);
		position.setNumber(number);
		position.setPrecision(1.0);
		return position;
	}
}
