/*
 * Builds and shows the UTM status settings page, both on entry and when the header refresh button
 * is pressed. Each refresh shows a spinner, gathers status rows and hands them to the settings
 * place manager as one untitled group. Requisite and configuration rows come from EgaisBridge and
 * EgaisSettings. When the UTM is configured, the bridge is asked for a fresh UTMStatus and each of
 * its elements fills one prepared row; a null status falls back to a single failed availability
 * row. The bridge and the check daemon reach their fields asynchronously through init, and the row
 * builders dereference them.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.utm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.StatusElementType;
import ru.vallera.pos.egais.StatusType;
import ru.vallera.pos.egais.UTMStatus;
import ru.vallera.pos.egais.UTMStatusElement;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.RefreshListener;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmStatusCheckScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.CheckEgaisDaemon;
import ru.cynelin.start.services.script.utm.UtmToken;

public class UtmStatusCheckScenarioImpl implements UtmStatusCheckScenario, FinishEventListener, RefreshListener, HeadableScenario {
	private static final Logger log = LoggerFactory.getLogger(UtmStatusCheckScenarioImpl.class);

	/**
	 * Fetched once at construction; every refresh calls its getters again, so changed settings
	 * show on the next refresh.
	 */
	private final EgaisSettings egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
	/**
	 * Null until the bundle callback in init delivers the bridge.
	 */
	private EgaisBridge egais;
	/**
	 * Null until the daemon callback in init delivers it; it is used only when the UTM is local.
	 */
	private CheckEgaisDaemon egaisDaemon;

	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsPlaceManager;

	public UtmStatusCheckScenarioImpl() {
	}

	@Override
	public void init() {
		// The callbacks assign the fields whenever the beans become available, which may be after
		// init returns.
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egaisBridge -> egais = egaisBridge);
		DaemonManager.getWhenAvailable(CheckEgaisDaemon.class, it -> egaisDaemon = it);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.Egais.UTM.Status");
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		return Collections.singletonList(HeaderTools.REFRESH);
	}

	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.BACKWARD;
	}

	private BaseSettingsItem createUTMRequisitesItem() {
		// When requisites are missing, the description lists their names joined with commas; for
		// example, missing names A and B give "A, B" inside the localized message.
		boolean success = egais.isRequisitesConfigured();
		return createBaseItem(success, "Settings.UTM.Status.Requisites.Configured", "Settings.UTM.Status.Requisites.NotConfigured")
				.setDescription(success ? "" : V.L("Settings.UTM.Status.FillRequisites", String.join(", ", egais.getNotConfiguredRequisites())));
	}

	private BaseSettingsItem createUTMConfiguredItem() {
		boolean success = egaisSettings.isUTMConfigured();
		// The row is hidden once the UTM is configured, so only the failure case is ever visible.
		return createBaseItem(success, "Settings.UTM.Status.Configured", "Settings.UTM.Status.NotConfigured")
				.setVisible(!success);
	}

	private BaseSettingsItem createEgaisAvailableItem() {
		if (isUseLocalUTM()) {
			// Only a local UTM checks EGAIS reachability through the daemon; the row succeeds when
			// no URL from EGAIS_URLS is reported unavailable.
			List<String> unavailableUrls = egaisDaemon.getUnavailableServers(EgaisSettings.EGAIS_URLS);
			boolean success = unavailableUrls.isEmpty();
			return createBaseItem(success, "Settings.UTM.Status.Egais.Available", "Settings.UTM.Status.Egais.Unavailable")
					.setDescription(success ? "" : V.L("Settings.UTM.Status.UnavailableResources", String.join(", ", unavailableUrls)));
		} else {
			// This branch runs only with a remote UTM, so setVisible receives false and the result
			// is a hidden empty row.
			return new BaseSettingsItem().setVisible(isUseLocalUTM());
		}
	}

	private BaseSettingsItem createUTMTokenAvailableItem() {
		final UtmToken token = egaisSettings.getUtmToken();
		// The token counts as inserted for any value other than not_inserted, and its own
		// description is shown either way; with a remote UTM a hidden empty row is returned
		// instead.
		return isUseLocalUTM() ? createBaseItem(token != UtmToken.not_inserted, "Settings.UTM.Status.UTMToken.Inserted", "Settings.UTM.Status.UTMToken.NotInserted")
				.setDescription(token.getDescription()) : new BaseSettingsItem().setVisible(isUseLocalUTM());
	}

	/**
	 * Shared pattern for pass/fail rows: the localized title is chosen by success, and the skin is
	 * SUCCESS or FAIL.
	 */
	private BaseSettingsItem createBaseItem(boolean success, String successTitle, String unsuccessTitle) {
		return new BaseSettingsItem(createTitle(success, successTitle, unsuccessTitle))
				.setSkin(success ? UISkins.SUCCESS : UISkins.FAIL);
	}

	private String createTitle(boolean success, String successTitle, String unsuccessTitle) {
		return success ? V.L(successTitle) : V.L(unsuccessTitle);
	}

	private boolean isUseLocalUTM() {
		return egaisSettings.isUseLocalUTM();
	}

	@Override
	public void executeSynced() {
		refresh();
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	private void refresh() {
		// The spinner brackets the synchronous status gathering, so the user sees progress until
		// the page is replaced.
		dialogManager.showSpinner(V.L("Settings.Egais.UTM.StatusCheckInProgress"));
		refreshUTMStatus();
		dialogManager.hideSpinner();
	}

	private void refreshUTMStatus() {
		List<BaseSettingsItem> items = new ArrayList<>();
		items.add(createUTMRequisitesItem());
		items.add(createUTMConfiguredItem());
		// This placeholder is added early so the FSRAR ID row sits third in the list; it becomes
		// visible only if the UTM status contains that element.
		final BaseSettingsItem fsrarID = new BaseSettingsItem().setVisible(false);
		items.add(fsrarID);

		final BaseSettingsItem utmAvailable = new BaseSettingsItem();
		UTMStatus utmStatus;
		// The assignment inside the condition queries the bridge only for a configured UTM; a null
		// status drops to the fallback branch. An unconfigured UTM matches neither branch, leaving
		// only the three top rows.
		if (egaisSettings.isUTMConfigured() && (utmStatus = egais.updateAndGetUtmStatus()) != null) {
			// The VERSION element fills the availability row.
			updateItem(utmAvailable, utmStatus.getElement(StatusElementType.VERSION));
			final BaseSettingsItem validCircuit = new BaseSettingsItem();
			final BaseSettingsItem validLicense = new BaseSettingsItem();
			final BaseSettingsItem problems = new BaseSettingsItem();
			final BaseSettingsItem certificatePKI = new BaseSettingsItem();
			final BaseSettingsItem certificateGOST = new BaseSettingsItem();

			final BaseSettingsItem utmLastDocumentDate = new BaseSettingsItem();
			updateItem(fsrarID, utmStatus.getElement(StatusElementType.FSRAR_ID));
			updateItem(validCircuit, utmStatus.getElement(StatusElementType.CIRCUIT));
			updateItem(validLicense, utmStatus.getElement(StatusElementType.LICENSE));
			updateItem(problems, utmStatus.getElement(StatusElementType.PROBLEMS));
			updateItem(certificatePKI, utmStatus.getElement(StatusElementType.CERTIFICATE_RSA));
			updateItem(certificateGOST, utmStatus.getElement(StatusElementType.CERTIFICATE_GOST));
			updateItem(utmLastDocumentDate, utmStatus.getElement(StatusElementType.LAST_DOCUMENT_DATE));
			// Two titled groups follow the top rows: UTM data (availability, EGAIS reachability,
			// token and status rows) and certificate data (RSA and GOST rows). Rows whose element
			// is absent stay hidden.
			Collections.addAll(items,
					new SettingsGroupItem("Данные УТМ", utmAvailable, createEgaisAvailableItem(), createUTMTokenAvailableItem(), validCircuit, validLicense, problems, utmLastDocumentDate),
					new SettingsGroupItem("Данные сертификатов", certificatePKI, certificateGOST));
		} else if (egaisSettings.isUTMConfigured()) {
			// Fallback when no status came back: a single FAIL row. A remote UTM shows host and
			// port as its description; for example, host utm-host and port 8080 give
			// "utm-host:8080".
			items.add(utmAvailable);
			utmAvailable.setTitle(V.L("Settings.UTM.Status",
					createTitle(isUseLocalUTM(), "Settings.UTM.Status.Working", "Settings.UTM.Status.Unavailable")));
			utmAvailable.setDescription(
					isUseLocalUTM() ? "" : egaisSettings.getUTMHost() + ':' + egaisSettings.getUTMPort());
			utmAvailable.setSkin(UISkins.FAIL);
		}
		// Only visible rows are logged, one per line, through their toString.
		log.info("refreshUTMStatus:\n{}", items.stream().filter(item -> item.visibleProperty().get()).map(BaseSettingsItem::toString).collect(Collectors.joining("\n")));
		// The whole list is wrapped in one untitled group that replaces the current settings page.
		settingsPlaceManager.showSettingPage(new SettingsPageEntity(new SettingsGroupItem("", items)));
	}

	private void updateItem(BaseSettingsItem item, UTMStatusElement element) {
		// A missing element hides the row instead of leaving it blank; a present element sets
		// caption, description and a skin derived from its status type, and makes the row visible.
		if (element != null) {
			item.setTitle(element.getCaption());
			item.setDescription(element.getDescription());
			item.setSkin(getSkin(element.getType()));
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
	}

	private IconSkin getSkin(StatusType type) {
		switch (type) {
		case FAIL:
			return UISkins.FAIL;
		case WARNING:
			return UISkins.WARNING;
		case SUCCESS:
			return UISkins.SUCCESS;
		default:
			// Any other status type gets a plain IconSkin with neither success nor fail styling.
			return new IconSkin();
		}
	}

	@Override
	public void onFinishEvent() {
		completeScenario();
	}
}
