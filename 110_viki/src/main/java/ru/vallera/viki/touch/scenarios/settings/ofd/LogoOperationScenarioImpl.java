/*
 * Runs one of two logo operations on the fiscal printer, chosen by the operation type: uploading
 * an image file as the logo, or removing the stored logo. Uploading first asks the file-selection
 * scenario for a path, starting at the USB storage root when a drive is present and at the
 * exchange catalog otherwise. It then sends the file to the printer and offers a test print.
 * Removal asks for confirmation first. Successful paths end with completeScenario, while cancel
 * and printer-error paths end with completeScenarioVoidResult after showing the exception message.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.SelectFileScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.LogoOperationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

public class LogoOperationScenarioImpl implements LogoOperationScenario {

	private FiscalPrinter fp;
	private USBStorageDaemon usbStorageDaemon;

	@UI
	private DialogManager dialogManager;
	@Use
	private SelectFileScenario selectFileScenario;

	@Override
	public void init() {
		DaemonManager.getWhenAvailable(USBStorageDaemon.class, daemon -> usbStorageDaemon = daemon);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> fp = printer);
	}

	@Override
	public void executeSynced(OperationType operationType) {
		switch (operationType) {
			case PUT_LOG:
				putLogo();
				break;
			case REMOVE_LOGO:
				removeLogo();
				break;
			// Any other operation type does nothing, and the scenario is not completed from this
			// method.
			default:
		}
	}

	private void putLogo() {
		Path imagePath = selectFileScenario.runWith(
				usbStorageDaemon.isUsbStorageExists()
						? usbStorageDaemon.getUSBStorageRoot()
						: StartConstants.EXCHANGE_CATALOG
		).orElse(null);
		// An empty selection completes the scenario without a result and never touches the
		// printer.
		if (imagePath != null) {
			doPutLogo(imagePath);
		} else {
			completeScenarioVoidResult();
		}
	}

	private void doPutLogo(Path imagePath) {
		try {
			dialogManager.showSpinner(V.L("Settings.SaleRules.PutLogo.WaitPlease"));
			final BufferedImage dialogImage = fp.putLogo(imagePath);
			// The success dialog previews the image returned by putLogo. Its first button runs a
			// test print of the same file, and the second simply completes the scenario.
			dialogManager.showDialog(DialogsCommons.getSimpleDialog(DialogStyle.SUCCESSFUL, DialogImage.OK, dialogImage,
					V.L("Settings.SaleRules.PutLogo.Complete"), "", V.L("Common.Buttons.PrintBarcode"), () -> testPrint(imagePath),
					V.L("Common.Buttons.GotIt"), this::completeScenario));
		} catch (Exception e) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), this::completeScenarioVoidResult));
		}
	}

	private void testPrint(Path imagePath) {

		// When the printer reports a cutter, an empty service document is printed before the test
		// text.
		if (fp.getInfo().hasCutter()) {
			fp.printServiceDocument(new SimpleServiceDocument(Collections.emptyList()));
		}
		fp.printServiceDocument(new SimpleServiceDocument(Stream.of(
				"Проверка печати логотипа",
				"Файл: " + imagePath.getFileName()
		).collect(Collectors.toList())));

		completeScenario();
	}

	private void removeLogo() {
		dialogManager.showDialog(DialogsCommons.warnConfirmation(DialogImage.PRINTER, V.L("Common.Buttons.Confirm"),
				V.L("Settings.SaleRules.RemoveLogo.Question"), "", this::doRemoveLogo, this::completeScenarioVoidResult));
	}

	private void doRemoveLogo() {
		try {
			fp.removeLogo();
			dialogManager.showDialog(DialogsCommons.getOkThanks(V.L("Settings.SaleRules.RemoveLogo.Complete"), "", this::completeScenario));
		} catch (Exception e) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), this::completeScenarioVoidResult));
		}
	}
}
