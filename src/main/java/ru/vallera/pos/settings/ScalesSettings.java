/*
 * Keeps the scales switch, the tare switch and the tare list in scales.properties. The tare list
 * is flattened into numbered keys under a count, and every member uses the configuration that
 * load() stores, so load() runs first.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.scales.Tare;
import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Scales settings kept in scales.properties; the provider is the scales plugin in use.
 */
public class ScalesSettings implements Settings<ScalesSettings>, ModuleSettings {
	private final Path path = CONFIG_PATH.resolve("scales.properties");
	private SafeConfiguration settings;

	@Override
	public ScalesSettings load() {
		settings = SafeConfiguration.loadProperties(path);
		return this;
	}

	@Override
	public SafeConfiguration getConfig() {
		return settings;
	}

	@Override
	public void save() {
		SafeConfiguration.writeProperties(path, settings);
	}

	public boolean isUseScales() {
		return settings.getBooleanSafe("useScales", false);
	}

	public void setUseScales(boolean value) {
		settings.setBoolAndSave("useScales", value);
	}

	public boolean isUseTare() {
		return settings.getBooleanSafe("useTare", false);
	}

	/**
	 * Tares in the order they were added; kept as tare.count and tare.N.name / tare.N.weight.
	 */
	public List<Tare> getTareList() {
		List<Tare> tares = new ArrayList<>();
		// A missing count reads as 0 and gives an empty list, and a missing weight reads as 0.
		int count = settings.getIntSafe("tare.count", 0);
		for (int i = 0; i < count; i++) {
			tares.add(new Tare(settings.getString("tare." + i + ".name"), settings.getIntSafe("tare." + i + ".weight", 0)));
		}
		return tares;
	}

	public void setTareList(List<Tare> tares) {
		// Keys past the new size are cleared first, while tare.count still holds the old size:
		// with an old count of 5 and a new list of 3, entries 3 and 4 are cleared. The file is
		// saved once, after every key is set.
		for (int i = tares.size(); i < settings.getIntSafe("tare.count", 0); i++) {
			settings.clearProperty("tare." + i + ".name");
			settings.clearProperty("tare." + i + ".weight");
		}
		for (int i = 0; i < tares.size(); i++) {
			settings.setProperty("tare." + i + ".name", tares.get(i).getName());
			settings.setProperty("tare." + i + ".weight", tares.get(i).getWeight());
		}
		settings.setProperty("tare.count", tares.size());
		save();
	}
}
