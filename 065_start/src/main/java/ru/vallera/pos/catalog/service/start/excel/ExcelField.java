package ru.vallera.pos.catalog.service.start.excel;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Поля в файле импорта и поля в программе
 */
public enum ExcelField {

  /**
   * Each constant lists the header texts that stand for the same program field.
   */
  CODE("code", "код", "код товара"),
  BARCODE("barcode", "шк", "штрихкод", "штрих-код", "штриховой код"),
  ARTICLE("article", "articles", "артикул", "артикулы"),
  /**
   * NAME is the only constant built with true, so it is the only header validateRequired insists
   * on.
   */
  NAME(true, "name", "наименование", "наименование товара", "название", "название товара", "товар"),
  PRICE("price", "цена", "цена товара", "стоимость", "стоимость товара"),
  MIN_PRICE("Минимальная розничная цена", "МРЦ"),
  IS_WEIGHT("isWeight", "весовой"),
  IS_ALCOHOL("isAlcohol", "алкоголь", "алкогольный"),
  IS_TOBACCO("isTobacco", "сигареты", "табак", "табачные изделия", "табачное изделие"),
  TYPE("type", "тип", "тип товара"),
  ALC_TYPE_CODE("код вида алкогольной продукции"),
  ALC_CODE("код алкогольной продукции"),
  /**
   * Both spellings of the letter are listed, with and without the diaeresis, so either header text
   * is recognised.
   */
  CAPACITY("capacity", "объем", "объём"),
  VOLUME("volume", "содержание алкоголя", "процент алкоголя", "процент"),
  TO_DELETE("toDelete", "удалить", "удаление", "на удаление"),
  PRECISION("precision", "мерность"),
  /**
   * Spellings with and without the inner space are listed as separate header texts.
   */
  MEASURE("measure", "единицы измерения", "ед.изм.", "ед. изм."),
  NDS("налоговая ставка", "ндс"),
  PERCENT_DISCOUNT("скидка"),
  ORIGIN_COUNTRY_CODE("код страны происхождения товара", "код страны происхождения", "код страны", "страна происхождения товара",
    "страна происхождения", "страна"),
  CUSTOM_ENTRY_NUM("гтд", "номер таможенной декларации", "номер грузовой таможенной декларации", "грузовая таможенная декларация"),
  EXCISE_DUTY("акциз", "сумма акциза"),
  GOODS_ATTRIBUTE("goodsAttribute", "goods_attribute", "productAttribute", "product_attribute", "признак предмета расчета"),
  /**
   * Признак маркированного товара
   */
  MARKED("marked", "маркированный товар", "маркированный"),
  DEPART("depart", "отдел", "группа товаров"),

  /**
   * Поле "в упаковке" (содержимое упаковки)
   */
  PARTIAL_CONTENT("количество в упаковке", "упаковка", "в упаковке", "partial_content", "partial", "part_content"),

  /**
   * Дополнительная информация (составные части)
   */
  ADDITIONAL_INFO("дополнительная информация", "состав", "дополнительная информация (состав)", "partial_content", "additional_info"),

  /**
   * Товарная группа ГИС МТ
   */
  CRPT_PRODUCT_GROUP("crpt_product_group", "Товарная группа ГИСМТ", "Товарная группа ГИС МТ", "Товарная группа ГИС\u00A0МТ"),
  /**
   * Минимальный возраст покупателя товара
   */
  MIN_AGE("min_age", "minAge", "Min Age", "Minimal Age", "Минимальный возраст", "Мин. возраст", "Мин.возраст");

  /** Набор возможных полей в xlsx-документе */
  private final String[] fields;
  /**
   * Обязательное поле для распознавания
   */
  private final boolean required;

  /**
   * Constants built without the flag are optional headers.
   */
  ExcelField(final String... fields) {
    this(false, fields);
  }

  ExcelField(final boolean required, final String... fields) {
    this.required = required;
    this.fields = fields;
  }

  public String[] getFields() {
    return fields;
  }

  /**
   * Проверка обязательных полей. Если все обязательные поля, которые есть в {@link ExcelField#required}
   * имеются в заголовке, то проверка будет пройдена
   *
   * @param headers заголовки файла
   * @return false, если некоторое обязательное поле отсутствует
   */
  public static boolean validateRequired(final Set<ExcelField> headers) {
    // Passes when the headers include every required field, currently just NAME. Extra headers are
    // ignored, and an empty set fails because NAME is missing.
    return headers.containsAll(Stream.of(values()).filter(v -> v.required).collect(Collectors.toList()));
  }
}
