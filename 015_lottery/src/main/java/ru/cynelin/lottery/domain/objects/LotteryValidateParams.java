/*
 * Captures the product and draw number from a purchase when constructed. Later setter calls on
 * that purchase data do not change these fields.
 */
package ru.cynelin.lottery.domain.objects;

public class LotteryValidateParams {
    private final LotteryProduct lotteryProduct;
    private final String drawNumber;

    public LotteryValidateParams(LotteryPurchaseData lotteryPurchaseData) {
        this.lotteryProduct = lotteryPurchaseData.getLotteryProduct();
        this.drawNumber = lotteryPurchaseData.getDrawNumber();
    }

    public LotteryProduct getLotteryProduct() {
        return lotteryProduct;
    }

    public String getDrawNumber() {
        return drawNumber;
    }
}
