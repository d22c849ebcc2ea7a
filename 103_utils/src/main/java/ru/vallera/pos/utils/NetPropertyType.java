/*
 * Names each network setting by its key on non-Windows systems and by its label in Windows
 * ipconfig output; either may be null when a platform has no such entry.
 */
package ru.vallera.pos.utils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public enum NetPropertyType {

	DESCRIPTION(null, "Description"),
	DHCP_ENABLED(null, "DHCP Enabled"),
	IP_ADDRESS("IPADDR", "IPv4 Address"),
	SUBNET_MASK("MASK", "Subnet Mask"),
	GATEWAY_IP_ADDRESS("GW", "Default Gateway"),
	PRIMARY_DNS("DNS1", "DNS Servers"),
	SECONDARY_DNS("DNS2", null),
	;

	private final String nixPropName;
	private final String winPropName;

	NetPropertyType(String nixPropName, String winPropName) {
		this.nixPropName = nixPropName;
		this.winPropName = winPropName;
	}

	@Nullable
	public static NetPropertyType ofWindowsDescription(String description) {
		return Arrays.stream(NetPropertyType.values())
				.filter(s -> s.winPropName != null && StringUtils.equalsIgnoreCase(s.winPropName, description))
				.findFirst().orElse(null);
	}

	public String getNixPropertyName() {
		return nixPropName;
	}

	public String getWinPropertyName() {
		return winPropName;
	}

}
