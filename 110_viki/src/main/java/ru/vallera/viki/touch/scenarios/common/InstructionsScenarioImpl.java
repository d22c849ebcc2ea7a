/*
 * Shows an instructions dialog that carries a QR code of the help address, plus a close action and
 * a go-to action. Closing completes the scenario with a null result and hides the menu. Go-to
 * first opens the address in the desktop browser and then completes the same way.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.scenarios.common.InstructionsScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.MenuManager;

public class InstructionsScenarioImpl implements InstructionsScenario {

	private final static Logger LOG = LoggerFactory.getLogger(InstructionsScenarioImpl.class);

	/**
	 * Serves as both the QR code content and the address the browser opens.
	 */
	private final static String QR_CODE_CONTENT = "https://help.pos-vendor.example/hc/ru/categories/200912722";

	@UI
	private DialogManager dialogManager;

	@UI
	private MenuManager menuManager;

	@Override
	public void executeSynced() {
		dialogManager.showDialog(
				DialogsCommons.getInstructionsDialog(this::completeScenarioVoidResult, this::goToAction, QR_CODE_CONTENT)
		);
	}

	@Override
	public void completeScenarioVoidResult() {
		completeScenario(null);
		menuManager.fireHidden();
	}

	private void goToAction() {
		try {
			// A browser failure is only logged, without the exception, and the scenario still
			// completes either way.
			Desktop.getDesktop().browse(new URI(QR_CODE_CONTENT));
		} catch (IOException | URISyntaxException e) {
			LOG.error("Ошибка открытия браузера");
		}
		completeScenarioVoidResult();
	}
}
