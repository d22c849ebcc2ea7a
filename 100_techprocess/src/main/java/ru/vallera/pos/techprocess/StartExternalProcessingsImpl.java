/*
 * Forwards purchases to the EGAIS bridge at two points: before fiscalization as a sale, and on
 * cancellation as a cancel; the other lifecycle callbacks do nothing. Both paths go through one
 * helper that sends only when the bridge reports that sale registration is in use.
 */
package ru.vallera.pos.techprocess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.exceptions.EgaisSendPurchaseException;
import ru.vallera.pos.externalProcessings.ExternalProcessings;

@Service
public class StartExternalProcessingsImpl implements ExternalProcessings {

    private final EgaisBridge egaisBridge;

    @Autowired
    public StartExternalProcessingsImpl(EgaisBridge egaisBridge) {
        this.egaisBridge = egaisBridge;
    }

    @Override
    public void purchaseCanceled(PurchaseEntity purchase) throws CashException {
        sendPurchaseToEgais(purchase, true);
    }

    /**
     * Nothing is sent here because any EGAIS send already happened in beforeFiscalize.
     */
    @Override
    public void purchaseFiscalized(PurchaseEntity purchase) {
        // NOP
    }

    @Override
    public void purchaseFiscalizedRecovery(PurchaseEntity purchase) {
        // NOP
    }

    @Override
    public void deletePosition(PositionEntity position) {
        // NOP
    }

    @Override
    public void beforeFiscalize(PurchaseEntity purchase) throws CashException {
        sendPurchaseToEgais(purchase, false);
    }

    /**
     * The isCancel flag is the only difference between the two paths. When sale registration is
     * off, the method returns without sending.
     */
    private void sendPurchaseToEgais(PurchaseEntity purchase, boolean isCancel) throws EgaisSendPurchaseException {
        if (egaisBridge.isUseSaleRegistration()) {
            egaisBridge.sendPurchase(purchase, isCancel);
        }
    }
}
