package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.return_to_shipper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisProducerType;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.return_to_shipper.OrganizationScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.OrganizationSearchScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Picks the consignee of an outgoing waybill (return to the shipper, invoice from us): the user
 * searches the stored EGAIS organizations of Russia (legal entities and entrepreneurs) and the
 * chosen one is read back by its reg id. Cancelling keeps the current consignee (void result).
 */
public class OrganizationScenarioImpl implements OrganizationScenario {

    private static final Logger log = LoggerFactory.getLogger(OrganizationScenarioImpl.class);

    @UI
    private DialogManager dialogs;

    @Use
    private OrganizationSearchScenario organizationSearchScenario;

    private EgaisBridge egais;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, b -> egais = b);
    }

    @Override
    public void executeSynced(EgaisProducer current) {
        String regId = organizationSearchScenario.runWith(new EgaisProducerType[] { EgaisProducerType.UL, EgaisProducerType.FL }).orElse(null);
        if (regId == null) {
            completeScenarioVoidResult();
            return;
        }
        try {
            EgaisProducer producer = egais.getRestsDAO().getProducerByRegId(regId);
            if (producer == null) {
                dialogs.showDialog(DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"), V.L("Egais.Consignee.NotFound", regId), this::completeScenarioVoidResult));
                return;
            }
            completeScenario(producer);
        } catch (Exception e) {
            log.error("Error on reading organization {}", regId, e);
            dialogs.showDialog(DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"), e.getMessage(), this::completeScenarioVoidResult));
        }
    }
}
