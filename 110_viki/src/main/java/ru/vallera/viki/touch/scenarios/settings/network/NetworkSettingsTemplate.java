/*
 * Builds the items of the network settings page: a DHCP toggle followed by five address fields.
 * Each field forwards its new value, together with its NetPropertyType, to the shared consumer.
 * The fields are enabled only while the toggle's change property is false. Outside Windows every
 * field is shown; on Windows the toggle is disabled and every field except the IP address is
 * hidden. updateParams refreshes the shown values from a map of current parameters.
 */
package ru.vallera.viki.touch.scenarios.settings.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.utils.NetPropertyType;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.IpAddressSettingsItem;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.lang.VikiLang;

public class NetworkSettingsTemplate {
    private final BiConsumer<String, NetPropertyType> consumer;
    /**
     * LinkedHashMap keeps the put order, which is the order the fields appear on the page.
     */
    private Map<NetPropertyType, IpAddressSettingsItem> properties = new LinkedHashMap<>();
    private ToggleSettingsItem toggle;

    public NetworkSettingsTemplate(BiConsumer<String, NetPropertyType> consumer, boolean useDHCPValue, Consumer<Boolean> onUseDHCP) {
        this.consumer = consumer;

        boolean showNetwork = !DeviceInfo.getInfo().isWindows();

        toggle = new ToggleSettingsItem(VikiLang.getString("Settings.Network.UseDhcp"), null, onUseDHCP, useDHCPValue);
        toggle.getEnabled().set(showNetwork);

        properties.put(NetPropertyType.IP_ADDRESS, createIpSetting(VikiLang.getString("Settings.Network.IPAddress"), NetPropertyType.IP_ADDRESS));
        IpAddressSettingsItem ipSetting = createIpSetting(VikiLang.getString("Settings.Network.SubnetMask"), NetPropertyType.SUBNET_MASK, showNetwork);
        ipSetting.getApplyValidator().and(this::validateMask, VikiLang.getString("Settings.Network.ErrorSubnetMask"));
        properties.put(NetPropertyType.SUBNET_MASK, ipSetting);
        properties.put(NetPropertyType.GATEWAY_IP_ADDRESS, createIpSetting(VikiLang.getString("Settings.Network.Gateway"), NetPropertyType.GATEWAY_IP_ADDRESS, showNetwork));
        properties.put(NetPropertyType.PRIMARY_DNS, createIpSetting(VikiLang.getString("Settings.Network.PrimaryDNS"), NetPropertyType.PRIMARY_DNS, showNetwork));
        properties.put(NetPropertyType.SECONDARY_DNS, createIpSetting(VikiLang.getString("Settings.Network.SecondaryDNS"), NetPropertyType.SECONDARY_DNS, showNetwork));
    }

    /**
     * Empty input is accepted. Any other value must be dotted decimal, since a non-numeric octet
     * makes parseInt throw.
     */
    private boolean validateMask(String string) {
        if (StringUtils.isEmpty(string)) {
            return true;
        }

        // a valid mask inverted must be of the form 0...01...1
        String[] octets = string.split("\\.");
        long invertMask = (~IntStream
                .range(0, octets.length)
                .mapToLong(offset -> Integer.parseInt(octets[octets.length - offset - 1]) << (offset * 8))
                .sum()) & ((1L << (octets.length * 8)) - 1);
        return ((invertMask + 1) & invertMask) == 0;
    }

    private IpAddressSettingsItem createIpSetting(String name, NetPropertyType type) {
        return createIpSetting(name, type, true);
    }

    private IpAddressSettingsItem createIpSetting(String name, NetPropertyType type, boolean visible) {
        IpAddressSettingsItem setting = new IpAddressSettingsItem(name, "", newValue -> consumer.accept(newValue, type));
        setting.getEnabled().bind(toggle.onChangeProperty().not());
        setting.setVisible(visible);
        return setting;
    }

    public List<BaseSettingsItem> getSettings() {
        List<BaseSettingsItem> list = new ArrayList<>(properties.values());
        // The toggle is inserted at index 0 so it heads the page above the address fields.
        list.add(0, toggle);
        return list;
    }

    public void updateParams(Map<NetPropertyType, String> currentIPParams) {
        // A key missing from the map sets that field's description to null.
        properties.forEach((key, value) -> value.setDescription(currentIPParams.get(key)));
    }

    public IpAddressSettingsItem getProperty(NetPropertyType type) {
        return properties.get(type);
    }
}
