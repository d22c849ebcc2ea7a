/*
 * Lets the user pick a certificate read from the token in a select-box dialog and completes the
 * scenario with the choice. Only GOST certificates are listed, and the ones failing notExpiredGOST
 * are disabled and sorted after the usable ones. The scenario returns a certificate only when it
 * differs from the one passed in. Cancel, re-picking the same certificate, or an acknowledged
 * error dialog after any exception all end with no result.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.core.scenarios.settings.edo.SelectCertificateScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.Certificate;
import ru.cynelin.edo.CertificateInfo;
import ru.cynelin.rutoken.Rutoken;

public class SelectCertificateScenarioImpl implements SelectCertificateScenario {

	@UI private DialogManager dialogManager;

	@Override
	public void executeSynced(Certificate selectedCertificate) {
		try {
			dialogManager.showSpinner(V.L("Settings.Rutoken.ReadingCertificates"));

			List<Certificate> certificates = Rutoken.INSTANCE.getCertificates();

			SelectBoxEntity<RadioSettingsItem<Certificate>> entity = new SelectBoxEntity<RadioSettingsItem<Certificate>>(
					certificates.stream()
							.filter(Certificate::isGOST)
							.map(cert -> makeSelectElement(cert, cert.equals(selectedCertificate)))
							.sorted(this::sortItems)
							.collect(Collectors.toList()),
					V.L("Settings.Rutoken.Certificate"),
					V.L("Common.Buttons.Save"))
					.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), this::completeScenarioVoidResult))
					.setConfirmConsumer(selected -> {
						// equals with a null current certificate is false, so any confirmed choice
						// is returned in that case.
						if (selected.getId().equals(selectedCertificate)) {
							completeScenarioVoidResult();
						} else {
							completeScenario(selected.getId());
						}
					});
			dialogManager.showSelectBox(entity);
		} catch (Exception e) {
			// Any exception from reading or building the dialog ends here, showing its message;
			// acknowledging the dialog completes the scenario with no result.
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), this::completeScenarioVoidResult));
		}
	}

	/**
	 * Enabled items come before disabled ones, and within each group items are ordered by
	 * ascending dateTo. For example, enabled certificates expiring in March and June sort March
	 * first, and an expired one goes after both.
	 */
	private int sortItems(RadioSettingsItem<Certificate> c1, RadioSettingsItem<Certificate> c2) {
		if (c1.isEnabled() && c2.isEnabled()) {
			return c1.getId().getInfo().getDateTo().compareTo(c2.getId().getInfo().getDateTo());
		} else if (c1.isEnabled()) {
			return -1;
		} else if (c2.isEnabled()) {
			return 1;
		} else {
			return c1.getId().getInfo().getDateTo().compareTo(c2.getId().getInfo().getDateTo());
		}
	}

	private RadioSettingsItem<Certificate> makeSelectElement(Certificate certificate, boolean selected) {
		CertificateInfo info = certificate.getInfo();
		// The item shows the organization and work period. It can be selected only if
		// notExpiredGOST holds.
		return new RadioSettingsItem<Certificate>(info.getOrganization(), info.getWorkPeriod(), certificate, selected).setEnabled(certificate.notExpiredGOST());
	}
}
