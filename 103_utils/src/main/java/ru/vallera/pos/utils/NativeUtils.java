/*
 * Declares the network, hostname, VPN and serial-port operations that each platform implements,
 * reached through one lazily created singleton chosen by the running OS. The shared helpers run
 * shell commands through the CommandLine bean from VikiBundleManager. They return null or the
 * caller's default when that bean is absent or the command fails. The no-argument overloads fix
 * the module to "eth" for IP parameters and to "eth0" for link state.
 */
package ru.vallera.pos.utils;

import java.net.Inet4Address;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.utils.validators.IpValidator;

public abstract class NativeUtils {

	private static final String CMD_HOSTNAME = "hostname";
	private static final String EXTERNAL_IP_CMD = "curl 2ip.ru";
	private static final int EXTERNAL_IP_TIMEOUT = 2000;

	public static final int HOSTNAME_TIMEOUT = 10000;

	private static NativeUtils nativeUtils;

	NativeUtils() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; the Windows-or-not
	 * choice then holds for the rest of the process.
	 */
	public static synchronized NativeUtils getInstance() {
		if (nativeUtils == null) {
			nativeUtils = SystemUtils.IS_OS_WINDOWS ? new WinNativeUtils() : new NixNativeUtils();
		}
		return nativeUtils;
	}

	/**
	 * Alias that returns the same singleton as getInstance.
	 */
	public static NativeUtils getInstanse() {
		return getInstance();
	}

	public abstract String getPropertyValue(NetPropertyType type);

	public abstract void setPropertyValue(NetPropertyType type, Inet4Address oldValue, Inet4Address newValue);

	public abstract boolean isDhcpServiceEnabled();

	public abstract void enableDhcpService();

	public abstract void disableDhcpService();

	public abstract Map<NetPropertyType, String> getCurrentIPParams(@NotNull String module);

	public Map<NetPropertyType, String> getCurrentIPParams() {
		return getCurrentIPParams("eth");
	}

	public abstract void disconnectVpn(@NotNull String module);

	public abstract void connectVpn(@NotNull String module);

	public abstract boolean isEthernetLinked(@NotNull String module);

	/**
	 * Link state of the first wired interface.
	 */
	public boolean isEthernetLinked() {
		return isEthernetLinked("eth0");
	}

	@Nullable
	public String getHostName() {
		return VikiBundleManager.getBeanOptional(CommandLine.class).map(cmd -> {
			try {
				// Uses only the first output line of the hostname command, run within
				// HOSTNAME_TIMEOUT milliseconds; empty output gives null.
				return cmd.execCommand(CMD_HOSTNAME, HOSTNAME_TIMEOUT).stream().findFirst().orElse(null);
			} catch (CommandLineException ignored) {
				return null;
			}
		}).orElse(null);
	}

	public abstract void setHostName(String newHostname) throws Exception;

	@NotNull
	public String getExternalIp(@NotNull String defaultValue) {
		return VikiBundleManager.getBeanOptional(CommandLine.class).map(cmd -> {
			try {
				// Returns the first output line that IpValidator.validateNotBlank accepts, so
				// other text is skipped; if no line passes, defaultValue is returned.
				return cmd.execCommand(EXTERNAL_IP_CMD, EXTERNAL_IP_TIMEOUT).stream()
					.filter(IpValidator::validateNotBlank)
					.findFirst().orElse(defaultValue);
			} catch (CommandLineException ignored) {
				return defaultValue;
			}
		}).orElse(defaultValue);
	}

	@Nullable
	public String resolveUSBPort(@NotNull String port, USBDeviceType typeDevice) {
		// The base behaviour passes the port through unchanged and ignores the device type.
		return port;
	}

	public void backupPortsRules() {
	}

	public void resolvePortsRules() {
	}

}
