/*
 * Builds the OpenCheck command that starts a receipt. A Correction yields a correction receipt
 * with correction details. A Check yields a sale receipt with its type, print flag and user
 * attribute. Both set the tax system number and wrap the cashier in CashierInfo.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.BuyerInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.CashierInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.CorrectionInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.UserAttribute;

public class OpenCheckRequest extends Request<OpenCheckResponse> {
    
    private int checkType;
    private int taxSystem;
    private String address;
    private String location;
    /**
     * Defaults to printing. Only the Check constructor can turn it off, so correction receipts are
     * always printed.
     */
    private boolean printDoc = true;
    private String additionalProps;
    private CashierInfo cashierInfo;
    private BuyerInfo buyerInfo;
    private CorrectionInfo correctionInfo;
    private UserAttribute userAttribute;

    public OpenCheckRequest(Correction correction) {
        super(OpenCheckResponse.class, "OpenCheck");
        // INFLOW yields 4. Any other purchase type, including null, yields 5.
        checkType = correction.getPurchaseType() == PurchaseType.INFLOW ? 4 : 5;
        taxSystem = correction.getTaxMode().getNumber();
        cashierInfo = new CashierInfo(correction.getCashier());
        // The correction type is sent as its Mercury id, together with the reason name, date and
        // number.
        correctionInfo = new CorrectionInfo(correction.getCorrectionType().getMercuryId(), correction.getReasonName(), correction.getReasonDate(), correction.getReasonNumber());
    }

    public OpenCheckRequest(Check check) {
        super(OpenCheckResponse.class, "OpenCheck");
        checkType = check.getType().getMercuryIndex();
        taxSystem = check.getTaxMode().getNumber();
        cashierInfo = new CashierInfo(check.getCashier());
        // External checks are registered without printing a paper document.
        printDoc = !check.isExternal();
        // The name is capped at 64 characters and the value at 256; for example, a 300-character
        // value keeps its first 256. StringUtils.substring returns null for null input, so a
        // missing requisite gives null rather than an exception.
        userAttribute = new UserAttribute(StringUtils.substring(check.getAdditionalRequisiteName(), 0, 64), StringUtils.substring(check.getAdditionalRequisiteValue(), 0, 256));
    }
    
}
