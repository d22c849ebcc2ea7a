/*
 * Drives the NewPay SBP edit page from start to finish. A properties file points the plugin at a
 * local NewPayStandIn, and the test waits for the plugin to get an account key. It then runs the
 * page through SettingsUi in its own thread, flips the print-slips toggle, probes the token
 * validator, finishes the page and reads the saved settings back.
 */
package ru.vallera.viki.touch.scenarios.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.cynelin.newpay.NewPaySBP;
import ru.cynelin.newpay.NewPaySettings;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.standin.NewPayStandIn;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.newpay.NewPayEditScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.newpay.NewPayManageAccountsScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.newpay.NewPaySelectAccountScenarioImpl;

/**
 * A payment system's page (NewPay SBP, against its stand-in on 127.0.0.1) saves what is changed on
 * it, refuses a malformed token, and checks the connection when it is left.
 */
class PaymentSystemPagesTest {

	@Test
	void newPayPageSavesItsSettingsAndChecksTheConnectionOnLeaving() throws Exception {
		NewPayStandIn standIn = new NewPayStandIn(0);
		Path config = Paths.get("config");
		Files.createDirectories(config);
		// Written before NewPaySBP is constructed, so its settings carry the NewPayStandIn's base
		// URL as agent_host.
		Files.writeString(config.resolve("newpay-sbp.properties"), "agent_host=" + standIn.getBaseUrl()
				+ "\napi-key=test\nuser-token=123456789012345678\n");
		try {
			NewPaySBP plugin = new NewPaySBP();
			// Polls every 100 ms for at most 100 rounds, about 10 s, and stops early once
			// getAccountKey() is non-null; running out of rounds does not fail the test.
			for (int i = 0; i < 100 && plugin.getAccountKey() == null; i++) {
				Thread.sleep(100);
			}
			SettingsUi.beans(Map.of(PaymentSystem.class, mock(PaymentSystem.class)));
			SettingsUi ui = new SettingsUi();
			NewPayEditScenarioImpl page = new NewPayEditScenarioImpl();
			ui.join(page, new NewPaySelectAccountScenarioImpl(), new NewPayManageAccountsScenarioImpl());
			// runWith does not return until the page is left, so it runs off the test thread; the
			// Future is awaited only after onFinishEvent.
			Future<?> run = SettingsUi.inUiThread(() -> page.runWith(plugin));

			SettingsPageEntity shown = ui.page(V.L("Settings.PaymentSystem.PrintSlips"));
			ToggleSettingsItem printSlips = SettingsUi.item(shown, V.L("Settings.PaymentSystem.PrintSlips"));
			printSlips.onChangeProperty().setFromClient(false);
			EditableSettingsItem token = SettingsUi.item(shown, V.L("Settings.PaymentSystem.UserToken"));
			// Only the validator is probed: a 5-digit token is refused and the 18-digit one from
			// the file is accepted; nothing is typed into the item.
			assertFalse(token.getApplyValidator().validate("12345"));
			assertTrue(token.getApplyValidator().validate("123456789012345678"));

			page.onFinishEvent();
			run.get(20, TimeUnit.SECONDS);
			// The print-slip flag comes from a fresh NewPaySettings load, so this checks what
			// reached the file, not the toggle in memory.
			assertEquals(Optional.empty(), ScenarioExecutionManager.getCurrentScenario());
			assertFalse(new NewPaySettings().load().isUsePrintSlip());
		} finally {
			// Runs even on failure: the NewPayStandIn is stopped and the properties file removed,
			// but the config directory is kept.
			standIn.stop();
			Files.deleteIfExists(config.resolve("newpay-sbp.properties"));
		}
	}
}
