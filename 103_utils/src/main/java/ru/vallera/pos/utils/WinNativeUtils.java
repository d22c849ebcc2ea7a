/*
 * Parses ipconfig /all output into a cache that maps each adapter's header line to its properties.
 * The getters then pick one adapter from that cache: a wired non-VMware adapter or else a wireless
 * one for ethernet, a TAP description for VPN, and a PPP header for PPTP. getCurrentIPParams,
 * isEthernetLinked and enableDhcpService re-parse first. getPropertyValue, setPropertyValue and
 * disableDhcpService use what the last parse left, and their edits are replaced by the next parse.
 */
package ru.vallera.pos.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.utils.validators.Validators;

class WinNativeUtils extends NativeUtils {

	private static final Logger LOG = LoggerFactory.getLogger(WinNativeUtils.class);
	/**
	 * Runs chcp 437 before ipconfig so the output uses that code page; the "Active code page" line
	 * this prints is skipped by the parser.
	 */
	private static final String IPCONFIG = "(chcp 437 & ipconfig /all)";

	private final CommandLine cmd;
	/**
	 * Each parse replaces the map for every header it sees, but adapters that are no longer
	 * reported stay in the cache.
	 */
	private final Map<String, Map<NetPropertyType, String>> params = new HashMap<>();
	private final String defaultIP;

	WinNativeUtils() {
		this(() -> null);
	}

	WinNativeUtils(Supplier<String> defaultIP) {
		this.defaultIP = defaultIP.get();
		// defaultIfNull evaluates its fallback eagerly, so a CommandLineService is built even when
		// the bean exists.
		this.cmd = ObjectUtils.defaultIfNull(VikiBundleManager.getBean(CommandLine.class), new CommandLineService());
	}

	@Override
	public boolean isEthernetLinked(String module) {
		// True when the module's freshly parsed view holds an IPv4 address; for "eth", a non-null
		// defaultIP makes this always true.
		return getCurrentIPParams(module).containsKey(NetPropertyType.IP_ADDRESS);
	}

	@Override
	public void setHostName(String newHostname) throws Exception {
		try {
			// Quotes the name as a PowerShell literal so that it reaches Rename-Computer as one
			// argument.
			cmd.execPowerShellCommand(String.format("Rename-Computer -NewName %s", quotePowerShellLiteral(newHostname)), HOSTNAME_TIMEOUT);
		} catch (Exception e) {
			// Rethrows with the command's message, or with a localized fallback when that message
			// is blank.
			throw new Exception(StringUtils.defaultIfBlank(e.getMessage(), V.L("Settings.Network.HostNameFailChanged")));
		}
	}

	private static String quotePowerShellLiteral(String value) {
		// Doubles the ASCII quote and the typographic single quotes, which PowerShell also treats
		// as quotes, e.g. ab'c becomes 'ab''c'; a null name becomes 'null'.
		return "'" + String.valueOf(value).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
	}

	public static void main(String[] args) throws Exception {
		WinNativeUtils nativeUtils = new WinNativeUtils();
		// let's print network params from ipconfig to see how it was grabbed:
		LOG.debug("Network Settings:\n{}", new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(nativeUtils.getCurrentIPParams("eth")));
		// let's print vpn params from ipconfig to see how it was grabbed:
		LOG.debug("OpenVPN Settings:\n{}", new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(nativeUtils.getCurrentIPParams("vpn")));
		// let's print pptp params from ipconfig to see how it was grabbed:
		LOG.debug("PPTP Settings:\n{}", new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(nativeUtils.getCurrentIPParams("pptp")));
	}

