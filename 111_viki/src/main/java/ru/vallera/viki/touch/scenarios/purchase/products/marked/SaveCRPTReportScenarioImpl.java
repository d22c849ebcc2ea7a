/*
 * Builds a Word document with Apache POI from the report data. It has a bold header line, a line
 * with the operation and the current time, and then, for each history step, a bold title followed
 * by that step's headers and body. The document is saved under the exchange catalog, and the
 * export scenario runs only after the write succeeds. Any failure is logged and ends in an alert
 * whose action completes the scenario.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.marked;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.SaveCRPTReportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.server.crpt.CRPTReportData;
import ru.cynelin.server.crpt.HistoryData;
import ru.cynelin.utils.time.Now;

/**
 * Writes the report of a marking code check (its requests, answers and errors) as a Word document
 * into the exchange catalog, then the common export scenario offers it on a USB storage.
 */
public class SaveCRPTReportScenarioImpl implements SaveCRPTReportScenario {

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Use private ExportScenario exportScenario;

	@UI private DialogManager dialogManager;

	@Override
	public void executeSynced(CRPTReportData reportData) {
		// A null or blank file name falls back to "CRPT.docx". The name is resolved against the
		// exchange catalog.
		Path saved = StartConstants.EXCHANGE_CATALOG.resolve(StringUtils.defaultIfBlank(reportData.getFileName(), "CRPT.docx"));
		try (XWPFDocument document = new XWPFDocument()) {
			XWPFRun header = document.createParagraph().createRun();
			header.setBold(true);
			// defaultString replaces only a null header with the operation, so an empty header
			// stays empty.
			header.setText(StringUtils.defaultString(reportData.getReportHeader(), reportData.getOperation()));
			// String concatenation prints a null operation as "null".
			document.createParagraph().createRun().setText(reportData.getOperation() + ", " + Now.localDateTime());
			for (HistoryData step : reportData.getHistory()) {
				XWPFRun title = document.createParagraph().createRun();
				title.setBold(true);
				// Null fields are dropped and the rest are joined by single spaces. For example,
				// with a null URL and duration, the title is the type, method and HTTP status.
				title.setText(Stream.of(step.getType(), step.getMethod(), step.getUrl(), step.getHttpStatus(), step.getDuration())
						.filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(" ")));
				// Headers come before the body, and a null one gets no paragraph.
				for (String text : new String[]{step.getHeaders(), step.getBody()}) {
					if (text != null) {
						document.createParagraph().createRun().setText(text);
					}
				}
			}
			// The catalog may not exist yet; createDirectories does nothing if it is already
			// there.
			Files.createDirectories(saved.getParent());
			try (OutputStream out = Files.newOutputStream(saved)) {
				// The inner try closes the stream, and the outer try closes the document.
				document.write(out);
			}
		} catch (Exception e) {
			log.error("Error on save CRPT report", e);
			// The return skips the export. The scenario completes only when the alert's action
			// runs.
			dialogManager.showDialog(DialogsExport.alertFileNotSaved(V.L("Settings.MarkedGoods.Export.SaveError"), e.getMessage(), this::completeScenario));
			return;
		}
		// Reached only once the file is fully written.
		exportScenario.runWith(new Report(ReportType.CRPT, saved));
		completeScenario();
	}
}
