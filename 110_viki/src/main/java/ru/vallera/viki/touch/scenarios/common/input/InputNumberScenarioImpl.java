/*
 * Asks for a whole number within the parameter's minimum and maximum through a numeric input
 * dialog. It completes the scenario with the parsed Long, or with a void result when the dialog is
 * cancelled.
 */
package ru.vallera.viki.touch.scenarios.common.input;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.core.scenarios.common.input.InputNumberParameter;
import ru.vallera.viki.core.scenarios.common.input.InputNumberScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.BaseAccumulator;
import ru.vallera.viki.gwt.entities.dialog.BucketAccumulator;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketNumeric;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.VikiLang;

public class InputNumberScenarioImpl implements InputNumberScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(InputNumberParameter parameter) {
		// The change listener does nothing; only completion matters, and the single numeric bucket
		// carries the bounds.
		BaseAccumulator accumulator = new BucketAccumulator(s->{}, this::onInputComplete, 
				Collections.singletonList(new BucketNumeric(parameter.getMinValue(), parameter.getMaxValue())));
		// The isNotBlank validator keeps blank input from completing, so onInputComplete receives
		// some text.
		dialogManager.showInputDialog(DialogsSettings.getBaseSettingsDialogWithCustomizeAction(
				parameter.getPlaceHolder(), "", VikiLang.getString("Common.Buttons.Save"),
				accumulator, StringUtils::isNotBlank, this::completeScenarioVoidResult));
	}

	private void onInputComplete(String stringValue) {
		// Surrounding spaces are trimmed before parsing, so " 42 " completes with 42; text that is
		// not a number would throw NumberFormatException here.
		completeScenario(Long.valueOf(StringUtils.trimToEmpty(stringValue)));
	}
}
