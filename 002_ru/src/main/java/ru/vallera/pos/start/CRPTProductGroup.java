/*
 * Maps each product group to a ProductType, a numeric group code, zero or more Atol codes, four
 * sale-rule flags and a Russian description. The static lookups ofName, ofCrptCode and ofAtolCode
 * scan values() in declaration order and return the first match, or null when nothing matches or
 * the key is null or zero. The instance predicates test identity against fixed constants, not the
 * stored flags. main only prints the table and its flag-filtered subsets to standard output.
 */
package ru.vallera.pos.start;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.kabinet.ProductType;

/**
 * Constants that pass a single Integer go through the four- or seven-argument constructor, and
 * those passing an Integer[] use the array constructor directly. Declaration order matters because
 * every lookup keeps the first hit.
 */
public enum CRPTProductGroup {
  lp(ProductType.CLOTHES, 1, new Integer[]{}, false, false, false, false, "Предметы одежды, бельё постельное, столовое, туалетное и кухонное"),
  shoes(ProductType.SHOES, 2, 5, "Обувные товары"),
  tobacco(ProductType.TOBACCO, 3, 4, "Табачная продукция"),
  perfumery(ProductType.COUNTABLE, 4, 9, "Духи и туалетная вода"),
  tires(ProductType.COUNTABLE, 5, 10, "Шины и покрышки пневматические резиновые новые"),
  electronics(ProductType.COUNTABLE, 6, 8, "Фотокамеры (кроме кинокамер), фотовспышки и лампы вспышки"),
  pharma(ProductType.COUNTABLE, 7, 3, true, true, false, false, "Лекарственные препараты для медицинского применения"),
  milk(ProductType.MILK, 8, 13, true, true, true, true, "Молочная продукция"),
  bicycle(ProductType.COUNTABLE, 9, 27, "Велосипеды и велосипедные рамы"),
  wheelchairs(ProductType.COUNTABLE, 10, 21, "Медицинские изделия"),
  otp(ProductType.TOBACCO, 12, 12, "Альтернативная табачная продукция"),
  water(ProductType.COUNTABLE, 13, 15, true, true, true, true, "Упакованная вода"),
  furs(ProductType.CLOTHES, 14, 2, "Товары из натурального меха"),
  beer(ProductType.ALCOHOL, 15, 17, true, true, true, true, "Пиво, напитки, изготавливаемые на основе пива, слабоалкогольные напитки"),
  ncp(ProductType.COUNTABLE, 16, 16, "Никотиносодержащая продукция"),
  bio(ProductType.COUNTABLE, 17, 19, true, true, false, false, "Биологически активные добавки к пище"),
  antiseptic(ProductType.COUNTABLE, 19, 20, true, false, false, false, "Антисептики и дезинфицирующие средства"),
  petfood(ProductType.COUNTABLE, 20, 29, true, false, false, false, "Корма для животных"),
  seafood(ProductType.COUNTABLE, 21, 26, true, false, true, true, "Морепродукты"),
  nabeer(ProductType.COUNTABLE, 22, 25, true, true, true, true, "Безалкогольное пиво"),
  softdrinks(ProductType.COUNTABLE, 23, 23, true, true, true, true, "Соковая продукция и безалкогольные напитки"),
  meat(ProductType.COUNTABLE, 25, new Integer[]{}, true, false, false, true, "Мясные изделия"),
  vetpharma(ProductType.COUNTABLE, 26, 28, true, false, false, true, "Ветеринарные препараты"),
  toys(ProductType.COUNTABLE, 27, 36, true, false, false, true, "Игры и игрушки для детей"),
  radio(ProductType.COUNTABLE, 28, new Integer[]{}, false, false, false, false, "Радиоэлектронная продукция"),
  /**
   * titan shares group code 28 with radio, and radio is declared first, so ofCrptCode(28) yields
   * radio.
   */
  titan(ProductType.COUNTABLE, 28, new Integer[]{}, false, false, false, false, "Титановая металлопродукция"),
  conserve(ProductType.COUNTABLE, 32, 32, true, false, false, false, "Консервированная продукция"),
  vegetableoil(ProductType.COUNTABLE, 33, 30, true, false, false, true, "Растительные масла"),
  opticfiber(ProductType.COUNTABLE, 34, new Integer[]{}, false, false, false, false, "Оптоволокно и оптоволоконная продукция"),
  chemistry(ProductType.COUNTABLE, 35, 37, "Косметика, бытовая химия и товары личной гигиены"),
  books(ProductType.COUNTABLE, 36, new Integer[]{}, false, false, false, false, "Печатная продукция"),
  /**
   * grocery is the only constant with two Atol codes, so ofAtolCode(33) and ofAtolCode(38) both
   * return it.
   */
  grocery(ProductType.COUNTABLE, 37, new Integer[]{33, 38}, true, false, false, false, "Бакалейная продукция"),
  pharmaraw(ProductType.COUNTABLE, 38, new Integer[]{}, false, false, false, false, "Фармацевтическое сырьё, лекарственные средства"),
  construction(ProductType.COUNTABLE, 39, 40, "Строительные материалы"),
  fire(ProductType.COUNTABLE, 40, new Integer[]{}, true, false, false, false, "Пиротехника и огнетушащее оборудование"),
  heater(ProductType.COUNTABLE, 41, new Integer[]{}, false, false, false, false, "Отопительные приборы"),
  cableraw(ProductType.COUNTABLE, 42, new Integer[]{}, false, false, false, false, "Кабельно-проводниковая продукция"),
  autofluids(ProductType.COUNTABLE, 43, 34, true, false, false, false, "Моторные масла"),
  polymer(ProductType.COUNTABLE, 44, new Integer[]{}, false, false, false, false, "Полимерные трубы"),
  sweets(ProductType.COUNTABLE, 45, 39, "Сладости и кондитерские изделия"),
  carparts(ProductType.COUNTABLE, 48, new Integer[]{}, false, false, false, false, "Автозапчасти и комплектующие транспортных средств"),
  nicotindev(ProductType.COUNTABLE, 50, new Integer[]{}, false, false, false, false, "Радиоэлектронная продукция. Электронные системы доставки никотина"),
  gadgets(ProductType.COUNTABLE, 51, new Integer[]{}, false, false, false, false, "Радиоэлектронная продукция. Ноутбуки и смартфоны"),
  frozen(ProductType.COUNTABLE, 52, new Integer[]{}, true, false, false, false, "Полуфабрикаты и замороженные продукты"),
  fertilizers(ProductType.COUNTABLE, 53, new Integer[]{}, false, false, false, false, "Удобрения в потребительской упаковке"),
  homeware(ProductType.COUNTABLE, 54, new Integer[]{}, false, false, false, false, "Товары для дома и интерьера");
  private final ProductType productType;
  /**
   * Group code matched by ofCrptCode; it is not unique across constants.
   */
  private final int crptCode;
  /**
   * Holds zero or more codes; a group with an empty array can never be returned by ofAtolCode.
   */
  private final Integer[] atolCodes;
  private final boolean checkExpire;
  /**
   * Set independently of checkExpire; main lists these groups under their own heading.
   */
  private final boolean manualCheckExpire;
  private final boolean canSimpleModeSale;
  private final boolean transferPartialData;
  private final String description;

