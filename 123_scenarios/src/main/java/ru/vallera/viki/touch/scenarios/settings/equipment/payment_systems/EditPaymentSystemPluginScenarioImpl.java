package ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems;

import java.util.Collections;
import java.util.List;

import ru.vallera.viki.core.base.UIVoidResultScenario;
import ru.vallera.viki.core.events.DeleteEventListener;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.payment_systems.PaymentSystemPlugin;

/**
 * Base of the pages that edit one payment system processing: keeps the plugin being edited, titles
 * the page with its name, builds the page's first group (the plugin's help text) for the
 * subclass to add its rows to, and removes the processing from the header's delete tool.
 */
public abstract class EditPaymentSystemPluginScenarioImpl<T extends PaymentSystemPlugin>
		implements UIVoidResultScenario<T>, CommonSettingsScenario, DeleteEventListener {

	@UI
	protected DialogManager dialogManager;
	@UI
	protected SettingsPlaceManager settingsManager;

	protected PaymentSystem module;
	protected T plugin;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(PaymentSystem.class, it -> module = it);
	}

	/**
	 * The plugin is kept before the page is built, since the subclasses read the field.
	 */
	@Override
	public Void execute(T plugin) {
		this.plugin = plugin;
		return UIVoidResultScenario.super.execute(plugin);
	}

	@Override
	public String getHeaderTitle() {
		return plugin != null ? plugin.getReadableName() : V.L("Settings.PaymentSystems");
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		return plugin != null ? Collections.singletonList(HeaderTools.DELETE) : Collections.emptyList();
	}

	/**
	 * A page whose first item is a group holding the plugin's help text.
	 */
	protected SettingsPageEntity getPage(T plugin) {
		SettingsGroupItem group = new SettingsGroupItem((String) null,
				new BaseSettingsItem(plugin.getReadableName(), plugin.getHelpText()));
		return new SettingsPageEntity(group);
	}

	@Override
	public void eventDeletePressed() {
		dialogManager.showDialog(DialogsCommons.warnConfirmation(null, V.L("Common.Buttons.Delete"), plugin.getReadableName(),
				V.L("Settings.PaymentSystem.Delete"),
				() -> {
					module.removeProcessing(plugin);
					completeScenarioVoidResult();
				},
				dialogManager::closeDialog));
	}
}
