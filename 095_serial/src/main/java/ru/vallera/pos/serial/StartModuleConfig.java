/*
 * Reads and writes key/value properties in config documents kept per module and per module-plugin
 * pair, whose paths are built from those names. Every lookup parses the file anew and takes the
 * first property whose key matches without regard to case. Parse or read errors are logged and
 * turned into a default or null. The plugin writers parse, change and save the document, then ask
 * CashScriptService to sync the file system when that bean is available. Bank and scanner ports,
 * and bank plugin keys, go through settings objects instead of these files.
 */
package ru.vallera.pos.serial;

import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.substringBetween;
import static org.apache.commons.lang3.StringUtils.trimToNull;
import static ru.cynelin.start.services.mission_control.Constants.BANK;
import static ru.cynelin.start.services.mission_control.Constants.CONFIG_SEPARATOR;
import static ru.cynelin.start.services.mission_control.Constants.CONFIG_SUFFIX;
import static ru.cynelin.start.services.mission_control.Constants.PATH_CONFIG_MODULES;
import static ru.cynelin.start.services.mission_control.Constants.PATH_CONFIG_PLUGINS;
import static ru.cynelin.start.services.mission_control.Constants.PORT;
import static ru.cynelin.start.services.mission_control.Constants.PROVIDER;
import static ru.cynelin.start.services.mission_control.Constants.SCANNER;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.cash.settings.ModuleConfigDocument;
import ru.vallera.cash.settings.PropertyDocument.Property;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.ScannerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.script.CashScriptService;

public class StartModuleConfig {
	private static final Logger log = LoggerFactory.getLogger(StartModuleConfig.class);

	/**
	 * The module file is moduleName followed by CONFIG_SUFFIX, resolved under PATH_CONFIG_MODULES.
	 */
	private static Path makeModuleConfigPath(String moduleName) {
		return PATH_CONFIG_MODULES.resolve(moduleName + CONFIG_SUFFIX);
	}

	/**
	 * Joins module and plugin names with CONFIG_SEPARATOR; getProviders splits plugin file names
	 * by this same layout to recover the plugin names.
	 */
	public static Path makePluginConfigPath(String moduleName, String pluginName) {
		return PATH_CONFIG_PLUGINS.resolve(moduleName + CONFIG_SEPARATOR + pluginName + CONFIG_SUFFIX);
	}

	public static String getProviderPort(String moduleName, String pluginName) {
		return getPluginKeyValue(moduleName, pluginName, PORT);
	}

	public static void setProviderPort(String moduleName, String pluginName, String port) {
		setPluginKeyValue(moduleName, pluginName, PORT, port);
	}

	/**
	 * Bank and scanner ports come from settings objects rather than files. Any other module reads
	 * the PROVIDER key from its module file, then reads PORT from that provider's plugin file, and
	 * returns null when no provider is named.
	 */
	public static String getModulePort(String moduleName) {
		if (BANK.equals(moduleName)) {
			return SettingsManager.getSettings(BankSettings.class).getLastUsedPort();
		} else if (SCANNER.equals(moduleName)) {
			return SettingsManager.getSettings(ScannerSettings.class).getPort();
		} else {
			String pluginName = getProvider(moduleName);
			if (pluginName != null) {
				return getPluginKeyValue(moduleName, pluginName, PORT);
			} else {
				return null;
			}
		}
	}

	public static String getPluginKeyValue(String moduleName, String pluginName, String key) {
		return getPluginKeyValue(moduleName, pluginName, key, null);
	}

	public static String getPluginKeyValue(String moduleName, String pluginName, String key, String defaultValue) {
		Path path = makePluginConfigPath(moduleName, pluginName);
		return getKeyValue(path, key, defaultValue);
	}

	public static String getModuleKeyValue(String moduleName, String key) {
		return getModuleKeyValue(moduleName, key,null);
	}

	public static String getModuleKeyValue(String moduleName, String key, String defaultValue) {
		Path path = makeModuleConfigPath(moduleName);
		return getKeyValue(path, key, defaultValue);
	}

