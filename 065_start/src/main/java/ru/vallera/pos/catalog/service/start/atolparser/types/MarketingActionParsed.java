/*
 * Holds one marketing action read from a START catalog record and checks it against the
 * ADDMARKETINGACTIONS rules. A parser fills the fields through the setters and then calls
 * validate, which throws CatalogParserException at the first rule that is broken. Nothing in the
 * class enforces that order. Identity rests on the action code alone, so equals and hashCode
 * collapse records with the same code in hash-based collections.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Objects;

import ru.vallera.pos.catalog.service.start.CatalogParserException;

/**
 * Распарсенные данные по маркетинговой акции START
 *
 */
public class MarketingActionParsed implements ParsedDataType {
	/**
	 * Код акции
	 */
	private Long code;
	/**
	 * Дата начала действия
	 */
	private LocalDate dateBegin;
	/**
	 * Дата окончания действия
	 */
	private LocalDate dateEnd;
	/**
	 * Время начала действия
	 */
	private LocalTime timeBegin;
	/**
	 * Время окончания действия
	 */
	private LocalTime timeEnd;
	/**
	 * Наименование акции (может отсутствовать)
	 */
	private String name;
	/**
	 * Текст для печати на чеке (может отсутствовать)
	 */
	private String chequeText;
	/**
	 * Признак активности акции
	 */
	private boolean active = true;
	/**
	 * Приоритет акции
	 */
	private Integer priority;
	/**
	 * Всегда действует
	 */
	private Boolean always;
	/**
	 * На весь день
	 */
	private Boolean fullDay;
	/**
	 * Тип акции
	 */
	private Integer type;

	/**
	 * Leaves every field unset except active, which starts true, so the setters must fill type,
	 * fullDay and priority before validate runs.
	 */
	public MarketingActionParsed() {
	}

	/**
	 * Sets only the code, which is the single field that equals and hashCode depend on.
	 */
	public MarketingActionParsed(Long code) {
		this.code = code;
	}

	/**
	 * Runs two chains, and each stops at its first failure. The first checks the code, the action
	 * type and the whole-day times. The second checks date order, then time order, then priority,
	 * so priority is reached only when the dates and times are in order.
	 */
	@Override
	public void validate() {
		// Codes 1 to 4 are rejected, while 0, 5 and anything above pass. For example, code 3 fails
		// here and code 5 goes on to the type check.
		if (code > 0 && code < 5) {
			throw new CatalogParserException("Некорректное значение в поле 1 (Код маркетинговой акции).\n" +
					"см п. 16.2.1.73 ADDMARKETINGACTIONS/Добавить маркетинговые акции");
		} else if (type != 2) {
			// Only type 2, discounts, is accepted, so any other value stops validation here.
			throw new CatalogParserException("Неподдерживаемое значение в поле 12 (Вид акции). " +
					"Поддерживается только значение 2 (скидки)");
		} else if (fullDay) {
			// When fullDay is true, neither time bound may be set. Begin is checked before end, so
			// with both set only the begin message is thrown.
			if (timeBegin != null) {
				throw new CatalogParserException("Некорректное значение в поле 4 (Время начала действия акции) " +
						"для значения «0» в поле №11 (Состояние настройки «Весь день»).\n" +
						"см п. 16.2.1.73 ADDMARKETINGACTIONS/Добавить маркетинговые акции");
			} else if (timeEnd != null) {
				throw new CatalogParserException("Некорректное значение в поле 5 (Время окончания действия акции) " +
						"для значения «0» в поле №11 (Состояние настройки «Весь день»).\n" +
						"см п. 16.2.1.73 ADDMARKETINGACTIONS/Добавить маркетинговые акции");
			}
		}
		// Date order is compared only when both dates are present. isAfter is strict, so a one-day
		// action with equal begin and end dates passes.
		if (dateBegin!= null
					&& dateEnd!= null
					&& dateBegin.isAfter(dateEnd)) {
				throw new CatalogParserException("Значение в поле 2 (Дата начала действия акции) позже " +
						"значения в поле 3 (Дата окончания действия акции)");
		} else if (timeBegin!= null
					&& timeEnd!= null
					&& timeBegin.isAfter(timeEnd)) {
				// Times use the same strict comparison: begin 10:00 with end 09:00 fails, while
				// 10:00 to 10:00 passes.
				throw new CatalogParserException("Значение в поле 4 (Время начала действия акции) позже " +
						"значения в поле 5 (Время окончания действия акции)");
		} else if (priority < 0 || priority > 99) {
			// Priority must lie in 0..99 inclusive, so 99 passes and both 100 and -1 fail.
			throw new CatalogParserException("Некорректное значение в поле 9 (Приоритет акции). " +
					"должно быть от 0 до 99.\n" +
					"см п. 16.2.1.73 ADDMARKETINGACTIONS/Добавить маркетинговые акции");
		}
	}

	public void setCode(Long code) {
		this.code = code;
	}

	public Long getCode() {
		return code;
	}

	public void setDateBegin(LocalDate dateBegin) {
		this.dateBegin = dateBegin;
	}

	public LocalDate getDateBegin() {
		return dateBegin;
	}

	public void setDateEnd(LocalDate dateEnd) {
		this.dateEnd = dateEnd;
	}

	public LocalDate getDateEnd() {
		return dateEnd;
	}

	public void setTimeBegin(LocalTime timeBegin) {
		this.timeBegin = timeBegin;
	}

	public LocalTime getTimeBegin() {
		return timeBegin;
	}

	public void setTimeEnd(LocalTime timeEnd) {
		this.timeEnd = timeEnd;
	}

	public LocalTime getTimeEnd() {
		return timeEnd;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setChequeText(String chequeText) {
		this.chequeText = chequeText;
	}

	public String getChequeText() {
		return chequeText;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setAlways(Boolean always) {
		this.always = always;
	}

	public Boolean getAlways() {
		return always;
	}

	public void setFullDay(Boolean fullDay) {
		this.fullDay = fullDay;
	}

	public Boolean getFullDay() {
		return fullDay;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getType() {
		return type;
	}

	/**
	 * Two actions are equal when their codes match, whatever their dates, names or other settings,
	 * and two actions with null codes are also equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof MarketingActionParsed)) { return false; }
		MarketingActionParsed that = (MarketingActionParsed) o;
		return Objects.equals(code, that.code);
	}

	@Override
	public int hashCode() {
		// Mirrors equals by returning the code's hash, or 0 for a null code, so equal objects hash
		// alike.
		return code != null ? code.hashCode() : 0;
	}
}
