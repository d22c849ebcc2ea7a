/*
 * Drives InternetBankModule with one WebMoney processing against a WebMoneyStandIn server. The
 * server is started once for the class, and its URL is written to config/webmoney.properties. The
 * single test creates a QR invoice and waits for its status on another thread while the server
 * holds it unpaid. It then pays the invoice through the server and refunds it. A second invoice is
 * rejected on the server, and both waiting on it and refunding it must throw BankException. stop
 * shuts the server down and removes the module's own properties file.
 */
package ru.cynelin.internet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankException;
import ru.cynelin.standin.WebMoneyStandIn;

/**
 * A WebMoney QR payment through the internet bank module against the stand-in on 127.0.0.1 (signed
 * XML): the invoice stays unpaid until the customer pays it, then the refund; a rejected invoice
 * and the refund of an unpaid one are refused.
 */
class WebMoneyTest {
	private static WebMoneyStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new WebMoneyStandIn(0);
		// The config directory is relative to the working directory and is created if it does not
		// exist yet.
		Path config = Paths.get("config");
		Files.createDirectories(config);
		// The file holds three key=value lines: the server URL, a 12-digit wmid and the posid.
		Files.writeString(config.resolve("webmoney.properties"), "url=" + standIn.getBaseUrl() + "\nwmid=123456789012\nposid=POS1\n");
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
		// 012's payment systems settings would take this file of the module over as their own
		Files.deleteIfExists(Paths.get("config", "internet_bank.properties"));
	}

	@Test
	void qrInvoiceIsPaidAndRefundedAndARejectedOneIsRefused() throws Exception {
		WebMoney webMoney = new WebMoney();
		InternetBankModule module = new InternetBankModule(Collections.singletonList(webMoney));
		module.start();
		module.addProcessing(webMoney);

		InternetSaleData sale = saleData(15000L, 7L);
		String qr = module.getSaleQRCode(sale);
		// The QR text must be the server's prefix followed by the order id that the sale carries
		// after getSaleQRCode.
		assertEquals("https://wm.example/qr/" + sale.getOrderId(), qr);
		CompletableFuture<AuthorizationData> waiting = CompletableFuture.supplyAsync(() -> module.waitOrderStatus(sale));
		// After 1.5 s without a payment, the wait must still be pending, so this test always takes
		// at least that long.
		Thread.sleep(1500);
		assertFalse(waiting.isDone());
		standIn.pay(sale.getOrderId());
		// Once the invoice is paid, the wait must finish within 10 s, with the full 15000 amount
		// and the order id as the reference number.
		AuthorizationData paid = waiting.get(10, TimeUnit.SECONDS);
		assertTrue(paid.isStatus());
		assertEquals(15000L, paid.getAmount());
		assertEquals(String.valueOf(sale.getOrderId()), paid.getRefNumber());

		// The refund uses refundData's fixed 15000, which equals the paid amount.
		assertTrue(module.refund(refundData(paid.getRefNumber())).isStatus());

		InternetSaleData rejected = saleData(500L, 8L);
		module.getSaleQRCode(rejected);
		standIn.reject(rejected.getOrderId());
		// waitOrderStatus fails inside supplyAsync, and get reports that failure as an
		// ExecutionException whose cause is the BankException.
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> CompletableFuture.supplyAsync(() -> module.waitOrderStatus(rejected)).get(10, TimeUnit.SECONDS));
		assertInstanceOf(BankException.class, e.getCause());
		// Refunding the rejected order must fail immediately with BankException.
		assertThrows(BankException.class, () -> module.refund(refundData(String.valueOf(rejected.getOrderId()))));
	}

	/**
	 * Only the bank id, amount and cash transaction id are set here; the order id is read back
	 * from the sale after getSaleQRCode.
	 */
	private static InternetSaleData saleData(long amount, long cashTransId) {
		InternetSaleData sale = new InternetSaleData();
		sale.setBankId("webmoney");
		sale.setAmount(amount);
		sale.setCashTransId(cashTransId);
		return sale;
	}

	private static RefundData refundData(String refNumber) {
		// Every refund passes 15000 and 9 to the constructor and states 15000 as the original sale
		// amount; only the reference number varies.
		RefundData refund = new RefundData(15000L, 9L);
		refund.setBankId("webmoney");
		refund.setRefNumber(refNumber);
		refund.setOriginalSaleTransactionAmount(15000L);
		return refund;
	}
}
