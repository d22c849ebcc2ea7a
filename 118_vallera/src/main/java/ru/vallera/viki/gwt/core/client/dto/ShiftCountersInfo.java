/*
 * Holds a shift's counters for display: a title, a running amount, sales and returns sums with
 * per-payment-type breakdowns, cash in and out, the opening amount, an optional deferred amount,
 * and flags that hide parts of the block or the whole block. It extends Info, and its setters
 * return this for chaining. The two breakdown lists start empty and are only ever appended to,
 * through setSalesTotals and setReturnsTotals, which both go through addTotals.
 */
package ru.vallera.viki.gwt.core.client.dto;

import java.util.ArrayList;
import java.util.List;

public class ShiftCountersInfo extends Info {

	private String title;
	private long amount;
	private long sales;
	/**
	 * Created empty, so getSalesTotals never returns null; returnsTotals works the same way.
	 */
	private List<ShiftPaymentInfo> salesTotals = new ArrayList<>();
	private long returns;
	private List<ShiftPaymentInfo> returnsTotals = new ArrayList<>();
	private long cashIn;
	private long cashOut;
	private long beginAmount;
	/**
	 * A Long rather than a long, so null can mean there is no deferred amount, unlike the other
	 * counters, which default to 0.
	 */
	private Long deferAmount;
	private boolean hideAmount;
	private boolean hideCashOperations;
	private boolean visible;

	public String getTitle() {
		return title;
	}

	public ShiftCountersInfo setTitle(String title) {
		this.title = title;
		return this;
	}

	public long getAmount() {
		return amount;
	}

	public ShiftCountersInfo setAmount(long amount) {
		this.amount = amount;
		return this;
	}

	public long getSales() {
		return sales;
	}

	public ShiftCountersInfo setSales(long sales) {
		this.sales = sales;
		return this;
	}

	public long getReturns() {
		return returns;
	}

	public ShiftCountersInfo setReturns(long returns) {
		this.returns = returns;
		return this;
	}

	public long getCashIn() {
		return cashIn;
	}

	public ShiftCountersInfo setCashIn(long cashIn) {
		this.cashIn = cashIn;
		return this;
	}

	public long getCashOut() {
		return cashOut;
	}

	public ShiftCountersInfo setCashOut(long cashOut) {
		this.cashOut = cashOut;
		return this;
	}

	public long getBeginAmount() {
		return beginAmount;
	}

	public ShiftCountersInfo setBeginAmount(long beginAmount) {
		this.beginAmount = beginAmount;
		return this;
	}

	/**
	 * Lists only the title and the numeric counters; the breakdowns, deferAmount and the flags are
	 * left out.
	 */
	@Override
	public String toString() {
		return "ShiftCountersInfo{" +
				"title='" + title + '\'' +
				", amount=" + amount +
				", sales=" + sales +
				", returns=" + returns +
				", cashIn=" + cashIn +
				", cashOut=" + cashOut +
				", beginAmount=" + beginAmount +
				'}';
	}

	/**
	 * Appends one ShiftPaymentInfo for each non-null argument, in the fixed order cash, cashless,
	 * prepayment, postpayment, barter, each with its own label. For example, cash 500, cashless
	 * null, prepayment 0 and the rest null adds two entries: cash 500, then prepayment 0. A zero
	 * still produces a row; only null skips one.
	 */
	private void addTotals(List<ShiftPaymentInfo> totals, Long cash, Long cashless, Long prePayment, Long postPayment, Long barter) {
		if (cash != null) totals.add(new ShiftPaymentInfo("Наличные", cash));
		if (cashless != null) totals.add(new ShiftPaymentInfo("Безналичные", cashless));
		if (prePayment != null) totals.add(new ShiftPaymentInfo("Предварительная оплата (Аванс)", prePayment));
		if (postPayment != null) totals.add(new ShiftPaymentInfo("Последующая оплата (Кредит)", postPayment));
		if (barter != null) totals.add(new ShiftPaymentInfo("Иная форма оплаты", barter));
	}

	/**
	 * Despite the name, this appends to the existing list and does not clear it, so a second call
	 * adds a second set of rows.
	 */
	public ShiftCountersInfo setSalesTotals(Long cash, Long cashless, Long prePayment, Long postPayment, Long barter) {
		addTotals(salesTotals, cash, cashless, prePayment, postPayment, barter);
		return this;
	}

	public ShiftCountersInfo setReturnsTotals(Long cash, Long cashless, Long prePayment, Long postPayment, Long barter) {
		addTotals(returnsTotals, cash, cashless, prePayment, postPayment, barter);
		return this;
	}

	public List<ShiftPaymentInfo> getSalesTotals() {
		return salesTotals;
	}

	public List<ShiftPaymentInfo> getReturnsTotals() {
		return returnsTotals;
	}

	public ShiftCountersInfo setHideAmount(boolean hideAmount) {
		this.hideAmount = hideAmount;
		return this;
	}

	public boolean isHideAmount() {
		return hideAmount;
	}

	/** True when the cashier has no right to cash in / cash out: the screen hides those buttons. */
	public ShiftCountersInfo setHideCashOperations(boolean hideCashOperations) {
		this.hideCashOperations = hideCashOperations;
		return this;
	}

	public boolean isHideCashOperations() {
		return hideCashOperations;
	}

	public boolean isVisible() {
		return visible;
	}

	public ShiftCountersInfo setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public Long getDeferAmount() {
		return deferAmount;
	}

	public ShiftCountersInfo setDeferAmount(Long deferAmount) {
		this.deferAmount = deferAmount;
		return this;
	}
}
