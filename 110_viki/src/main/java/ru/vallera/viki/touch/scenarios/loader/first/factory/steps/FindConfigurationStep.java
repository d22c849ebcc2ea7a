/*
 * Builds the factory configuration for the device under test and stops the flow when the device
 * was already tested. The server address comes from a `factory.properties` file on an attached USB
 * stick, or from the built-in default when none is found. `subAction` stores the configuration,
 * its required test fields and the produced device into the step result before the already-tested
 * check. After a failure, `executeSynced` keeps the params and shows a dialog chosen by error
 * type, offering a restart, service mode, continuing with the same device, or a retry of the step.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.io.File;
import java.util.Optional;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.VikiExitStatus;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownParams;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.FactoryStepParams;
import ru.vallera.viki.core.scenarios.loader.first.factory.FactoryStepRepeatScenario;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFactoryTest;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;
import ru.vallera.viki.touch.scenarios.loader.first.factory.CommonFactory;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryAlreadyTestedException;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryStepException;

/** Поиск конфигурации сборки */
public class FindConfigurationStep extends AbstractStep implements FactoryStepRepeatScenario, CommonFactory {

	private final static Logger log = LoggerFactory.getLogger(FindConfigurationStep.class);
	/**
	 * Built-in server address, used whenever `tryToLoadFromUSB` yields null.
	 */
	private final String factoryServer = "192.168.247.85:8089";
	private FactoryStepParams params;
	/**
	 * Not assigned until the UI-ready callback in the constructor runs; `showRepeatDialog`
	 * dereferences it.
	 */
	private DialogManager dialogManager;

	public FindConfigurationStep() {
		super("Конфигурация сборки");
		UIManager.onUIReady(ui -> dialogManager = ui.getDialogManager());
	}

	@Override
	public StepResult subAction(StepResult stepResult) {
		// The setters run before the check below, so a thrown `FactoryAlreadyTestedException`
		// still leaves the configuration and produced device on `stepResult`.
		FactoryConfiguration factoryConfiguration = loadConfiguration(stepResult);
		stepResult.setFactoryConfiguration(factoryConfiguration);
		stepResult.addMissedRequiredFields(factoryConfiguration.getRequiredTestFields());
		stepResult.setProducedDevice(factoryConfiguration.getProducedDevice());

		// Throws only when both hold; `onContinueWithSameDevice` sets the flag that
		// `allowToTestAgain` reports.
		if (factoryConfiguration.isAlreadyTested() && !stepResult.allowToTestAgain()) {
			throw new FactoryAlreadyTestedException("Устройство уже тестировалось");
		}
		return stepResult;
	}

	private FactoryConfiguration loadConfiguration(StepResult stepResult) {
		String factoryServerFromUSB = tryToLoadFromUSB();
		String resultServer;
		// Null covers no USB daemon, no stick, no file, or a file without a `factoryServer` key,
		// since `getString` returns null for a missing key.
		if (factoryServerFromUSB == null) {
			resultServer = factoryServer;
			log.info("Использование конфигурации по умолчанию ({})", factoryServer);
		} else {
			resultServer = factoryServerFromUSB;
			log.info("Использование конфигурации с USB ({})", factoryServerFromUSB);
		}
		return new FactoryConfiguration(stepResult, resultServer);
	}

	private String tryToLoadFromUSB() {
		Optional<USBStorageDaemon> usb = DaemonManager.getDaemon(USBStorageDaemon.class);
		if (usb.isPresent() && usb.get().isUsbStorageExists()) {
			File factoryProperties = usb.get().getUSBStorageRoot().resolve("factory.properties").toFile();

			if (!factoryProperties.exists()) {
				log.info("factory.properties не найден на USB");
				return null;
			}

			log.info("Проверка конфигурации на USB");
			try {
				// An unreadable file is a step error, not a fallback to the default server.
				return new PropertiesConfiguration(factoryProperties).getString("factoryServer");
			} catch (ConfigurationException e) {
				throw new FactoryStepException("Не удалось прочитать конф. файл с флешки");
			}
		}
		log.info("USB накопитель не подключен");
		return null;
	}

	@Override
	public StepResult mergeResult(StepResult previousStepResult, StepResult stepResult) {
		// Only the factory configuration of the repeated run is copied onto the earlier result.
		return previousStepResult.setFactoryConfiguration(stepResult.getFactoryConfiguration());
	}

	@Override
	public void executeSynced(FactoryStepParams params) {
		this.params = params;
		// `params` is kept here because `getHeaderTitle` reads it.
		showRepeatDialog(params);
	}

	private void onContinueWithSameDevice(FactoryStepParams params) {
		// Setting the flag lets the device pass the already-tested check in `subAction`.
		params.getResult().setAllowToTestAgain();
		completeScenario(params.getResult());
	}

	private void showRepeatDialog(FactoryStepParams params) {
		log.info("showRepeatDialog", params.getError());
		// Already-tested errors offer a soft restart or continuing; repeatable step errors offer a
		// retry or service mode; any other error offers only a soft restart.
		if (params.getError() instanceof FactoryAlreadyTestedException) {
			dialogManager.showDialog(
					DialogsFactoryTest.alertDeviceAlreadyTested(params.getResult().getFullDeviceString(),
							() -> Scenario.execute(ShutdownScenario.class, ShutdownParams.now(VikiExitStatus.SOFT_RESTART, ExitReason.ERROR_DIALOG)),
							() -> onContinueWithSameDevice(params)
					)
			);
		} else if (params.getError() instanceof FactoryStepException && ((FactoryStepException) params.getError()).isRepeatable()) {
			dialogManager.showDialog(DialogsFactoryTest.alertFactoryTestError(params.getStep().getName(), params.getError().getMessage(), null,
					() -> repeatAction(params),
					() -> Scenario.execute(ShutdownScenario.class, ShutdownParams.now(VikiExitStatus.SERVICE_MODE, ExitReason.ERROR_DIALOG))));
		} else {
			dialogManager.showDialog(DialogsFactoryTest.alertDeviceNotFound(params.getResult().getFullDeviceString(),
					() -> Scenario.execute(ShutdownScenario.class, ShutdownParams.now(VikiExitStatus.SOFT_RESTART, ExitReason.ERROR_DIALOG))));
		}
	}

	private void repeatAction(FactoryStepParams params) {
		try {
			// The progress skin is reset to in-progress before the step runs again.
			params.getStep().getProgress().setSkin(UISkins.IN_PROGRESS);
			StepResult result = params.getStep().action(params.getResult());
			completeScenario(result);
		} catch (Throwable e) {
			log.error("", e);
			showRepeatDialog(params.withError(e));
		}
	}

	@Override
	public String getHeaderTitle() {
		// Valid only after `executeSynced` has stored `params`.
		return params.getResult().getFullDeviceString();
	}
}
