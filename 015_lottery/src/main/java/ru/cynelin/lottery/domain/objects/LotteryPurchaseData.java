/*
 * Collects what is needed to sell a lottery ticket or pay out a win: the product, the chosen draw,
 * buyer contact details, the price, the picked numbers and the printed slip. Each instance gets a
 * fresh operation id when it is created. The operation type starts as SALE, so a payout must set
 * PAYMENT and a payment id explicitly. The nearest-draw, multiplier and digital-receipt values are
 * fixed constants with getters only. Setters return this for chaining, and LotteryValidateParams
 * reads the product and draw number from this object.
 */
package ru.cynelin.lottery.domain.objects;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import ru.cynelin.lottery.LotteryConst;

/**
 * Класс описания данных для покупки лотереи
 */
public class LotteryPurchaseData {

    /**
     * ID операции.
     */
    private String operationId = LotteryConst.generateOperationId();

    /**
     * НомерБилета
     */
    private String ticketNumber;

    /**
     * Ближайший
     */
    private final Boolean nearestDraw = true;

    /**
     * Кратность - количество копий билета
     */
    private final Integer multiplier = 1;

    /**
     * Флаг указывает направлять ли чек в драйвер электронной лотереи. По умолчанию true
     */
    private final Boolean isDigitalReceipt = true;

    /**
     * Объект с данными по лотереи
     */
    private LotteryProduct lotteryProduct;

    /**
     * НомерТиража
     */
    private String drawNumber;

    /**
     * ТелефонныйНомер
     */
    private String phoneNumber;

    /**
     * ИнформацияОВладельце
     */
    private String userInfo;

    /**
     * Цена лотереи
     */
    private BigDecimal ticketPrice;

    /**
     * Номера лотерейного билета строкой
     */
    private String numbersFormatted;


    /**
     * Номера лотерейного билета
     */
    private Integer[] numbers;

    /**
     * Дополнительные номера
     */
    private Integer[] addNumbers;

    /**
     * Лист с информацией о билете
     */
    private List<String> slip;

    /**
     * Тип операции - продажа или оплата выигрыша
     */
    private LotteryOperationType operationType = LotteryOperationType.SALE;

    /**
     * Идентификатор оплаты выигрыша
     */
    private String paymentId;

    public LotteryProduct getLotteryProduct() {
        return lotteryProduct;
    }

    public LotteryPurchaseData setLotteryProduct(LotteryProduct lotteryProduct) {
        this.lotteryProduct = lotteryProduct;
        return this;
    }

    public String getDrawNumber() {
        return drawNumber;
    }

    public LotteryPurchaseData setDrawNumber(String drawNumber) {
        this.drawNumber = drawNumber;
        return this;
    }

    /**
     * Always true, because the field is final, initialised inline and has no setter, so every
     * purchase asks for the nearest draw. In the same way, getMultiplier always returns 1 and
     * getDigitalReceipt always returns true.
     */
    public Boolean getNearestDraw() {
        return nearestDraw;
    }

    public Integer getMultiplier() {
        return multiplier;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public LotteryPurchaseData setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public LotteryPurchaseData setUserInfo(String userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public LotteryPurchaseData setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
        return this;
    }

    public Boolean getDigitalReceipt() {
        return isDigitalReceipt;
    }

    /**
     * Delegates to the product, so setLotteryProduct must be called first. The answer also depends
     * on the print-ticket setting and, for bingo, on the product's barcode.
     */
    public boolean needSign() {
        return lotteryProduct.isNeedSign();
    }

    public LotteryPurchaseData setNumbersFormatted(String numbersFormatted) {
        this.numbersFormatted = numbersFormatted;
        return this;
    }

    public String getNumbersFormatted() {
        return numbersFormatted;
    }

    /**
     * Stores the caller's array itself, and getNumbers returns that same array, so a change made
     * on either side is seen by the other. setAddNumbers and getAddNumbers behave the same way.
     */
    public LotteryPurchaseData setNumbers(Integer[] numbers) {
        this.numbers = numbers;
        return this;
    }

    public Integer[] getNumbers() {
        return numbers;
    }

    public LotteryPurchaseData setAddNumbers(Integer[] addNumbers) {
        this.addNumbers = addNumbers;
        return this;
    }

    public Integer[] getAddNumbers() {
        return addNumbers;
    }

    public LotteryPurchaseData setSlip(List<String> slip) {
        this.slip = slip;
        return this;
    }

    public List<String> getSlip() {
        return slip;
    }

    public String getOperationId() {
        return operationId;
    }

    /**
     * Replaces the id generated when the instance was created; without this call the generated id
     * is kept.
     */
    public LotteryPurchaseData setOperationId(String operationId) {
        this.operationId = operationId;
        return this;
    }

    /**
     * Wraps the array with Arrays.asList, which gives a fixed-size list backed by the array. set
     * writes through to the array, while add or remove throw UnsupportedOperationException. A null
     * array yields null, not an empty list. getAddNumbersAsList works the same way.
     */
    public List<Integer> getNumbersAsList() {
        return Optional.ofNullable(numbers).map(Arrays::asList).orElse(null);
    }

    public List<Integer> getAddNumbersAsList() {
        return Optional.ofNullable(addNumbers).map(Arrays::asList).orElse(null);
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public LotteryPurchaseData setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
        return this;
    }

    public LotteryPurchaseData setOperationType(LotteryOperationType operationType) {
        this.operationType = operationType;
        return this;
    }

    public LotteryOperationType getOperationType() {
        return operationType;
    }

    public LotteryPurchaseData setPaymentId(String paymentId) {
        this.paymentId = paymentId;
        return this;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
