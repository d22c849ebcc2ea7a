/*
 * Installs a UTM distributive from a path and reports one of three outcomes in a dialog: an
 * exception, a false result or success. Success offers to start the UTM, which turns on local UTM
 * use and force-starts the local UTM daemon when that daemon has been delivered. Each of the three
 * dialogs ends the scenario.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.utm;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmInstallScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.LocalUTMDaemon;

/**
 * Installs the UTM distributive at the given path through EgaisSettings.installUTM (the cash
 * script service) and offers to start the installed UTM.
 */
public class UtmInstallScenarioImpl implements UtmInstallScenario {

	private static final Logger log = LoggerFactory.getLogger(UtmInstallScenarioImpl.class);
	private final EgaisSettings settings = SettingsManager.getSettings(EgaisSettings.class);

	@UI
	private DialogManager dialogManager;

	/**
	 * Filled in by init's callback once the daemon manager has the daemon; startUtm checks it for
	 * null.
	 */
	private LocalUTMDaemon localUTMDaemon;

	@Override
	public void init() {
		DaemonManager.getWhenAvailable(LocalUTMDaemon.class, it -> localUTMDaemon = it);
	}

	@Override
	public void executeSynced(Path distributive) {
		boolean installed;
		try {
			dialogManager.showSpinner(V.L("Settings.UTM.Install"));
			installed = settings.installUTM(distributive);
		} catch (Exception e) {
			log.error("Error on install UTM from {}", distributive, e);
			// An exception from the install is shown as a broken UTM version with its message,
			// while a false result gets the plain unable-to-install dialog.
			dialogManager.showDialog(DialogsEgais.alertBrokenUTMVersion(this::completeScenario, e.getMessage()));
			return;
		}
		if (installed) {
			dialogManager.showDialog(DialogsEgais.successUTMInstalled(this::completeScenario, this::startUtm));
		} else {
			dialogManager.showDialog(DialogsEgais.alertUnableToInstallUTM(this::completeScenario));
		}
	}

	private void startUtm() {
		// Local UTM use is saved as on even when there is no daemon to start yet.
		settings.setUseLocalUTM(true);
		if (localUTMDaemon != null) {
			dialogManager.showSpinner(V.L("Settings.UTM.Spinner.Start"));
			localUTMDaemon.forceStart();
		}
		completeScenario();
	}
}
