/*
 * Checks at start-up whether the fiscal printer's license is active and, when it is not, warns the
 * operator before start-up continues. The check runs only when fp.getInfo().useFN() is true and
 * the product is not embedded. Otherwise, or when the license is active, the scenario completes
 * with checkService.isShiftOpened(). Expired and inactive licenses get separate warnings. Both
 * offer cancel and a More path to an instructions card whose only visible button also cancels.
 * Cancel completes with the shift-open flag as well, while a FiscalPrinterException completes with
 * no result.
 */
package ru.vallera.viki.touch.scenarios.loader;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.viki.core.scenarios.loader.CynelinStartKeyValidatorScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscal;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardRichText;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.utils.formatters.Pattern;

public class CynelinStartKeyValidatorScenarioImpl implements CynelinStartKeyValidatorScenario {
	private static final Logger log = LoggerFactory.getLogger(CynelinStartKeyValidatorScenarioImpl.class);
	
	/**
	 * Both beans are set by init callbacks and are read in validate and cancel.
	 */
	private FiscalPrinter fp;
	private CheckService checkService;
	
	@UI
	private DialogManager dialogManager;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> this.fp = printer);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, cs -> this.checkService = cs);
	}
	
	@Override
	public void executeSynced() {
		// Only FiscalPrinterException is caught. It is logged as a warning, and start-up goes on
		// with a void result rather than the boolean one.
		try {
			validate();
		} catch (FiscalPrinterException e) {
			log.warn("Fiscal printer exception on start", e);
			completeScenarioVoidResult();
		}
	}
	
	private void validate() {
		if (fp.getInfo().useFN() && !StartProductInfo.getInstance().isEmbedded()) {
			LicenseState licenseState = fp.getLicenseState(7);
			// An active license ends the check without any dialog.
			if (licenseState.isActive()) {
				completeScenario(checkService.isShiftOpened());
				return;
			}
			
			SimpleDialogEntity dialog;
			// Any state that is neither active nor expired falls to the inactive warning.
			if (licenseState.isExpired()){
				dialog = DialogsFiscal.alertCynelinStartKeyRequired(
						V.L("CynelinStartKey.Warning.Title.Expired"),
						V.L("CynelinStartKey.Warning.Description.Expired", Optional.ofNullable(licenseState.getExpireDate()).map(expireDate -> expireDate.format(Pattern.DDMMYYYY_dots.formatter())).orElse("")),
						V.L("Common.Buttons.More"),
						this::cancel,
						this::showInstructionsDialog
				);
			} else {
				dialog = DialogsFiscal.alertCynelinStartKeyRequired(
						V.L("CynelinStartKey.Warning.Title.Inactive"),
						V.L("CynelinStartKey.Warning.Description.Inactive"),
						V.L("Common.Buttons.More"),
						this::cancel,
						this::showInstructionsDialog
				);
			}
			
			// The scenario stays open here; it completes only when the operator reaches cancel.
			dialogManager.showDialog(dialog);
			return;
		}
		completeScenario(checkService.isShiftOpened());
	}
	
	/**
	 * Shared by the warning dialogs and the instructions card, so every exit through them reports
	 * whether a shift is open.
	 */
	private void cancel() {
		completeScenario(checkService.isShiftOpened());
	}
	
	private void showInstructionsDialog(){
		CardInputDialogInfo dialogInfo = new CardInputDialogInfo()
				.setHeader(V.L("CynelinStartKey.Instructions.Title"))
				.setAdditionalStyle("make-order");
		
		CardRichText text1 = new CardRichText(V.L("CynelinStartKey.Instructions.Text1"));
		CardRichText text2 = new CardRichText(V.L("CynelinStartKey.Instructions.Text2"));
		
		// The left action is built from an empty DialogActionInfo and hidden, so "Got it" is the
		// only way out, and it leads to cancel.
		CardInputDialogEntity content = new CardInputDialogEntity(dialogInfo)
				.setLeftAction(new DialogServerAction(
						new DialogActionInfo()
				).setVisible(false))
				.setRightAction(
						new DialogServerAction(
								(Runnable) this::cancel,
								VikiStringProperty.of(V.L("Common.Buttons.GotIt")))
				)
				.addItems(text1, text2);
		
		dialogManager.showDialog(content);
	}
}
