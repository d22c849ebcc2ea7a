/*
 * Reads and writes the lottery flags in lottery.properties under the configuration directory
 * through SafeConfiguration. load() must run before any getter, because the configuration field
 * stays null until then. Every setter saves immediately, and getters fall back to defaults, some
 * of which depend on develop mode.
 */
package ru.cynelin.lottery;

import java.nio.file.Path;
import java.util.Optional;

import ru.vallera.pos.settings.Settings;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.configuration.SafeConfiguration;

public class LotterySettings implements Settings<LotterySettings> {

	private final Path path = Constants.PATH_CONFIG.resolve("lottery.properties");
	private SafeConfiguration settings;

	@Override
	public LotterySettings load() {
		try {
			// Wraps any load failure in a RuntimeException.
			settings = SafeConfiguration.loadProperties(path);
			return this;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load Lottery properties", e);
		}
	}

	public SafeConfiguration getConfig() {
		return settings;
	}

	public void save() {
		SafeConfiguration.writeProperties(path, settings);
	}

	public boolean isUseProduction() {
		// Defaults to production outside develop mode and to beta inside it.
		return settings.getBooleanSafe("use_production", !DebugUtils.isDevelopMode());
	}

	public void setUseProduction(boolean value) {
		settings.setBoolAndSave("use_production", value);
	}

	public String getBaseURL() {
		// An explicit base_url overrides both built-in addresses; otherwise the production flag
		// chooses one.
		return Optional.ofNullable(settings.getString("base_url"))
				.orElseGet(() -> isUseProduction() ? LotteryConst.PRODUCTION_URL : LotteryConst.BETA_URL);
	}

	public boolean isActive() {
		// Defaults to active only in develop mode, so a fresh non-develop install starts inactive.
		return settings.getBooleanSafe("active", DebugUtils.isDevelopMode());
	}

	public void setActive(boolean active) {
		settings.setBoolAndSave("active", active);
	}

	public boolean isPrintTicket() {
		return settings.getBooleanSafe("printTicket", true);
	}

	public void setPrintTicket(boolean value) {
		settings.setBoolAndSave("printTicket", value);
	}

	public boolean isPrintSlip() {
		return settings.getBooleanSafe("printSlip", true);
	}

	public void setPrintSlip(boolean value) {
		settings.setBoolAndSave("printSlip", value);
	}

	String getSalePlaceInfo() {
		return settings.getString("salePlaceInfo");
	}
}
