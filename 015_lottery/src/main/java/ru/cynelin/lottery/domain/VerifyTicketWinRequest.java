/*
 * Builds a win-check request for a lottery ticket. The endpoint comes from the product type's
 * verify-win URL, so every product of one type shares one path. Instant lotteries send the product
 * code, barcode and verification code as fields. Other types send the code and barcode only as
 * query parameters.
 */
package ru.cynelin.lottery.domain;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.lottery.domain.objects.LotteryProduct;
import ru.cynelin.lottery.domain.objects.LotteryProductType;

/**
 * Запрос выигрыша
 */
public class VerifyTicketWinRequest extends BaseRequest<VerifyTicketWinResponse> {

    //Признак продукта по классификатору ГС1
    private String productCode;
    //Номер билета(короткий)
    private String ticketNumber;
    //код верификации
    private String verificationCode;

    public VerifyTicketWinRequest(LotteryProduct lotteryProduct, String verificationCode) {
        super(VerifyTicketWinResponse.class, lotteryProduct.getProductType().getVerifyWinURL());

        // For non-instant types the three fields stay null, and the verificationCode argument is
        // not used.
        if (lotteryProduct.getProductType() == LotteryProductType.INSTANTLY_LOTTERY) {
            this.productCode = lotteryProduct.getProductCode();
            this.ticketNumber = lotteryProduct.getBarcode();
            this.verificationCode = verificationCode;
        } else {
            this.getQueryParameters().put("productCode", lotteryProduct.getProductCode());
            this.getQueryParameters().put("ticketNumber", lotteryProduct.getBarcode());
        }
    }

}
