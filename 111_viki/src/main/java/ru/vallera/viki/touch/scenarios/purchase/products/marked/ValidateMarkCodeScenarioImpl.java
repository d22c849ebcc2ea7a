package ru.vallera.viki.touch.scenarios.purchase.products.marked;

import static ru.vallera.viki.gwt.dialogs.collection.DialogsCommons.getErrorGotItBad;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.warnValidateCIS;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.MarkCodeValidationException;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ValidateMarkCodeParam;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ValidateMarkCodeResult;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ValidateMarkCodeScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Checks a marking code in the fiscal storage (and the OISM) before it goes into the check, then
 * accepts it there: the result carries tag 2106 that the printer gives on accepting and the check's
 * message. A refused code is shown to the cashier; one the printer lets sell unconfirmed may be
 * skipped (accepted as is), otherwise the scenario ends with no result.
 */
public class ValidateMarkCodeScenarioImpl implements ValidateMarkCodeScenario {

	private final Logger log = LoggerFactory.getLogger(getClass());

	@UI private DialogManager dialogManager;

	private FiscalPrinter fp;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	@Override
	public void executeSynced(ValidateMarkCodeParam param) {
		// Tag 2003, planned status: 1/3 a piece sold/returned, 2/4 a measured part sold/returned.
		int partialContent = Optional.ofNullable(param.getPartialContent()).orElse(0);
		int tag_2003 = partialContent > 0 ? (param.isRefund() ? 4 : 2) : (param.isRefund() ? 3 : 1);
		String message;
		try {
			dialogManager.showSpinner(V.L("Purchase.AddPosition.Request"));
			message = fp.validateMarkCode(param.getMarkCode().getBarcode(), tag_2003, param.getQuantity(), partialContent,
					param.getValidateInOISMMode(), param.getMeasureTag());
			log.info("Mark code {} validated: {}", param.getMarkCode().getBarcode(), message);
		} catch (MarkCodeValidationException e) {
			log.warn("Mark code {} not validated: {}", param.getMarkCode().getBarcode(), e.getMessage());
			dialogManager.hideSpinner();
			dialogManager.showDialog(warnValidateCIS(
					V.L("Purchase.OpenTare.Error.CheckMarkCode"),
					e.getMessage(),
					null,
					this::completeScenarioVoidResult,
					e.canSkip() ? (() -> accept(e.getMessage())) : null,
					null
			));
			return;
		} catch (Exception e) {
			log.error("Error on validate mark code", e);
			dialogManager.hideSpinner();
			dialogManager.showDialog(getErrorGotItBad(V.L("Purchase.OpenTare.Error.CheckMarkCode"), e.getMessage(), this::completeScenarioVoidResult));
			return;
		}
		accept(message);
	}

	private void accept(String message) {
		int tag_2106;
		try {
			tag_2106 = fp.acceptMarkCode();
		} catch (Exception e) {
			log.error("Error on accept mark code", e);
			dialogManager.hideSpinner();
			dialogManager.showDialog(getErrorGotItBad(V.L("Purchase.OpenTare.Error.CheckMarkCode"), e.getMessage(), this::completeScenarioVoidResult));
			return;
		}
		dialogManager.hideSpinner();
		completeScenario(new ValidateMarkCodeResult(tag_2106, message));
	}
}
