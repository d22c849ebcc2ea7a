/*
 * Runs a sale and a refund through BankSmartSaleImpl, and a service operation through
 * BankGazPromSP30Impl. Both use a COMPortConnector that connect opens on the port returned by the
 * terminal helper's start. A TerminalDelay of zero removes waits between exchanges, and each test
 * ends with stop.
 */
package ru.vallera.pos.bank.smartsale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import inpas.InpasTerminalStandIn;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.gasprom.BankGazPromSP30Impl;
import ru.vallera.pos.bank.smartsale.connectors.COMPortConnector;

/**
 * Inpas / Gazprom SP30 terminals on a serial line: the terminal stand-in (stubs/inpas) answers on a
 * pseudo-terminal whose port the plugin's COMPortConnector opens. The terminal id is asked first
 * (operation 26), then the operation runs.
 */
class BankSmartSaleImplTest {

	private static COMPortConnector connect() throws Exception {
		COMPortConnector connector = new COMPortConnector();
		// 115200 is the baud rate the connector opens the port at.
		connector.open(InpasTerminalStandIn.start(), 115200);
		return connector;
	}

	@Test
	void saleThenRefundOnInpasTerminal() throws Exception {
		BankSmartSaleImpl inpas = new BankSmartSaleImpl(new TerminalDelay(Duration.ZERO), connect(), null);
		SaleData sale = new SaleData();
		sale.setAmount(12345L);
		sale.setCashTransId(7L);
		AuthorizationData ad = inpas.sale(sale, s -> {});
		assertTrue(ad.isStatus(), ad.getMessage());
		assertEquals(BankOperationType.SALE, ad.getOperationType());
		assertEquals(12345L, ad.getAmount());
		// The terminal id comes from the id request made before the sale.
		assertEquals("00700091", inpas.getTerminalID());
		// The same slip comes back twice, and 12345 prints as 123.45.
		assertEquals(List.of(List.of("INPAS", "ОПЕРАЦИЯ 1", "СУММА: 123.45", "ОДОБРЕНО"),
				List.of("INPAS", "ОПЕРАЦИЯ 1", "СУММА: 123.45", "ОДОБРЕНО")), ad.getSlips());

		RefundData refund = new RefundData();
		refund.setAmount(2345L);
		refund.setCashTransId(8L);
		// The refund points at the sale by its reference number and authorization code.
		refund.setRefNumber(ad.getRefNumber());
		refund.setAuthCode(ad.getAuthCode());
		AuthorizationData back = inpas.refund(refund, s -> {});
		assertTrue(back.isStatus(), back.getMessage());
		assertEquals(BankOperationType.REFUND, back.getOperationType());
		assertEquals(2345L, back.getAmount());
		// The third slip line shows the refund amount: 2345 → 23.45.
		assertEquals("СУММА: 23.45", back.getSlips().get(0).get(2));
		inpas.stop();
	}

	@Test
	void gazpromLoadsTerminalProperties() throws Exception {
		BankGazPromSP30Impl gazprom = new BankGazPromSP30Impl(new TerminalDelay(Duration.ZERO), connect(), null);
		// the first service operation: load the terminal's properties (operation 63, mode 32), accepted on status 1
		List<List<String>> slips = gazprom.getAvailableServiceOperations().get(0).execute(s -> {});
		assertEquals(List.of("INPAS", "ОПЕРАЦИЯ 63", "СУММА: 0.00", "ОДОБРЕНО"), slips.get(0));
		gazprom.stop();
	}
}
