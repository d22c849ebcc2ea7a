/*
 * Debounces creation and modification events for an external loyalty plugin configuration and
 * applies the file through the loyalty module five seconds later, on a single-thread scheduler.
 * Each new event cancels the previously scheduled task, so a burst of saves leads to one
 * configuration run for the last event. The scheduler and the pending future are mutable state
 * shared by both event methods, and this class does not synchronize access to them.
 */
package ru.vallera.start.filetracker.managers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.start.filetracker.listeneres.CreatedFileListener;
import ru.vallera.start.filetracker.listeneres.ModifiedFileListener;
import ru.cynelin.loyalty.ExternalLoyaltyModule;

public class ExternalLoyaltyPluginConfigFileManager implements CreatedFileListener, ModifiedFileListener {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ExternalLoyaltyModule externalLoyalty;
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> runner;

    public ExternalLoyaltyPluginConfigFileManager(ExternalLoyaltyModule externalLoyalty) {
        this.externalLoyalty = externalLoyalty;
    }

    @Override
    public void fileCreated(Path file) {
        execute(file);
    }

    @Override
    public void fileModified(Path file) {
        // A modification event can arrive for a file that has since been deleted; such events are
        // dropped, while creation events are always scheduled.
        if(Files.exists(file)) {
            execute(file);
        }
    }

    private void execute(Path file) {
        try {
            if (runner != null && (!runner.isDone() || !runner.isCancelled())) {
                runner.cancel(true);
            }

            // A shut-down executor rejects new tasks, so a fresh one replaces it before
            // scheduling.
            if (scheduler.isShutdown()) {
                log.warn("ThreadScheduledExecutor for docSender has shutdown - recreate!");
                scheduler = Executors.newSingleThreadScheduledExecutor();
                log.info("ThreadScheduledExecutor for docSender has recreated completely");
            }

            // ждем пять секунд и запускаем конфигурирование плагина
            runner = scheduler.schedule(() -> externalLoyalty.setConfigPluginAndSet(file), 5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A scheduling failure is only logged, and no configuration run happens for that
            // event.
            log.warn("Can't schedule document sender as fixed rate 5 minutes. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Path filtering is delegated to the loyalty module; neither event method in this class
     * applies it.
     */
    public boolean isPluginConfig(Path path) {
        return externalLoyalty.isPluginConfig(path);
    }
}
