/*
 * Runs the date and time settings screen. On entry it shows an empty page and a spinner, builds a
 * fresh DateTimeSettingsModel, and shows that model's page. On finish, a changed time leads to a
 * restart prompt; a time that still needs setting leads to a confirmation dialog; otherwise the
 * scenario simply completes. Declining the restart, or going idle after a time change, adds a
 * need-restart status. Outside time events are forwarded to the current model once one exists.
 */
package ru.vallera.viki.touch.scenarios.settings.date;

import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.TimeEventListener;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.settings.date.DateTimeSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.HeaderManager;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.start.services.time.TimeService;
import ru.cynelin.utils.formatters.Pattern;

public class DateTimeSettingsScenarioImpl implements DateTimeSettingsScenario, CommonSettingsScenario, TimeEventListener {

	// модель для отображения текущих настроек
	private DateTimeSettingsModel dateTimeSettings;

	private TimeService timeService;

	@UI
	private SettingsPlaceManager settingsManager;
	@UI
	private DialogManager dialogManager;
	@UI
	private StatusManager statusManager;
	@UI
	private HeaderManager headerManager;
	@Use
	ShutdownScenario shutdown;

	public DateTimeSettingsScenarioImpl() {
	}

	@Override
	public void init() {
		// TimeService arrives asynchronously, while onFinishEvent and beforeIdle dereference it.
		VikiBundleManager.getBeanWhenAvailable(TimeService.class, ts -> timeService = ts);
	}

	@Override
	public String getHeaderTitle() {
		return VikiLang.getString("Settings.DateAndTime");
	}

	@Override
	public void executeSynced() {
		headerManager.setTitle(getHeaderTitle());
		// An empty page is shown first so the spinner sits over a blank screen while the model's
		// constructor requests a time sync.
		settingsManager.showSettingPage(new SettingsPageEntity(new SettingsPageInfo()));
		dialogManager.showSpinner(VikiLang.getString("Settings.DateAndTime.SyncingType.SpinnerText"));
		dateTimeSettings = new DateTimeSettingsModel();
		settingsManager.showSettingPage(dateTimeSettings.getSettingsPage());
		dialogManager.hideSpinner();
	}

	@Override
	public void onFinishEvent() {
		// A changed time takes priority. Only when nothing was changed but the service still
		// reports that the time needs setting is the user asked to confirm the shown next
		// date-time.
		if (timeService.isTimeChanged()) {
			showSuccessDialog();
		} else if (timeService.isNeedSetTime()) {
			dialogManager.showDialog((Entity) DialogsCommons.warnConfirmDateTimeIsCorrect(
					timeService.getNextDateTime().format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()),
					() -> {
						// Confirming marks the time as correct and then offers the same restart
						// dialog as a real change; rejecting just completes the scenario.
						timeService.markCurrentTimeAsCorrect();
						showSuccessDialog();
					}, () -> completeScenario()));
		} else {
			completeScenario();
		}
	}

	private void showSuccessDialog() {
		// The first action restarts softly with SETTINGS_CHANGED; the second postpones the
		// restart, leaving a NEED_RESTART status before completing.
		dialogManager.showDialog((Entity) DialogsCommons.successRestartNeeded(
				VikiLang.getString("Settings.DateAndTime.DateAndTimeIsChanged"),
				() -> shutdown.softRestart(ExitReason.SETTINGS_CHANGED),
				() -> {
					statusManager.addStatus(InfoStatusItem.NEED_RESTART);
					completeScenario();
				}));
	}

	@Override
	public void beforeIdle() {
		// The inherited behaviour runs first, then a pending restart status is added if the time
		// was changed.
		CommonSettingsScenario.super.beforeIdle();
		if (timeService.isTimeChanged()) {
			statusManager.addStatus(InfoStatusItem.NEED_RESTART);
		}
	}

	@Override
	public void timeChanged() {
		// The model is null until executeSynced first builds it, so earlier time events are
		// ignored.
		if (dateTimeSettings != null) {
			dateTimeSettings.timeChanged();
		}
	}
}
