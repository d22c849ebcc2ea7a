/*
 * Builds and shows the device-information settings page, whose items open related scenarios or
 * change start and cash settings. The page is built once on the first executeSynced call, and the
 * items that later calls change are kept in fields. Each executeSynced then refreshes the printer,
 * browser, certificate, backup and autorun items before showing the page, while onResume re-shows
 * it without refreshing. The check service, fiscal printer and USB daemon arrive through callbacks
 * registered in init, so they may still be unset right after init returns.
 */
package ru.vallera.viki.touch.scenarios.settings.about;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.AboutDeviceScenario;
import ru.vallera.viki.core.scenarios.about.AboutFRScenario;
import ru.vallera.viki.core.scenarios.about.CertificatesInformationScenario;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.about.LegalInformationScenario;
import ru.vallera.viki.core.scenarios.about.LicensesInformationScenario;
import ru.vallera.viki.core.scenarios.about.SaveRemoteLogScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.recovery.RestoreDBScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.CashNumberSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.launcher.browser.BrowserFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;
import ru.cynelin.edo.Certificate;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.start.ProductInfo;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.db.init.DatabaseCreator;
import ru.cynelin.utils.DebugUtils;

public class AboutDeviceScenarioImpl implements AboutDeviceScenario, CommonSettingsScenario {
	private final Logger log = LoggerFactory.getLogger(AboutDeviceScenarioImpl.class);

	private final ProductInfo product = StartProductInfo.getInstance();
	private SettingsPageEntity page;
	private CashSettings cashSettings;
	private StartSettings startSettings;
	private CheckService cs;
	private FiscalPrinter fp;
	private RunnableSettingsItem saveRemoteLog;
	private RunnableSettingsItem fpInfo;

	@Use private SaveRemoteLogScenario saveRemoteLogScenario;
	@Use private ShutdownScenario shutdown;
	@Use private LegalInformationScenario legalInformation;
	@Use private LicensesInformationScenario licensesInformation;
	@Use private CertificatesInformationScenario certificatesInformation;
	@Use private AboutFRScenario aboutFR;
	@Use private RestoreDBScenario restoreDBScenario;
	@UI private SettingsPlaceManager settingsManager;
	@UI private DialogManager dialogManager;
	@UI private StatusManager statusManager;

	private USBStorageDaemon usbStorageDaemon;
	private RunnableSettingsItem licenseInfo;
	private RunnableSettingsItem certificateInfo;
	private RunnableSettingsItem restoreDB;
	private BrowserFactory browser;
	private BaseSettingsItem<?> browserVersion;
	private List<Certificate> certificates;
	private String uuid;
	private ToggleSettingsItem fullScreen;
	private ToggleSettingsItem autorun;

	@Override
	public void init() {
		browser = BundleManager.get(BrowserFactory.class);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		startSettings = SettingsManager.getSettings(StartSettings.class);
		uuid = SettingsManager.getSettings(LicenseSettings.class).getUUIDAsString();

		// These callbacks assign fields whenever the bean or daemon becomes available, which may
		// be after init returns, so users of cs must allow for null, as setCashNumber does.
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		DaemonManager.getWhenAvailable(USBStorageDaemon.class, it -> usbStorageDaemon = it);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.AboutDevice");
	}

	@Override
	public void executeSynced() {
		// The page is built lazily and only once; later runs reuse the same item objects and only
		// refresh their values.
		if (page == null) {
			initPage();
		}
		showPage();
	}

	@Override
	public void onResume() {
		// Unlike executeSynced, resuming does not re-read the printer, certificates or backup
		// file, so the items keep the values from the last showPage.
		updateHead();
		settingsManager.showSettingPage(page);
	}

	private void showPage() {
		refreshFRVersion();
		refreshCertificates();
		refreshBackup();
		refreshAutorun();
		settingsManager.showSettingPage(page);
	}

