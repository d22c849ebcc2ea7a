/*
 * Builds the bank request data for returning money to a card. For a return whose original sale has
 * a known shift, the current shift is known, and the sale had a bank-card payment, the original
 * transaction details are copied into a ReversalData when the shift numbers are equal, or into a
 * RefundData when they differ. In every other case, only the amount and the current check's
 * transaction number are filled in.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import java.util.Objects;

import ru.vallera.pos.bank.datastruct.BankCard;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.payments.BankCardPaymentEntity;

public class BankPaymentScenario {

    RefundData getReversalData(CheckService cs, PurchaseEntity purchase, long sumToPay) {
        PurchaseEntity salePurchase = purchase.getSalePurchase();

        if (salePurchase == null) {
            // Not a return of a known sale: nothing to reference, so only the amount and the
            // transaction number are sent.
            return new RefundData(sumToPay, cs.getCurrentCheckTransNumber());
        }

        ShiftEntity currentShift = cs.getShift();
        ShiftEntity saleShift = salePurchase.getShift();

        if (currentShift != null && saleShift != null) {
            // Only the first bank-card payment of the sale is used, even if there were several.
            BankCardPaymentEntity payment = salePurchase.getPayments().stream()
                    .filter(p -> p instanceof BankCardPaymentEntity)
                    .map(p -> (BankCardPaymentEntity) p)
                    .findFirst()
                    .orElse(null);

            if (payment != null) {
                BankCard bc = new BankCard();
                bc.setCardNumber(payment.getCardNumber());
                bc.setCardNumberHash(payment.getCardHash());
                bc.setCardType(payment.getCardType());
                bc.setCardOperator(payment.getBankType());

                return generateRefundData(sumToPay, currentShift, saleShift, payment, bc, cs);
            }
        }

        return new RefundData(sumToPay, cs.getCurrentCheckTransNumber());
    }

    private RefundData generateRefundData(long sumToPay, ShiftEntity currentShift, ShiftEntity saleShift,
            BankCardPaymentEntity payment, BankCard bc, CheckService cs) {

        // Objects.equals treats two null shift numbers as the same shift, which also gives
        // ReversalData.
        RefundData rd = (Objects.equals(currentShift.getNumShift(), saleShift.getNumShift()))
                ? new ReversalData()
                : new RefundData();

        rd.setCard(bc);
        rd.setAmount(sumToPay);
        // The original amount is kept separately from sumToPay, which may be only part of it.
        rd.setOriginalSaleTransactionAmount(payment.getAmount());
        rd.setAuthCode(payment.getAuthCode());
        rd.setCashTransId(cs.getCurrentCheckTransNumber());
        rd.setRefNumber(payment.getRefNumber());
        rd.setTerminalId(payment.getTerminalId());
        rd.setHostTransId(payment.getHostTransId());
        rd.setMerchantId(payment.getMerchantId());
        rd.setOriginalSaleTransactionDate(payment.getDate());
        rd.setBankId(payment.getBankid());

        return rd;
    }

}
