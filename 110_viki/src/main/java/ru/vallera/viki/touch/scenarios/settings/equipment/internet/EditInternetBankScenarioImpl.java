/*
 * Edits one internet acquiring processing as a settings page. When started without a plugin, the
 * page is shown and the processing selection dialog opens at once. Picking a processing registers
 * it with the module and rebuilds the page with one row per plugin property and a print POS QR
 * action. The header title and delete tool both depend on whether a plugin is set, and deleting
 * removes it from the module after confirmation. Finishing validates the plugin's properties, and
 * a BankException keeps the page open behind an error dialog.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.internet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.viki.core.scenarios.settings.equipment.internet.EditInternetBankScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.ImageContent;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.internet.InternetBank;
import ru.cynelin.internet.InternetBankPlugin;
import ru.cynelin.internet.InternetBankProperty;
import ru.cynelin.internet.Method;

/**
 * Реализация сценария редактирования интернет-эквайринга.
 *
 */
public class EditInternetBankScenarioImpl implements EditInternetBankScenario {
	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsManager;
	private InternetBank module;
	/**
	 * Set from executeSynced or from selection; every page build and header method reads it.
	 */
	private InternetBankPlugin plugin;
	private FiscalPrinter printer;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(InternetBank.class, it -> module = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> printer = it);
	}

	@Override
	public void executeSynced(InternetBankPlugin plugin) {
		this.plugin = plugin;
		refreshPage();
	}

	@Override
	public String getHeaderTitle() {
		// Shows the plugin's name, or a "new" label before a processing is chosen.
		return plugin != null ? plugin.getReadableName() : V.L("Settings.InternetBank.New");
	}

	@Override
	public void eventDeletePressed() {
		dialogManager.showDialog(DialogsCommons.deleteInternetBankingConfirmation(
						getImageContent(plugin.getImage()),
						V.L("Common.Buttons.Delete"),
						plugin.getReadableName(),
						V.L("Settings.InternetBank.Delete"),
						() -> {
							// The plugin is removed from the module only when the user confirms.
							module.removeProcessing(plugin);
							completeScenarioVoidResult();
						},
						dialogManager::closeDialog
		));
	}

	/**
	 * Converts an image into a PNG data URL for the delete dialog. It returns null for a missing
	 * image, when ImageIO finds no PNG writer and write returns false, or when encoding throws, so
	 * the dialog must accept a null image.
	 */
	private ImageContent getImageContent(BufferedImage image) {
		if (image == null) {
			return null;
		}
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			if (!ImageIO.write(image, "PNG", stream)) {
				return null;
			}

			// For example, a 64×32 image yields a content object holding the Base64 PNG string
			// with width 64 and height 32.
			return new ImageContent("data:image/png;base64," + Base64.getEncoder().encodeToString(stream.toByteArray()),
							image.getWidth(),
							image.getHeight());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		return plugin != null ? Collections.singletonList(HeaderTools.DELETE) : Collections.emptyList();
	}

	private void refreshPage() {
		SettingsPageEntity page = new SettingsPageEntity();
		List<BaseSettingsItem> items = new ArrayList<>();
		// If the module lists no available processings, the type row is plain and not clickable;
		// otherwise tapping it reopens selection. Its description is the plugin name, or null
		// before one is chosen.
		items.addAll(Stream.of(
						module.getAvailableProcessings().isEmpty() ? new BaseSettingsItem("Тип", plugin != null ? plugin.getReadableName() : null) :
										new RunnableSettingsItem("Тип", plugin != null ? plugin.getReadableName() : null,
														!module.getAvailableProcessings().isEmpty() ? this::selectProcessing : null)
		).collect(Collectors.toList()));

		// Adds one row per plugin property, in the order the property map yields its values; with
		// no plugin there are no property rows.
		items.addAll(plugin != null ? plugin.getProperties().values().stream().map(this::mapProperty).collect(Collectors.toList()) : Collections.emptyList());
		items.add(new RunnableSettingsItem(V.L("Settings.InternetBank.PrintPOSQR"), this::printPosQR)
						.setVisible(plugin != null));
		page.addItem(items);
		settingsManager.showSettingPage(page);
		// For a new processing, selection opens immediately after the empty page is shown.
		if (plugin == null) {
			selectProcessing();
		}
	}

	private void printPosQR() {
		// Builds the QR payload from the value of the "posid" property.
		InternetBankProperty property = plugin.getProperties().get("posid");
		String qrCode = String.format("wmk:pay-at-pos?a=1&p=%s", property.getValue());
		// The fixed prefix is 21 characters long, so a posid of up to 79 characters keeps the
		// string within 100 characters and passes 8; a longer posid passes 5.
		printer.printServiceDocument(SimpleServiceDocument.getQrCodeDocument(
						qrCode,
						qrCode.length() > 100 ? 5 : 8,
						String.format("%s: %s", property.getTitle(), property.getValue().toString()),
						Collections.emptyList()));
	}

	private BaseSettingsItem mapProperty(InternetBankProperty property) {
		if (property.getType() == InternetBankProperty.Type.ENUM) {
			// The no-op action is a placeholder: the real action needs a reference to the item, so
			// it is set on the next line, once the item exists.
			RunnableSettingsItem item = new RunnableSettingsItem(property.getTitle(), property.getValue().toString(), () -> {});
			item.setOnAction(() -> changeProperty(property, item));
			return item;
		} else {
			// Non-enum properties become editable text that writes back through setValue and is
			// checked by the property's validator, and required ones get " *" after the title.
			return new EditableSettingsItem(
							property.getTitle() + (property.isRequired() ? " *" : ""),
							property.getValue().toString(),
							property::setValue,
							property.getValidator()
			).setKeyboardTask(property.getType() == InternetBankProperty.Type.INTEGER ? ShowKeyboardTask.integerTask() : ShowKeyboardTask.stringTask(KeyboardLayout.ENG));
		}
	}

	private void changeProperty(InternetBankProperty property, RunnableSettingsItem item) {
		SelectBoxEntity<RadioSettingsItem<Method>> dialog = new SelectBoxEntity<>(
						Stream.of(Method.values()).map(m -> new RadioSettingsItem<>(m.toString(), m, m == property.getValue())).collect(Collectors.toList()),
						new SelectBoxInfo(property.getTitle()), V.L("Common.Buttons.Confirm")
		).setConfirmConsumer(c -> {
			property.setValue(c.getId());
			item.setDescription(c.getId().toString());
		});
		dialogManager.showDialog(dialog);
	}

	private void selectProcessing() {
		Collection<InternetBankPlugin> plugins = module.getAvailableProcessings();

		SelectBoxEntity<RadioSettingsItem<InternetBankPlugin>> content =
						new SelectBoxEntity<RadioSettingsItem<InternetBankPlugin>>(
										plugins.stream().map(p -> new RadioSettingsItem<>(p.getReadableName(), p, plugins.size() == 1)).collect(Collectors.toList()),
										new SelectBoxInfo().setHeader(V.L("Settings.InternetBank.Select")),
										V.L("Common.Buttons.Confirm")
						).setCloseAction(new DialogServerAction(
										new DialogActionInfo().setText(VikiLang.getString("Common.Buttons.Cancel")),
										this::completeScenarioVoidResult
						)).setConfirmConsumer(this::selectProcessing);
		dialogManager.showSelectBox(content);
	}

	private void selectProcessing(RadioSettingsItem<InternetBankPlugin> item) {
		plugin = item.getId();
		// The processing is added to the module immediately, before any validation on finish.
		module.addProcessing(plugin);
		refreshPage();
		// The header is refreshed after the plugin is set, because its title and delete tool
		// depend on it.
		updateHead();
	}

	@Override
	public void onFinishEvent() {
		try {
			// With no plugin chosen there is nothing to validate, so the scenario simply
			// completes.
			if (plugin != null) {
				plugin.validateProperties();
			}
			completeScenario();
		} catch (BankException e) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad("Ошибка", e.getMessage(), dialogManager::closeDialog));
		}
	}
}
