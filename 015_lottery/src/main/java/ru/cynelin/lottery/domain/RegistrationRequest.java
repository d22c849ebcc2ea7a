/*
 * Turns LotteryPurchaseData into the body of a ticket registration call, answered with
 * RegistrationResponse. The endpoint comes from the product's own registration URL, not from a
 * constant. Which identifier fields are filled depends on the product type and subtype. The other
 * purchase fields, such as the numbers, draw, price, phone and user info, are copied one to one.
 */
package ru.cynelin.lottery.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.lottery.domain.objects.LotteryProduct;
import ru.cynelin.lottery.domain.objects.LotteryProductType;
import ru.cynelin.lottery.domain.objects.LotteryPurchaseData;

public class RegistrationRequest extends BaseRequest<RegistrationResponse> {

    // Признак продукта по классификатору ГС1
    private String productCode;
    // Номер купона (длинный).
    private String couponNumber;
    // Номер билета (короткий)
    private String ticketNumber;
    // Сумма оплаты
    private final BigDecimal cashAmount;
    // Номер телефона
    private final String phoneNumber;
    // Реквизиты точки продаж
    private final String salePlaceInfo;
    // информация о пользователе, произведшем регистрацию
    private final String userInfo;
    // Номера в ставке
    private final Integer[] numbers;
    // Дополнительные поля ставки
    private final Integer[] addNumbers;
    // Номер тиража
    private final String drawNumber;
    // Цена билета
    private final BigDecimal ticketPrice;
    // уникальный идентификатор операции (для целей идемпотентности)
    private final String operationId;

    @JsonProperty("isDigitalReceipt")
    private final Boolean isDigitalReceipt = true;

    // Поля заполняются в зависимости от типа лотереи
    public RegistrationRequest(LotteryPurchaseData lotteryPurchaseData, String salePlaceInfo) {
        // The purchase data and its product must not be null, because they are read before any
        // other step.
        super(RegistrationResponse.class, lotteryPurchaseData.getLotteryProduct().getRegistrationURL());

        LotteryProduct lotteryProduct = lotteryPurchaseData.getLotteryProduct();

        this.salePlaceInfo = salePlaceInfo;
        this.operationId = lotteryPurchaseData.getOperationId();
        // Instant lotteries leave productCode null. Every other type sends the product's code.
        if (lotteryProduct.getProductType() != LotteryProductType.INSTANTLY_LOTTERY) {
            this.productCode = lotteryProduct.getProductCode();
        }

        // cashAmount and ticketPrice (set below) both read getTicketPrice, so the two always hold
        // the same amount.
        this.cashAmount = lotteryPurchaseData.getTicketPrice();

        // The barcode goes to couponNumber only for bingo coupons. It goes to ticketNumber for
        // bingo typographic draws and for instant lotteries. Any other type leaves both fields
        // null.
        switch (lotteryProduct.getProductType()) {
            case BINGO_LOTTERY:
                // For bingo products the subtype must be non-null, since switching on a null enum
                // throws NullPointerException. A subtype other than the two listed sets neither
                // number.
                switch (lotteryProduct.getProductSubType()) {
                    case COUPON:
                        this.couponNumber = lotteryProduct.getBarcode();
                        break;
                    case TYPOGRAPHIC_DRAW:
                        this.ticketNumber = lotteryProduct.getBarcode();
                        break;
                }
                break;
            case INSTANTLY_LOTTERY:
                this.ticketNumber = lotteryProduct.getBarcode();
                break;
        }

        this.userInfo = lotteryPurchaseData.getUserInfo();
        // The arrays are assigned as they are, not copied, so later changes to them show in this
        // request and through getNumbers and getAddNumbers.
        this.numbers = lotteryPurchaseData.getNumbers();
        this.addNumbers = lotteryPurchaseData.getAddNumbers();
        this.drawNumber = lotteryPurchaseData.getDrawNumber();
        this.ticketPrice = lotteryPurchaseData.getTicketPrice();
        this.phoneNumber = lotteryPurchaseData.getPhoneNumber();
    }


    public String getProductCode() {
        return productCode;
    }

    public String getCouponNumber() {
        return couponNumber;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSalePlaceInfo() {
        return salePlaceInfo;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public Integer[] getNumbers() {
        return numbers;
    }

    public Integer[] getAddNumbers() {
        return addNumbers;
    }

    public String getDrawNumber() {
        return drawNumber;
    }

    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public String getOperationId() {
        return operationId;
    }

}
