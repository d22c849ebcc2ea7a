/*
 * Saves the debug log through StartSystemInfo.saveLog while a spinner shows its progress, then
 * passes the saved path to the export scenario as a log report. A failure while saving is logged
 * and shown in an error dialog whose closing ends the scenario, so no export is tried.
 */
package ru.vallera.viki.touch.scenarios.settings.about;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.SaveLogScenario;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Saves the debug log archive (.cslog) into the exchange catalog through StartSystemInfo, then the
 * common export scenario offers it on a USB storage.
 */
public class SaveLogScenarioImpl implements SaveLogScenario {

	private static final Logger log = LoggerFactory.getLogger(SaveLogScenarioImpl.class);

	@Use
	private ExportScenario exportScenario;

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced() {
		Path saved;
		try {
			dialogManager.showSpinner(V.L("Log.SaveDebugLog"));
			// saveLog sends its progress texts to showSpinner; the second callback answers false
			// for every input.
			saved = StartSystemInfo.saveLog(dialogManager::showSpinner, $ -> false);
		} catch (Exception e) {
			log.error("Error on save log", e);
			dialogManager.showDialog(DialogsExport.getErrorDialog(ReportType.LOG.getErrorTitle(), e.getMessage(), this::completeScenario));
			return;
		}
		exportScenario.runWith(new Report(ReportType.LOG, saved));
		completeScenario();
	}
}
