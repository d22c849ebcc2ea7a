package ru.cynelin.start.server.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.cynelin.standin.UpdateServerStandIn;
import ru.cynelin.start.server.update.domain.changelog.ChangelogServerItem;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;

/**
 * The changelog of the register's product from the update server stand-in; with the server gone,
 * the copy saved from the last answer. (The update check itself sends the register's UUID, which
 * only an activated register has: not run here.)
 */
class UpdateServerBridgeImplTest {

    @Test
    void changelogFromServerThenFromSavedCopy() throws Exception {
        UpdateServerStandIn server = new UpdateServerStandIn(0);
        UpdateProduct product = UpdateProduct.getStartProduct();
        server.release(product.getProject(), product.getProduct(), "9.9.9", "Новая версия");
        ServerSettings settings = SettingsManager.getSettings(ServerSettings.class);
        settings.getConfig().setProperty("host", "http://127.0.0.1");
        settings.getConfig().setProperty("port", server.getPort());
        UpdateServerBridgeImpl bridge = new UpdateServerBridgeImpl();
        bridge.start();

        List<ChangelogServerItem> changelog = bridge.getChangelog();
        assertEquals(1, changelog.size());
        assertEquals("9.9.9", changelog.get(0).getVersion().toString());
        assertEquals("Новая версия", changelog.get(0).getInfo().get(0).getContent().get(0));

        server.stop();
        assertEquals("9.9.9", bridge.getChangelog().get(0).getVersion().toString());
    }
}
