package ru.vallera.pos.fiscalprinter.atol;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.catalog.Tax;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.fiscalprinter.FiscalPrinterImpl;
import ru.vallera.pos.fiscalprinter.FiscalPrinterProvidersJobTest;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CorrectionType;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterRegistrationException;
import ru.vallera.pos.fiscalprinter.tlv.FNTag;
import ru.vallera.pos.registration.RegistrationType;

/**
 * The printer jobs through the fiscal printer module with the ATOL plugin on the driver stand-in
 * (stubs/ru/atol/drivers10/fptr).
 */
class AtolPrinterJobTest {

	/** ATOL detects its port on Windows only; here it starts on the port it is given. */
	public static class AtolOnPort extends AtolPrinter {
		@Override
		public boolean startIfConfigured(long detectTimeout) {
			setPort("COM9");
			start();
			return true;
		}
	}

	@Test
	void shiftReceiptCashInAndReports(@TempDir Path dir) throws Exception {
		String out = FiscalPrinterProvidersJobTest.run(dir, AtolOnPort.class.getName());
		assertTrue(out.contains("provider=AtolOnPort:true:null"), out);
		assertTrue(out.contains("openShift=true"), out);
		// the receipt and the cash-in each make one fiscal document, the Z report closes the shift
		assertTrue(out.contains("sale=1"), out);
		assertTrue(out.contains("cashIn=2"), out);
		assertTrue(out.contains("xReport=true"), out);
		assertTrue(out.contains("zReport=false:3"), out);
		// no key in the settings: only the licences that are always on
		assertTrue(out.contains("licence=true:false"), out);
		assertTrue(Files.exists(dir.resolve("lib/atol/fptr10_log.properties")), out);
	}

	/** The FN jobs: registration, re-registration and closing, the correction receipt, FN documents by number. */
	public static class FnJobs {
		public static void main(String[] args) throws Exception {
			FiscalPrinterImpl fp = FiscalPrinterProvidersJobTest.start(AtolOnPort.class.getName());
			Cashier cashier = new Cashier();
			cashier.setName("Иванов");
			try {
				fp.validateRegistration(registration(RegistrationType.REGISTRATION, cashier));
			} catch (FiscalPrinterRegistrationException e) {
				System.out.println("registerTwice=" + e.getErrorCode());
			}
			long fd = fp.getLastFiscalDocumentNumber();
			fp.fnRegistration(registration(RegistrationType.CHANGE_PARAMETERS, cashier));
			System.out.println("reregistration=" + (fp.getLastFiscalDocumentNumber() - fd) + ":" + fp.getProvider().getInfo().isFNRegistered());
			fp.closeFN(cashier, true, status -> { });
			System.out.println("closeFN=" + (fp.getLastFiscalDocumentNumber() - fd) + ":" + fp.getProvider().getInfo().isFNRegistered());
			fp.fnRegistration(registration(RegistrationType.REGISTRATION, cashier));
			System.out.println("registration=" + (fp.getLastFiscalDocumentNumber() - fd) + ":" + fp.getProvider().getInfo().isFNRegistered());

			fp.printCorrection(new Correction().setCashier(cashier).setCashSum(100.0).setCorrectionType(CorrectionType.SELF)
					.setPurchaseType(PurchaseType.INFLOW).setReasonDate(LocalDate.now()).setReasonNumber("1")
					.setReasonName("Сбой").setTax(Tax.NDS_20).setTaxMode(TaxMode.DEFAULT));
			long last = fp.getLastFiscalDocumentNumber();
			fp.printFNDocument(last);
			System.out.println("correction=" + (last - fd) + ":" + ((Long) fp.getFnDocumentByFd(last).getData().getOnce(FNTag.TAG_1040) - fd));
			try {
				fp.printFNDocument(last + 1);
			} catch (FiscalPrinterException e) {
				System.out.println("unknownFnDocument=refused");
			}
			System.exit(0);
		}

		private static RegistrationData registration(RegistrationType type, Cashier cashier) {
			return new RegistrationData(type).setCashier(cashier).setInn("7700000000").setName("ООО Ромашка")
					.setAddress("Москва").setPaymentPlace("Магазин").setRegNumber("0000000001012345")
					.setTaxModes(EnumSet.of(TaxMode.DEFAULT)).setWorkModes(EnumSet.of(WorkMode.AUTONOMIC));
		}
	}

	@Test
	void fnRegistrationCorrectionAndFnDocuments(@TempDir Path dir) throws Exception {
		String out = FiscalPrinterProvidersJobTest.run(dir, FnJobs.class, null);
		assertTrue(out.contains("provider=AtolOnPort:true:null"), out);
		assertTrue(out.contains("registerTwice=FN_ALREADY_REGISTERED"), out);
		// each FN operation is one fiscal document; closing leaves the FN unregistered until a new registration
		assertTrue(out.contains("reregistration=1:true"), out);
		assertTrue(out.contains("closeFN=2:false"), out);
		assertTrue(out.contains("registration=3:true"), out);
		// the correction receipt is printed and read back from the FN by its number
		assertTrue(out.contains("correction=4:4"), out);
		assertTrue(out.contains("unknownFnDocument=refused"), out);
	}
}
