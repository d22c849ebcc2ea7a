/*
 * Lists the ways a minimum retail price can be set relative to the maximum one, each with a
 * display title, description and unit suffix. EdoSettings stores the constant name, so renaming a
 * constant breaks saved values.
 */
package ru.vallera.pos.settings.edo;

public enum MinRetailPriceType {
	DISABLED(
		"Не используется",
		"",
		""
	),
	PERCENT(
		"Процент",
		"Цена будет меньше на указанный процент от максимальной",
		"%"
	),
	AMOUNT(
		"Абсолютное значение",
		"Цена будет меньше на указанную сумму от максимальной",
		"руб."
	);

	private String title;
	private String description;
	private String suffix;


	MinRetailPriceType(String title, String description, String suffix) {

		this.title = title;
		this.description = description;
		this.suffix = suffix;
	}

	public String getDescription() {
		return description;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getTitle() {
		return title;
	}
}