	private void fillNetworkParams() {
		String deviceName = null;
		// Set after a DNS Servers line so that the next indented line can be read as the second
		// server.
		boolean secondaryDNS = false;
		try {
			List<String> commandResults = cmd.execCommand(IPCONFIG);
			for (String line : commandResults) {
				if (!StringUtils.isBlank(line) && !StringUtils.startsWith(line, "Active code page")) {
					// Any line without three leading spaces is an adapter header and starts a
					// fresh map for it.
					if (!StringUtils.startsWith(line, "   ")) {
						deviceName = line;
						params.put(line, new HashMap<>());
						continue;
					}
					String param = StringUtils.trimToNull(StringUtils.substringBetween(line, "   ", "."));
					NetPropertyType type = NetPropertyType.ofWindowsDescription(param);
					String value = type == NetPropertyType.IP_ADDRESS
							? StringUtils.trimToNull(StringUtils.substringBetween(line, ": ", "("))
							: StringUtils.trimToNull(StringUtils.substringAfterLast(line, ": "));
					if (type == null && secondaryDNS) {
						secondaryDNS = false;
						value = StringUtils.trimToNull(line);
						if (value != null && Validators.ip(value)) {
							// When no header has been seen yet, getOrDefault hands back a detached
							// map, so the value is not stored.
							params.getOrDefault(deviceName, new HashMap<>()).putIfAbsent(NetPropertyType.SECONDARY_DNS, value);
							continue;
						}
					}
					if (type != null) {
						if (value != null) {
							// putIfAbsent keeps the first value for each label within one adapter.
							params.getOrDefault(deviceName, new HashMap<>()).putIfAbsent(type, value);
						}
						if (type == NetPropertyType.PRIMARY_DNS) {
							// A primary DNS value that fails the IP check is removed again, but
							// the next line is still tried as a secondary server.
							if (!Validators.ip(value)) {
								params.getOrDefault(deviceName, new HashMap<>()).remove(type);
							}
							secondaryDNS = true;
							continue;
						}
						secondaryDNS = false;
					}

				}
			}
		} catch (Exception ignored) {
		} finally {
			// Runs after success or after a swallowed failure, and logs whatever the cache holds.
			try {
				LOG.debug("All Network Settings:\n{}", new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(params));
			} catch (JsonProcessingException ignored) {
			}
		}
	}

	@Override
	public void setPropertyValue(NetPropertyType type, Inet4Address oldValue, Inet4Address newValue) {
		if (newValue != null) {
			// Writes into the ethernet map chosen at call time, so the value lasts only until the
			// next parse; a null new value removes the entry.
			getEthernetProperties().put(type, newValue.getHostAddress());
		} else {
			getEthernetProperties().remove(type);
		}
	}

	@Override
	public String getPropertyValue(NetPropertyType type) {
		return getEthernetProperties().get(type);
	}

	@Override
	public boolean isDhcpServiceEnabled() {
		String value = getPropertyValue(NetPropertyType.DHCP_ENABLED);
		// A missing DHCP Enabled entry, e.g. when no adapter matched, counts as enabled.
		return value == null || value.equalsIgnoreCase("Yes");
	}

	@Override
	public void enableDhcpService() {
		fillNetworkParams();
		getEthernetProperties().put(NetPropertyType.DHCP_ENABLED, "Yes");
	}

	@Override
	public void disableDhcpService() {
		// Unlike enableDhcpService this does not re-parse, so it edits the map left by the last
		// parse.
		getEthernetProperties().put(NetPropertyType.DHCP_ENABLED, "No");
	}

	@Override
	public Map<NetPropertyType, String> getCurrentIPParams(String module) {
		// Parses on every call, even when the module is null or unknown and an empty immutable map
		// is returned.
		fillNetworkParams();
		if (module == null) {
			return Collections.emptyMap();
		}
		switch (module) {
			case "eth":
				return getEthernetProperties();
			case "vpn":
				return getOpenVPNProperties();
			case "pptp":
				return getPPTPProperties();
			default:
				return Collections.emptyMap();
		}
	}

	@Override
	public void disconnectVpn(String module) {
		// not needed for OS Windows
	}

	@Override
	public void connectVpn(String module) {
		// not needed for OS Windows
	}

