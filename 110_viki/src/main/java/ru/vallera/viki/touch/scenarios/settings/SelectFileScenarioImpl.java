/*
 * Lets the user pick a .bmp file from one folder and ends the scenario with that path, or with a
 * void result if nothing is picked. executeSynced lists the folder once and branches on how many
 * files it finds. With none it shows a notice, with one a confirm dialog, and with several a
 * select box whose entries each complete with their own path.
 */
package ru.vallera.viki.touch.scenarios.settings;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import ru.vallera.viki.core.scenarios.settings.SelectFileScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class SelectFileScenarioImpl implements SelectFileScenario {

	/**
	 * Extensions passed to FileUtils.listFiles, so only files ending in .bmp are listed.
	 */
	private static final String[] IMAGE_FILE_FILTER = new String[] { "bmp" };

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(Path rootFolder) {

		// The false flag limits the search to rootFolder itself, so files in subfolders are never
		// offered.
		List<Path> files = FileUtils.listFiles(rootFolder.toFile(), IMAGE_FILE_FILTER, false)
		                            .stream()
		                            .map(File::toPath)
		                            .collect(Collectors.toList());



		if (files.isEmpty()) {

			dialogManager.showDialog(DialogsCommons.warnConfirmation(
					DialogImage.PRINTER,
					V.L("Common.Buttons.GotIt"),
					V.L("Dialogs.Attention"),
					V.L("Settings.SaleRules.PutLogo.Absent", rootFolder.toAbsolutePath().normalize()),
					this::completeScenarioVoidResult,
					null
			));

			return;
		}

		// With exactly one candidate there is nothing to choose, so the user only confirms it;
		// declining ends with the void result.
		if (files.size() == 1) {

			dialogManager.showDialog(DialogsCommons.warnConfirmation(
					DialogImage.PRINTER,
					V.L("Common.Buttons.Confirm"),
					V.L("Settings.SaleRules.PutLogo.OpenFile"),
					files.get(0).toAbsolutePath().normalize().toString(),
					() -> completeScenario(files.get(0)),
					this::completeScenarioVoidResult
			));

			return;
		}

		dialogManager.showSelectBox(
				new SelectBoxEntity(
						files.stream().map(this::map).collect(Collectors.toList()),
						new SelectBoxInfo(V.L("Settings.SaleRules.PutLogo.SelectFile"))
				)
				.setCloseAction(new DialogServerAction(this::completeScenarioVoidResult, V.L("Common.Buttons.Cancel")))
		);

	}

	/**
	 * Builds one select-box entry labelled with the bare file name; the lambda captures the full
	 * path, so picking the entry completes with it.
	 */
	private RunnableSettingsItem map(Path path) {

		String fileName = path.getFileName().toString();

		return new RunnableSettingsItem(fileName, () -> completeScenario(path));

	}

}
