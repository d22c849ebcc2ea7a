package ru.vallera.viki.touch.scenarios.settings.alcohol.utm;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmDownloadScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmInstallRemoteScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmInstallScenario;
import ru.cynelin.start.server.update.domain.utm.UtmUpdateResponseData;

/**
 * Installs the UTM offered by the update server: the distributive is downloaded (or an already
 * downloaded, verified copy is taken) and installed.
 */
public class UtmInstallRemoteScenarioImpl implements UtmInstallRemoteScenario {

	@Use
	private UtmDownloadScenario download;
	@Use
	private UtmInstallScenario install;

	@Override
	public void executeSynced(UtmUpdateResponseData update) {
		// An empty result means the download failed or was refused; its scenario told the user.
		download.runWith(update).ifPresent(install::runWith);
		completeScenario();
	}
}
