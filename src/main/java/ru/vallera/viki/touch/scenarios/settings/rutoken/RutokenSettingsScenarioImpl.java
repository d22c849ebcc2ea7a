/*
 * Settings page with two items: the Rutoken PIN, read from and written to EdoSettings, and the
 * certificate, whose description is read from the token when the page opens. Tapping the
 * certificate reads all certificates from the token and preselects the one whose serial matches
 * the stored one. It then runs the selection scenario. A choice stores the new serial, updates the
 * item and asks the EDO module, when present, to reset its token. If reading the list fails, an
 * error dialog appears; if reading the description fails, its error message is shown in place of
 * the description.
 */
package ru.vallera.viki.touch.scenarios.settings.rutoken;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.SelectCertificateParam;
import ru.vallera.viki.core.scenarios.settings.edo.SelectCertificateScenario;
import ru.vallera.viki.core.scenarios.settings.rutoken.RutokenSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.settings.PasswordSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.Certificate;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.rutoken.Rutoken;

/**
 * Рутокен: ПИН-код и сертификат, которыми подписываются запросы ЭДО и ЦРПТ (хранятся в EdoSettings).
 */
public class RutokenSettingsScenarioImpl implements RutokenSettingsScenario, CommonSettingsScenario {

	private static final Logger log = LoggerFactory.getLogger(RutokenSettingsScenarioImpl.class);
	/**
	 * Obtained once when this object is built; the PIN item and the certificate choice both write
	 * into this same settings object.
	 */
	private final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);

	@UI
	private SettingsPlaceManager settingsManager;
	@UI
	private DialogManager dialogManager;
	@Use
	private SelectCertificateScenario selectCertificate;

	private EdoModule edoModule;
	/**
	 * Held so onSelected can change the description shown on the page.
	 */
	private RunnableSettingsItem certificate;

	@Override
	public void init() {
		// edoModule stays null until the bean is available, which onSelected checks before use.
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, it -> edoModule = it);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.Rutoken.Certificate");
	}

	@Override
	public void executeSynced() {
		PasswordSettingsItem pin = new PasswordSettingsItem(V.L("Settings.Tobacco.Rutoken.Pin"),
				edoSettings.getPinRutoken(), edoSettings::setPinRutoken);
		certificate = new RunnableSettingsItem(V.L("Settings.Rutoken.Certificate"), readCertificateDescription(), this::selectCertificate);
		settingsManager.showSettingPage(new SettingsPageEntity(pin, certificate));
	}

	private String readCertificateDescription() {
		try {
			dialogManager.showSpinner(V.L("Settings.Rutoken.ReadingCertificates"));
			// If the token or certificate cannot be read, the exception's message becomes the
			// shown description; the finally block hides the spinner on both paths.
			return Rutoken.INSTANCE.getCertificate().getInfo().getDescription();
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dialogManager.hideSpinner();
		}
	}

	private void selectCertificate() {
		List<Certificate> certificates;
		try {
			dialogManager.showSpinner(V.L("Settings.Rutoken.ReadingCertificates"));
			certificates = Rutoken.INSTANCE.getCertificates();
		} catch (Exception e) {
			// This dialog only closes itself; no selection scenario runs.
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), dialogManager::closeDialog));
			return;
		}
		// StringUtils.equals treats two nulls as equal, so with no stored serial a certificate
		// lacking one would be preselected; with no match, selected is null.
		Certificate selected = certificates.stream()
				.filter(c -> StringUtils.equals(c.getInfo().getSerialNumber(), edoSettings.getCertificateSerialNumber()))
				.findFirst().orElse(null);
		// Cancelling leaves the stored certificate as it is.
		selectCertificate.runWith(new SelectCertificateParam(certificates, selected)).ifPresent(this::onSelected);
	}

	private void onSelected(Certificate selected) {
		// The serial is saved before the token reset, so it stays stored even if the new login
		// fails.
		edoSettings.setCertificateSerialNumber(selected.getInfo().getSerialNumber());
		certificate.setDescription(selected.getInfo().getDescription());
		// The EDO plugin logs in again with the new key, which may belong to another organisation.
		try {
			dialogManager.showSpinner(V.L("Settings.EDO.ReadingOwnInfo"));
			if (edoModule != null) {
				edoModule.resetToken();
			}
		} catch (Exception e) {
			// A failed reset is only logged; the chosen certificate remains saved and shown.
			log.warn("Can't log in with the new certificate. {}", e.getMessage());
		} finally {
			dialogManager.hideSpinner();
		}
	}
}
