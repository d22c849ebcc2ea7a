/*
 * Asks for a range of longs in a range dialog, prefilled with the parameter's start and finish and
 * bounded by its minimum and maximum. It completes with a ReportRangeLong, or with a void result
 * when cancelled. Two accumulators are used: the unbounded formatter turns the start values into
 * input text and later parses from and to, while the bounded one drives the dialog.
 */
package ru.vallera.viki.touch.scenarios.common.input;

import ru.vallera.viki.core.scenarios.common.input.InputNumberParameter;
import ru.vallera.viki.core.scenarios.common.input.InputRangeScenario;
import ru.vallera.viki.core.utils.ReportRangeLong;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.BucketAccumulator;
import ru.vallera.viki.gwt.entities.dialog.LongRangeAccumulator;
import ru.vallera.viki.gwt.main.UI;

public class InputRangeScenarioImpl implements InputRangeScenario {

	@UI
	DialogManager dialogManager;

	/**
	 * Kept as a field because onInputComplete parses through it; it is replaced on each
	 * executeSynced.
	 */
	private LongRangeAccumulator formatter;

	@Override
	public void executeSynced(InputNumberParameter parameter) {
		formatter = new LongRangeAccumulator(this::onInputComplete);
		// For example, start 5 and finish 10 give "5 — 10"; the formatter's resulting input string
		// then seeds the bounded accumulator.
		formatter.applyString(parameter.getStartValue() + " — " + parameter.getFinishValue());
		BucketAccumulator accumulator = new LongRangeAccumulator(this::onInputComplete, Long.valueOf(parameter.getMinValue()), Long.valueOf(parameter.getMaxValue()));
		accumulator.applyString(formatter.getInputString());
		range(parameter.getPlaceHolder(), accumulator, ShowKeyboardTask.integerRange());
	}

	private void onInputComplete(String s){
		// Null input completes with null instead of a range; otherwise both ends are parsed from
		// the same string by the formatter.
		completeScenario( s==null?null:new ReportRangeLong(formatter.getFrom(s), formatter.getTo(s)) );
	}

	private void range(String title, BucketAccumulator accumulator, ShowKeyboardTask keyboardTask) {
		// The dialog is shown with the integer-range keyboard task, and cancelling completes with
		// a void result.
		dialogManager.showInputDialog(
				DialogsSettings.getSelectRangeDialog(title, accumulator, this::completeScenarioVoidResult),
				keyboardTask);
	}

}
