/*
 * Holds a cashier's INN and name, copied from a Cashier, for nesting inside the open check, open
 * shift and registration requests.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

import com.fasterxml.jackson.annotation.JsonAlias;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;

public class CashierInfo {
    @JsonAlias("cashierINN")
    private String cashierINN;
    private String cashierName;

    public CashierInfo(Cashier cashier) {
        cashierINN = cashier.getInn();
        cashierName = cashier.getNullSafeName();
    }

}
