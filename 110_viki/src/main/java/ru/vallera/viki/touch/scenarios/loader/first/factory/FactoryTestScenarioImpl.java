/*
 * Runs the factory acceptance test of a device as one chain of steps and, when the chain ends
 * without an exception, activates the license. init must run first: it captures device info and
 * creates the single StepResult that the chain starts from. executeSynced builds the steps and
 * shows their progress items on a settings page. It starts some steps in the background early,
 * then links every step through thenCompose so each one receives the result of the step before it.
 * On success, activate writes the license, enables autorun and shows a dialog whose action shuts
 * the application down.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.ArticleStepScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.CardReaderStepScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.CashDrawerStepScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.CashDrawerViaPrinterStepScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.CustomerDisplayStepScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.FactoryTestScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.PrinterStepScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.factory.data.entities.FieldID;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFactoryTest;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.AbstractStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.CashDrawerStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.CustomerDisplayStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.DatabaseStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.FMAuthorizationStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.FMDiagnosticStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.FMDiscoveryInLoadingModeStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.FMDiscoveryStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.FMFirmwareLoadingStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.FMStartAfterFirmwareFlashingStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.FindConfigurationStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.PrinterStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.SimpleStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.StepResult;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.TimeSyncStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.WindowsActivationStep;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.script.CashScriptService;

public class FactoryTestScenarioImpl implements FactoryTestScenario, CommonFactory {
	private static final Logger log = LoggerFactory.getLogger(FactoryTestScenarioImpl.class);

	@Use
	private CashDrawerStepScenario cashDrawerTest;
	@Use
	private CashDrawerViaPrinterStepScenario cashDrawerViaPrinterTest;
	@Use
	private PrinterStepScenario printerTest;
	@Use
	private CustomerDisplayStepScenario customerDisplayScenario;
	@Use
	private CardReaderStepScenario cardReaderScenario;
	@Use
	private ArticleStepScenario articleStepScenario;
	@Use
	private ShutdownScenario shutdown;

	/**
	 * Built in executeSynced and shown again by onResume, so it stays null until executeSynced has
	 * run.
	 */
	private SettingsPageEntity settingsPage;

	private DeviceInfo deviceInfo;
	/**
	 * Result that seeds the step chain; activate reads the factory number and original device
	 * number from it, and getHeaderTitle renders it.
	 */
	private StepResult testResult;

	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsManager;
	@UI
	private StatusManager statusManager;
	/**
	 * Assigned through the callback passed to getBeanWhenAvailable in init, not directly by init.
	 */
	private CashScriptService cashScriptService;

	@Override
	public void init() {
		deviceInfo = DeviceInfo.getInfo();
		testResult = new StepResult().setDeviceInfo(deviceInfo);
		VikiBundleManager.getBeanWhenAvailable(CashScriptService.class, obj -> cashScriptService = obj);
	}

	@Override
	public void executeSynced() {
		// Puts the product name and version into the status bar before any step starts.
		statusManager.addStatus(InfoStatusItem.VERSION_INFO, StartProductInfo.getInstance().getShortVersionWithProductName());

		// The prompt depends on the hardware: with a card reader the operator swipes the card,
		// otherwise the card is scanned as a barcode.
		SimpleStep cardReaderStep = new SimpleStep(cardReaderScenario, "Карта доступа",
				deviceInfo.hasCardReader() ? "Прокатайте карту доступа" : "Отсканируйте карту доступа");
		// Ties the card step's availability to the presence of a card reader.
		cardReaderStep.setAvailable(deviceInfo.hasCardReader());
		SimpleStep articleStep = new SimpleStep(articleStepScenario, "Артикул и заводской номер",
				"Отсканируйте артикул и заводской номер");
		CustomerDisplayStep customerDisplayStep = new CustomerDisplayStep(customerDisplayScenario);
		DatabaseStep databaseStep = new DatabaseStep();
		FMDiscoveryStep fmDiscoveryStep = new FMDiscoveryStep();
		FMDiagnosticStep fmDiagnosticStep = new FMDiagnosticStep("Диагностический тест фискального модуля");
		TimeSyncStep timeSyncStep = new TimeSyncStep();
		FindConfigurationStep findConfigurationStep = new FindConfigurationStep();
		FMFirmwareLoadingStep fmFirmwareLoadingStep = new FMFirmwareLoadingStep("Прошивка BIOS фискального модуля");
		FMStartAfterFirmwareFlashingStep fmStartAfterFirmwareFlashingStep = new FMStartAfterFirmwareFlashingStep("Запуск ФМ после прошивки");
		FMAuthorizationStep fmAuthorizationStep = new FMAuthorizationStep();
		PrinterStep printerStep = new PrinterStep(printerTest);
		CashDrawerStep cashDrawerStep = new CashDrawerStep(cashDrawerTest, cashDrawerViaPrinterTest);
		WindowsActivationStep windowsActivationStep = new WindowsActivationStep();
		// Not part of the chain below; it only runs in the background, ahead of the discovery
		// step.
		FMDiscoveryInLoadingModeStep fmDiscoveryInLoadingModeStep = new FMDiscoveryInLoadingModeStep();

		// The chain runs these strictly in this order, one after another.
		List<AbstractStep> steps = Arrays.asList(
				cardReaderStep,
				articleStep,
				customerDisplayStep,
				databaseStep,
				fmDiscoveryStep,
				fmDiagnosticStep,
				timeSyncStep,
				findConfigurationStep,
				fmFirmwareLoadingStep,
				fmStartAfterFirmwareFlashingStep,
				fmAuthorizationStep,
				printerStep,
				cashDrawerStep,
				windowsActivationStep);

		// One progress item per step, in the same order, so index 0 belongs to the card step.
		List<BaseSettingsItem> settingProgresses = steps.stream()
				.map(AbstractStep::getProgress)
				.collect(Collectors.toList());

		// When the card step is unavailable, its entry is hidden as well, so no entry is visible
		// at start.
		if (!cardReaderStep.isAvailable(testResult)) {
			settingProgresses.get(0).visibleProperty().set(false);
		}

		// Скрываем все пункты кроме первого
		settingProgresses.stream().skip(1).forEach(progress -> progress.visibleProperty().set(false));

		// Starting these early caches each step's future; when the chain reaches such a step,
		// apply waits for that future instead of running the action again.
		databaseStep.supplyAsync(testResult);
		// Discovery starts only after the loading-mode discovery finishes, taking its result as
		// input.
		fmDiscoveryInLoadingModeStep.supplyAsync(testResult).thenCompose(fmDiscoveryStep::applyAsync);
		timeSyncStep.supplyAsync(testResult);

		settingsPage = new SettingsPageEntity(settingProgresses);
		settingsManager.showSettingPage(settingsPage);

		// Seeded with testResult so that the first step receives the shared result.
		CompletableFuture<StepResult> cf = CompletableFuture.completedFuture(testResult);

		for (AbstractStep step : steps) {
			// Each AbstractStep serves as the function for thenCompose, so its apply gets the
			// previous step's result; a step that is not applicable returns that result unchanged.
			cf = cf.thenCompose(step);
		}

		// The outcome is logged in every case, but activation happens only when the chain
		// completes without a throwable.
		cf.whenComplete((result, throwable) -> {
			log.info(" Result {} , Throwable {}", result, throwable);
			if (throwable == null) {
				activate(result);
			}
		});
	}

	@Override
	public String getHeaderTitle() {
		// Depends on init, because testResult is created there.
		return testResult.getFullDeviceString();
	}

	@Override
	public void onResume() {
		// Shows the page built in executeSynced again and refreshes the header.
		settingsManager.showSettingPage(settingsPage);
		updateHead();
	}

	/**
	 * Reads the factory number and original device number from testResult, but writes the device
	 * UUID into the chain's final result.
	 */
	private void activate(StepResult result) {
		dialogManager.showSpinner(VikiLang.getString("Factory.ActivationSpinner"));
		LicenseSettings settings = SettingsManager.getSettings(LicenseSettings.class);
		// The original device number is cast to String, so that required field must hold a String.
		settings.activate(testResult.getFactoryNumber(), (String)testResult.getRequiredFields().get(FieldID.ORIGINAL_DEVICE_NUMBER));
		result.addRequiredField(FieldID.DEVICE_UUID, settings.getUUIDAsString());
		// Finishing the factory configuration is skipped when no step set one.
		Optional.ofNullable(result.getFactoryConfiguration()).ifPresent(fc -> fc.finishTest(result));

		CommonFactory.enableAutorun();

		cashScriptService.saveLicense();

		StartSystemInfo.setSuccessfulStart();

		// Shutdown with SETTINGS_CHANGED happens only from the success dialog's action.
		dialogManager.showDialog(DialogsFactoryTest.successActivationComplete(() -> shutdown.shutdownNow(ExitReason.SETTINGS_CHANGED)));
	}
}
