/*
 * Holds one discount action as plain mutable data: amounts, check-sum and quantity windows,
 * weekday, time and date limits, goods, card ranges and set rows. The data is filled through
 * setters and read back through getters. Dates and times can be given as java.time values or as
 * java.sql Date and Time, which are converted, and a null Date or Time is ignored. Weekdays can be
 * given as any Set, which is copied into a fresh EnumSet, or as an EnumSet, which is stored as is.
 * Setters store values without checks, and unset fields stay null except the flags positional and
 * active, which start as true.
 */
package ru.vallera.pos.start.loyal;

import java.sql.Date;
import java.sql.Time;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import ru.vallera.cards.common.CardRange;
import ru.vallera.discounts.ApplyMode;
import ru.vallera.discounts.SetRow;
import ru.cynelin.start.catalog.DataSource;

public class StartDiscountActionVO {
	/**
	 * The amount, check-sum and quantity fields are Long wrappers that stay null until set, so
	 * reading them into a primitive needs a null check first.
	 */
	private Long discountPercent;
	private Long discountSum;
	private String name;
	private DataSource source;
	private Long checkSumBegin;
	private Long checkSumEnd;
	private ApplyMode applyMode;
	private EnumSet<DayOfWeek> weekDays;
	private LocalTime timeBegin;
	private LocalTime timeEnd;
	private LocalDate dateBegin;
	private LocalDate dateEnd;
	private Set<String> goods;
	private Set<String> remIds;
	private Set<CardRange> cardRanges;
	private String guid;
	private boolean manual;
	private Long quantityBegin;
	private Long quantityEnd;
	private Long fixPrice;
	private boolean customerInCheque;
	private boolean loyalCustomerInCheque;
	private List<SetRow> setRows;
	/**
	 * Starts as true, so isPositional returns true for an action built without calling
	 * setPositional.
	 */
	private boolean positional = true;
	/** an action not given as inactive (only the TXT import knows) is active */
	private boolean active = true;

	public void setDiscountPercent(Long discountPercent) {
		this.discountPercent = discountPercent;
	}

	public void setDiscountSum(Long discountSum) {
		this.discountSum = discountSum;
	}

	public Long getDiscountPercent() {
		return discountPercent;
	}

