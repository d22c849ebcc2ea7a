/*
 * Immutable record of one department's sums in the department report. Cash and cashless are each
 * split into inflow, outflow and the refunds of both, eight amounts set once by the constructor.
 * The two total methods fold them into a net balance for each payment kind.
 */
package ru.vallera.pos.check;

/**
 * Sums of one department (goods group) in the department report, cash and cashless apart; in
 * kopecks.
 */
public class DepartReportRecord {

	private final String groupName;
	private final long sumCashInflow;
	private final long sumCashlessInflow;
	private final long sumCashInflowRefund;
	private final long sumCashlessInflowRefund;
	private final long sumCashOutflow;
	private final long sumCashlessOutflow;
	private final long sumCashOutflowRefund;
	private final long sumCashlessOutflowRefund;

	/**
	 * The eight sums come in a fixed order: cash then cashless for inflow, inflow refund, outflow
	 * and outflow refund. Swapping two arguments still compiles but mixes up the report.
	 */
	public DepartReportRecord(String groupName, long sumCashInflow, long sumCashlessInflow, long sumCashInflowRefund,
							  long sumCashlessInflowRefund, long sumCashOutflow, long sumCashlessOutflow, long sumCashOutflowRefund,
							  long sumCashlessOutflowRefund) {
		this.groupName = groupName;
		this.sumCashInflow = sumCashInflow;
		this.sumCashlessInflow = sumCashlessInflow;
		this.sumCashInflowRefund = sumCashInflowRefund;
		this.sumCashlessInflowRefund = sumCashlessInflowRefund;
		this.sumCashOutflow = sumCashOutflow;
		this.sumCashlessOutflow = sumCashlessOutflow;
		this.sumCashOutflowRefund = sumCashOutflowRefund;
		this.sumCashlessOutflowRefund = sumCashlessOutflowRefund;
	}

	public String getGroupName() {
		return groupName;
	}

	public long getSumCashInflow() {
		return sumCashInflow;
	}

	public long getSumCashlessInflow() {
		return sumCashlessInflow;
	}

	public long getSumCashInflowRefund() {
		return sumCashInflowRefund;
	}

	public long getSumCashlessInflowRefund() {
		return sumCashlessInflowRefund;
	}

	public long getSumCashOutflow() {
		return sumCashOutflow;
	}

	public long getSumCashlessOutflow() {
		return sumCashlessOutflow;
	}

	public long getSumCashOutflowRefund() {
		return sumCashOutflowRefund;
	}

	public long getSumCashlessOutflowRefund() {
		return sumCashlessOutflowRefund;
	}

	/**
	 * Cash balance of the department: inflow and outflow refunds add, inflow refunds and outflow
	 * take away.
	 */
	public long getSumCashTotal() {
		// For example, inflow 10000, inflow refund 1500, outflow 2000 and outflow refund 500 give
		// 10000 - 1500 - 2000 + 500 = 7000.
		return sumCashInflow - sumCashInflowRefund - sumCashOutflow + sumCashOutflowRefund;
	}

	public long getSumCashlessTotal() {
		// The same rule for cashless; the result is negative when outflows exceed inflows.
		return sumCashlessInflow - sumCashlessInflowRefund - sumCashlessOutflow + sumCashlessOutflowRefund;
	}
}
