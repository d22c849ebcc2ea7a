package ru.cynelin.server.crpt;

import java.util.ArrayList;
import java.util.List;

/**
 * The report of one CRPT operation: its name, the exchange history and how the report is offered
 * to the user (file name, header, button caption).
 */
public class CRPTReportData {
	private final String operation;
	private final List<HistoryData> history = new ArrayList<>();
	private String fileName;
	private String reportHeader;
	private String buttonCaption;

	public CRPTReportData(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}

	public String getFileName() {
		return fileName;
	}

	public String getReportHeader() {
		return reportHeader;
	}

	public List<HistoryData> getHistory() {
		return history;
	}

	public CRPTReportData setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public CRPTReportData setReportHeader(String reportHeader) {
		this.reportHeader = reportHeader;
		return this;
	}

	public String getButtonCaption() {
		return buttonCaption;
	}

	public CRPTReportData setButtonCaption(String buttonCaption) {
		this.buttonCaption = buttonCaption;
		return this;
	}
}
