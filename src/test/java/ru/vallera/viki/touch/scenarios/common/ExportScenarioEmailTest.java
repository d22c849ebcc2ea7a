/*
 * Drives the export scenario's e-mail path with a mocked dialog manager. send() builds the
 * scenario and installs it in the loader's singleton. It captures the input dialog the scenario
 * opens, then types the address into its keyboard accumulator and applies it. mailServer()
 * rewrites the mail settings held by SettingsManager before each case. One test points them at a
 * local SMTP server on a free port, and the other leaves no host at all.
 */
package ru.vallera.viki.touch.scenarios.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.standin.SmtpStandIn;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.ScenarioLoader;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.GwtUIManager;

/**
 * The EDO waybill sent by e-mail from the export screen: the cashier types the address and presses Send, the
 * file goes through the mail server of the settings (the SMTP stand-in on 127.0.0.1); without a mail server
 * the cashier sees the error.
 */
class ExportScenarioEmailTest {

	@Test
	void waybillIsSentToTheTypedAddressWithTheFile(@TempDir Path dir) throws Exception {
		// The file name is checked later in the message data, so it must survive into the mail.
		Path file = Files.writeString(dir.resolve("upd_42.xml"), "<Файл/>");
		// Port 0 lets the SMTP server pick a free port; try-with-resources stops it after the
		// checks.
		try (SmtpStandIn smtp = new SmtpStandIn(0)) {
			mailServer("127.0.0.1", smtp.getPort());
			DialogManager dialogs = send(file);
			// No simple dialog means no error was shown to the cashier.
			verify(dialogs, never()).showDialog(any(SimpleDialogEntity.class));
			assertEquals(1, smtp.getMessages().size());
			SmtpStandIn.Mail mail = smtp.getMessages().get(0);
			assertEquals("shop@example.ru", mail.recipients.get(0));
			assertTrue(mail.data.toString().contains("upd_42.xml"), mail.data.toString());
		}
	}

	@Test
	void withoutMailServerTheCashierSeesTheError(@TempDir Path dir) throws Exception {
		// A port is set but no host, so the scenario has no server to send through and must report
		// it.
		mailServer(null, 25);
		DialogManager dialogs = send(Files.writeString(dir.resolve("upd_43.xml"), "<Файл/>"));
		verify(dialogs).showDialog(any(SimpleDialogEntity.class));
	}

	private static void mailServer(String host, int port) {
		ServerSettings settings = SettingsManager.getSettings(ServerSettings.class);
		// The host is cleared first because the settings object is shared, and a host left by the
		// other test would otherwise carry over.
		settings.getConfig().clearProperty("mailHost");
		if (host != null) {
			settings.getConfig().setProperty("mailHost", host);
		}
		settings.getConfig().setProperty("mailPort", port);
	}

	private static DialogManager send(Path file) throws Exception {
		DialogManager dialogs = mock(DialogManager.class);
		AtomicReference<InputDialogEntity> input = new AtomicReference<>();
		doAnswer(a -> {
			input.set(a.getArgument(0));
			return null;
		}).when(dialogs).showInputDialog(any(), any());
		GwtUIManager ui = mock(GwtUIManager.class);
		when(ui.getDialogManager()).thenReturn(dialogs);
		UIManager.getInstance().eventCashLoad(ui);
		ExportScenarioImpl scenario = new ExportScenarioImpl();
		// the program's scenario set, as the loader keeps it
		Field instance = ScenarioLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field scenarios = ScenarioLoader.class.getDeclaredField("scenarios");
		scenarios.setAccessible(true);
		// Map.of gives an immutable map with only the export scenario, put as a completed future
		// into the loader's singleton so lookups through the loader find this instance.
		scenarios.set(instance.get(null), CompletableFuture.completedFuture(Map.of(ExportScenario.class, scenario)));
		Field field = ExportScenarioImpl.class.getDeclaredField("dialogManager");
		field.setAccessible(true);
		// The scenario is built with new rather than by the loader, so its dialog manager field is
		// set directly to the mock.
		field.set(scenario, dialogs);

		EdoWayBill wayBill = new EdoWayBill();
		wayBill.setNumber("42");
		wayBill.setDate(LocalDateTime.of(2026, 12, 1, 10, 0));
		wayBill.setShipperName("ООО Поставщик");
		// processEMail must open the input dialog during this call, or input.get() below returns
		// null.
		scenario.processEMail(wayBill, file);
		KeyboardAccumulator keyboard = (KeyboardAccumulator) input.get().getAccumulator();
		// applyString fills the accumulator as if typed; applyAction then presses the dialog's
		// action.
		keyboard.applyString("shop@example.ru");
		keyboard.applyAction(); // the Send button
		return dialogs;
	}
}
