/*
 * Runs the technological reset of the fiscal storage and can also wipe local data, ending in
 * either a shutdown dialog or plain completion. The user must pass a warning and a second
 * confirmation before techReset runs. After a successful reset, a further prompt decides whether
 * clearSettings also drops the database, config files, device port settings and license. The
 * reboot flag is shared by these steps, and switchOff uses it to choose between shutdown and
 * completion.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.FNTechResetScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscalization;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.mission_control.Constants;

public class FNTechResetScenarioImpl implements FNTechResetScenario, CommonSettingsScenario {

	private static final Logger log = LoggerFactory.getLogger(FNTechResetScenarioImpl.class);

	private FiscalPrinter fp;
	private CheckService cs;
	private DBService dbService;
	private LicenseSettings licenseSettings;

	@Use
	private ShutdownScenario shutdown;
	@UI
	private DialogManager dialogManager;

	/**
	 * Starts from the argument, with null meaning false, and is forced true once a reset begins.
	 */
	private boolean reboot;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fp = obj);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, obj -> cs = obj);
		VikiBundleManager.getBeanWhenAvailable(DBService.class, obj -> dbService = obj);

		licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
	}

	@Override
	public void executeSynced(Boolean reboot) {
		this.reboot = ObjectUtils.defaultIfNull(reboot, false);
		// Declining either warning calls switchOff, which leads to shutdown only if the caller
		// passed true.
		dialogManager.showDialog(DialogsFiscalization.warnTechReset(this::switchOff,
				() -> dialogManager.showDialog(DialogsFiscalization.warnTechResetConfirm(this::techReset, this::switchOff))));
	}

	private void techReset() {
		try {
			dialogManager.showSpinner(V.L("Settings.Printer.TechReset.Spinner"));
			// Set before the printer call so that, after a reset, declining the settings wipe
			// still ends in shutdown.
			reboot = true;

			fp.technologicalReset();
			// Shifts are deleted only after the printer reset succeeds. An exception from either
			// step shows an alert and completes the scenario without switchOff.
			cs.deleteAllShifts();

			dialogManager.showDialog(DialogsFiscalization.warnClearSettingConfirm(this::clearSettings, this::switchOff));
		} catch (Exception e) {
			log.error("Error on technological reset", e);
			dialogManager.showDialog(DialogsFiscalization.alertTechReset(this::completeScenario));
		}
	}

	private void clearSettings() {
		dialogManager.showSpinner(V.L("Settings.Printer.SettingsReset.Spinner"));

		dbService.dropDatabase(true);

		// Deletes each regular file directly in the config directory except the two named ones,
		// matched case-insensitively; subdirectories and their contents are kept.
		Arrays.stream(Constants.PATH_CONFIG.toFile().listFiles(pathname -> {
			String fileName = pathname.getName();
			return pathname.isFile() && !StringUtils.equalsAnyIgnoreCase(fileName, "ofd_provider.properties", "timezone-list.xml");
		})).forEach(FileUtils::deleteQuietly);

		// IO (RS, USB)
		StartModuleConfig.setProviderPort(Constants.CUSTOMER_DISPLAY, "viki", "/dev/ttyS3");
		StartModuleConfig.setProviderPort(Constants.CUSTOMER_DISPLAY, "kraftway_cdk3100", "/dev/usbCSCD0");
		StartModuleConfig.setProvider(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT);
		// Every fiscal-printer plugin gets a null port and loses its three RNDIS keys; scale
		// plugins get an empty port string instead.
		StartModuleConfig.getProviders(Constants.FISCAL_PRINTER).forEach(plugin -> {
			StartModuleConfig.setProviderPort(Constants.FISCAL_PRINTER, plugin, null);
			StartModuleConfig.removePluginKey(Constants.FISCAL_PRINTER, plugin, "useRNDIS");
			StartModuleConfig.removePluginKey(Constants.FISCAL_PRINTER, plugin, "hostRNDIS");
			StartModuleConfig.removePluginKey(Constants.FISCAL_PRINTER, plugin, "portRNDIS");
		});
		StartModuleConfig.getProviders(Constants.SCALES).forEach(plugin -> StartModuleConfig.setProviderPort(Constants.SCALES, plugin, ""));

		licenseSettings.reset();

		reboot = true;
		switchOff();
	}

	/**
	 * With reboot set, the dialog's action calls shutdownNow with TECH_RESET; otherwise the
	 * scenario completes with no dialog.
	 */
	private void switchOff() {
		if (reboot) {
			dialogManager.showDialog(DialogsFiscalization.successTechResetWithSwitchOff(() -> shutdown.shutdownNow(ExitReason.TECH_RESET)));
		} else {
			completeScenario();
		}
	}
}
