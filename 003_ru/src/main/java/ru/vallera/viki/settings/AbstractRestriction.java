/*
 * Base for alcohol sale time windows, formatted as localized text. It keeps a guid, a type
 * (EXCLUSION by default), an alcohol percent (zero by default), a date range and a time window.
 * getTimeFrom and setTimeFrom read and write the field timeTo, and getTimeTo and setTimeTo read
 * and write the field timeFrom. Subclasses set guid and the time fields directly and supply the
 * title and statistic value.
 */
package ru.vallera.viki.settings;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.catalog.limits.RestrictionType;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;

public abstract class AbstractRestriction {

	public static final DateTimeFormatter formatter = Pattern.HHmm_colon.formatter();
	public static final String DELIMITER = " — ";
	public static final java.util.regex.Pattern DELIMITER_PATTERN = java.util.regex.Pattern.compile(DELIMITER);
	String guid;
	private RestrictionType type = RestrictionType.EXCLUSION;
	private BigDecimal alcoholPercent = BigDecimal.ZERO;
	private LocalDate dateFrom;
	private LocalDate dateTo;
	LocalTime timeFrom;
	LocalTime timeTo;

	public String getDescription() {
		// The percent part is added only when it is above zero, so a zero percent gives just the
		// time range.
		String result = getDiapason();
		if (getAlcoholPercent().compareTo(BigDecimal.ZERO) > 0) {
			result += " " + V.L("Settings.SaleRestrictions.AlcoholContent.WithPercent", BigDecimalConverter.toString(getAlcoholPercent()));
		}
		return result;
	}

	public @NotNull
	String getDiapason() {
		// Both time fields must be set, since they are formatted without a null check. For
		// EXCLUSION the field timeTo comes first. For other types, getTimeTo and getTimeFrom put
		// the field timeFrom first.
		return getType() == RestrictionType.EXCLUSION
				? V.L("Settings.SaleRestrictions.Diapason", timeTo.format(formatter), timeFrom.format(formatter))
				: V.L("Settings.SaleRestrictions.Diapason", formatter.format(getTimeTo()), formatter.format(getTimeFrom()));
	}

	public String getStatisticTitle() {
		return guid;
	}

	public abstract String getStatisticValue();

	public abstract String getTitle();

	public RestrictionType getType() {
		return type;
	}

	public AbstractRestriction setType(RestrictionType type) {
		this.type = type;
		return this;
	}

	public LocalDate getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(LocalDate dateFrom) {
		this.dateFrom = dateFrom;
	}

	public LocalDate getDateTo() {
		return dateTo;
	}

	public void setDateTo(LocalDate dateTo) {
		this.dateTo = dateTo;
	}

	public LocalTime getTimeFrom() {
		return timeTo;
	}

	public void setTimeFrom(LocalTime timeFrom) {
		this.timeTo = timeFrom;
	}

	public LocalTime getTimeTo() {
		return timeFrom;
	}

	public void setTimeTo(LocalTime timeTo) {
		this.timeFrom = timeTo;
	}

	Date makeTime(int hours, int minutes) {
		// Seconds come out as zero, because LocalTime.of is given only hours and minutes.
		return DateConverters.toDate(LocalTime.of(hours, minutes));
	}

	Date makeDate(int day, int month, int year) {
		// Arguments arrive as day, month, year and are reordered for LocalDate.of, which takes the
		// year first.
		return DateConverters.toDate(LocalDate.of(year, month, day));
	}

	public String getDialogValue() {
		// Puts the field timeTo first whatever the type, and returns an empty string unless both
		// times are set.
		return timeTo != null && timeFrom != null
				? timeTo.format(formatter) + " — " + timeFrom.format(formatter)
				: "";
	}

	public String getDialogRestrictionValue() {
		// Same as getDialogValue with the fields swapped, so timeFrom comes first.
		return timeTo != null && timeFrom != null
				? timeFrom.format(formatter) + " — " + timeTo.format(formatter)
				: "";
	}

	@Override
	public String toString() {
		// Uses a plain hyphen and the same type-based field order as getDiapason.
		if (timeTo != null && timeFrom != null) {
			return getType() == RestrictionType.EXCLUSION
					? timeTo.format(formatter) + '-' + timeFrom.format(formatter)
					: timeFrom.format(formatter) + '-' + timeTo.format(formatter);
		}
		return "";
	}

	public BigDecimal getAlcoholPercent() {
		return alcoholPercent;
	}

	public void setAlcoholPercent(BigDecimal alcoholPercent) {
		this.alcoholPercent = alcoholPercent;
	}
}
