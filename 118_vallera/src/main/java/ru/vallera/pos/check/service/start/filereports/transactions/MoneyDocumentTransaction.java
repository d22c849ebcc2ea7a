/*
 * Builds one row for a cash deposit or withdrawal. Each constructor sets matching transaction
 * type, document type and type code, then writes the unsigned amount.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.check.service.start.filereports.fields.MoneyField;

public class MoneyDocumentTransaction extends BaseTransaction {

    public MoneyDocumentTransaction(IntroductionEntity moneyIn) {
        super(moneyIn);
        setTransactionType(TransactionType.MONEY_IN);
        setDocumentType(DocumentType.MONEY_IN);
        setDocumentTypeCode(DocumentTypeCode.MONEY_IN);
        // Amounts are unsigned in both directions, so only the type codes tell a withdrawal from a
        // deposit.
        addUnsignedSum(MoneyField.SUM, moneyIn.getValue());
    }

    public MoneyDocumentTransaction(WithdrawalEntity moneyOut) {
        super(moneyOut);
        setTransactionType(TransactionType.MONEY_OUT);
        setDocumentType(DocumentType.MONEY_OUT);
        setDocumentTypeCode(DocumentTypeCode.MONEY_OUT);
        addUnsignedSum(MoneyField.SUM, moneyOut.getValue());
    }
}
