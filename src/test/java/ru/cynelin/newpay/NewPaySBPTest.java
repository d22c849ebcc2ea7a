/*
 * Runs SBP QR payments through PaymentSystemModule with a single NewPaySBP plugin, configured from
 * config/newpay-sbp.properties, which start() writes. The plugin must have its account key before
 * the module is built around it. waitOrderStatus waits for the payment result, so the test runs it
 * in another thread and triggers the outcome on NewPayStandIn from this one. The SALE_TOKEN of a
 * paid sale is what the refund is keyed by.
 */
package ru.cynelin.newpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankAuthorizationException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.payments.PaymentExtDataKey;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.internet.PaymentSystemModule;
import ru.cynelin.internet.PaymentSystemSettings;
import ru.cynelin.newpay.exception.NewPayNeedCheckTransactionStatusException;
import ru.cynelin.payment_systems.PaymentSystemSaleData;
import ru.cynelin.standin.NewPayStandIn;

/**
 * An SBP payment by QR through NewPay (enabled in the payment systems module) against the stand-in
 * on 127.0.0.1: unpaid until the customer pays, the result comes over the web socket, then the
 * refund; a declined payment and the refund of an unpaid one are refused.
 */
class NewPaySBPTest {
	private static NewPayStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new NewPayStandIn(0);
		Path config = Paths.get("config");
		Files.createDirectories(config);
		Files.writeString(config.resolve("newpay-sbp.properties"), "agent_host=" + standIn.getBaseUrl()
				+ "\napi-key=test\nuser-token=123456789012345678\n");
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
		// the module's default list, as other tests of this run expect it; Yandex Pay's settings
		// would take the NewPay file over as their own
		SettingsManager.getSettings(PaymentSystemSettings.class)
				.setActivePlugins(Collections.singleton(PaymentSystemSettings.YANDEX_PAY_SBP));
		Files.deleteIfExists(Paths.get("config", "newpay-sbp.properties"));
	}

	@Test
	void qrSaleIsPaidOverTheSocketAndRefundedAndADeclinedOneIsRefused() throws Exception {
		NewPaySBP plugin = new NewPaySBP();
		// the plugin takes the only account of the user token in the background
		for (int i = 0; i < 100 && plugin.getAccountKey() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("POS-1", plugin.getAccountKey());
		PaymentSystemModule module = new PaymentSystemModule(Collections.singletonMap(plugin.getProvider(), plugin));
		module.innerStart();
		module.addProcessing(plugin);

		PaymentSystemSaleData sale = saleData(12345L);
		String qr = module.getSaleQRCode(sale);
		// The client token is read only after getSaleQRCode, which has filled it in, and the QR
		// link ends with that token.
		assertEquals("https://qr.nspk.example/" + sale.getClientToken(), qr);
		// Before the customer pays, asking for the status directly throws
		// NewPayNeedCheckTransactionStatusException.
		assertThrows(NewPayNeedCheckTransactionStatusException.class, () -> plugin.getPaymentStatus(sale));
		// The wait is started before the payment is triggered, and get with a 10-second limit
		// keeps a lost result from hanging the test.
		CompletableFuture<AuthorizationData> waiting = CompletableFuture.supplyAsync(() -> module.waitOrderStatus(sale));
		standIn.pay(sale.getClientToken());
		AuthorizationData paid = waiting.get(10, TimeUnit.SECONDS);
		assertTrue(paid.isStatus());
		assertEquals(12345L, paid.getAmount());
		assertEquals(sale.getClientToken(), paid.getExtData(PaymentExtDataKey.SALE_TOKEN));

		AuthorizationData refunded = module.refund(refundData(paid.getExtData(PaymentExtDataKey.SALE_TOKEN)));
		assertTrue(refunded.isStatus());
		assertEquals(BankOperationType.REFUND, refunded.getOperationType());

		PaymentSystemSaleData declined = saleData(500L);
		assertNotNull(module.getSaleQRCode(declined));
		CompletableFuture<AuthorizationData> refused = CompletableFuture.supplyAsync(() -> module.waitOrderStatus(declined));
		standIn.decline(declined.getClientToken());
		ExecutionException e = assertThrows(ExecutionException.class, () -> refused.get(10, TimeUnit.SECONDS));
		// An exception thrown inside supplyAsync comes out of get as an ExecutionException whose
		// cause is the original exception, here BankAuthorizationException.
		assertInstanceOf(BankAuthorizationException.class, e.getCause());
		assertThrows(BankException.class, () -> module.refund(refundData(declined.getClientToken())));
	}

	private static PaymentSystemSaleData saleData(long amount) {
		PaymentSystemSaleData sale = new PaymentSystemSaleData();
		sale.setBankId(NewPaySBP.PROVIDER_NAME);
		sale.setAmount(amount);
		return sale;
	}

	private static RefundData refundData(String saleToken) {
		RefundData refund = new RefundData();
		refund.setBankId(NewPaySBP.PROVIDER_NAME);
		// Both refunds state 12345 as the original amount, which is the first sale's amount,
		// whichever sale they refer to.
		refund.setOriginalSaleTransactionAmount(12345L);
		refund.addExtData(PaymentExtDataKey.SALE_TOKEN, saleToken);
		return refund;
	}
}
