/*
 * Records a barter payment for the purchase, with the sum from the parameters, through the tech
 * process. Any failure is rethrown as ScenarioException; otherwise the method returns true. init
 * must have supplied techProcess before execute runs.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.purchase.payments.AddPaymentParams;
import ru.vallera.viki.core.scenarios.purchase.payments.BarterPaymentScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;

public class BarterPaymentScenarioImpl implements BarterPaymentScenario {

    private TechProcessInterface techProcess;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> techProcess = it);
    }

    @Override
    public Boolean execute(AddPaymentParams params) {
        PurchaseEntity purchase = params.getPurchase();
        long sumToPay = params.getSumToPayOrRefund();

        BarterPaymentEntity payment = new BarterPaymentEntity();
        payment.setPurchase(purchase);
        // The type is the fixed literal "BarterPaymentEntity".
        payment.setPaymentType("BarterPaymentEntity");
        payment.setSumPay(sumToPay);

        try {
            techProcess.addPayment(payment);
        } catch (Exception e) {
            // Checked and unchecked failures alike are wrapped, so callers handle only
            // ScenarioException.
            throw new ScenarioException(e);
        }

        return true;
    }

}
