/*
 * Reads a catalogue of OFD providers from ofd_provider.properties. The 'provider' key lists ids,
 * and each id has its own '<id>.host', '.port', '.inn', '.order', '.name' and '.checkingUrl' keys.
 * getAllProviders turns the listed ids into OfdProvider objects, drops invalid ones, sorts them
 * and appends the built-in custom provider. The other getters build single entries the same way,
 * and nothing here writes the file.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import ru.vallera.pos.ofd.OfdProvider;
import ru.cynelin.start.configuration.SafeConfiguration;

public class OfdProviderSettings implements Settings<OfdProviderSettings> {

    private final Path ofdProviderPath = Settings.CONFIG_PATH.resolve("ofd_provider.properties");

    private SafeConfiguration ops;

    @Override
    public OfdProviderSettings load() {
        try {
            ops = SafeConfiguration.loadProperties(ofdProviderPath);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    public String getHost(String provider) {
        return ops.getString(provider + ".host");
    }

    public int getPort(String provider) {
        // Port and order default to 0 when absent, and the name defaults to an empty string.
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
        // A null id yields OfdProvider's no-argument instance instead of a lookup.
        return id == null ? new OfdProvider() :
                new OfdProvider(id, getOrder(id), getName(id), getInn(id), getHost(id), getPort(id), getCheckingSiteURL(id));
    }

    public OfdProvider getCynelin() {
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
        // With no ids listed, the stream holds only the custom provider.
        if (providers.length == 0) {
            return customProvider;
        }

        // Duplicate ids are dropped before lookup, and providers are ordered by ascending order
        // value with the custom provider last. For example, ids b, a, b with a.order=2 and
        // b.order=1 give b, a, custom.
        return Stream.concat(
                Stream.of(providers).distinct()
                        .map(this::getProvider)
                        .filter(OfdProvider::isValid)
                        .sorted(Comparator.comparingInt(OfdProvider::getOrder)),
                customProvider
        );
    }

    private String getCheckingSiteURL(String provider) {
        return ops.getString(provider + ".checkingUrl", null);
    }

}
