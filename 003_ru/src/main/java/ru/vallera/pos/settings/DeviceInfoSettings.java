/*
 * Reads the device model and revision from a properties file, whose path comes from the
 * device.info.path system property or from a fixed default. load must run before the getters, and
 * each getter falls back to a fixed default when its key is absent.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.SystemUtils;

import ru.vallera.pos.start.VikiDevice;
import ru.vallera.pos.start.revision.DeviceRevision;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.configuration.SafeConfiguration;

public class DeviceInfoSettings implements Settings<DeviceInfoSettings> {

	private Path deviceInfoPropertiesPath = Paths.get(System.getProperty("device.info.path", "/etc/device_info.properties"));
	private PropertiesConfiguration deviceInfoProperties = new PropertiesConfiguration();

	public DeviceInfoSettings() {
		// On Windows the system property is ignored and a relative file name is used, resolved
		// against the working directory.
		if (SystemUtils.IS_OS_WINDOWS) {
			deviceInfoPropertiesPath = Paths.get("device_info.properties");
		}
	}

	@Override
	public DeviceInfoSettings load() {
		deviceInfoProperties = SafeConfiguration.loadProperties(deviceInfoPropertiesPath);
		return this;
	}

	public String getModelName() {
		// An absent model key falls back by platform: on Windows the product info picks between
		// the standalone model ID and the MICRO_WIN one, and on other systems the unknown model ID
		// is returned.
		return Optional.ofNullable(deviceInfoProperties.getString("model")).orElseGet(() -> {
			if (SystemUtils.IS_OS_WINDOWS) {
				return StartProductInfo.getInstance().isStandalone() ? VikiDevice.CYNELIN_START.getModelID() : VikiDevice.MICRO_WIN.getModelID();
			} else {
				return VikiDevice.UNKNOWN.getModelID();
			}
		});
	}

	public String getRevision() {
		return deviceInfoProperties.getString("revision", DeviceRevision.DEFAULT.getRevisionID());
	}
}