  /**
   * Shorthand for groups with one Atol code and all four flags false, as shoes and tobacco use.
   */
  CRPTProductGroup(ProductType productType, int crptCode, Integer atolCode, String description) {
    this(productType, crptCode, atolCode, false, false, false, false, description);
  }

  CRPTProductGroup(ProductType productType, int crptCode, Integer atolCode, boolean checkExpire,
                   boolean manualCheckExpire, boolean canSimpleModeSale, boolean transferPartialData, String description) {
    // Wraps the single code in a one-element array, or an empty array when it is null, so the
    // stored field is never null through this path.
    this(productType, crptCode, atolCode != null ? new Integer[] {atolCode} : new Integer[] {},
        checkExpire, manualCheckExpire, canSimpleModeSale, transferPartialData, description);
  }

  /**
   * Stores the array as given, without copying it.
   */
  CRPTProductGroup(ProductType productType, int crptCode, Integer[] atolCodes, boolean checkExpire,
                   boolean manualCheckExpire, boolean canSimpleModeSale, boolean transferPartialData, String description) {
    this.productType = productType;
    this.crptCode = crptCode;
    this.atolCodes = atolCodes;
    this.checkExpire = checkExpire;
    this.manualCheckExpire = manualCheckExpire;
    this.canSimpleModeSale = canSimpleModeSale;
    this.transferPartialData = transferPartialData;
    this.description = description;
  }