	/**
	 * Takes the first adapter, in HashMap's unspecified order, whose header starts with "Ethernet
	 * adapter", does not mention VMware and has an IPv4 address. The returned map is the live
	 * cached one.
	 */
	@NotNull
	private Map<NetPropertyType, String> getEthernetProperties() {
//		Ethernet:
//		  Connection-specific DNS Suffix  . : localdomain
//		  Description . . . . . . . . . . . : Realtek PCIe GBE Family Controller
//		  DHCP Enabled. . . . . . . . . . . : Yes
//		  Autoconfiguration Enabled . . . . : Yes
//		  IPv4 Address. . . . . . . . . . . : 192.168.26.134(Preferred)
//		  Subnet Mask . . . . . . . . . . . : 255.255.255.0
//		  Default Gateway . . . . . . . . . : 192.168.26.1
//		  DNS Servers . . . . . . . . . . . : 8.8.8.8
//										  8.8.4.4
//		  NetBIOS over Tcpip. . . . . . . . : Enabled
		Map<NetPropertyType, String> result = params.entrySet().stream()
				.filter(entry -> StringUtils.startsWithIgnoreCase(entry.getKey(), "Ethernet adapter") && !StringUtils.containsIgnoreCase(entry.getKey(), "VMware"))
				.filter(entry -> entry.getValue().containsKey(NetPropertyType.IP_ADDRESS))
				.findFirst().map(Map.Entry::getValue).orElse(Collections.emptyMap());
		// With no wired match, a wireless adapter with an IPv4 address is tried; if none exists, a
		// new detached map is returned and writes to it are not cached.
		if (result.isEmpty()) {
//			Wireless LAN adapter Wi-Fi:
//		   Connection-specific DNS Suffix  . : localdomain
//		   Description . . . . . . . . . . . : Intel(R) Dual Band Wireless-AC 8260
//		   DHCP Enabled. . . . . . . . . . . : Yes
//		   Autoconfiguration Enabled . . . . : Yes
//		   IPv4 Address. . . . . . . . . . . : 192.168.26.91(Preferred)
//		   Subnet Mask . . . . . . . . . . . : 255.255.255.0
//		   Default Gateway . . . . . . . . . : 192.168.26.1
//		   DNS Servers . . . . . . . . . . . : 8.8.8.8
//		                                       8.8.4.4
//		   NetBIOS over Tcpip. . . . . . . . : Enabled
			result = params.entrySet().stream()
					.filter(entry -> StringUtils.startsWithIgnoreCase(entry.getKey(), "Wireless"))
					.filter(entry -> entry.getValue().containsKey(NetPropertyType.IP_ADDRESS))
					.findFirst().map(Map.Entry::getValue).orElse(new HashMap<>());
		}
		if (defaultIP != null) {
			result.putIfAbsent(NetPropertyType.IP_ADDRESS, defaultIP);
		}
		return result;
	}

	/**
	 * Matches on a Description that begins with "TAP-Windows Adapter" rather than on the header.
	 * Its "Autoconfiguration IPv4 Address" label does not match IP_ADDRESS, so that address is not
	 * parsed.
	 */
	@NotNull
	private Map<NetPropertyType, String> getOpenVPNProperties() {
//		Ethernet adapter OpenVPN TAP-Windows6:
//
//		   Connection-specific DNS Suffix  . :
//		   Description . . . . . . . . . . . : TAP-Windows Adapter V9
//		   DHCP Enabled. . . . . . . . . . . : Yes
//		   Autoconfiguration Enabled . . . . : Yes
//		   Autoconfiguration IPv4 Address. . : 169.254.112.237(Preferred)
//		   Subnet Mask . . . . . . . . . . . : 255.255.0.0
//		   Default Gateway . . . . . . . . . :
//		   DNS Servers . . . . . . . . . . . : fec0:0:0:ffff::1%1
//		                                       fec0:0:0:ffff::2%1
//		                                       fec0:0:0:ffff::3%1
//		   NetBIOS over Tcpip. . . . . . . . : Enabled
		return params.entrySet().stream()
				.filter(entry -> StringUtils.startsWithIgnoreCase(entry.getValue().get(NetPropertyType.DESCRIPTION), "TAP-Windows Adapter"))
				.findFirst().map(Map.Entry::getValue).orElse(Collections.emptyMap());
	}

	/**
	 * Takes the first adapter whose header starts with "PPP adapter", or an empty immutable map
	 * when there is none.
	 */
	@NotNull
	private Map<NetPropertyType, String> getPPTPProperties() {
//		PPP adapter pptp:
//
//		   Connection-specific DNS Suffix  . :
//		   Description . . . . . . . . . . . : WAN (PPP/SLIP) Interface
//		   DHCP Enabled. . . . . . . . . . . : No
//		   Autoconfiguration Enabled . . . . : Yes
//		   IPv4 Address. . . . . . . . . . . : 0.0.0.0
//		   Subnet Mask . . . . . . . . . . . : 0.0.0.0
//		   Gateway
		return params.entrySet().stream()
				.filter(entry -> StringUtils.startsWithIgnoreCase(entry.getKey(), "PPP adapter"))
				.findFirst().map(Map.Entry::getValue).orElse(Collections.emptyMap());
	}

}