	public Long getDiscountSum() {
		return discountSum;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DataSource getSource() {
		return source;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public void setCheckSumBegin(Long checkSumBegin) {
		this.checkSumBegin = checkSumBegin;
	}

	public void setCheckSumEnd(Long checkSumEnd) {
		this.checkSumEnd = checkSumEnd;
	}

	public void setApplyMode(ApplyMode applyMode) {
		this.applyMode = applyMode;
	}

	public ApplyMode getApplyMode() {
		return applyMode;
	}

	public Long getCheckSumEnd() {
		return checkSumEnd;
	}

	public Long getCheckSumBegin() {
		return checkSumBegin;
	}

	/**
	 * EnumSet.copyOf throws IllegalArgumentException for an empty set that is not an EnumSet, and
	 * NullPointerException for null. Because it copies, later changes to the caller's set do not
	 * reach this action.
	 */
	public void setWeekDays(Set<DayOfWeek> weekDays) {
		this.weekDays = EnumSet.copyOf(weekDays);
	}

	/**
	 * Keeps the caller's set itself, so later changes to that set show through getWeekDays. A bare
	 * null literal picks this overload, since EnumSet is the more specific type, and stores null.
	 */
	public void setWeekDays(EnumSet<DayOfWeek> weekDays) {
		this.weekDays = weekDays;
	}

	public EnumSet<DayOfWeek> getWeekDays() {
		return weekDays;
	}

	public void setTimeBegin(LocalTime timeBegin) {
		this.timeBegin = timeBegin;
	}

	public void setTimeEnd(LocalTime timeEnd) {
		this.timeEnd = timeEnd;
	}

	public LocalTime getTimeBegin() {
		return timeBegin;
	}

	public LocalTime getTimeEnd() {
		return timeEnd;
	}

	public void setDateBegin(LocalDate dateBegin) {
		this.dateBegin = dateBegin;
	}

	public void setDateEnd(LocalDate dateEnd) {
		this.dateEnd = dateEnd;
	}

	public LocalDate getDateEnd() {
		return dateEnd;
	}

	public LocalDate getDateBegin() {
		return dateBegin;
	}

	public Set<String> getGoods() {
		return goods;
	}

	public void setGoods(Set<String> goods) {
		this.goods = goods;
	}

	public Set<String> getRemIds() {
		return remIds;
	}

	public void setRemIds(Set<String> remIds) {
		this.remIds = remIds;
	}

	@Nullable
	public Set<CardRange> getCardRanges() {
		return cardRanges;
	}

	public void setCardRanges(Set<CardRange> cardRanges) {
		this.cardRanges = cardRanges;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getGuid() {
		return guid;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public Long getQuantityBegin() {
		return quantityBegin;
	}

	public Long getQuantityEnd() {
		return quantityEnd;
	}

	public void setQuantityBegin(Long quantityBegin) {
		this.quantityBegin = quantityBegin;
	}

	public void setQuantityEnd(Long quantityEnd) {
		this.quantityEnd = quantityEnd;
	}

	/**
	 * Unlike the LocalDate overload, a null Date leaves the earlier dateBegin in place. For
	 * example, setDateBegin(LocalDate) with a date followed by setDateBegin((Date) null) keeps
	 * that date. A bare null literal does not compile here, since it fits both overloads.
	 */
	public void setDateBegin(Date date) {
		if (date != null) {
			this.dateBegin = date.toLocalDate();
		}
	}

	/**
	 * Follows the same null rule as setDateBegin(Date): a null argument keeps the current dateEnd.
	 */
	public void setDateEnd(Date date) {
		if (date != null) {
			this.dateEnd = date.toLocalDate();
		}
	}

	/**
	 * Converts with Time.toLocalTime, and a null argument leaves timeBegin unchanged. A bare null
	 * literal is ambiguous between this overload and the LocalTime one.
	 */
	public void setTimeBegin(Time time) {
		if (time != null) {
			this.timeBegin = time.toLocalTime();
		}
	}

	/**
	 * A null argument keeps the current timeEnd.
	 */
	public void setTimeEnd(Time time) {
		if (time != null) {
			this.timeEnd = time.toLocalTime();
		}
	}

	public void setFixPrice(Long fixPrice) {
		this.fixPrice = fixPrice;
	}

	public Long getFixPrice() {
		return fixPrice;
	}

	public boolean isCustomerInCheque() {
		return customerInCheque;
	}

	public void setCustomerInCheque(boolean customerInCheque) {
		this.customerInCheque = customerInCheque;
	}

	public boolean isLoyalCustomerInCheque() {
		return loyalCustomerInCheque;
	}

	public void setLoyalCustomerInCheque(boolean loyalCustomerInCheque) {
		this.loyalCustomerInCheque = loyalCustomerInCheque;
	}

	public List<SetRow> getSetRows() {
		return setRows;
	}

	public void setSetRows(List<SetRow> setRows) {
		this.setRows = setRows;
	}

	public boolean isPositional() {
		return positional;
	}

	public void setPositional(boolean positional) {
		this.positional = positional;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		// Builds the text by plain concatenation, so fields that were never set print as null.
		return "StartDiscountActionVO{" + "discountPercent=" + discountPercent + ", discountSum=" + discountSum + ", name='" + name + '\'' + ", positional=" + positional
				+ ", source=" + source + ", checkSumBegin=" + checkSumBegin + ", checkSumEnd=" + checkSumEnd + ", applyMode=" + applyMode + ", weekDays=" + weekDays + ", timeBegin="
				+ timeBegin + ", timeEnd=" + timeEnd + ", dateBegin=" + dateBegin + ", dateEnd=" + dateEnd + ", goods=" + goods + ", remIds=" + remIds + ", cardRanges=" + cardRanges
				+ ", guid='" + guid + '\'' + ", manual=" + manual + ", quantityBegin=" + quantityBegin + ", quantityEnd=" + quantityEnd + ", fixPrice=" + fixPrice
				+ ", customerInCheque=" + customerInCheque + ", loyalCustomerInCheque=" + loyalCustomerInCheque + ", setRows=" + setRows + '}';
	}
}
