/*
 * Reads per-provider OFD connection settings from ofd_provider.properties in the config directory,
 * where each provider id prefixes keys such as host, port, inn, name and order. load must run
 * before any getter, because every accessor reads the configuration object it fills. getProvider
 * turns an id into an OfdProvider, returning built-in test constants for two fixed ids and
 * otherwise assembling one from the prefixed keys. getAllProviders walks the "provider" list to
 * build, filter and order providers, and always ends the stream with the custom provider entry.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.ofd.OfdProvider;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.configuration.SafeConfiguration;

public class OfdProviderSettings implements Settings<OfdProviderSettings> {
    private final Path ofdProviderPath = Constants.PATH_CONFIG.resolve("ofd_provider.properties");
    private SafeConfiguration ops;

    @Override
    public OfdProviderSettings load() {
        try {
            ops = SafeConfiguration.loadProperties(ofdProviderPath);
        }
        catch (Exception e) {
            // Any load failure surfaces as an unchecked exception, and ops keeps whatever value it
            // held before.
            throw new RuntimeException("Unable to load properties", e);
        }
        return this;
    }

    @Override
    public SafeConfiguration getConfig() {
        return ops;
    }

    @Override
    public void save() {
        SafeConfiguration.writeProperties(ofdProviderPath, ops);
    }

    public String getHost(String provider) {
        return ops.getString(provider + ".host");
    }

    public int getPort(String provider) {
        return ops.getIntSafe(provider + ".port", 0);
    }

    public String getInn(String provider) {
        return ops.getString(provider + ".inn");
    }

    private int getOrder(String provider) {
        return ops.getIntSafe(provider + ".order", 0);
    }

    public String getName(String provider) {
        return ops.getString(provider + ".name", "");
    }

    public OfdProvider getProvider(String id) {
        // A null id yields a default-constructed provider, so no keys such as "null.host" are ever
        // looked up.
        if (id == null) {
            return new OfdProvider();
        }
        switch (id) {
            case "taxcom_test":
                return OfdProvider.TAXCOM_TEST;
            case "cynelin_test":
                return OfdProvider.CYNELIN_TEST;
            default:
                // Every other id is read field by field from keys prefixed with it: id "x" reads
                // x.host, x.port, x.oism.host and so on. A missing port or order falls back to 0,
                // and a missing OISM host or port falls back to null.
                return new OfdProvider(id, getOrder(id), getName(id), getInn(id), getHost(id), getPort(id), getCheckingSiteURL(id), getSenderEmail(id), getOismHost(id), getOismPort(id));
        }
    }

    public String getOismHost(String provider) {
        return ops.getString(provider + ".oism.host", null);
    }

    public Integer getOismPort(String provider) {
        return ops.getInteger(provider + ".oism.port", null);
    }

    public OfdProvider getCynelin() {
        // Unlike the two test getters, this one goes through getProvider, so its values come from
        // the properties file.
        return getProvider("cynelin");
    }

    public OfdProvider getTaxcomTest() {
        return OfdProvider.TAXCOM_TEST;
    }

    public OfdProvider getCynelinTest() {
        return OfdProvider.CYNELIN_TEST;
    }

    public Stream<OfdProvider> getOtherProviders() {
        return getAllProviders().filter(OfdProvider::isNotCynelin);
    }

    public Stream<OfdProvider> getAllProviders() {
        Stream<OfdProvider> customProvider = Stream.of(OfdProvider.CUSTOM_PROVIDER);
        String[] providers = ops.getStringArray("provider");
        // With no "provider" entries the stream holds only the custom provider.
        if(providers.length == 0) {
            return customProvider;
        }
        // Duplicate ids are dropped before lookup, invalid providers are removed, and the rest are
        // sorted by ascending order, with the custom provider appended last whatever its order.
        // For example, provider=b,a,b with b.order=2 and a.order=1 yields a, b, custom.
        return Stream.concat(
                Stream.of(providers)
                .distinct()
                .map(this::getProvider)
                .filter(OfdProvider::isValid)
                .sorted(Comparator.comparingInt(OfdProvider::getOrder))
                , customProvider);
    }

    private String getCheckingSiteURL(String provider) {
        return ops.getString(provider + ".checkingUrl", null);
    }

    private String getSenderEmail(String provider){
        return ops.getString(provider + ".senderEmail", null);
    }

    public boolean nonSenderEmail(String provider){
        // Reads the key without a default, so a missing sender email and a blank one both count as
        // none.
        return StringUtils.isBlank(ops.getString(provider + ".senderEmail"));
    }

}
