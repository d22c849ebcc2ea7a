/*
 * Stores one shift report as a row of CH_ReportShift, a DocumentEntity that holds its type, the
 * shift's counts and sums at the moment it was made, and a map of per-payment-type lines. Every
 * counter is a boxed Long set one at a time through its setter, so a report holds only the values
 * a caller filled in. The payment lines reach the map through the ReportPaymentTypeEntity
 * constructor, which puts each new line under its key, so the map must exist before any line is
 * created.
 */
package ru.vallera.pos.check;

import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A shift report (open, X or Z report) with the shift counters at the time it was made; sums are
 * in kopecks.
 */
@Entity
@Table(name = "CH_ReportShift")
public class ReportShiftEntity extends DocumentEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as the ordinal, so OPEN_SHIFT is 0, X_REPORT 1 and CLOSE_SHIFT 2; reordering or
	 * inserting constants in ReportShiftType changes the meaning of rows already stored.
	 */
	@Column(name = "report_shift_type")
	@Enumerated(EnumType.ORDINAL)
	private ReportShiftType reportShiftType;

	/**
	 * Like every counter here, a boxed Long that stays null until set, so code adding or comparing
	 * them must guard against unboxing null.
	 */
	@Column(name = "count_cash_in")
	private Long countCashIn;

	@Column(name = "count_cash_out")
	private Long countCashOut;

	/**
	 * Counts of purchases and returns split by cash and cashless payment, each in its own column.
	 */
	@Column(name = "count_cash_purchase")
	private Long countCashPurchase;

	@Column(name = "count_cash_return")
	private Long countCashReturn;

	@Column(name = "count_cashless_purchase")
	private Long countCashlessPurchase;

	@Column(name = "count_cashless_return")
	private Long countCashlessReturn;

	/**
	 * Counts of outflow documents and their returns, matched by the outflow sums in kopecks
	 * further down.
	 */
	@Column(name = "count_outflow")
	private Long countOutflow;

	@Column(name = "count_outflow_return")
	private Long countOutflowReturn;

	/**
	 * Overall counts of purchases, cancelled purchases and returns, kept apart from the cash and
	 * cashless split above.
	 */
	@Column(name = "count_purchase")
	private Long countPurchase;

	@Column(name = "count_purchase_cancel")
	private Long countPurchaseCancel;

	@Column(name = "count_return")
	private Long countReturn;

	/**
	 * Sums in kopecks with a fiscal suffix, kept in columns separate from the plain sums.
	 */
	@Column(name = "outflow_sum_fiscal")
	private Long outflowSumFiscal;

	@Column(name = "outflow_sum_return_fiscal")
	private Long outflowSumReturnFiscal;

	/**
	 * Cash in the drawer at the start and at the end of the shift, in kopecks.
	 */
	@Column(name = "sum_cash_begin")
	private Long sumCashBegin;

	@Column(name = "sum_cash_end")
	private Long sumCashEnd;

	@Column(name = "sum_cash_in")
	private Long sumCashIn;

	@Column(name = "sum_cash_out")
	private Long sumCashOut;

	/**
	 * Purchase and return sums split by cash and cashless payment, in kopecks.
	 */
	@Column(name = "sum_cash_purchase")
	private Long sumCashPurchase;

	@Column(name = "sum_cash_return")
	private Long sumCashReturn;

	@Column(name = "sum_cashless_purchase")
	private Long sumCashlessPurchase;

	@Column(name = "sum_cashless_return")
	private Long sumCashlessReturn;

	@Column(name = "sum_purchase")
	private Long sumPurchase;

	@Column(name = "sum_purchase_cancel")
	private Long sumPurchaseCancel;

	@Column(name = "sum_return")
	private Long sumReturn;

	/**
	 * Fiscal purchase and return sums stored beside the plain sumPurchase and sumReturn.
	 */
	@Column(name = "sum_purchase_fiscal")
	private Long sumPurchaseFiscal;

	@Column(name = "sum_return_fiscal")
	private Long sumReturnFiscal;

	@OneToMany(mappedBy = "report", cascade = CascadeType.ALL)
	@MapKey
	private Map<ReportPaymentTypeEntityPK, ReportPaymentTypeEntity> paymentsTypes;

	public ReportShiftType getReportShiftType() {
		return reportShiftType;
	}

	public void setReportShiftType(ReportShiftType reportShiftType) {
		this.reportShiftType = reportShiftType;
	}

	/**
	 * Returns the held map itself, so entries put by callers or by the ReportPaymentTypeEntity
	 * constructor show up in the report.
	 */
	public Map<ReportPaymentTypeEntityPK, ReportPaymentTypeEntity> getPaymentsTypes() {
		return paymentsTypes;
	}

	/**
	 * Must be given a non-null map before any ReportPaymentTypeEntity is built for this report,
	 * because that constructor puts the new line into this map.
	 */
	public void setPaymentsTypes(Map<ReportPaymentTypeEntityPK, ReportPaymentTypeEntity> paymentsTypes) {
		this.paymentsTypes = paymentsTypes;
	}

	public Long getCountCashIn() {
		return countCashIn;
	}

	public void setCountCashIn(Long countCashIn) {
		this.countCashIn = countCashIn;
	}

	public Long getCountCashOut() {
		return countCashOut;
	}

	public void setCountCashOut(Long countCashOut) {
		this.countCashOut = countCashOut;
	}

	public Long getCountCashPurchase() {
		return countCashPurchase;
	}

	public void setCountCashPurchase(Long countCashPurchase) {
		this.countCashPurchase = countCashPurchase;
	}

	public Long getCountCashReturn() {
		return countCashReturn;
	}

	public void setCountCashReturn(Long countCashReturn) {
		this.countCashReturn = countCashReturn;
	}

	public Long getCountCashlessPurchase() {
		return countCashlessPurchase;
	}

	public void setCountCashlessPurchase(Long countCashlessPurchase) {
		this.countCashlessPurchase = countCashlessPurchase;
	}

	public Long getCountCashlessReturn() {
		return countCashlessReturn;
	}

	public void setCountCashlessReturn(Long countCashlessReturn) {
		this.countCashlessReturn = countCashlessReturn;
	}

	public Long getCountOutflow() {
		return countOutflow;
	}

	public void setCountOutflow(Long countOutflow) {
		this.countOutflow = countOutflow;
	}

	public Long getCountOutflowReturn() {
		return countOutflowReturn;
	}

	public void setCountOutflowReturn(Long countOutflowReturn) {
		this.countOutflowReturn = countOutflowReturn;
	}

	public Long getCountPurchase() {
		return countPurchase;
	}

	public void setCountPurchase(Long countPurchase) {
		this.countPurchase = countPurchase;
	}

	public Long getCountPurchaseCancel() {
		return countPurchaseCancel;
	}

	public void setCountPurchaseCancel(Long countPurchaseCancel) {
		this.countPurchaseCancel = countPurchaseCancel;
	}

	public Long getCountReturn() {
		return countReturn;
	}

	public void setCountReturn(Long countReturn) {
		this.countReturn = countReturn;
	}

	public Long getOutflowSumFiscal() {
		return outflowSumFiscal;
	}

	public void setOutflowSumFiscal(Long outflowSumFiscal) {
		this.outflowSumFiscal = outflowSumFiscal;
	}

	public Long getOutflowSumReturnFiscal() {
		return outflowSumReturnFiscal;
	}

	public void setOutflowSumReturnFiscal(Long outflowSumReturnFiscal) {
		this.outflowSumReturnFiscal = outflowSumReturnFiscal;
	}

	public Long getSumCashBegin() {
		return sumCashBegin;
	}

	public void setSumCashBegin(Long sumCashBegin) {
		this.sumCashBegin = sumCashBegin;
	}

	public Long getSumCashEnd() {
		return sumCashEnd;
	}

	public void setSumCashEnd(Long sumCashEnd) {
		this.sumCashEnd = sumCashEnd;
	}

	public Long getSumCashIn() {
		return sumCashIn;
	}

	public void setSumCashIn(Long sumCashIn) {
		this.sumCashIn = sumCashIn;
	}

	public Long getSumCashOut() {
		return sumCashOut;
	}

	public void setSumCashOut(Long sumCashOut) {
		this.sumCashOut = sumCashOut;
	}

	public Long getSumCashPurchase() {
		return sumCashPurchase;
	}

	public void setSumCashPurchase(Long sumCashPurchase) {
		this.sumCashPurchase = sumCashPurchase;
	}

	public Long getSumCashReturn() {
		return sumCashReturn;
	}

	public void setSumCashReturn(Long sumCashReturn) {
		this.sumCashReturn = sumCashReturn;
	}

	public Long getSumCashlessPurchase() {
		return sumCashlessPurchase;
	}

	public void setSumCashlessPurchase(Long sumCashlessPurchase) {
		this.sumCashlessPurchase = sumCashlessPurchase;
	}

	public Long getSumCashlessReturn() {
		return sumCashlessReturn;
	}

	public void setSumCashlessReturn(Long sumCashlessReturn) {
		this.sumCashlessReturn = sumCashlessReturn;
	}

	public Long getSumPurchase() {
		return sumPurchase;
	}

	public void setSumPurchase(Long sumPurchase) {
		this.sumPurchase = sumPurchase;
	}

	public Long getSumPurchaseCancel() {
		return sumPurchaseCancel;
	}

	public void setSumPurchaseCancel(Long sumPurchaseCancel) {
		this.sumPurchaseCancel = sumPurchaseCancel;
	}

	public Long getSumReturn() {
		return sumReturn;
	}

	public void setSumReturn(Long sumReturn) {
		this.sumReturn = sumReturn;
	}

	public Long getSumPurchaseFiscal() {
		return sumPurchaseFiscal;
	}

	public void setSumPurchaseFiscal(Long sumPurchaseFiscal) {
		this.sumPurchaseFiscal = sumPurchaseFiscal;
	}

	/**
	 * Returns null when never set, as do all the sum getters.
	 */
	public Long getSumReturnFiscal() {
		return sumReturnFiscal;
	}

	public void setSumReturnFiscal(Long sumReturnFiscal) {
		this.sumReturnFiscal = sumReturnFiscal;
	}
}
