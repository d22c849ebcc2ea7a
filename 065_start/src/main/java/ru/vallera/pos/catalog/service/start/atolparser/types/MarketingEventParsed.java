/*
 * Holds one marketing event of a START catalog, linked to its action through actionCode, together
 * with the discount it grants and the goods codes it applies to. Setters fill the fields, and
 * validate then checks only the kind of action. Discount type, value, flags and goods codes pass
 * through unchecked.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import java.math.BigDecimal;
import java.util.Set;

import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.pos.catalog.service.start.CatalogParserException;

/**
 * Распарсеннные данные по маркетинговому событию START
 *
 */
public class MarketingEventParsed implements ParsedDataType {
	/**
	 * Код события
	 */
	private Long code;
	/**
	 * Код маркетинговой акции
	 */
	private Long actionCode;
	/**
	 * Наименование события (может отсутствовать)
	 */
	private String name;
	/**
	 * Текст для печати на чеке (может отсутствовать)
	 */
	private String chequeText;
	/**
	 * Действие события:
	 * 1: скидка на документ
	 * 2: товарные скидки
	 * 5: ручная скидка
	 */
	private Integer action = 0;
	/**
	 * Тип скидки
	 */
	private DiscountType discountType;
	/**
	 * Значение скидки
	 */
	private BigDecimal discountValue;
	/**
	 * Ручная скидка
	 */
	private boolean manual;
	/**
	 * Позиционная скидка
	 */
	private boolean positional;
	/**
	 * Коды позиций, на которые действует событие
	 */
	private Set<String> goodsCodes;

	/**
	 * action starts at 0, so validate throws unless setAction was called beforehand with 1, 2 or
	 * 5.
	 */
	@Override
	public void validate() {
		if (action != 1 && action != 2 && action != 5) {
			// The rejected value goes into the message, so action 3 produces "Некорректное
			// значение 3 в поле 5".
			throw new CatalogParserException("Некорректное значение "+ action + " в поле 5 (Действия). " +
					"Поддерживаются только значения 1 (скидка на документ), 2 (товарные скидки) и 5 (ручная скидка)");
		}
	}

	public void setCode(Long code) {
		this.code = code;
	}

	public Long getCode() {
		return code;
	}

	public void setActionCode(Long actionCode) {
		this.actionCode = actionCode;
	}

	public Long getActionCode() {
		return actionCode;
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

	/**
	 * Takes a primitive int, so this setter can never make action null and the comparisons in
	 * validate always see a number.
	 */
	public void setAction(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	public void setDiscountType(DiscountType discountType) {
		this.discountType = discountType;
	}

	public DiscountType getDiscountType() {
		return discountType;
	}

	public void setDiscountValue(BigDecimal discountValue) {
		this.discountValue = discountValue;
	}

	public BigDecimal getDiscountValue() {
		return discountValue;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public boolean isManual() {
		return manual;
	}

	public void setPositional(boolean positional) {
		this.positional = positional;
	}

	public boolean isPositional() {
		return positional;
	}

	public void setGoodsCodes(Set<String> goodsCodes) {
		this.goodsCodes = goodsCodes;
	}

	public Set<String> getGoodsCodes() {
		return goodsCodes;
	}
}
