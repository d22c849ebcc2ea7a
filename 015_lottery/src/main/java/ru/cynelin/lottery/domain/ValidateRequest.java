/*
 * Builds the request that checks bet parameters before a purchase. The endpoint comes from the
 * product's validate URL. Which fields are set, or whether the data goes into the query
 * parameters, depends on the product type and the bingo subtype. Fields that a type does not use
 * stay null. The product type itself is kept only in the object, not in the JSON.
 */
package ru.cynelin.lottery.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.lottery.domain.objects.LotteryProduct;
import ru.cynelin.lottery.domain.objects.LotteryProductType;
import ru.cynelin.lottery.domain.objects.LotteryValidateParams;

/**
 * Запрос валидации параметров ставки
 */
public class ValidateRequest extends BaseRequest<ValidateResponse> {

    // Тип продукта
    @JsonIgnore
    private final LotteryProductType productType;

    //Признак купона, по классификатору ГС1
    private String productCode;

    //Длинный номер купона
    private String couponNumber;

    // Номер билета короткий
    private String ticketNumber;

    /**
     * Set, to false, only for NUMBER_LOTTERY. Every other type leaves it null.
     */
    private Boolean addRound; // признак дополнительного тиража
    //Номер тиража
    private String drawNumber;

    // Сколько раз повторить ставку
    private Integer multiplier;

    /**
     * validateParams and its product must not be null, because they are read inside the super
     * call.
     */
    public ValidateRequest(LotteryValidateParams validateParams) {
        super(ValidateResponse.class, validateParams.getLotteryProduct().getValidateURL());

        LotteryProduct lotteryProduct = validateParams.getLotteryProduct();
        this.productType = lotteryProduct.getProductType();

        // The product type must be non-null, because switching on a null enum throws
        // NullPointerException. A type with no case here sets no fields and no query parameters.
        switch (this.productType) {
            case BINGO_LOTTERY:
                switch (lotteryProduct.getProductSubType()) {
                    case COUPON:
                        this.productCode = validateParams.getLotteryProduct().getProductCode();
                        this.couponNumber = validateParams.getLotteryProduct().getBarcode();
                        this.drawNumber = validateParams.getDrawNumber();
                        // Coupons and number lotteries always send multiplier 1, meaning the bet
                        // is placed once.
                        this.multiplier = 1;
                        break;
                    case TYPOGRAPHIC_DRAW:
                        // Typographic draws send only the ticket number. The product code and draw
                        // number stay null.
                        this.ticketNumber = validateParams.getLotteryProduct().getBarcode();
                        break;
                }
                break;
            case INSTANTLY_LOTTERY:
                // Instant lotteries put the barcode in the query parameters and set no fields.
                this.getQueryParameters().put("ticketNumber", lotteryProduct.getBarcode());
                break;
            case NUMBER_LOTTERY:
                this.productCode = lotteryProduct.getProductCode();
                this.couponNumber = lotteryProduct.getBarcode();
                this.drawNumber = validateParams.getDrawNumber();
                this.addRound = false;
                this.multiplier = 1;
                break;
        }

    }

}
