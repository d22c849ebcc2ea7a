/*
 * Carries out today's planned registration task, if the catalog service holds one. The stored task
 * data is mapped to RegistrationData, stamped with the current time and passed to the FN
 * registration scenario. Only when that scenario reports success are three things done: the
 * planned-reregistration status alert is removed, the shop details are copied into cash settings,
 * and planned tasks of that type are deleted. Any exception in this sequence is logged and
 * swallowed, and the scenario completes whether or not a task existed or succeeded.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.kabinet.PlannedTaskType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.ofd.FNRegistrationScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.PlannedReregistrationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.utils.time.Now;

public class PlannedReregistrationScenarioImpl implements PlannedReregistrationScenario {

	private static final Logger log = LoggerFactory.getLogger(PlannedReregistrationScenarioImpl.class);

	@UI
	private DialogManager dialogManager;
	@UI
	private StatusManager statusManager;
	@Use
	private FNRegistrationScenario fnreg;

	private StartCatalogService catalogService;
	private CashSettings cashSettings;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, service -> catalogService = service);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
	}

	@Override
	public void executeSynced() {
		PlannedTaskType taskType = PlannedTaskType.REGISTRATION;

		Optional.ofNullable(catalogService.getPlannedTask(taskType, Now.localDate())).ifPresent(taskData -> {
			log.info("Has planned {} task. Trying to change parameters", taskType);
			try {
				RegistrationData data = DefaultServerMapper.getInstance().createAnyData(taskData, RegistrationData.class);
				// A provider present in the task data has its id overwritten with "kabinet" before
				// registration. Data without a provider is passed on unchanged.
				Optional.ofNullable(data.getProvider()).ifPresent(provider -> provider.setId("kabinet"));
				data.setDateTime(Now.localDateTime());
				dialogManager.showSpinner(V.L("Shifts.Reregistration.PlanedTaskExecuting"));
				// An empty result counts as failure, leaving the planned task, the status alert
				// and the cash settings untouched.
				if (fnreg.runWith(data).orElse(false)) {
					statusManager.removeStatus(AlertStatusItem.REREGISTRATION_PLANNED);
					updateCashSettings(data);
					catalogService.deletePlannedTasks(taskType);
				}
			} catch (Exception e) {
				log.error("Error on executing planning task", e);
			}
		});
		completeScenario();
	}

	/**
	 * Called only after a successful registration, so cash settings take the organisation, INN,
	 * address, KPP and payment place that were actually registered.
	 */
	private void updateCashSettings(RegistrationData data) {
		cashSettings.setShopOrganization(data.getName());
		cashSettings.setShopINN(data.getInn());
		cashSettings.setShopAddress(data.getAddress());
		cashSettings.setShopKPP(data.getKpp());
		cashSettings.setPaymentPlace(data.getPaymentPlace());
	}
}
