/*
 * Builds the Prisma settings page from PrismaSettings: a toggle, the server address and port, the
 * encoding, and a UDP/TCP radio pair. Every item's setter is wrapped by changing, which writes the
 * value to the settings and then sets the changed flag. isChanged lets the caller learn after the
 * page whether anything was edited; this class sets the flag and never clears it.
 */
package ru.vallera.viki.touch.scenarios.settings.prisma;

import java.nio.charset.Charset;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.PrismaSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.IpAddressSettingsItem;
import ru.vallera.viki.gwt.entities.settings.NetworkPortSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.lang.V;

/**
 * The Prisma settings page over PrismaSettings (prisma.properties). Each change is saved at once
 * and remembered, since the bridge reads the settings only when it starts.
 */
public class PrismaSettingsModel {
	private final PrismaSettings settings = SettingsManager.getSettings(PrismaSettings.class);
	private boolean changed;

	public SettingsPageEntity getSettingsPage() {
		ToggleSettingsItem usePrisma = new ToggleSettingsItem(V.L("Settings.Prisma.Use"), changing(settings::setUsePrisma), settings.isUsePrisma());
		IpAddressSettingsItem address = new IpAddressSettingsItem(V.L("Settings.Prisma.ServerAddress"), settings.getServerAddress(), changing(settings::setServerAddress));
		NetworkPortSettingsItem port = new NetworkPortSettingsItem(V.L("Settings.Prisma.ServerPort"), String.valueOf(settings.getServerPort()), changing(settings::setServerPort));
		// Both radios write their own value through the same setter; each starts selected when the
		// stored protocol matches it ignoring case, so a stored "UDP" selects the udp item.
		RadioSettingsItem<String> udp = new RadioSettingsItem<>("UDP", "", "udp", changing(settings::setProtocol), "udp".equalsIgnoreCase(settings.getProtocol()));
		RadioSettingsItem<String> tcp = new RadioSettingsItem<>("TCP", "", "tcp", changing(settings::setProtocol), "tcp".equalsIgnoreCase(settings.getProtocol()));
		EditableSettingsItem encoding = new EditableSettingsItem(V.L("Settings.Prisma.Encoding"), settings.getEncoding(), changing(settings::setEncoding),
				(Predicate<String>) PrismaSettingsModel::isKnownEncoding);
		return new SettingsPageEntity(new SettingsGroupItem((String) null, usePrisma, address, port, encoding),
				new SettingsGroupItem(V.L("Settings.Prisma.Protocol"), udp, tcp));
	}

	private static boolean isKnownEncoding(String name) {
		try {
			// Blank names are rejected before the lookup; Charset.isSupported throws
			// IllegalCharsetNameException, an IllegalArgumentException, for a malformed name such
			// as "utf 8", which then gives false, while "cp866" passes when the runtime supports
			// it.
			return StringUtils.isNotBlank(name) && Charset.isSupported(name);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public boolean isChanged() {
		return changed;
	}

	private <T> Consumer<T> changing(Consumer<T> setter) {
		return value -> {
			setter.accept(value);
			changed = true;
		};
	}
}
