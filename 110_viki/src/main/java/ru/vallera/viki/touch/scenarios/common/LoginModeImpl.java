/*
 * Runs the login screen. init resolves the user service and fiscal printer through bundle
 * callbacks and reads the start settings. onInitUI builds the PIN entity and binds it to the login
 * place, so it must run before onActivateMode or any user event touches the entity. Activating the
 * mode has two outcomes. With the lock screen disabled, it logs in as owner and hands off to the
 * mode selector. Otherwise it resets and shows the PIN screen and logs out. Short PIN input is
 * forwarded to EventManager, and the login callbacks update the prompt and the status bar user
 * name.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAdjusters;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.key.Key;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.RawKeyListener;
import ru.vallera.viki.core.events.UserEventListener;
import ru.vallera.viki.core.scenarios.common.LoginMode;
import ru.vallera.viki.core.scenarios.common.ModeSelectorScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.entities.LoginEntity;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.login.LoginPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.time.Now;

public class LoginModeImpl implements LoginMode, UserEventListener, RawKeyListener {

	/**
	 * Assigned inside a bundle callback, so it stays null until the user service becomes
	 * available.
	 */
	private VikiUserService users;

	private LoginEntity entity;

	private StartSettings settings;

	private FiscalPrinter fiscalPrinter;

	@UI
	private LoginPlaceManager loginManager;

	@UI
	private StatusManager statusManager;

	@Use
	private ModeSelectorScenario modeSelector;

	@Override
	public void init() {
		// Fields filled through getBeanWhenAvailable are set by the callback, not here, so later
		// methods must not run before the beans arrive.
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, vikiUserService -> users = vikiUserService);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fp -> fiscalPrinter = fp);
		settings = SettingsManager.getSettings(StartSettings.class);
	}

	@Override
	public void onInitUI(GwtUIManager manager) {
		// The PIN property starts empty, and each masked PIN character uses the glyph of the
		// date-dependent icon.
		entity = new LoginEntity().setDescription(V.L("Login.UseCardOrPin"))
				.setFillChar(getIcon().getChar())
				.setPin(new VikiStringProperty(""));
		loginManager.setOnPinInput(this::onPinInput)
				.setEntity(entity);
	}

	@Override
	public void onRawKey(Key key) {
		loginManager.applyRawKey(key);
	}

	@Override
	public void onPaste() {
		loginManager.paste();
	}

	@Override
	public void onCopy() {
		loginManager.copy();
	}

	@Override
	public void onActivateMode() {
		// When the lock screen is off, no PIN is asked for. The owner session is opened directly
		// and control moves to the mode selector.
		if (!settings.isUseLockScreen()) {
			users.loginAsOwner();
			modeSelector.activate();
		} else {
			loginManager.clear();
			statusManager.setUserName("");
			// The fill char is recomputed on every activation, so the masking glyph follows the
			// current date rather than the date of onInitUI.
			entity.setDescription(V.L("Login.UseCardOrPin"))
					.setFillChar(getIcon().getChar());
			loginManager.clear();
			loginManager.show();
			// Logout comes after the screen is reset and shown, so the login callbacks that follow
			// find an empty PIN field.
			users.logout();
		}
	}

	/**
	 * Branches are tested in order and the first match wins. Dev mode or day-of-year 256 always
	 * yields LANGUAGE_JAVA, ahead of every date below. The debug flag only wins after the June
	 * check. January 1 yields PINE_TREE because that test precedes the SNOWFLAKE range. January 3
	 * yields SNOWFLAKE. December 28 fails "day > 28" and reaches the final check, which yields
	 * VIDEO_VINTAGE.
	 */
	private ExtendedIconType getIcon() {
		LocalDate now = Now.localDate();
		Month month = now.getMonth();
		int day = now.getDayOfMonth();
		if (DebugUtils.isDevelopMode() || now.get(ChronoField.DAY_OF_YEAR) == 256) {
			return ExtendedIconType.LANGUAGE_JAVA;
		} else if (month == Month.JUNE && isNDayOfWeek(3, DayOfWeek.MONDAY)) {
			return ExtendedIconType.MOTORBIKE;
		} else if (DebugUtils.hasDebugFlag()) {
			return ExtendedIconType.BUG;
		} else if ((month == Month.JANUARY && day == 1) || (month == Month.DECEMBER && day == 31)) {
			return ExtendedIconType.PINE_TREE;
		} else if ((month == Month.JANUARY && day < 5) || (month == Month.DECEMBER && day > 28)) {
			return ExtendedIconType.SNOWFLAKE;
		} else if (month == Month.FEBRUARY && day == 23) {
			return ExtendedIconType.STAR;
		} else if (month == Month.MARCH) {
			if (day == 8) {
				return ExtendedIconType.FLOWER_TULIP;
			} else if (day == 19) {
				return ExtendedIconType.SUBMARINE;
			}
		} else if (month == Month.APRIL) {
			switch (day) {
				case 1:
					return ExtendedIconType.EMOTICON;
				case 12:
					return ExtendedIconType.ROCKET;
				case 30:
					return ExtendedIconType.FIRE_TRUCK;
			}
		} else if (month == Month.MAY && day == 4) {
			return ExtendedIconType.DEATH_STAR_VARIANT;
		} else if (month == Month.JULY && day == getLastSunday()) {
			return ExtendedIconType.ANCHOR;
		} else if (month == Month.AUGUST) {
			switch (day) {
				case 2:
					return ExtendedIconType.PARACHUTE;
				case 4:
					return ExtendedIconType.HEART;
				case 12:
					return ExtendedIconType.SHIELD_AIRPLANE;
			}
		} else if (month == Month.SEPTEMBER && isNDayOfWeek(2, DayOfWeek.SUNDAY)) {
			return ExtendedIconType.TANK;
		} else if (month == Month.OCTOBER) {
			if (day == 5) {
				return ExtendedIconType.TEACH;
			} else if (day == 31) {
				return ExtendedIconType.PUMPKIN;
			}
		} else if (month == Month.NOVEMBER && day == 10) {
			return ExtendedIconType.POLICE_BADGE;
		}
		// This check sits outside the chain. It is reached by August 27 after the August switch
		// finds no case, and by December 28.
		if ((month == Month.DECEMBER && day == 28) || (month == Month.AUGUST && day == 27)) {
			return ExtendedIconType.VIDEO_VINTAGE;
		}
		return ExtendedIconType.CIRCLE;
	}

	/**
	 * dayOfWeekInMonth moves today to the Nth given weekday of the current month, and only the day
	 * numbers are compared. The caller checks the month. For example, if a month's first Monday is
	 * the 2nd, the third Monday is the 16th, so only day 16 matches.
	 */
	private static boolean isNDayOfWeek(final int numberDay, final DayOfWeek dayOfWeek) {
		return Now.localDate()
				.with(TemporalAdjusters.dayOfWeekInMonth(numberDay, dayOfWeek))
				.getDayOfMonth() == Now.localDate()
						.getDayOfMonth();
	}
	
	/**
	 * Returns the day number of the current month's last Sunday. In a 31-day month ending on a
	 * Wednesday, the last Sunday is the 28th.
	 */
	private static int getLastSunday() {
		return Now.localDate()
				.with(TemporalAdjusters.lastInMonth(DayOfWeek.SUNDAY))
				.getDayOfMonth();
	}

	private void onPinInput(String pin) {
		// only short inputs are treated as a PIN
		if (StringUtils.length(pin) < 7) {
			EventManager.onLoginByPin(pin);
		}
	}

	@Override
	public void onLogout() {
		loginManager.clear();
		statusManager.setUserName("");
		// Unlike onActivateMode, the fill char is left unchanged here and only the prompt text is
		// reset.
		entity.setDescription(V.L("Login.UseCardOrPin"));
		if (DebugUtils.isDevelopMode()) {
			// In develop mode, a fixed barcode is injected right after logout.
			EventManager.eventBarcode("X-000000");
		}
	}

	@Override
	public void onLoginStart() {
		entity.setDescription(V.L("Login.EntriesInProgress"));
	}

	@Override
	public void onReLoginSuccess(UserInfo user) {
	}

	@Override
	public void onLoginSuccess(UserInfo user) {
		// The cash-viewing right is pushed to the printer before switching modes, so the next mode
		// sees the new user's permission.
		fiscalPrinter.setViewCash(users.checkUserRight(VikiRight.VIEW_CASH));
		statusManager.setUserName(user != null ? user.getNameForStatus() : "");
		// Clears a denial left by an earlier failed attempt, so it does not stay on screen after a
		// successful login.
		statusManager.removeStatus(AlertStatusItem.USER_ACCESS_DENIED);
		ScenarioExecutionManager.switchMode(ModeSelectorScenario.class);
	}

	@Override
	public void onLoginAccessDenied(UserInfo deniedUser) {
		loginManager.clear();
		entity.setDescription(V.L("Login.UseCardOrPin"));
		statusManager.setUserName("");
		// The denial is shown as a temporary status, while the PIN field and prompt are reset for
		// the next attempt.
		statusManager.addTemporaryStatus(AlertStatusItem.USER_ACCESS_DENIED);
	}

}