	private void initPage() {
		// Items appear in argument order. Items assigned to fields here are the ones the refresh
		// and setter methods update later. Autorun starts as false and gets its real value from
		// refreshAutorun. The restore title is chosen from the backup file found at build time and
		// re-chosen on each show.
		page = new SettingsPageEntity(new SettingsGroupItem((String) null,
				new BaseSettingsItem(V.L("Settings.AboutDevice.ModelName"), DeviceInfo.getInfo().getModelName()).setVisible(product.isEmbedded()),
				new BaseSettingsItem(V.L("Settings.AboutDevice.StartVersion"), DebugUtils.hasDebugFlag() ? product.getFullVersionWithProductName() : product.getShortVersionWithProductName()),
				new RunnableSettingsItem(V.L("Settings.AboutDevice.UUID"), StringUtils.defaultString(uuid, "Не присвоен"), this::copyUUID).setEnabled(uuid != null),
				fullScreen = new ToggleSettingsItem(V.L("Settings.AboutDevice.FullScreenMode"), this::setFullScreen, startSettings.isFullScreenMode()).setVisible(product.isStandalone()),
				autorun = new ToggleSettingsItem(V.L("Settings.AboutDevice.Autorun"), this::setAutorun, false).setVisible(product.isStandalone()),
				fpInfo = new RunnableSettingsItem(V.L("Settings.AboutDevice.FRInfo"), aboutFR::run),
				browserVersion = new BaseSettingsItem(V.L("Settings.AboutDevice.BrowserVersion")).setVisible(false),
				licenseInfo = new RunnableSettingsItem(V.L("Settings.AboutDevice.Licenses"), licensesInformation::run),
				certificateInfo = new RunnableSettingsItem(V.L("Settings.AboutDevice.CertificatesSettings"), () -> certificatesInformation.runWith(certificates)),
				new CashNumberSettingsItem(V.L("Settings.AboutDevice.CashNumber"), String.valueOf(cashSettings.getCashNumber()), this::setCashNumber),
				new RunnableSettingsItem(V.L("Settings.AboutDevice.LegalInformation"), legalInformation::run),
				restoreDB = new RunnableSettingsItem(getBackupFilePath() != null ? V.L("RecoveryMode.RestoreDatabase") : V.L("RecoveryMode.RecreateDatabase"), this::restoreDB),
				saveRemoteLog = new RunnableSettingsItem(V.L("Log.SaveDebugLog.Remote"), () -> {
					// The lambda reads the saveRemoteLog field when it runs, which is after the
					// field has been assigned, so the scenario's progress messages become that
					// item's description.
					saveRemoteLogScenario.runWith((Consumer<String>) message -> saveRemoteLog.setDescription(message));
				}),
				new RunnableSettingsItem(V.L("Settings.AboutDevice.GoToServiceMode"), this::goToServiceMode).setVisible(product.isEmbedded())));
	}

