package ru.cynelin.start.services.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

/**
 * System date, time and time zone of the cash: NTP sync and manual setting.
 */
public interface TimeService {
	/**
	 * Syncs the time, applies the stored manual correction and the time zone to the system.
	 */
	void updateDateSettings();

	void setSystemDateTime(LocalDateTime dateTime);

	boolean forceTimeSync();

	boolean isNTPSyncEnabled();

	ZoneId getNextTimeZone();

	LocalDateTime getNextDateTime();

	void setTimeZone(ZoneId timeZone);

	void setDate(LocalDate date);

	void setTime(LocalTime time);

	void setDateTime(LocalDateTime dateTime);

	boolean isTimeChanged();

	boolean isNeedSetTime();

	void markCurrentTimeAsCorrect();

	long getLastManualTimeCorrection();

	boolean isLastManualTimeCorrectionValid(LocalDateTime now);
}
