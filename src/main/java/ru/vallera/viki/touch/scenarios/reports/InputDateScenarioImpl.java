package ru.vallera.viki.touch.scenarios.reports;

import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.utils.formatters.Pattern;
import ru.vallera.viki.core.scenarios.reports.InputDateParam;
import ru.vallera.viki.core.scenarios.reports.InputDateScenario;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.DateAccumulator;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * One date typed as day.month.year, starting from the given date. An empty input gives null when the caller allows
 * it, otherwise no result; the dialog's cancel gives no result.
 */
public class InputDateScenarioImpl implements InputDateScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(InputDateParam param) {
		DateAccumulator accumulator = new DateAccumulator(null, s -> {
			if (StringUtils.isNotBlank(s)) {
				completeScenario(LocalDate.parse(s, Pattern.DDMMYYYY_dots.formatter()));
			} else if (param.isCanEmpty()) {
				completeScenario(null);
			} else {
				completeScenarioVoidResult();
			}
		});
		if (param.getDate() != null) {
			accumulator.setInitValue(param.getDate().format(Pattern.DDMMYYYY_dots.formatter()));
		}
		dialogManager.showInputDialog(DialogsSettings.getSelectRangeDialog(V.L("Export.Date"), accumulator, this::completeScenarioVoidResult),
				ShowKeyboardTask.dateTask());
	}
}
