package ru.cynelin.payment_systems;

import java.util.List;
import java.util.function.Function;

import ru.cynelin.reports.ReportRangeDate;

/**
 * A report a payment system offers (e.g. its operations for a period): its name and how it is made.
 */
public class ReportOperation {
	private final String name;
	private final Function<ReportRangeDate, List<String>> report;

	public ReportOperation(String name, Function<ReportRangeDate, List<String>> report) {
		this.name = name;
		this.report = report;
	}

	public String getName() {
		return name;
	}

	/**
	 * The report lines for the period.
	 */
	public List<String> execute(ReportRangeDate range) {
		return report.apply(range);
	}
}
