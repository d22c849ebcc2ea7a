/*
 * Records a cash payment by building a cash payment entity from the parameters' pay-or-refund sum
 * and change and handing it to the tech process. It returns true on success and wraps any failure
 * in a ScenarioException.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.purchase.payments.AddPaymentParams;
import ru.vallera.viki.core.scenarios.purchase.payments.CashPaymentScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;

public class CashPaymentScenarioImpl implements CashPaymentScenario {

    /**
     * Filled in by the init callback and null until the tech process bean is available.
     */
    private TechProcessInterface tpi;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, techProcessInterface -> tpi = techProcessInterface);
    }

    @Override
    public Boolean execute(AddPaymentParams params) {
        CashPaymentEntity cpe = new CashPaymentEntity();
        cpe.setSumPay(params.getSumToPayOrRefund());
        // Change is set only when it is positive, so zero or negative change leaves the entity's
        // own default.
        if (params.getChange() > 0) {
            cpe.setChange(params.getChange());
        }
        cpe.setPaymentType("CashPaymentEntity");

        try {
            tpi.addPayment(cpe);
        } catch (Exception e) {
            throw new ScenarioException(e);
        }
        return true;
    }
}
