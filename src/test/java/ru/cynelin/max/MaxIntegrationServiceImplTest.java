/*
 * Checks QR codes with MaxIntegrationServiceImpl against MaxStandIn, whose address start() writes
 * to config/max.properties before the service is built. MaxStandIn is loaded beforehand with an
 * adult code, a minor code and an expired one. validateQrCode is expected to reject a plain digit
 * string. validateAdult returns false for a minor but throws MaxIntegrationException for codes
 * that cannot be checked.
 */
package ru.cynelin.max;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.standin.MaxStandIn;
import ru.cynelin.start.max.MaxIntegrationException;

/**
 * The age check of a buyer's Gosuslugi QR code through Max, against the stand-in on 127.0.0.1
 * (config/max.properties base_url): an adult passes, a minor does not, an out-of-date code and an
 * unknown one are refused with the message for the cashier.
 */
class MaxIntegrationServiceImplTest {
	private static final String ADULT = "https://www.gosuslugi.ru/m123/adult";
	private static final String MINOR = "https://www.gosuslugi.ru/m123/minor";
	private static final String EXPIRED = "https://www.gosuslugi.ru/m123/expired";
	private static MaxStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new MaxStandIn(0);
		standIn.addPerson(ADULT, true);
		standIn.addPerson(MINOR, false);
		standIn.expire(EXPIRED);
		Path config = Paths.get("config");
		Files.createDirectories(config);
		Files.writeString(config.resolve("max.properties"), "base_url=" + standIn.getBaseUrl().replace(":", "\\:") + "\n");
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	@Test
	void adultPassesMinorDoesNotAndFailedChecksAreRefused() {
		MaxIntegrationService max = new MaxIntegrationServiceImpl();
		assertTrue(max.validateQrCode(ADULT));
		assertFalse(max.validateQrCode("4601234567893"));

		assertTrue(max.validateAdult(ADULT));
		assertFalse(max.validateAdult(MINOR));

		// The exception carries both a headline and a separate details line for the cashier.
		MaxIntegrationException expired = assertThrows(MaxIntegrationException.class, () -> max.validateAdult(EXPIRED));
		assertEquals("QR-код устарел", expired.getMessage());
		assertEquals("Попросите покупателя обновить QR-код", expired.getDetails());
		// A code never registered on the server is refused with an exception as well, not with
		// false.
		assertThrows(MaxIntegrationException.class, () -> max.validateAdult("https://www.gosuslugi.ru/m123/unknown"));
	}
}
