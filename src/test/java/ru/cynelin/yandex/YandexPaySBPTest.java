/*
 * Runs one YandexPaySBP plugin inside a PaymentSystemModule against a YandexPayStandIn server,
 * whose base URL is written into config/yandex-pay-sbp.properties under the current directory. A
 * sale gets its QR code from the module, and the server is told to mark it paid or declined. The
 * module or the plugin then reports the status, and the paid sale's token, carried in ext data,
 * drives the refund.
 */
package ru.cynelin.yandex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankAuthorizationException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.payments.PaymentExtDataKey;
import ru.cynelin.internet.PaymentSystemModule;
import ru.cynelin.payment_systems.PaymentSystemSaleData;
import ru.cynelin.standin.YandexPayStandIn;

/**
 * An SBP payment by QR through Yandex Pay (the payment systems module and its default plugin)
 * against the stand-in on 127.0.0.1, then its refund; a declined payment and the refund of an
 * unpaid one are refused.
 */
class YandexPaySBPTest {
	private static YandexPayStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new YandexPayStandIn(0);
		Path config = Paths.get("config");
		Files.createDirectories(config);
		// agent_host takes the server's base URL, so every plugin request in this test goes to
		// 127.0.0.1.
		Files.writeString(config.resolve("yandex-pay-sbp.properties"), "agent_host=" + standIn.getBaseUrl()
				+ "\napi-key=test\nuser-token=123456789012345678\npos-key=POS-1\n");
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	@Test
	void qrSaleIsPaidAndRefundedAndADeclinedOneIsRefused() throws Exception {
		YandexPaySBP plugin = new YandexPaySBP();
		PaymentSystemModule module = new PaymentSystemModule(Collections.singletonMap(plugin.getProvider(), plugin));
		module.innerStart();

		PaymentSystemSaleData sale = saleData(12345L);
		String qr = module.getSaleQRCode(sale);
		// The QR text is the server's prefix plus the client token, which shows that getSaleQRCode
		// has filled getClientToken on the sale object.
		assertEquals("https://qr.nspk.example/" + sale.getClientToken(), qr);
		standIn.pay(sale.getClientToken());
		// waitOrderStatus returns once the server has marked the payment; the amount 12345 comes
		// back unchanged.
		AuthorizationData paid = module.waitOrderStatus(sale);
		assertTrue(paid.isStatus());
		assertEquals(12345L, paid.getAmount());
		assertEquals(sale.getClientToken(), paid.getExtData(PaymentExtDataKey.SALE_TOKEN));

		RefundData refund = refundData(paid.getExtData(PaymentExtDataKey.SALE_TOKEN));
		assertTrue(module.refund(refund).isStatus());

		// The second sale differs only in its amount of 500; it gets a QR code but is declined
		// instead of paid.
		PaymentSystemSaleData declined = saleData(500L);
		module.getSaleQRCode(declined);
		standIn.decline(declined.getClientToken());
		// Here the status is asked of the plugin directly, and the decline surfaces as
		// BankAuthorizationException.
		assertThrows(BankAuthorizationException.class, () -> plugin.getPaymentStatus(declined));
		assertThrows(BankException.class, () -> module.refund(refundData(declined.getClientToken())));
	}

	private static PaymentSystemSaleData saleData(long amount) {
		PaymentSystemSaleData sale = new PaymentSystemSaleData();
		sale.setBankId(YandexPaySBP.PROVIDER_NAME);
		sale.setAmount(amount);
		return sale;
	}

	private static RefundData refundData(String saleToken) {
		RefundData refund = new RefundData();
		refund.setBankId(YandexPaySBP.PROVIDER_NAME);
		// The original amount is always 12345, the paid sale's amount, even when refunding the
		// declined 500 sale.
		refund.setOriginalSaleTransactionAmount(12345L);
		refund.addExtData(PaymentExtDataKey.SALE_TOKEN, saleToken);
		return refund;
	}
}