  /**
   * Prints the full table, then four lists filtered by canSimpleModeSale, transferPartialData,
   * checkExpire and manualCheckExpire. Each entry renders as "%2d %s (%s)", so milk prints as " 8
   * milk (Молочная продукция)", with entries joined by a newline and a tab.
   */
  public static void main(String[] args) {
    System.out.printf("Все Группы:\n\t%s%n",
        Stream.of(CRPTProductGroup.values())
            .map(group -> String.format("%2d %s (%s)", group.crptCode, group.name(), group.description))
            .collect(Collectors.joining("\n\t")));
    System.out.printf("Группы, доступные к продаже по ОСУ:\n\t%s%n",
        Stream.of(CRPTProductGroup.values())
            .filter(CRPTProductGroup::isCanSimpleModeSale)
            .map(group -> String.format("%2d %s (%s)", group.crptCode, group.name(), group.description))
            .collect(Collectors.joining("\n\t")));
    System.out.printf("Группы, допускающие частичную продажу:\n\t%s%n",
        Stream.of(CRPTProductGroup.values())
            .filter(CRPTProductGroup::isTransferPartialData)
            .map(group -> String.format("%2d %s (%s)", group.crptCode, group.name(), group.description))
            .collect(Collectors.joining("\n\t")));
    System.out.printf("Группы, сo сроком годности:\n\t%s%n",
        Stream.of(CRPTProductGroup.values())
            .filter(CRPTProductGroup::isCheckExpire)
            .map(group -> String.format("%2d %s (%s)", group.crptCode, group.name(), group.description))
            .collect(Collectors.joining("\n\t")));
    System.out.printf("Группы, с ручной проверкой срока годности если он NULL:\n\t%s%n",
            Stream.of(CRPTProductGroup.values())
                    .filter(CRPTProductGroup::isManualCheckExpire)
                    .map(group -> String.format("%2d %s (%s)", group.crptCode, group.name(), group.description))
                    .collect(Collectors.joining("\n\t")));
  }

  /**
   * Compares against the constant name ignoring case, so "MILK" and "Milk" both give milk. An
   * unknown name gives null.
   */
  public static CRPTProductGroup ofName(String name) {
    if (name == null) {
      return null;
    }
    return Arrays.stream(CRPTProductGroup.values())
        .filter(e -> StringUtils.equalsIgnoreCase(e.name(), name))
        .findFirst()
        .orElse(null);
  }

  /**
   * The Integer is unboxed for the comparison after the null check, so a null argument returns
   * null instead of throwing.
   */
  public static CRPTProductGroup ofCrptCode(Integer crptCode) {
    if (crptCode == null) {
      return null;
    }
    return Arrays.stream(CRPTProductGroup.values())
        .filter(e -> crptCode == e.getCrptCode())
        .findFirst()
        .orElse(null);
  }

  /**
   * Zero is handled as "no code" and returns null without scanning. Otherwise the int is boxed and
   * tested for membership in each group's array, so ofAtolCode(13) returns milk.
   */
  public static CRPTProductGroup ofAtolCode(int atolCode) {
    if (atolCode == 0) {
      return null;
    }
    return Arrays.stream(CRPTProductGroup.values())
        .filter(e -> ArrayUtils.contains(e.atolCodes, atolCode))
        .findFirst()
        .orElse(null);
  }

  public ProductType getProductType() {
    return productType;
  }

  public Integer[] getAtolCodes() {
    return atolCodes;
  }

  public int getCrptCode() {
    return crptCode;
  }

  public boolean isCheckExpire() {
    return checkExpire;
  }

  public boolean isCanSimpleModeSale() {
    return canSimpleModeSale;
  }

  public boolean isTransferPartialData() {
    return transferPartialData;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Inverse of isBeer, so it is false for both beer and nabeer.
   */
  public boolean isNotBeer() {
    return !isBeer();
  }

  /**
   * Counts nabeer as beer even though its productType is COUNTABLE and only beer's is ALCOHOL.
   */
  public boolean isBeer() {
    return this == beer || this == nabeer;
  }

  public boolean isAutofluids() {
    return this == autofluids;
  }

  public boolean isNotAutofluids() {
    return !isAutofluids();
  }

  /**
   * Fixed to beer, nabeer and softdrinks, and it does not read checkExpire, although all three
   * have that flag set.
   */
  public boolean isExpireDurationRequired() {
    return this == beer || this == nabeer || this == softdrinks;
  }

  /**
   * Matches tobacco only; otp shares ProductType.TOBACCO but returns false here.
   */
  public boolean isTobacco() {
    return this == tobacco;
  }

  public boolean isManualCheckExpire() {
    return manualCheckExpire;
  }

  /**
   * Whether a code of this group must belong to the seller. Water codes are checked by their
   * tracking flag instead (see CheckCodeInfo.getOwner).
   */
  public boolean isCheckOwner() {
    // Every group other than water returns true.
    return this != water;
  }

}
