/*
 * Turns fiscal printer, shift, catalog and license state into header status indicators and
 * warnings. init collects services as they become available, and start schedules two checks that
 * run every minute: one for the shift end and one for planned re-registration. start then runs a
 * one-off chain of fiscal drive, unsent-document and license checks. That chain stops at the first
 * check that shows a message, so only the most urgent fiscal warning is raised.
 */
package ru.vallera.viki.touch.daemons;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterListener;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.kabinet.PlannedTaskType;
import ru.vallera.pos.start.catalog.ImportStatus;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class StatusDaemon implements Daemon, FiscalPrinterListener {
	private static final Logger log = LoggerFactory.getLogger(StatusDaemon.class);

	/**
	 * Day limits for the fiscal drive and unsent-document warnings; their meaning depends on which
	 * check compares against them.
	 */
	private static final int DAYS_5 = 5;
	private static final int DAYS_20 = 20;
	private static final int DAYS_30 = 30;
	/**
	 * The shift countdown warning appears when this many minutes or fewer are left before the
	 * shift must close.
	 */
	private static final int SHIFT_IS_OVER_IN_MINUTES_THRESHOLD = 15;
	
	private static final Duration SHIFT_IS_OVER_CHECK_PERIOD = Duration.ofMinutes(1);
	private static final Duration PLANNED_REREGISTRATION_CHECK_PERIOD = Duration.ofMinutes(1);

	/**
	 * After documents have gone unsent for this many days, the OFD destination is reset, at most
	 * once per daemon lifetime.
	 */
	private static final int DAYS_TO_RESET_OFD_DESTINATION = 3;

	/** The time after which the shift must be opened (the tax switch), as the warnings show it. */
	public static final DateTimeFormatter SHIFT_MUST_OPEN_AFTER_FORMATTER = Pattern.DDMMYYYY_HHmm_dots_colon.formatter();

	/**
	 * Starts true and is cleared only after a reset has actually been issued, which keeps the
	 * reset to one per session.
	 */
	private boolean currentSessionReset = true;
	private FiscalPrinter fp;
	private CheckService cs;
	/**
	 * Set on the first pass through alertExpiredLicenses whether or not an expired license was
	 * found, so that alert is tried only once.
	 */
	private boolean expiredShowed;

	@UI
	private StatusManager statusManager;
	private StartCatalogService catalogService;

	/**
	 * Every service arrives through a callback, so each field stays null until its bean is
	 * available. The scheduled checks must cope with that.
	 */
	@Override
	public void init() {
		// Registering this daemon as the printer listener happens as soon as the printer bean
		// exists.
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> {
			fp = it;
			fp.setFiscalPrinterListener(this);
		});
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
		// Alert texts from the hub are shown under the KABINET_REGISTRATION item.
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> it.setAlertStatusConsumer(
				s -> statusManager.addStatus(AlertStatusItem.KABINET_REGISTRATION, s)));
		// StartCatalogService is requested twice: once to hook up import status reporting and once
		// to store the reference used by the re-registration check.
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> it.setStatusConsumer(this::showImportStatus));
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> catalogService = it);
	}

	/**
	 * Keeps at most one of the Excel and DB import indicators visible; FINISH hides both.
	 */
	private void showImportStatus(ImportStatus importStatus) {
		switch (importStatus) {
			case EXCEL -> {
				StatusManager.EXCEL.show();
				StatusManager.DB_IMPORT.hide();
			}
			case DB -> {
				StatusManager.EXCEL.hide();
				StatusManager.DB_IMPORT.show();
			}
			case FINISH -> {
				StatusManager.EXCEL.hide();
				StatusManager.DB_IMPORT.hide();
			}
		}
	}

	@Override
	public void start() {
		TimeManager.getBaseManager().addTimeWorker(SHIFT_IS_OVER_CHECK_PERIOD, StatusDaemon.class, this::shiftExpiredChecker);
		TimeManager.getBaseManager().addTimeWorker(PLANNED_REREGISTRATION_CHECK_PERIOD, StatusDaemon.class, this::plannedReregistrationChecker);
		// Runs the fiscal and license checks once at startup, straight after scheduling the
		// periodic workers.
		onCheckUnsentDocuments();
	}

	private void plannedReregistrationChecker() {
		// The warning window is the hour before midnight. Midnight minus one hour is 23:00, so the
		// alert shows only while the clock is past 23:00 and a registration task is planned for
		// tomorrow. The alert shows the time as 00:00.
		LocalTime time = LocalTime.MIDNIGHT;
		if (Now.localTime().isAfter(time.minusHours(1)) && catalogService.hasPlannedTask(PlannedTaskType.REGISTRATION, Now.localDate().plusDays(1))) {
			statusManager.addStatus(AlertStatusItem.REREGISTRATION_PLANNED, time.format(Pattern.HHmm_colon.formatter()));
		} else {
			statusManager.removeStatus(AlertStatusItem.REREGISTRATION_PLANNED);
		}
	}

	/**
	 * Runs every minute. Services that are not yet available make it skip the run instead of
	 * failing.
	 */
	private void shiftExpiredChecker() {
		if (cs == null || statusManager == null) {
			return;
		}
		// A closed shift clears any leftover warning.
		if (!cs.isShiftOpened()) {
			statusManager.removeStatus(AlertStatusItem.SHIFT_IS_OVER);
			return;
		}
		
		long minutes = cs.getShiftOverInMinutes();
		// A result of zero or less means the shift is already over. From 1 to 15 minutes, a
		// countdown with the minute word declined for the count is shown. Above 15 minutes the
		// status is neither added nor removed.
		if (minutes <= 0) {
			statusManager.addStatus(AlertStatusItem.SHIFT_IS_OVER, V.L("Status.ShiftIsOver"));
		} else if (minutes <= SHIFT_IS_OVER_IN_MINUTES_THRESHOLD) {
			statusManager.addStatus(AlertStatusItem.SHIFT_IS_OVER,
					CSStringUtils.declension(V.L("Status.ShiftIsOverInMinutes"), minutes, V.L("MINUTES.ONE"), V.L("MINUTES.TWO"), V.L("MINUTES.FIVE")));
		}
	}

	/**
	 * Checks run in priority order, and each returns true once it has shown a message, which ends
	 * the chain. Licenses are reached only when neither fiscal drive check nor the unsent-document
	 * check raised anything. When the printer is absent, disconnected, not using a fiscal drive or
	 * not registered, only the license check runs. Any exception is logged and swallowed.
	 */
	public void onCheckUnsentDocuments() {
		try {
			if (statusManager == null || fp == null || !fp.isConnected() || !fp.getInfo().useFN() || !fp.getInfo().isFNRegistered()) {
				log.debug("Non need to check unsent documents or printer status");
				checkLicenses();
				return;
			}

			if (checkFatalFnStatuses()) {
				return;
			}

			if (checkUnsentDocuments()) {
				return;
			}

			alertExpiredLicenses();
			checkLicenses();
		} catch (Exception e) {
			log.error("Error on get first unsent document date", e);
		}

	}

	/**
	 * Looks only at the first expired license found. A missing expiry date turns into an empty
	 * date string. Both license statuses are cleared before the temporary alert is added.
	 */
	private void alertExpiredLicenses() {
		if (!expiredShowed) {
			fp.getInfo().getCynelinKeys().values().stream()
					.filter(LicenseInfo::isExpired).findFirst()
					.ifPresent(licenseInfo -> {
						String expireStr = Optional.ofNullable(licenseInfo.getExpireDate())
								.map(expireDate -> expireDate.format(Pattern.DDMMYYYY_dots.formatter()))
								.orElse("");
						statusManager.removeStatuses(InfoStatusItem.LICENSE_INFO, AlertStatusItem.LICENSE_ERROR);
						statusManager.addTemporaryStatus(AlertStatusItem.LICENSE_ERROR,
								V.L("Status.LicenseExpired", LicenseInfo.getLicenseName(licenseInfo.getCode()), expireStr)
						);
					});
			expiredShowed = true;
		}
	}

	/**
	 * The license indicator is shown when at least one license is active.
	 */
	private void checkLicenses() {
		Map<Integer, LicenseInfo> licenses = fp.getInfo().getCynelinKeys();
		if (licenses.values().stream().anyMatch(LicenseInfo::isActive)) {
			StatusManager.LICENSE.show();
		} else {
			StatusManager.LICENSE.hide();
		}

		// Each soon-expiring license is mapped to the days from today until it expires. For
		// example, a license expiring three days from now maps to 3.
		Map<LicenseInfo, Long> soonExpiredLicenses = licenses.values().stream()
				.filter(LicenseInfo::isExpireSoon)
				.collect(Collectors.toMap(license -> license, license -> ChronoUnit.DAYS.between(Now.localDate(), license.getExpireDate())));

		if (!soonExpiredLicenses.isEmpty()) {
			// Only the license closest to expiry is reported. A count of 0 uses the separate
			// Tomorrow text; otherwise the day word is declined. This replaces any license alert
			// raised just before by alertExpiredLicenses.
			soonExpiredLicenses.entrySet().stream()
					.min(Map.Entry.comparingByValue())
					.map(e -> e.getValue() == 0L ?
							V.L("Status.LicenseExpire.Tomorrow", LicenseInfo.getLicenseName(e.getKey().getCode()))
							: CSStringUtils.declension(V.L("Status.LicenseExpire", LicenseInfo.getLicenseName(e.getKey().getCode())), e.getValue().intValue(),
							V.L("DAYS.ONE"), V.L("DAYS.TWO"), V.L("DAYS.FIVE")))
					.ifPresent(message -> {
						statusManager.removeStatuses(InfoStatusItem.LICENSE_INFO, AlertStatusItem.LICENSE_ERROR);
						statusManager.addTemporaryStatus(InfoStatusItem.LICENSE_INFO, message);
					});
		}
	}

	/**
	 * Decides in a fixed order: expired at 0 days or fewer, an alert countdown at 1 to 5 days,
	 * then an almost-full drive, then an info countdown at 6 to 30 days. For example, a drive
	 * expiring in 20 days that is not nearly full shows the info text for 20 days. No date, or
	 * more than 30 days, clears both items.
	 */
	private boolean checkFatalFnStatuses() {
		final LocalDate expirationDate = fp.getInfo().getExpirationDate();
		if (expirationDate == null) {
			statusManager.removeStatuses(AlertStatusItem.OFD_FATAL_ERROR, InfoStatusItem.OFD_FATAL_INFO);
			return false;
		}

		final long days = ChronoUnit.DAYS.between(Now.localDate(), expirationDate);
		if (days <= 0) {
			changeStatus(AlertStatusItem.OFD_FATAL_ERROR, InfoStatusItem.OFD_FATAL_INFO, V.L("Status.FnExpired"), false);
			return true;
		}
		if (days <= DAYS_5) {
			changeStatusWithDeclension(days, AlertStatusItem.OFD_FATAL_ERROR, InfoStatusItem.OFD_FATAL_INFO, V.L("Status.FnExpiresAfter"));
			return true;
		}
		if (fp.isFnAlmostFull()) {
			changeStatus(AlertStatusItem.OFD_FATAL_ERROR, InfoStatusItem.OFD_FATAL_INFO, V.L("Status.FnAlmostFull"), false);
			return true;
		}
		if (days <= DAYS_30) {
			// Alert and info are swapped here compared with the 5-day branch, so the info item is
			// shown and the alert is removed.
			changeStatusWithDeclension(days, InfoStatusItem.OFD_FATAL_INFO, AlertStatusItem.OFD_FATAL_ERROR, V.L("Status.FnExpiresAfter"));
			return true;
		}
		statusManager.removeStatuses(AlertStatusItem.OFD_FATAL_ERROR, InfoStatusItem.OFD_FATAL_INFO);
		return false;
	}

	private boolean checkUnsentDocuments() {
		final LocalDate firstUnsentDate = fp.getFirstUnsentDocumentDate();
		if (firstUnsentDate == null) {
			statusManager.removeStatuses(AlertStatusItem.OFD_ERROR, InfoStatusItem.OFD_INFO);
			return false;
		}

		// Days are counted from the oldest unsent document up to today. For example, documents
		// unsent for 7 days trigger the one-time OFD reset and the info warning.
		final long days = ChronoUnit.DAYS.between(firstUnsentDate, Now.localDate());
		if (currentSessionReset && days >= DAYS_TO_RESET_OFD_DESTINATION) {
			log.debug("Documents not sent more than {} days, will reset ofd destination", days);
			// The reset is issued only on firmware without TCP support. On other firmware the flag
			// stays set, so this branch is entered again on every run.
			if (!fp.getInfo().getFirmware().isTcpSupported()) {
				fp.resetOFDDestination();
				currentSessionReset = false;
			}
		}

		// 20 days or more gives an alert, 5 to 19 days gives info, and fewer than 5 days clears
		// both items.
		if (days >= DAYS_20) {
			changeStatusWithDeclension(days, AlertStatusItem.OFD_ERROR, InfoStatusItem.OFD_INFO, V.L("Status.OfdDocumentsNotSentFor"));
			return true;
		}
		if (days >= DAYS_5) {
			changeStatusWithDeclension(days, InfoStatusItem.OFD_INFO, AlertStatusItem.OFD_ERROR, V.L("Status.OfdDocumentsNotSentFor"));
			return true;
		}
		statusManager.removeStatuses(AlertStatusItem.OFD_ERROR, InfoStatusItem.OFD_INFO);
		return false;
	}

	/**
	 * Declines the day word for the count and always adds a permanent status, never a temporary
	 * one.
	 */
	private void changeStatusWithDeclension(long days, StatusItem addedStatus, StatusItem removedStatus, String message) {
		String declension = CSStringUtils.declension(message, days, V.L("DAYS.ONE"), V.L("DAYS.TWO"), V.L("DAYS.FIVE"));
		changeStatus(addedStatus, removedStatus, declension, false);
	}

	/**
	 * Removing the counterpart item first ensures that the alert and info variants of one warning
	 * are never shown together.
	 */
	private void changeStatus(StatusItem addedStatus, StatusItem removedStatus, String message, boolean temporary) {
		statusManager.removeStatus(removedStatus);
		if (temporary) {
			statusManager.addTemporaryStatus(addedStatus, message);
		} else {
			statusManager.addStatus(addedStatus, message);
		}
	}

}