	/**
	 * Returns defaultValue when the file is missing, no key matches, the first matching value is
	 * blank, or parsing throws (logged). Otherwise it returns the trimmed value, so "  X " gives
	 * "X" and "   " gives defaultValue.
	 */
	@Nullable
	private static String getKeyValue(Path path, String key, String defaultValue) {
		try {
			if (Files.exists(path)) {
				ModuleConfigDocument moduleConfig = ModuleConfigDocument.Factory.parse(path.toFile());
				for (Property property : moduleConfig.getModuleConfig().getPropertyArray()) {
					if (property.getKey().equalsIgnoreCase(key)) {
						return defaultIfBlank(trimToNull(property.getValue()), defaultValue);
					}
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		return defaultValue;
	}

	public static void removePluginKey(String moduleName, String providerName, String key) {
		Path path = makePluginConfigPath(moduleName, providerName);

		if (Files.exists(path)) {

			ModuleConfigDocument moduleConfig = null;
			File resource = path.toFile();
			try {
				moduleConfig = ModuleConfigDocument.Factory.parse(resource);
				Property[] properties = moduleConfig.getModuleConfig().getPropertyArray();
				// Holds the index of the first matching property, or -1 when none matches, so only
				// that one entry is removed.
				int count = -1;
				for(int i = 0; i < properties.length; i++) {
					Property property = properties[i];
					if (property.getKey().equalsIgnoreCase(key)) {
						count = i;
						break;
					}
				}
				if (count > -1) {
					moduleConfig.getModuleConfig().removeProperty(count);
				}
			} catch (Exception e) {
				log.error("", e);
			} finally {
				// The save runs whenever parsing succeeded, so the file is rewritten even when no
				// key matched or the removal threw. The sync request follows only a successful
				// save.
				try {
					if (moduleConfig != null) {
						moduleConfig.save(resource);
						VikiBundleManager.acceptIfBeanAvailable(CashScriptService.class, CashScriptService::syncFileSystem);
					}
				} catch (IOException e) {
					log.error("", e);
				}
			}
		}
	}

	/**
	 * Passes a null description, so a key added by this call gets none.
	 */
	public static void setPluginKeyValue(String moduleName, String providerName, String key, String value) {
		setPluginKeyValue(moduleName, providerName, key, null, value);
	}

	/**
	 * @param description shown next to a key that is added to the plugin file; null for none
	 */
	public static void setPluginKeyValue(String moduleName, String providerName, String key, String description, String value) {
		// Bank writes always go to BankSettings. For any other module, only an existing plugin
		// file is changed; when the file is missing, nothing is written or created.
		if (BANK.equals(moduleName)) {
			SettingsManager.getSettings(BankSettings.class).setProperty(providerName, key, value);
		} else {
			Path path = makePluginConfigPath(moduleName, providerName);

			if (Files.exists(path)) {

				@Nullable ModuleConfigDocument moduleConfig = null;
				File file = path.toFile();

				try {
					moduleConfig = ModuleConfigDocument.Factory.parse(file);
					Property[] propertyArray = moduleConfig.getModuleConfig().getPropertyArray();

					boolean keyNotFound = true;
					for (Property property : propertyArray) {
						if (property.getKey().equalsIgnoreCase(key)) {
							keyNotFound = false;
							// unchanged value: skip saving the file
							if (StringUtils.equals(property.getValue(), value)) {
								// Clearing the document makes the finally block skip both the save
								// and the sync, because the stored value already equals the new
								// one.
								moduleConfig = null;
							} else {
								property.setValue(value);
							}
							break;
						}
					}
					// An absent key is appended only for a non-null value. With a null value
					// nothing is added, but the parsed document is still saved in finally.
					if (keyNotFound && value != null) {
						Property property = moduleConfig.getModuleConfig().addNewProperty();
						property.setKey(key);
						property.setValue(value);
						if (description != null) {
							property.setDescription(description);
						}
					}
				} catch (Exception e) {
					log.error("", e);
				} finally {
					try {
						if (moduleConfig != null) {
							moduleConfig.save(file);
							VikiBundleManager.acceptIfBeanAvailable(CashScriptService.class, CashScriptService::syncFileSystem);
						}
					} catch (IOException e) {
						log.error("", e);
					}
				}
			}
		}
	}

	/**
	 * Changes only an existing PROVIDER property and never adds one. It saves only when the value
	 * differs, and exceptions are logged rather than thrown.
	 */
	public static void setProvider(String moduleName, String providerName) {
		try {
			Path path = makeModuleConfigPath(moduleName);
			if (Files.exists(path)) {
				ModuleConfigDocument moduleConfig = ModuleConfigDocument.Factory.parse(path.toFile());
				for (Property property : moduleConfig.getModuleConfig().getPropertyArray()) {
					if (property.getKey().equalsIgnoreCase(PROVIDER) &&
					    !StringUtils.equals(property.getValue(), providerName)) {
						property.setValue(providerName);
						moduleConfig.save(path.toFile());
						break;
					}
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Gives the trimmed PROVIDER value, or null when the file or key is missing, the value is
	 * blank, or parsing fails.
	 */
	public static String getProvider(String moduleName) {
		try {
			Path path = makeModuleConfigPath(moduleName);
			if (Files.exists(path)) {
				ModuleConfigDocument moduleConfig = ModuleConfigDocument.Factory.parse(path.toFile());
				for (Property property : moduleConfig.getModuleConfig().getPropertyArray()) {
					if (property.getKey().equalsIgnoreCase(PROVIDER)) {
						return trimToNull(property.getValue());
					}
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		return null;
	}

	/**
	 * Keeps regular files whose names start with moduleName plus CONFIG_SEPARATOR (case-sensitive)
	 * and end with CONFIG_SUFFIX (ignoring case), then returns the text between those two parts.
	 * If listFiles returns null, Arrays.stream throws a NullPointerException.
	 */
	public static List<String> getProviders(String moduleName) {
		return Arrays.stream(PATH_CONFIG_PLUGINS.toFile().listFiles(pathname -> {
			String name = pathname.getName();
			return pathname.isFile() && StringUtils.startsWith(name, moduleName + CONFIG_SEPARATOR) &&
			StringUtils.endsWithIgnoreCase(name, CONFIG_SUFFIX);
		})).map(f -> substringBetween(f.getName(), moduleName + CONFIG_SEPARATOR, CONFIG_SUFFIX))
		   .collect(Collectors.toList());
	}
}
