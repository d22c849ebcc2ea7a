package ru.vallera.pos.check;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Типы расчета на предмет расчета.
 */
public enum SettlementType {

    /**
     * The numeric code is independent of declaration order, and OfType looks constants up by it.
     * For example, FULL is declared first but has code 4.
     */
    FULL(4, "Полный расчет", null, false),
    FULL_PREPAYMENT(1, "Предоплата 100%", null, true, "Недоступно с зачетом предоплаты"),
    PARTIAL_PREPAYMENT(2, "Предоплата", "Сумма предоплаты"),
    ADVANCE(3, "Аванс", null, true, "Недоступно с зачетом предоплаты"),
    PARTIAL_AND_LOAN(5, "Кредит", "Сумма кредита", false),
    LOAN(6, "Кредит 100%", null, false, "Недоступно с зачетом предоплаты"),
    LOAN_REPAYMENT(7, "Оплата кредита", "Сумма оплаты кредита", true, "Недоступно для нескольких предметов расчета");

    private final int value;
    private final boolean payable;
    private final String description;
    private final String sumDescription;
    private final String forbiddenText;

    private static final List<SettlementType> ordered;
    private static final List<SettlementType> orderedForPosition;

    static {
        // Both lists put LOAN before PARTIAL_AND_LOAN, unlike declaration order. The position list
        // leaves out LOAN_REPAYMENT. Both fixed-size lists are shared with every caller of
        // purchaseTypes and positionTypes.
        orderedForPosition = Arrays.asList(FULL, FULL_PREPAYMENT, PARTIAL_PREPAYMENT, ADVANCE, LOAN, PARTIAL_AND_LOAN);
        ordered = Arrays.asList(SettlementType.FULL, SettlementType.FULL_PREPAYMENT,
                SettlementType.PARTIAL_PREPAYMENT, SettlementType.ADVANCE, SettlementType.LOAN,
                SettlementType.PARTIAL_AND_LOAN, SettlementType.LOAN_REPAYMENT);
    }
	/**
	 * Types built with only a sum description are payable.
	 */
	SettlementType(int value, String description, String sumDescription) {
		this(value, description, sumDescription, true);
	}
	SettlementType(int value, String description, String sumDescription, boolean payable) {
		this(value, description, sumDescription, payable, null);
	}


	SettlementType(int value, String description, String sumDescription, boolean payable, String forbiddenText){
		this.value = value;
		this.description = description;
		this.sumDescription = sumDescription;
		this.payable = payable;
		this.forbiddenText = forbiddenText;
	}

	/**
	 * An unknown code, for example 0, yields FULL rather than null or an exception.
	 */
	public static SettlementType OfType(int value) {

		return Stream
			.of(SettlementType.values())
			.filter(e -> e.value == value)
			.findFirst()
			.orElse(SettlementType.FULL);
	}
	
	public int getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

    /**
     * Возвращает признак неполного расчета
     *
     * @return true, если у типа расчета есть отдельная сумма расчета
     */
    public boolean isPartial() {
        // Only PARTIAL_PREPAYMENT, PARTIAL_AND_LOAN and LOAN_REPAYMENT have a sum description, so
        // only they count as partial.
        return sumDescription != null;
    }

    public String getSumDescription(){
		return sumDescription;
	}

    /**
     * Рассчитать сумму постоплаты
     *
     * @param type Тип расчета
     * @param partPayment Сумма расчета
     * @param totalSum Сумма позиций по документу, на которые распространяется расчет этого типа
     * @return Сумма используемого контрагентом аванса/кредита/предоплаты.
     */
    public static long calculatePostpaymentSum(SettlementType type, long partPayment, long totalSum) {
        // With totalSum 1000 and partPayment 300, PARTIAL_PREPAYMENT and LOAN_REPAYMENT give 700,
        // PARTIAL_AND_LOAN gives 300 and LOAN gives 1000. FULL, FULL_PREPAYMENT and ADVANCE give
        // 0. A null type throws NullPointerException at the switch.
        long sum = 0L;
        switch (type) {
            case FULL_PREPAYMENT:
            case ADVANCE:
                break;
            case PARTIAL_PREPAYMENT:
                sum = totalSum - partPayment;
                break;
            case PARTIAL_AND_LOAN:
                sum = partPayment;
                break;
            case LOAN:
                sum = totalSum;
                break;
            case LOAN_REPAYMENT:
                sum = totalSum - partPayment;
                break;
            default:
                break;
        }
        return sum;
    }

    public static List<SettlementType> purchaseTypes() {
        return ordered;
    }

    public static List<SettlementType> positionTypes() {
        return orderedForPosition;
    }

	/**
	 * Может ли покупатель воспользоваться данным типом расчета для оплаты покупки
	 */
    public boolean isPayable() {
        return this.payable;
    }

    /**
     * Тип позиции полного или частичного расчета с фиксированной суммой
     */
    public boolean isFixedSum() {
        // True only for FULL_PREPAYMENT, ADVANCE and LOAN.
        return !isPartial() && this != FULL;
    }

    public String getForbiddenText() {
        return forbiddenText;
    }

    /**
     * Найти тип расчета по его описанию без учета регистра.
     * @param rawStringValue - описание типа расчета; пробелы в начале и конце отбрасываются
     * @return экземпляр SettlementType, если такое описание есть, иначе FULL
     */
    public static SettlementType of(String rawStringValue) {
        // Null or whitespace-only input matches no description, so it falls back to FULL.
        final String rawStringTrimmed = StringUtils.trimToEmpty(rawStringValue);
        return Arrays.stream(SettlementType.values()).filter(s -> s.getDescription().equalsIgnoreCase(rawStringTrimmed)).findFirst().orElse(FULL);
    }
}
