/*
 * Offers UTM distributives found through UTMInstallDaemon for installation and hands the confirmed
 * file to UtmInstallScenario. Only files whose names match DEBUG_UTM_PATTERN are offered. With no
 * files it asks for a USB drive; with one supported file it goes straight to confirmation; with
 * several it shows a select box; with none supported it shows an alert. eventUTMUpdateExists
 * repeats the selection when distributives appear. Cancel and alert actions complete the scenario,
 * and so does install after the install scenario runs.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.utm;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmInstallLocalScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmInstallScenario;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.UTMInstallDaemon;

public class UtmInstallLocalScenarioImpl implements UtmInstallLocalScenario {

	@UI private DialogManager dialogManager;
	@Use private UtmInstallScenario install;

	@Override
	public void executeSynced() {
		// An absent daemon yields an empty list here, which is handled like a missing drive.
		List<Path> files = getUtmDistribsPath();
		if (files.isEmpty()) {
			dialogManager.showDialog(DialogsSettings.warnInsertUSBStorage(this::completeScenario, V.L("Settings.UTM.InsertUSB")));
		} else {
			selectDistributive(files);
		}
	}

	private void confirmAndInstall(Path file) {
		String description = getFileTitle(file);
		// The description shown in the confirmation is the localized version title built by
		// getFileTitle.
		dialogManager.showDialog(DialogsEgais.confirmInstallUTM(() -> install(file), this::completeScenario, description));
	}

	private void selectDistributive(List<Path> files) {
		// The name pattern must match the whole file name, not just part of it.
		List<Path> supported = files.stream()
				.filter(f -> UTMInstallDaemon.DEBUG_UTM_PATTERN.matcher(f.getFileName().toString()).matches())
				.collect(Collectors.toList());
		if (supported.size() == 1) {
			confirmAndInstall(supported.get(0));
		} else if (supported.size() > 1) {
			dialogManager.showSelectBox(new SelectBoxEntity(supported.stream()
					.map(this::mapSupportedDistributive)
					.collect(Collectors.toList()), new SelectBoxInfo(V.L("Settings.UTM.Install.SelectFile")))
							.setCloseAction(new DialogServerAction(this::completeScenario, V.L("Common.Buttons.Cancel"))));
		} else if (files.size() == 1) {
			dialogManager.showDialog(DialogsEgais.alertHaveNotSupportedUTMVersion(files.get(0).getFileName().toString(), this::completeScenario));
		} else {
			dialogManager.showDialog(DialogsEgais.alertHaveNotSupportedUTMVersion(this::completeScenario));
		}
	}

	private RunnableSettingsItem mapSupportedDistributive(Path path) {
		String fileName = path.getFileName().toString();
		// The item shows the version title with the raw file name as its description, and choosing
		// it still asks for confirmation.
		return new RunnableSettingsItem(getFileTitle(path), fileName, () -> confirmAndInstall(path));
	}

	private String getFileTitle(Path file) {
		String fileName = file.getFileName().toString();
		Matcher matcher = UTMInstallDaemon.DEBUG_UTM_PATTERN.matcher(fileName);
		// The title joins group 1 with group 2; trimToEmpty turns a missing group 2 into "". A
		// name that does not match passes null to the localization.
		String result = matcher.matches() ? matcher.group(1) + StringUtils.trimToEmpty(matcher.group(2)) : null;
		return V.L("Settings.Egais.Version.Info", result);
	}

	private void install(Path file) {
		// The install scenario runs first, and this scenario is completed afterwards.
		install.runWith(file);
		completeScenario();
	}

	@Override
	public void eventUTMUpdateExists() {
		List<Path> files = getUtmDistribsPath();
		// An empty list is ignored here, so this event never shows the USB warning.
		if(!files.isEmpty()) {
			selectDistributive(files);
		}
	}

	private List<Path> getUtmDistribsPath() {
		return DaemonManager.getDaemon(UTMInstallDaemon.class)
				.map(UTMInstallDaemon::getUtmDistribs)
				.orElse(Collections.emptyList());
	}

}
