package ru.vallera.pos.catalog.service.start.atolparser.fields;

import java.util.Arrays;

/**
 * Goods kind codes. The codes have gaps, and lookups go by code, not by ordinal.
 */
public enum GoodsType {

	COUNTABLE(0), // Штучный
	ALCOHOL(1), // Алкоголь
	FUR(2), // Меховые изделия(Товары из меха).
	PHARMA(3), // Фарма
	TOBACCO(4), // Табак
	SHOES(5), // Обувь
	LOTTERY(6), // Лотерейный билет
	OTHER_MARKED(7), // Маркированный товар
	PHOTO(8), // Фотография, фотоальбом
	PERFUMERY(9), // Парфюмерия
	TYRES(10), // Аксессуары и шины
	LIGHT_MANUFACTURE(11), // Лёгкая промышленность(Товары лёгкой промышленности).
	TOBACCO_OTHER(12), // Прочий табак.
	MILK(13), // Молочная продукция
	JEWELRY(14), // Ювелирные изделия.
	WATER(15), // Вода
	OTHER_TOBACCO(16), // Другие табачные изделия
	PACKED_BEER(17), // Пивная продукция упакованная
	UNPACKED_BEER(18), // Пивная продукция разливная
	BIO(19), // БАД
	ANTISEPTIC(20), // Антисептики, дезинфектанты и аналоги
	MEDIC(21), // Медицинские изделия
	WHEELCHAIR(21), // Инвалидное средство передвижения
	SOFTDRINKS(23), // Безалкогольные напитки
	NABEER(25), // Слабоалкогольные напитки и пиво
	SEAFOOD(26), // Морепродукты
	BICYCLE(27), // Велосипеды и велосипедные рамы
	VETPHARMA(28), // Ветпрепараты
	PET_FOOD(29), // Корма для животных
	VEGETABLEOIL(30), // Растительное масло
	LOW_ALCOHOL_DRINKS(31), // Слабоалкогольные напитки
	CONSERVE(32), // Консервы
	GROCERY(33), // Бакалея
	MOTOR_OIL(34), // Моторное масло
	SPORT_FOOD(35), // Спортивное питание
	CHILDREN_GOODS(36), // Детские товары
	/**
	 * Code 101 lies outside the run of codes. ofValue still finds it because it compares codes.
	 */
	TOBACCO_KAZAKHSTAN(101); // Табачная продукция (Казахстан)

	private final int value;

	private GoodsType(int value) {
		this.value = value;
	}

	/**
	 * Returns the first constant whose code matches, and any unknown code gives COUNTABLE. The
	 * int-to-Integer comparison unboxes the argument, so a null argument throws
	 * NullPointerException.
	 */
	public static GoodsType ofValue(Integer value) {
		return Arrays.stream(GoodsType.values()).filter(e -> e.value == value).findFirst().orElse(COUNTABLE);
	}
}
