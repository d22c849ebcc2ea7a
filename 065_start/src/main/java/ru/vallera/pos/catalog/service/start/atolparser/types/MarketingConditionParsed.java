package ru.vallera.pos.catalog.service.start.atolparser.types;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Set;

import ru.vallera.cards.common.CardRange;
import ru.vallera.pos.catalog.service.start.CatalogParserException;

/**
 * Общие настройки учавствия в маркетинговой акции START
 *
 */
public class MarketingConditionParsed implements ParsedDataType {

	/**
	 * Код маркетингового события
	 */
	private Long eventCode;
	/**
	 * Условие активности события
	 */
	private Integer condition = 0;
	/**
	 * Сумма начала диапазона чека, при которой событие имеет место
	 */
	private Long chequeSumBegin;
	/**
	 * Сумма окончания диапазона чека, при которой событие имеет место
	 */
	private Long chequeSumEnd;
	/**
	 * Диапазон для карты (правило срабатывания события)
	 */
	private CardRange cardRange;
	/**
	 * Время начала действия события
	 */
	private LocalTime timeBegin;
	/**
	 * Время окончания действия события
	 */
	private LocalTime timeEnd;
	/**
	 * Дни недели действия события
	 */
	private Set<DayOfWeek> weekDays;

	/**
	 * Only the first failed check is reported. Each comparison runs only when both its bounds are
	 * present. Equal sums or equal times pass, so a range may be a single value.
	 */
	@Override
	public void validate() {
		if (chequeSumBegin != null
				&& chequeSumEnd != null
				&& chequeSumBegin.compareTo(chequeSumEnd) > 0) {
			throw new CatalogParserException("Check begin sum is greater than end sum");
		} else if (timeBegin != null
				&& timeEnd != null
				&& timeBegin.isAfter(timeEnd)) {
			throw new CatalogParserException("Значение в поле 3 (Время начала действия акции) позже " +
					"значения в поле 4 (Время окончания действия акции)");
		}
	}

	public void setEventCode(Long eventCode) {
		this.eventCode = eventCode;
	}

	public Long getEventCode() {
		return eventCode;
	}

	/**
	 * The primitive parameter keeps condition from ever becoming null, which getCondition relies
	 * on when it unboxes. The field starts at 0 when never set.
	 */
	public void setCondition(int condition) {
		this.condition = condition;
	}

	public int getCondition() {
		return condition;
	}

	public void setChequeSumBegin(Long chequeSumBegin) {
		this.chequeSumBegin = chequeSumBegin;
	}

	public Long getChequeSumBegin() {
		return chequeSumBegin;
	}

	public void setChequeSumEnd(Long chequeSumEnd) {
		this.chequeSumEnd = chequeSumEnd;
	}

	public Long getChequeSumEnd() {
		return chequeSumEnd;
	}

	public void setCardRang(CardRange cardRange) {
		this.cardRange = cardRange;
	}

	public CardRange getCardRange() {
		return cardRange;
	}

	public LocalTime getTimeBegin() {
		return timeBegin;
	}

	public void setTimeBegin(LocalTime timeBegin) {
		this.timeBegin = timeBegin;
	}

	public LocalTime getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(LocalTime timeEnd) {
		this.timeEnd = timeEnd;
	}

	public void setWeekDays(Set<DayOfWeek> weekDays) {
		this.weekDays = weekDays;
	}

	public Set<DayOfWeek> getWeekDays() {
		return weekDays;
	}
}
