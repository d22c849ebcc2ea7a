/*
 * Runs ESM initialization on a background executor and shows one page item per Step, updating each
 * item's text and skin from the state callbacks the connector reports. The inProgress flag allows
 * only one run at a time and is cleared when a run ends, even on exception. failedStep records the
 * step that last failed. The continue item resumes from that step, the restart item runs
 * everything again, and both are visible only when a step failed and nothing is running. Leaving
 * is blocked during a run; otherwise, if the connector reports itself unavailable, use of the ESM
 * module is turned off before completing.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.scenarios.settings.edo.EsmInitializationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.esm.ESMConnector;
import ru.cynelin.start.server.esm.domain.EsmInitState;
import ru.cynelin.start.server.esm.domain.InitState;
import ru.cynelin.start.server.esm.domain.Step;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class EsmInitializationScenarioImpl implements EsmInitializationScenario {

	private final Logger log = LoggerFactory.getLogger(getClass());

	@UI
	private SettingsPlaceManager settingsManager;

	@UI
	private DialogManager dialogManager;

	private ESMConnector esmConnector;

	/**
	 * LinkedHashMap keeps Step.values() order, so the page lists steps in enum order and showState
	 * can find an item by its step.
	 */
	private final Map<Step, BaseSettingsItem<?>> items = new LinkedHashMap<>();
	private final AtomicBoolean inProgress = new AtomicBoolean();
	/**
	 * Volatile because it is written by connector callbacks on the background thread and read by
	 * UI actions.
	 */
	private volatile Step failedStep;

	private RunnableSettingsItem continueInitializationItem;
	private RunnableSettingsItem restartInitializationItem;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(ESMConnector.class, connector -> esmConnector = connector);
	}

	@Override
	public void executeSynced() {
		// Cleared and rebuilt on every execution, so a repeated run does not keep items from an
		// earlier page.
		items.clear();
		failedStep = null;

		for (Step value : Step.values()) {
			items.put(value, new BaseSettingsItem(value.getTitle()).setSkin(UISkins.ESM_WAITING));
		}

		continueInitializationItem = new RunnableSettingsItem("Продолжить инициализацию", this::continueInitialization);
		restartInitializationItem = new RunnableSettingsItem("Начать заново", this::startInitialization);
		continueInitializationItem.setVisible(false);
		restartInitializationItem.setVisible(false);

		SettingsPageEntity page = new SettingsPageEntity(items.values());
		page.addItem(continueInitializationItem);
		page.addItem(restartInitializationItem);

		settingsManager.showSettingPage(page);
		startInitialization();
	}

	private void refreshInitializationItems() {
		boolean actionsAvailable = failedStep != null && !inProgress.get();
		continueInitializationItem.setVisible(actionsAvailable).setEnabled(actionsAvailable);
		restartInitializationItem.setVisible(actionsAvailable).setEnabled(actionsAvailable);
	}

	private void startInitialization() {
		// compareAndSet turns a second start into a no-op while a run is active.
		if (!inProgress.compareAndSet(false, true)) {
			return;
		}

		resetInitializationState();
		refreshInitializationItems();
		CoreExecutor.runAsync(this::doInit, getClass());
	}

	private void continueInitialization() {
		// The field is read once into a local, so the step that was checked is the same one passed
		// to doInitFrom even if a callback changes failedStep meanwhile.
		Step step = failedStep;
		if (step == null || !inProgress.compareAndSet(false, true)) {
			return;
		}

		refreshInitializationItems();
		CoreExecutor.runAsync(() -> doInitFrom(step), getClass());
	}

	private void resetInitializationState() {
		failedStep = null;
		for (BaseSettingsItem<?> item : items.values()) {
			item
					.setDescription("")
					.setSkin(UISkins.ESM_WAITING)
					.setVisible(true);
		}
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.MarkedGoods.CheckMarkCodeESM.Init.Title");
	}

	private void doInit() {
		try {
			ThreadUtils.sleep(200L);
			esmConnector.init(this::showState);
		} finally {
			// finally clears the flag and refreshes the buttons even if init throws, so continue
			// and restart can appear again.
			inProgress.set(false);
			refreshInitializationItems();
		}
	}

	private void doInitFrom(Step step) {
		try {
			esmConnector.initFrom(step, this::showState);
		} finally {
			inProgress.set(false);
			refreshInitializationItems();
		}
	}

	private void showState(InitState initState) {
		Step step = initState.getStep();
		if (step == null) {
			log.warn("ESM initialization state has no step. Message is '{}'", initState.getMessage());
			return;
		}

		BaseSettingsItem<?> item = items.get(step);
		if (item == null) {
			log.warn("ESM initialization item for step '{}' not found", step);
			return;
		}

		// A failure records its step. The record is cleared only when that same step later
		// completes, so completing a different step keeps the retry target.
		if (initState.getState() == EsmInitState.FAIL) {
			failedStep = step;
		} else if (initState.getState() == EsmInitState.COMPLETE && step == failedStep) {
			failedStep = null;
		}

		item
				.setDescription(initState.getMessage())
				.setSkin(getSkin(initState.getState()))
				.setVisible(true);

		refreshInitializationItems();
	}

	private IconSkin getSkin(EsmInitState state) {
		switch (state) {
			case FAIL:
				return UISkins.ESM_FAIL;
			case EXECUTING:
				return UISkins.ESM_EXECUTING;
			case COMPLETE:
				return UISkins.ESM_COMPLETE;
			default:
				// Any state other than fail, executing or complete is shown with the waiting skin.
				return UISkins.ESM_WAITING;
		}
	}

	@Override
	public void onFinishEvent() {
		// During a run the user only gets a warning, and the scenario stays open.
		if (inProgress.get()) {
			dialogManager.showDialog(DialogsCommons.warnConfirmation(DialogImage.MARKED_CODES, V.L("Common.Buttons.GotIt"), getHeaderTitle(),
					V.L("Settings.MarkedGoods.CheckMarkCodeESM.Init.InProgress"), () -> {
					}, null));
			return;
		}

		if (!esmConnector.isAvailable()) {
			esmConnector.setUseEsmModule(false);
		}

		completeScenario();
	}
}
