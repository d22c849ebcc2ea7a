/*
 * Holds the validation result for a bet: the product code, ticket number, chosen numbers, any
 * extra numbers and the prices. The setters return this, so values can be chained.
 * getNumbersAsString puts the two number arrays into readable text for display, with each array in
 * brackets.
 */
package ru.cynelin.lottery.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Результат запрoса валидации параметров ставки
 */
public class ValidateResponse extends BaseResponse {

    // признак продукта по классификатору
    private String productCode;
    // номер билета
    private String ticketNumber;
    // игровая комбинация
    private Integer[] numbers;
    /**
     * Stored and returned as given. getNumbersAsString does not use it.
     */
    private String[] numbersFormatted;
    // дополнительные поля ставки
    private Integer[] addNumbers;
    // цена
    private BigDecimal ticketPrice;
    // доплата за дополнительные данные
    private BigDecimal additionalPrice;

    public String getProductCode() {
        return productCode;
    }

    /**
     * Fluent setter. Every setter in this class returns this, e.g. new
     * ValidateResponse().setTicketNumber(n).setNumbers(a).
     */
    public ValidateResponse setProductCode(String productCode) {
        this.productCode = productCode;
        return this;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public ValidateResponse setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
        return this;
    }

    public Integer[] getNumbers() {
        return numbers;
    }

    public ValidateResponse setNumbers(Integer[] numbers) {
        this.numbers = numbers;
        return this;
    }

    public Integer[] getAddNumbers() {
        return addNumbers;
    }

    public ValidateResponse setAddNumbers(Integer[] addNumbers) {
        this.addNumbers = addNumbers;
        return this;
    }

    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public ValidateResponse setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
        return this;
    }

    public BigDecimal getAdditionalPrice() {
        return additionalPrice;
    }

    public ValidateResponse setAdditionalPrice(BigDecimal additionalPrice) {
        this.additionalPrice = additionalPrice;
        return this;
    }

    public String[] getNumbersFormatted() {
        return numbersFormatted;
    }

    public ValidateResponse setNumbersFormatted(String[] numbersFormatted) {
        this.numbersFormatted = numbersFormatted;
        return this;
    }

    /**
     * Returns null when numbers is null, even if addNumbers is set. For numbers {1, 2, 3} and
     * addNumbers {7}, the result is "[ 1, 2, 3 ]\n[ 7 ]". When addNumbers is null, no newline is
     * added.
     */
    @JsonIgnore
    public String getNumbersAsString() {
        if (numbers == null) {
            return null;
        } else {
            return intArrayToString(numbers) + (addNumbers != null ? "\n" + intArrayToString(addNumbers) : "");
        }
    }

    /**
     * Joins the values with ", " between brackets padded by single spaces. An empty array gives "[
     * ]", with two spaces.
     */
    private String intArrayToString(Integer[] intArray) {
        return "[ " + Arrays.stream(intArray).map(String::valueOf).collect(Collectors.joining(", ")) + " ]";
    }
}
