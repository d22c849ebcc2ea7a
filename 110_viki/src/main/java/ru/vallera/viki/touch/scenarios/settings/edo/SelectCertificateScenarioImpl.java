/*
 * Lets the user choose one certificate from the list carried by the parameter and completes with
 * the chosen Certificate, or with no result on cancel. Each certificate becomes a radio item,
 * titled with its organization and showing its work period, checked if its serial number equals
 * the parameter's selected serial.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.core.scenarios.settings.edo.SelectCertificateParam;
import ru.vallera.viki.core.scenarios.settings.edo.SelectCertificateScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.Certificate;

public class SelectCertificateScenarioImpl implements SelectCertificateScenario {
    @UI private DialogManager dialogManager;

    @Override
    public void executeSynced(SelectCertificateParam parameter) {
        // The spinner is shown before the select box is built from the parameter's certificate
        // list.
        dialogManager.showSpinner("Получение\u00a0данных о\u00a0сертификатах");
        List<Certificate> certificates = parameter.getCertificates();
        SelectBoxEntity<RadioSettingsItem<Certificate>> selectBox =
                new SelectBoxEntity<>(
                        certificates
                                .stream()
                                .map(cert -> makeSelectElement(
                                        cert,
                                        cert.getInfo().getSerialNumber().equals(parameter.getSelectedSerialNumber())
                                ))
                                .collect(Collectors.toList()),
                        new SelectBoxInfo("Сертификат Рутокен"),
                        parameter.getConfirmCaption())
                        .setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), this::completeScenarioVoidResult))
                        .setConfirmConsumer(selected -> onSelect(selected.getId()));
        dialogManager.showSelectBox(selectBox);
    }

    private void onSelect(Certificate selected) {
        completeScenario(selected);
    }

    private RadioSettingsItem<Certificate> makeSelectElement(Certificate certificate, boolean selected) {
        // Arguments are the label, secondary text, the value returned on selection and the initial
        // checked state.
        return new RadioSettingsItem<>(
                certificate.getInfo().getOrganization(),
                certificate.getInfo().getWorkPeriod(),
                certificate,
                selected
        );
    }

}
