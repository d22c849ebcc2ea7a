/*
 * Holds the date and time settings page and keeps it in step with TimeService. The constructor
 * requests a time sync, then builds four rows: sync mode, time zone, date and time. The date and
 * time rows are editable only while NTP sync is off. Edits from the date, time and time-zone rows
 * are parsed or converted, passed to TimeService, and then every shown value is reread from the
 * service's next date-time and zone. timeChanged lets an outside listener refresh the date and
 * time rows.
 */
package ru.vallera.viki.touch.scenarios.settings.date;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.stream.Collectors;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.DateSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.TimeSettingsItem;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.start.services.time.TimeService;
import ru.cynelin.utils.formatters.Pattern;

public class DateTimeSettingsModel {
	/**
	 * The same formatter both displays and parses dates, so edited text must match it.
	 */
	private static final DateTimeFormatter dateFormatter = Pattern.DDMMYYYY_dots.formatter();
	/**
	 * Like the date formatter, this one serves both display and parsing of the time row.
	 */
	private static final DateTimeFormatter timeFormatter = Pattern.HHmm_colon.formatter();
	private final ArrayList<DisplayedTimeZone> availableTimeZones;
	private BaseSettingsItem timeZone;
	private EditableSettingsItem date;
	private EditableSettingsItem time;
	private SettingsPageEntity page;
	private DialogManager dialogManager;
	private TimeService timeService;

	public DateTimeSettingsModel() {
		// The dialog manager may arrive after construction; only the time-zone picker uses it.
		UIManager.onUIReady(uiManager -> dialogManager = uiManager.getDialogManager());
		timeService = VikiBundleManager.getBean(TimeService.class);
		// The sync is requested before any value below is read, so the rows reflect the state
		// after that request.
		timeService.forceTimeSync();
		// Shared static list from DisplayedTimeZone; it is empty if the zone list file could not
		// be loaded.
		availableTimeZones = DisplayedTimeZone.getAvailableTimeZones();
		boolean ntpSyncEnabled = timeService.isNTPSyncEnabled();

		// Read-only row telling whether syncing is automatic or manual.
		BaseSettingsItem useNTP = new BaseSettingsItem(VikiLang.getString("Settings.DateAndTime.SyncingType"), getNTPSynString(ntpSyncEnabled));

		timeZone = new RunnableSettingsItem(VikiLang.getString("Settings.DateAndTime.TimeZone"), makeTZDescription(), this::onTimeZoneEdit);

		LocalDateTime nextDateTime = timeService.getNextDateTime();
		// Both rows take their text from getNextDateTime, the same source that updateTime rereads
		// after every edit.
		date = new DateSettingsItem(VikiLang.getString("Settings.DateAndTime.Date"), nextDateTime.format(dateFormatter), this::onDateEdit);
		time = new TimeSettingsItem(VikiLang.getString("Settings.DateAndTime.Time"), nextDateTime.format(timeFormatter), this::onTimeEdit);
		// With NTP sync enabled, the user cannot type a date or time.
		date.getEnabled().set(!ntpSyncEnabled);
		time.getEnabled().set(!ntpSyncEnabled);

		// The casts select the BaseSettingsItem type of the editable rows for the page
		// constructor.
		page = new SettingsPageEntity(new SettingsPageInfo(), useNTP, timeZone, (BaseSettingsItem) date, (BaseSettingsItem) time);
	}

	private void updateProperties() {
		// A zone change can shift the zone label and the local date and time, so all three rows
		// are refreshed after any edit.
		timeZone.setDescription(makeTZDescription());
		updateTime();
	}

	private void updateTime() {
		LocalDateTime nextDateTime = timeService.getNextDateTime();
		date.setDescription(nextDateTime.format(dateFormatter));
		time.setDescription(nextDateTime.format(timeFormatter));
	}

	private String makeTZDescription() {
		return DisplayedTimeZone.format(timeService.getNextTimeZone());
	}

	private String getNTPSynString(boolean isNTPSynced) {
		return isNTPSynced ? VikiLang.getString("Settings.DateAndTime.SyncingType.Auto") :
				VikiLang.getString("Settings.DateAndTime.SyncingType.Manually");
	}

	public SettingsPageEntity getSettingsPage() {
		return page;
	}

	private void onDateEdit(String newDate) {
		// LocalDate.parse throws DateTimeParseException when the text does not match
		// dateFormatter, and then no update happens.
		timeService.setDate(LocalDate.parse(newDate, dateFormatter));
		updateProperties();
	}

	private void onTimeEdit(String newTime) {
		timeService.setTime(LocalTime.parse(newTime, timeFormatter));
		updateProperties();
	}

	private void onTimeZoneEdit() {
		ZoneId nextTimeZone = timeService.getNextTimeZone();
		// Each offered zone becomes a radio row, and the current zone is preselected. Cancel only
		// closes the box; Save passes the chosen row to onSaveTZEdit.
		SelectBoxEntity<RadioSettingsItem<String>> content = new SelectBoxEntity<>(
				availableTimeZones.stream().map(tz -> makeSelectElement(tz, nextTimeZone)).collect(Collectors.toList()),
				new SelectBoxInfo(VikiLang.getString("Settings.DateAndTime.TimeZone")),
				VikiLang.getString("Common.Buttons.Save")
		).setCloseAction(new DialogServerAction(new DialogActionInfo(VikiLang.getString("Common.Buttons.Cancel")))
		).setConfirmConsumer(this::onSaveTZEdit);

		dialogManager.showSelectBox(content);
	}

	private RadioSettingsItem<String> makeSelectElement(DisplayedTimeZone timeZone, ZoneId nextTimeZone) {
		// The zone id string serves as the row id, so onSaveTZEdit can rebuild the ZoneId from it.
		return new RadioSettingsItem<>(timeZone.getDescription(), timeZone.getTimeZoneAsGMTOffset(), timeZone.getZoneId().getId(), timeZone.getZoneId().equals(nextTimeZone));
	}

	private void onSaveTZEdit(RadioSettingsItem<String> item) {
		// A null confirmation leaves the zone and the rows unchanged.
		if (item != null) {
			ZoneId selected = ZoneId.of(item.getId());
			timeService.setTimeZone(selected);
			updateProperties();
		}
	}

	public void timeChanged() {
		// Only the date and time rows are refreshed here; the zone label keeps its text.
		updateTime();
	}
}
