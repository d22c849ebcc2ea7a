package ru.cynelin.start.server.hub.domain;

/**
 * данные по скидкам/накоплениям покупателя
 */
public class CustomerLoyalData {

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

    public Long getDiscount() {
        return discount;
    }

    public ResultType getDiscountType() {
        return discountType;
    }

    public Long getAccumulations() {
        return accumulations;
    }

    /**
     * Setters return this for chaining. All values are boxed and may stay null.
     */
    public CustomerLoyalData setDiscount(Long discount) {
        this.discount = discount;
        return this;
    }

    public CustomerLoyalData setDiscountType(ResultType discountType) {
        this.discountType = discountType;
        return this;
    }

    public CustomerLoyalData setAccumulations(Long accumulations) {
        this.accumulations = accumulations;
        return this;
    }
}
