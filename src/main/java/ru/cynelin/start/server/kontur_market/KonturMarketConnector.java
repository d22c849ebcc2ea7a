package ru.cynelin.start.server.kontur_market;

import java.util.List;
import java.util.UUID;

import ru.vallera.pos.HardwareModule;
import ru.cynelin.start.server.kontur_market.data.CatalogTask;

/**
 * Link of the register with Kontur Market: registration, polling for catalog tasks and sending of
 * purchases.
 */
public interface KonturMarketConnector extends HardwareModule {

    boolean isActive();

    UUID register();

    void unregister();

    String getForbiddenText();

    List<CatalogTask> poll(List<Long> completedTasks);

    void sendPurchases();

    void setStatusListener(StatusListener statusListener);
}
