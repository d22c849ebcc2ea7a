/*
 * Builds the row that closes a purchase. It totals the quantities of all positions and writes the
 * document sums and the first card number, signed for refunds.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import java.util.List;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseCardsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.service.start.filereports.fields.CloseDocumentField;

public class CloseDocumentTransaction extends BasePurchaseTransaction {

    public CloseDocumentTransaction(PurchaseEntity purchase) {
        super(purchase);
        setTransactionType(TransactionType.CLOSE_DOCUMENT);

        // Adds up the raw quantities in thousandths: positions of 1000 and 500 give 1500, which is
        // written as 1.500.
        long quantity = 0;
        List<PositionEntity> positions = purchase.getPositions();
        for (PositionEntity position: positions) {
            quantity += position.getQnty();
        }
        addSignQuantity(CloseDocumentField.GOODS_COUNT, quantity);

        // Both the document sum and the end sum come from the check's end sum.
        addSignSum(CloseDocumentField.DOCUMENT_SUM, purchase.getCheckSumEnd());
        addSignSum(CloseDocumentField.SUM_START, purchase.getCheckSumStart());
        addSignSum(CloseDocumentField.SUM_END, purchase.getCheckSumEnd());

        // Only the first card is recorded; the cast fails if that element is not a
        // PurchaseCardsEntity.
        if (!purchase.getCards().isEmpty()) {
            add(CloseDocumentField.CARD, ((PurchaseCardsEntity) purchase.getCards().get(0)).getNumber());
        }
    }
}
