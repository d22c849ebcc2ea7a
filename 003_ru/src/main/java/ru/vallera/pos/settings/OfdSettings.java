/*
 * Holds the chosen OFD provider and related fiscal values in ofd.properties under the config
 * directory. The provider is stored flat as six keys: getOfdProvider rebuilds an OfdProvider from
 * them, and setOfdProvider writes or clears all six together. load() must run before any accessor,
 * and each setter saves the file immediately.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;

import ru.vallera.pos.ofd.OfdProvider;
import ru.cynelin.start.configuration.SafeConfiguration;

public class OfdSettings implements Settings<OfdSettings> {

    private static final String EMAIL_LOGIN = "ofd-receipts@pos-vendor.example";

    public static final String DEFAULT_AUTONOM_OFD = "0000000000";
    private static final String DEFAULT_FNS_URL = "nalog.ru";
    /**
     * Query-string template with braced placeholders, returned by getQRCodeURL when the file has
     * no qrCodeURL.
     */
    private static final String DEFAULT_QR_CODE_URL = "t={TIME}&s={SUM}&fn={FN}&i={DN}&fp={DH}&n={DTYPE}";
    public static final String DEFAULT_AUTOMAT_NUMBER = "000000000000";

    private final Path ofdPath = Settings.CONFIG_PATH.resolve("ofd.properties");

    private SafeConfiguration ofdSettings;

    @Override
    public OfdSettings load() {
        try {
            ofdSettings = SafeConfiguration.loadProperties(ofdPath);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    public void save() {
        SafeConfiguration.writeProperties(ofdPath, ofdSettings);
    }

    public String getProvider() {
        return ofdSettings.getString("provider");
    }

    public void setProvider(String provider) {
        // Changes only the id; the name, host and other provider keys keep their earlier values.
        ofdSettings.setString("provider", provider);
        save();
    }

    public String getAutomatNumber() {
        // Falls back to DEFAULT_AUTOMAT_NUMBER when unset.
        return ofdSettings.getString("automatNumber", DEFAULT_AUTOMAT_NUMBER);
    }

    public void setAutomatNumber(String value) {
        ofdSettings.setString("automatNumber", value);
        save();
    }

    public String getQRCodeURL() {
        return ofdSettings.getString("qrCodeURL", DEFAULT_QR_CODE_URL);
    }

    public String getProviderName() {
        return ofdSettings.getString("providerName");
    }

    public String getProviderHost() {
        return ofdSettings.getString("providerHost");
    }

    public int getProviderPort() {
        // Returns 0 when the port is not set.
        return ofdSettings.getIntSafe("providerPort", 0);
    }

    private String getProviderInn() {
        return ofdSettings.getString("providerInn");
    }

    private String getProviderUrl() {
        return ofdSettings.getString("providerUrl");
    }

    public String getFnsURL() {
        // Always returns the built-in constant; the file is not consulted.
        return DEFAULT_FNS_URL;
    }

    public String getSenderEmail() {
        // Falls back to the built-in sender when senderEmail is not set.
        return ofdSettings.getString("senderEmail", EMAIL_LOGIN);
    }

    public void setSenderEmail(String email) {
        ofdSettings.setString("senderEmail", email);
        save();
    }

    public OfdProvider getOfdProvider() {
        // No stored id means no provider. The rebuilt object always gets order 0, since the order
        // is not stored here.
        if (getProvider() == null) {
            return null;
        }
        return new OfdProvider(getProvider(), 0, getProviderName(), getProviderInn(), getProviderHost(), getProviderPort(), getProviderUrl());
    }

    public void setOfdProvider(OfdProvider ofdProvider) {
        // An invalid provider clears all six keys instead of storing part of it, so a later
        // getOfdProvider returns null.
        if (ofdProvider.isValid()) {
            ofdSettings.setString("provider", ofdProvider.getId());
            ofdSettings.setString("providerName", ofdProvider.getName());
            ofdSettings.setString("providerInn", ofdProvider.getInn());
            ofdSettings.setString("providerHost", ofdProvider.getHost());
            // The port goes in through setProperty as a number, unlike the string fields around
            // it.
            ofdSettings.setProperty("providerPort", ofdProvider.getPort());
            ofdSettings.setString("providerUrl", ofdProvider.getUrl());
        } else {
            ofdSettings.setString("provider", null);
            ofdSettings.setString("providerName", null);
            ofdSettings.setString("providerInn", null);
            ofdSettings.setString("providerHost", null);
            ofdSettings.setProperty("providerPort", null);
            ofdSettings.setString("providerUrl", null);
        }
        save();
    }

}
