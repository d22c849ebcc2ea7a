package ru.vallera.pos.settings.windows;

import org.apache.commons.lang3.StringUtils;

/**
 * A device Windows reported by its interface path split at '#', e.g.
 * {@code \\?\USB}, {@code VID_1A86&PID_7523}, {@code 5&2d6b&0&2}, {@code {guid}}; the port is the
 * COM port it was then given.
 */
public class WindowsDevice {
	private final String name;
	private final String vendorId;
	private final String productId;
	private String port;

	public WindowsDevice(String[] parts) {
		// The device instance ID: bus, hardware ID and instance, e.g. USB\VID_1A86&PID_7523\5&2d6b&0&2
		this.name = StringUtils.join(parts, '\\', 0, Math.min(parts.length, 3)).replace("\\\\?\\", "");
		String hardwareId = parts.length > 1 ? parts[1].toUpperCase() : "";
		this.vendorId = StringUtils.substringBefore(StringUtils.substringAfter(hardwareId, "VID_"), "&");
		this.productId = StringUtils.substringBefore(StringUtils.substringAfter(hardwareId, "PID_"), "&");
	}

	public String getName() {
		return name;
	}

	public String getVendorId() {
		return vendorId;
	}

	public String getProductId() {
		return productId;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
