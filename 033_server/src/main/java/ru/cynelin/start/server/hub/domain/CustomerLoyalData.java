/*
 * Carries a customer's loyalty state: the largest available discount with the way it must be
 * written off, current accumulations, and the figures of an external bonus program. Every setter
 * returns this so values can be chained in one expression. CustomerMeta.toPurchaseCustomerEntity
 * reads only the discount and its type, converting the type with toDiscountType.
 */
package ru.cynelin.start.server.hub.domain;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * данные по скидкам/накоплениям покупателя
 */
public class CustomerLoyalData implements Serializable {

    /**
     * Fixed version for Java serialization of this Serializable class; change it only when the
     * serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Максимальная доступная скидка
     */
    private Long discount;

    /**
     * Необходимый способ списания скидки
     * null если нельзя списать
     */
    private ResultType discountType;

    /**
     * Текущий размер накоплений
     */
    private Long accumulations;

    /**
     * Бонусная программа внешней лояльности: есть ли она, баланс, начисление за покупку, доступная
     * к списанию сумма и её предел (процент покупки), курс бонуса; шаг накопительной скидки
     */
    private boolean hasBonusProgram;
    /**
     * bonusBalance through nextStepDiscount are BigDecimal, so compare them with compareTo rather
     * than equals, which also weighs scale: 1.0 and 1.00 are not equal.
     */
    private BigDecimal bonusBalance;
    private BigDecimal bonusToSave;
    private BigDecimal maxBonusAvailable;
    private BigDecimal maxBonusPaymentPercent;
    private BigDecimal bonusRate;
    private BigDecimal nextStepReminder;
    private BigDecimal nextStepDiscount;

    /**
     * Null when no discount is known; CustomerMeta copies it into the purchase customer as is.
     */
    public Long getDiscount() {
        return discount;
    }

    public ResultType getDiscountType() {
        return discountType;
    }

    public Long getAccumulations() {
        return accumulations;
    }

    public CustomerLoyalData setDiscount(Long discount) {
        this.discount = discount;
        return this;
    }

    /**
     * Leave null when the discount may not be written off; CustomerMeta keeps null as null instead
     * of converting it.
     */
    public CustomerLoyalData setDiscountType(ResultType discountType) {
        this.discountType = discountType;
        return this;
    }

    public CustomerLoyalData setAccumulations(Long accumulations) {
        this.accumulations = accumulations;
        return this;
    }

    /**
     * A primitive flag that is false until set, unlike the BigDecimal figures, which stay null.
     */
    public CustomerLoyalData setHasBonusProgram(boolean hasBonusProgram) {
        this.hasBonusProgram = hasBonusProgram;
        return this;
    }

    public CustomerLoyalData setBonusBalance(BigDecimal bonusBalance) {
        this.bonusBalance = bonusBalance;
        return this;
    }

    public CustomerLoyalData setBonusToSave(BigDecimal bonusToSave) {
        this.bonusToSave = bonusToSave;
        return this;
    }

    public CustomerLoyalData setMaxBonusAvailable(BigDecimal maxBonusAvailable) {
        this.maxBonusAvailable = maxBonusAvailable;
        return this;
    }

    public CustomerLoyalData setMaxBonusPaymentPercent(BigDecimal maxBonusPaymentPercent) {
        this.maxBonusPaymentPercent = maxBonusPaymentPercent;
        return this;
    }

    public CustomerLoyalData setBonusRate(BigDecimal bonusRate) {
        this.bonusRate = bonusRate;
        return this;
    }

    public CustomerLoyalData setNextStepReminder(BigDecimal nextStepReminder) {
        this.nextStepReminder = nextStepReminder;
        return this;
    }

    public CustomerLoyalData setNextStepDiscount(BigDecimal nextStepDiscount) {
        this.nextStepDiscount = nextStepDiscount;
        return this;
    }
}