	/**
	 * When saving autorun throws, the toggle is set back to the stored value so the UI does not
	 * show a state that was never saved, and the error text is shown in a dialog.
	 */
	private void setAutorun(boolean autorun) {
		try {
			dialogManager.showSpinner(V.L("Common.WaitPlease"));
			startSettings.setAutorun(autorun);
			dialogManager.hideSpinner();
		} catch (Exception e) {
			this.autorun.set(startSettings.isAutorun());
			dialogManager.showDialog((Entity) DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), dialogManager::closeDialog));
		}
	}

	/**
	 * The setting is saved at once, but it only takes effect after a restart. The first callback
	 * restarts now. The second leaves the app running, marks the toggle's description and adds a
	 * temporary restart-needed status.
	 */
	private void setFullScreen(boolean fullScreen) {
		startSettings.setFullScreenMode(fullScreen);
		dialogManager.showDialog((Entity) DialogsCommons.successRestartNeeded(V.L("Settings.AboutDevice.FullScreenMode.Changed"), () -> {
			shutdown.softRestart(ExitReason.SETTINGS_CHANGED);
		}, () -> {
			this.fullScreen.setDescription(V.L("Settings.AboutDevice.FullScreenMode.Changed") + ". " +  V.L("Common.Status.RestartRequired"));
			statusManager.addTemporaryStatus(InfoStatusItem.NEED_RESTART);
		}));
	}

	private void restoreDB() {
		// Passes whatever getBackupFilePath finds now, so a backup file added or removed since the
		// page was shown is taken into account, and null is passed when no backup is found.
		restoreDBScenario.runWith(getBackupFilePath());
	}

	private void copyUUID() {
		// A blank UUID is never copied; the UUID item is also disabled when uuid is null.
		if (StringUtils.isBlank(uuid)) {
			return;
		}
		// The UUID is copied to the clipboard first, so a later failure to write the file still
		// leaves it copied, and the fallback dialog reports a copy only.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(uuid), null);
		File file = StartConstants.EXCHANGE_CATALOG.resolve("uuid.txt").toFile();
		try {
			// The false argument means the file is overwritten rather than appended to, so it
			// always holds exactly one UUID.
			FileUtils.writeStringToFile(file, uuid, StandardCharsets.UTF_8, false);
			dialogManager.showDialog((Entity) DialogsCommons.getOkThanks(V.L("Settings.AboutDevice.UUID.CompleteCopyAndSave", file.getName()), dialogManager::closeDialog));
		} catch (Exception e) {
			log.warn("Can't save UUID to {}", file, e);
			dialogManager.showDialog((Entity) DialogsCommons.getOkThanks(V.L("Settings.AboutDevice.UUID.CompleteCopy"), dialogManager::closeDialog));
		}
	}

	private void refreshAutorun() {
		autorun.set(startSettings.isAutorun());
	}

	private void refreshBackup() {
		// The title and hint follow the same lookup as restoreDB. With a backup, the hint includes
		// the file time when DatabaseCreator can read one; without a backup, the item offers to
		// recreate the database and has no hint.
		Path backupFilePath = getBackupFilePath();
		if (backupFilePath != null) {
			restoreDB.setTitle(V.L("RecoveryMode.RestoreDatabase"));
			String fileTime = DatabaseCreator.getFileTime(backupFilePath);
			restoreDB.setDescription(fileTime != null ? V.L("Settings.AboutDevice.RestoreDatabase.Hint.WithTime", fileTime) : V.L("Settings.AboutDevice.RestoreDatabase.Hint"));
		} else {
			restoreDB.setTitle(V.L("RecoveryMode.RecreateDatabase"));
			restoreDB.setDescription("");
		}
	}

	/**
	 * Looks for a backup in fixed order of priority and returns the first that exists, or null.
	 * For example, with no USB storage but start.dump present in the exchange catalog, the
	 * exchange copy is returned and DB_BACKUP_FILE_PATH is not checked.
	 */
	private Path getBackupFilePath() {
		Path result;
		if (usbStorageDaemon.isUsbStorageExists()) {
			result = usbStorageDaemon.getUSBStorageRoot().resolve("start.dump");
			if (Files.exists(result)) {
				return result;
			}
		}

		result = StartConstants.EXCHANGE_CATALOG.resolve("start.dump");
		if (Files.exists(result)) {
			return result;
		}

		result = DatabaseCreator.DB_BACKUP_FILE_PATH;
		if (Files.exists(result)) {
			return result;
		}

		return null;
	}

	/**
	 * Получение сертификатов.
	 */
	private void refreshCertificates() {
		// The description stays empty unless reading the token fails, in which case it holds the
		// exception message.
		String description = "";
		try {
			dialogManager.showSpinner("Получение данных о сертификатах");
			certificates = Rutoken.INSTANCE.getCertificates();
		} catch (Exception e) {
			log.warn("Ошибка получения списка сертификатов: {}", e.getMessage());
			// On failure the list is replaced with an empty one, so the certificates dialog and
			// the finally block never see a stale list from a previous run.
			certificates = Collections.emptyList();
			description = e.getMessage();
		} finally {
			dialogManager.hideSpinner();
			// An empty list with no error message shows the default hint, an error shows its own
			// message, and a non-empty list clears the description.
			if (certificates.isEmpty()) {
				certificateInfo.setDescription(StringUtils.defaultIfBlank(description, "Ключ рутокен не вставлен или список сертификатов пуст"));
			} else {
				certificateInfo.setDescription(description);
			}
		}
	}

	private void refreshFRVersion() {
		try {
			dialogManager.showSpinner("Получение данных");

			// There is no catch here, so an exception from the printer or the browser propagates
			// to the caller; finally still hides the spinner.
			FiscalPrinterInfo fpInfo = fp.getInfo();
			this.fpInfo.setEnabled(fp.isConnected());
			this.fpInfo.setDescription(fpInfo.getReadableFiscalModelName());
			// The licenses item is enabled only when the printer reports at least one license;
			// otherwise its description shows the printer model name instead.
			licenseInfo.setEnabled(!fpInfo.getLicenses().isEmpty());
			licenseInfo.setDescription(licenseInfo.isEnabled() ? "" : fpInfo.getReadableFiscalModelName());

			String version = browser.getBrowserVersion();
			// The browser-version item stays hidden whenever the factory reports no version.
			browserVersion.setDescription(version).setVisible(version != null);

		} finally {
			dialogManager.hideSpinner();
		}
	}

	private void setCashNumber(String cashNumber) {
		// An empty value is ignored. A value that is not a decimal number makes Long.parseLong
		// throw NumberFormatException before anything is saved.
		if (StringUtils.isNotEmpty(cashNumber)) {
			cashSettings.setCashNumber(Long.parseLong(cashNumber));
			// The printer is reconfigured after the setting is stored, so it picks up the new
			// number.
			fp.configCashNumber();
			// cs may still be null if the check service has not arrived yet, and then no warning
			// is shown. The warning about an open shift is shown through CoreExecutor.runAsync
			// instead of directly in this method.
			if (cs != null && cs.isShiftOpened()) {
				CoreExecutor.runAsync(() -> dialogManager.showDialog((Entity) DialogsSettings.successChangeCashNumberAfterShiftOpening()), AboutDeviceScenarioImpl.class);
			}
		}
	}

	private void goToServiceMode() {
		// The dialog's first action does nothing; only the second switches to service mode.
		dialogManager.showDialog((Entity) DialogsSettings.warnConfirmServiceMode(() -> {}, () -> {
			shutdown.serviceMode(ExitReason.MAIN_MENU);
		}));
	}
}
